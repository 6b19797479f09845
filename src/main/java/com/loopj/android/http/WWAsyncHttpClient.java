/*
 * Adds two request kinds to AsyncHttpClient: PATCH, and DELETE with a body. Both public methods
 * build an entity-enclosing request for the URL and pass it to one private send step. That step
 * attaches the optional entity and headers, then hands the request to the inherited sendRequest
 * along with the client's own HTTP client and context.
 */
package com.loopj.android.http;

import android.content.Context;

import com.obteza.smrtconnect.Helpers.wsHelper.HttpDeleteWithBody;
import com.obteza.smrtconnect.Helpers.wsHelper.HttpPatch;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AsyncHttpClient with PATCH, and DELETE carrying a body, both sent like its put(...) with headers.
 */
public class WWAsyncHttpClient extends AsyncHttpClient {

    public RequestHandle patch(Context context, String url, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
        return send(context, new HttpPatch(url), headers, entity, contentType, responseHandler);
    }

    public RequestHandle delete(Context context, String url, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
        return send(context, new HttpDeleteWithBody(url), headers, entity, contentType, responseHandler);
    }

    /**
     * A null entity or null headers array is skipped, so the request goes out without a body or
     * without extra headers. setHeaders replaces any headers already on the request object.
     */
    private RequestHandle send(Context context, HttpEntityEnclosingRequestBase request, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
        if (entity != null) {
            request.setEntity(entity);
        }
        if (headers != null) {
            request.setHeaders(headers);
        }
        // The cast matches sendRequest's DefaultHttpClient parameter. The RequestHandle it returns
        // is passed back unchanged, so callers can cancel the call through it.
        return sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, contentType, responseHandler, context);
    }
}
