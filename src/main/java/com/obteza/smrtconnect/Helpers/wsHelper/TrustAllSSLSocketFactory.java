/*
 * Gives the web-service helpers a named socket factory type. The constructor only passes the
 * truststore on to MySSLSocketFactory, and all socket creation and certificate handling come from
 * that superclass.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import com.loopj.android.http.MySSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * SSL socket factory that accepts any server certificate (loopj's
 * MySSLSocketFactory: a TLS context with a trust-all X509TrustManager).
 */
public class TrustAllSSLSocketFactory extends MySSLSocketFactory {

    public TrustAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }
}
