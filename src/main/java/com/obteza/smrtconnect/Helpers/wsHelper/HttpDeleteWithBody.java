/*
 * Lets a DELETE request carry a body by building on the Apache entity-enclosing request base
 * instead of the bodiless delete type.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    public HttpDeleteWithBody(final String url) {
        super();
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
