/*
 * Apache HttpClient request for the PATCH verb that can carry a body, built from a URL string.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPatch extends HttpEntityEnclosingRequestBase {
    public HttpPatch(final String url) {
        super();
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
