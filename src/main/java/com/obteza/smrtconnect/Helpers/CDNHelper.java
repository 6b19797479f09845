/*
 * Caches CDN access tokens, one per CDN URL, fetched from the server's api/cdn_token/ endpoint
 * with a GET that carries an Authorization header. refreshTokens replaces the whole map and sets
 * an expiry 3000 seconds ahead. isTokenValidFor gates reads on that expiry and on a non-empty
 * token. getTokenForURL returns a valid cached token at once; otherwise it refreshes and answers
 * from the new map. All state lives in the shared instance, with no locking.
 */
package com.obteza.smrtconnect.Helpers;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class CDNHelper {
    /**
     * Maps each CDN URL to its token; null until a refresh succeeds, and again after a response
     * without results.
     */
    private Map<String, String> data = null;
    /**
     * Expiry in epoch seconds; its value before the first refresh, 0, skips the time check.
     */
    private long expiry = 0;

    public static abstract class CDNHelperHandler {
        public abstract void onSuccess();
        public abstract void onFailure(String message);
    }

    public static abstract class CDNHelperGetTokenHandler {
        public abstract void onSuccess(String token);
        public abstract void onFailure(String message);
    }

    private static class SingletonHelper {
        private static final CDNHelper instance = new CDNHelper();
    }

    public static CDNHelper getInstance() {
        return SingletonHelper.instance;
    }

    /**
     * Whole seconds, in the same units as expiry.
     */
    private long getNow() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Example: a refresh at 1000 sets expiry 4000; at 4000 the token is still valid, and at 4001
     * it is not.
     */
    private boolean isTokenValidFor(String cdnURL) {
        if (data == null) {
            return false;
        }
        if (expiry > 0 && getNow() > expiry) {
            return false;
        }
        if (!data.containsKey(cdnURL)) {
            return false;
        }
        String token = data.get(cdnURL);
        if (token == null || token.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" rather than null when no valid token exists, so callers can append the result to
     * a URL.
     */
    public String getCurrentTokenForURL(String cdnURL) {
        if (isTokenValidFor(cdnURL)) {
            return data.get(cdnURL);
        } else {
            return "";
        }
    }

    /**
     * Returns the CDN URL keys, the same set as getURLs. This needs data to be loaded, and data is
     * null before the first successful refresh.
     */
    public Set<String> getMessages() {
        return data.keySet();
    }

    /**
     * After a refresh the token is read without the validity check, so the handler receives null
     * if the new results lack cdnURL.
     */
    public void getTokenForURL(final String cdnURL, final CDNHelperGetTokenHandler handler) {
        if (isTokenValidFor(cdnURL)) {
            if (handler != null) {
                handler.onSuccess(data.get(cdnURL));
            }
            return;
        }
        refreshTokens(new CDNHelperHandler() {
            @Override
            public void onSuccess() {
                if (handler != null) {
                    handler.onSuccess(data.get(cdnURL));
                }
            }

            @Override
            public void onFailure(String message) {
                if (handler != null) {
                    handler.onFailure(message);
                }
            }

        });
    }

    public Set<String> getURLs() {
        return data.keySet();
    }

    protected Object readResolve() {
        return getInstance();
    }

    public void refreshTokens() {
        refreshTokens(null);
    }

    public void refreshTokens(final CDNHelperHandler handler) {
        // getCdnToken
        String apiUrl = String.format("%s%s", AppProperties.getWSHelperServerPrefix2(), "api/cdn_token/");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        String referer = AppProperties.getWSHelperServerPrefix2();
        asyncHttpClient.addHeader("Referer", referer);
        asyncHttpClient.addHeader("Content-Type", "text/plain");
        String authorizationHeader = WSHelper.getAuthorizationHeader("GET", apiUrl, null, null, referer);
        asyncHttpClient.addHeader("Authorization", authorizationHeader);

        asyncHttpClient.setUserAgent(WSHelper.getUserAgent());
        asyncHttpClient.get(apiUrl, new TextHttpResponseHandler() {
            { WSHelper.pendingHandlers.add(this); }  // held until onFinish, as WSHelper's are

            @Override
            public void onFinish() {
                WSHelper.pendingHandlers.remove(this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            // Of the failure overloads, only this one logs and reports to the handler; the others
            // just defer to the superclass.
            @Override
            public void onFailure(String responseString, Throwable error) {
                super.onFailure(responseString, error);
                Log.w(CDNHelper.class.getName(), "Error getting token", error);
                if (handler != null) {
                    handler.onFailure(error.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String responseString) {
                super.onFailure(statusCode, error, responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString) {
                super.onFailure(statusCode, headers, throwable, responseString);

            }

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                super.onFailure(throwable, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Every top-level value must be an object of string values, as "results" is, or
                // Jackson throws JsonMappingException.
                TypeReference<Map<String, Map<String, String>>> typeRef = new TypeReference<Map<String, Map<String, String>>>() {};
                Map obj = null;
                try {
                    obj = Helpers.getJacksonMapper().readValue(responseString, typeRef);

                    // 3000 seconds is fifty minutes, so a refresh at time 1000 gives expiry 4000.
                    // The expiry moves even when results turn out to be missing.
                    expiry = getNow() + 3000;
                    // Replaces all tokens at once. A response without "results" leaves data null,
                    // making every token invalid, and is reported as a failure.
                    data = (Map)obj.get("results");
                    if (handler != null) {
                        if (data == null) {
                            handler.onFailure("No results in token response");
                        } else {
                            handler.onSuccess();
                        }
                    }
                } catch (JsonParseException e) {
                    // A failed parse happens before expiry and data are assigned, so the previous
                    // refresh's tokens stay in place.
                    Log.w(CDNHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(e.getMessage());
                    }
                } catch (JsonMappingException e) {
                    Log.w(CDNHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(e.getMessage());
                    }
                } catch (IOException e) {
                    Log.w(CDNHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(e.getMessage());
                    }
                }
            }
        });
    }

}
