/*
 * Builds and sends Hawk-signed HTTP requests to two server prefixes, and routes each JSON reply to
 * the matching WSListener method by matching substrings of the URL. Each public request method
 * builds a URL, and sometimes form params, then funnels into the nine-argument sendRequest. That
 * method tracks a NEW/RUNNING/COMPLETE state for the instance, can serve from a static cache,
 * signs the body and sends it through a WWAsyncHttpClient. The anonymous JSON handler updates
 * state and result, dismisses the progress dialog and calls handleCallback or onWSError. A
 * retained headless WSFragment is added when a request starts, removed by handleCallback, and
 * clears the listener on detach. All request data lives in instance fields, so one WSHelper
 * carries one request at a time.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.WWAsyncHttpClient;
import com.obteza.smrtconnect.Application;
import com.obteza.smrtconnect.Helpers.AppProperties;
import com.obteza.smrtconnect.Helpers.Helpers;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jalg.hawkj.Algorithm;
import net.jalg.hawkj.HawkContext;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class WSHelper {

    /**
     * Read once at class load. URLs are built by joining a prefix directly to paths such as
     * "api/lift_status", so any separator must already be part of the prefix.
     */
    private static final String SERVER_PREFIX = AppProperties.getWSHelperServerPrefix();
    private static final String SERVER_PREFIX2 = AppProperties.getWSHelperServerPrefix2();
    /**
     * Shared by every WSHelper and keyed by the full request URL; it is read and filled only when
     * sendRequest gets useCache true.
     */
    private static final WSCache cache = new WSCache();
    /**
     * One persistent store shared by every client that createRequest builds; sendRequest also
     * scans it for the csrftoken cookie on each send.
     */
    private static PersistentCookieStore cookieStore = new PersistentCookieStore(Application.getInstance());
    /**
     * Response handlers of requests in flight, each held until its finish message. loopj 1.4.4
     * reaches a handler only through a weak reference once the request's thread is done, so a
     * garbage collection before the UI thread takes the answer would drop it unheard.
     */
    public static final Set<AsyncHttpResponseHandler> pendingHandlers = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
    String hostname = "service.example";
    String crtUrl = "http://static.example/public/service.example.crt";
    /**
     * Fixed at construction. It names this helper's WSFragment, is reported to onWSError, and
     * decides which crowd-status listener method handleCallback calls; it is separate from the
     * per-call tag parameter of sendRequest.
     */
    private String tag = null;
    /**
     * url, methodName and callback are overwritten at the start of every sendRequest, and the
     * response handler reads them through WSHelper.this when the reply arrives, not from values
     * captured at send time.
     */
    private String methodName = null;
    private String url = null;
    private WSListener callback = null;
    private ProgressDialog dialog = null;
    /**
     * Last successful reply, replayed by sendRequest without any network traffic while state is
     * COMPLETE.
     */
    private JSONObject result = null;
    private WSHelperState state = WSHelperState.NEW;
    private AlertDialog alertDialog = null;

    /**
     * newtag should be unique among helpers that share one FragmentManager, because the retained
     * fragment is found again by "WSFragment_" plus this tag.
     */
    public WSHelper(String newtag) {
        tag = newtag;
    }

    public static String getAuthorizationHeader(String method, String url, String contentType, byte[] entity, String urlPrefix) {
        if (Strings.isNullOrEmpty(contentType))
            contentType = "text/plain";

        Uri parsed = Uri.parse(url);

        // Hash used when the request has no body
        String payloadHash = "q/t+NNAkQZNlq/aAD6PlexImwQTxwgT2MahfTa9XRLA=";

        // A non-empty body is hashed together with contentType, so the server only accepts it if
        // the Content-Type sent matches; sendRequest passes the same value it later sets as the
        // header. A zero-length body, as in every GET, keeps the fixed hash.
        if (entity != null && entity.length > 0) {
            payloadHash = HawkContext.HawkContextBuilder.generateHash(Algorithm.SHA_256, entity, contentType);
        }

        // The port defaults from the scheme (80 unless https) and is replaced by an explicit URL
        // port; Uri.getPort returns -1 when none is given, which the check below skips.
        int port = 80;
        if ("https".equals(parsed.getScheme())) {
            port = 443;
        }
        if (parsed.getPort() > 0) {
            port = parsed.getPort();
        }

        // The encoded query is appended to the path because Hawk signs the full resource; a URL
        // with no query or an empty query signs the bare path.
        String requestPath = parsed.getEncodedQuery();
        if (requestPath == null || requestPath.equals("")) {
            requestPath = parsed.getPath();
        } else {
            requestPath = parsed.getPath() + "?" + requestPath;
        }
        boolean equal = urlPrefix.equals(SERVER_PREFIX);
        HawkContext.HawkContextBuilder_B requestBuilder = HawkContext.request(method, requestPath, parsed.getHost(), port);
        HawkContext context = requestBuilder
                .credentials(equal ? AppProperties.getWSHelperHawkID() : AppProperties.getWSHelperHawkID2(),
                        equal ? AppProperties.getWSHelperHawkKey() : AppProperties.getWSHelperHawkKey2(), Algorithm.SHA_256)
                .hash(payloadHash)
                .build();

        return context.createAuthorizationHeader().toString();
    }

    /**
     * Returns whatever the listener reports; this may be null, which handleCallback and showDialog
     * check, while getTravelTime uses the result at once.
     */
    private static Context getContextFromCallback(WSListener callback) {
        return callback.getContext();
    }

    /**
     * Only a FragmentActivity context yields a manager; for any other context, or none, the result
     * is null, and then no WSFragment is added or removed.
     */
    private static FragmentManager getFragmentManagerFromCallback(WSListener callback) {
        Context activity = callback.getContext();
        if (activity == null) return null;

        if (activity instanceof FragmentActivity) {

            return ((FragmentActivity) callback.getContext()).getSupportFragmentManager();
        }
        return null;
    }

    /**
     * Falls back to "0.0" when the package manager cannot find this package.
     */
    private static String getSoftwareVersion() {
        PackageManager manager = Application.getInstance().getPackageManager();
        PackageInfo mInfo;
        try {
            mInfo = manager.getPackageInfo(Application.getInstance().getPackageName(), 0);
            return mInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }
    }

    /**
     * Produces text such as "<app name>/1.2.3 Android/13", sent on every request by createRequest.
     */
    public static String getUserAgent() {
        return String.format("%s/%s Android/%s",
                Application.getInstance().getString(R.string.app_name),
                getSoftwareVersion(),
                Build.VERSION.RELEASE);
    }

    /**
     * Dismisses only while the owning activity is alive and not finishing, but always clears the
     * field. onSuccess, handleFailure and onFinish can therefore all call it for the same request
     * without effect after the first.
     */
    private void dismissDialog() {
        if (dialog != null) {
            Activity ownerActivity = dialog.getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isFinishing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Returns early when the listener was cleared by suspendActivity, the URL is null or the
     * listener has no context; in those cases the fragment is not removed either. The per-call tag
     * is passed only to the tagged bus and each-station crowd methods.
     */
    private void handleCallback(WSListener callback, String url, String tag, String methodName, JSONObject result) {
        if (callback == null) return;
        if (url == null) return;
        if (callback.getContext() == null) return;

        // The first matching substring wins, so order matters. Only URLs built on SERVER_PREFIX,
        // as in the four-argument getBusTiming, reach the tagged onBusTimingReceived;
        // SERVER_PREFIX2 bus URLs, including the bus_num ones, fall to the untagged branch below
        // it.
        if (url.contains("api/lift_status"))
            callback.onLiftStatusReceived(result);
        else if (url.contains("api/banner")) callback.onSplashBannerReceived(result);
        else if (url.contains("api/train_arrival_time_by_id")) {
            callback.onTrainTimingReceived(result);
        } else if (url.contains("api/train_arrival_time_by_platform"))
            callback.onTrainTimingByPlatformReceived(result);
        else if (url.contains(SERVER_PREFIX + "api/bus_arrival_time"))
            callback.onBusTimingReceived(result, tag);
        else if (url.contains("bus_num")||url.contains("api/bus_arrival_time"))
            callback.onBusTimingReceived(result);
        else if (url.contains("api/get_nearby")) callback.onNearByReceived(result);
        else if (url.contains("api/journey")) callback.onJourneyTimingReceived(result);
        else if (url.contains("api/notification")) callback.onNotificationsReceived(result);
        else if (url.contains("api/info_updates")) callback.onDatabaseChangesReceived(result);
        else if (url.contains("api/push_token")) callback.onRegisterDeviceReceived(result);
        else if (url.contains("api/station_crowd_status")) {
            // Chooses by the constructor tag, not the per-call one: only a helper built with
            // "EachCrowdStatus" gets per-station replies, and every other helper gets the plain
            // crowd-status callback for both URL forms.
            if (this.tag.equals("EachCrowdStatus")) {
                callback.onEachStationCrowdStatusReceived(result, tag);
            } else {
                callback.onStationCrowdStatusReceived(result);
            }
        } else if (url.contains("api/train_disruption_v2")) {
            // These two listener methods take the JSON as text, so result must be non-null here,
            // which holds on the success path.
            callback.onTrainDisruption(result.toString());
        } else if (url.contains("api/get_alternative_transport_info/?station=")) {
            callback.onTrainAlternativeTransportInfo(result.toString());
        } else if (url.contains("autoupdate/special_timings.json")) {
            callback.onSpecialTimingStatusReceived(result);
        }

        // Runs after every routed reply, including URLs that matched no branch, so the helper's
        // fragment is released whenever a reply is handled.
        FragmentManager fmgr = getFragmentManagerFromCallback(callback);

        if (fmgr != null) {
            Fragment f = fmgr.findFragmentByTag("WSFragment_" + this.tag);
            if (f != null) {
                FragmentTransaction ftrans = fmgr.beginTransaction();
                // commitAllowingStateLoss lets removal go through even if the activity has already
                // saved its state, when a plain commit would throw.
                ftrans.remove(f).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Builds a fresh client for each send. The client shares the static cookie store, uses an
     * 80000 ms timeout and sends the chosen server prefix as Referer. If replacing the SSL socket
     * factory throws, the client keeps its default factory.
     */
    public WWAsyncHttpClient createRequest(String urlPrefix) {

        WWAsyncHttpClient client = new WWAsyncHttpClient();
        client.setUserAgent(getUserAgent());
        client.setCookieStore(cookieStore);

        client.setTimeout(80000);
        client.addHeader("Referer", urlPrefix);

        try {
            SSLSocketFactory mySSLSocketFactory = SSLSocketFactory.getSocketFactory();
            mySSLSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            client.setSSLSocketFactory(mySSLSocketFactory);
        } catch (Exception e) {
        }

        return client;
    }

    /**
     * Unsigned-by-tag request on SERVER_PREFIX2; for stop "12345" the URL is the prefix plus
     * "api/bus_arrival_time/?bus_stop_id=12345", routed to the untagged onBusTimingReceived.
     */
    public void getBusTiming(String busStopID, WSListener callback) {

        final String url = String.format("%s%s/?bus_stop_id=%s", SERVER_PREFIX2, "api/bus_arrival_time", busStopID);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * The only bus request on SERVER_PREFIX: it is signed with the first credential pair, and its
     * reply reaches onBusTimingReceived together with this tag.
     */
    public void getBusTiming(String busStopID, String busNo, WSListener callback, String tag) {
        String url = String.format("%s%s/?bus_stop_id=%s&bus_num=%s", SERVER_PREFIX, "api/bus_arrival_time", busStopID, busNo);
        sendRequest(url, tag, callback, false, false);
    }

    /**
     * Same query as the tagged overload but on SERVER_PREFIX2, so the reply goes to the untagged
     * bus callback with no tag.
     */
    public void getBusTimingForEachBus(String busStopID, String busNo, WSListener callback) {

        final String url = String.format("%s%s/?bus_stop_id=%s&bus_num=%s", SERVER_PREFIX2, "api/bus_arrival_time", busStopID, busNo);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * lastUpdate is placed in the query unencoded; the reply goes to onDatabaseChangesReceived.
     */
    public void getDatabaseChanges(String lastUpdate, WSListener callback) {

        final String url = String.format("%s%s/?last_update=%s", SERVER_PREFIX2, "api/info_updates", lastUpdate);
        Log.i("kLog", "getDatabaseChanges url = " + url);
        sendRequest(url, "GET", "text/plain", null, null, callback, false, false);
    }

    ////// TrainAlternativeTransportInfo api calling
    public void getTrainAlternativeTransportInfo(WSListener callback, boolean progress, String station) {

        String stationName = station.trim();
        stationName = Helpers.encodedURL(stationName);
        // The path must keep the exact "api/get_alternative_transport_info/?station=" text,
        // because handleCallback matches it literally; the station is trimmed and passed through
        // Helpers.encodedURL first.
        final String url = String.format("%s%s%s", SERVER_PREFIX2, "api/get_alternative_transport_info/?station=", stationName);
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }

    /**
     * Uses SERVER_PREFIX and the first credential pair; whether the reply goes to the per-station
     * or the plain callback depends on this helper's constructor tag.
     */
    public void getEachStationCrowdStatus(WSListener callback, String station, boolean progress) {
        station = station.trim();
        String stationName = Helpers.encodedURL(station);
        String url = String.format("%s%s/?station=%s", SERVER_PREFIX, "api/station_crowd_status", stationName);
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }

    /**
     * Same endpoint keyed by station code; the code is used as given, without trimming or
     * encoding.
     */
    public void getEachStationCodeCrowdStatus(WSListener callback, String stationCode, boolean progress) {
        String url = String.format("%s%s/?code=%s", SERVER_PREFIX, "api/station_crowd_status", stationCode);
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }

    /**
     * Asks for all stations on SERVER_PREFIX2, with an optional progress dialog.
     */
    public void getStationCrowdStatus(WSListener callback, boolean progress) {
        final String url = String.format("%s%s/", SERVER_PREFIX2, "api/station_crowd_status");
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }

    /**
     * line goes into the query unencoded and with no dialog.
     */
    public void getStationsCrowdStatusOfLine(String line, WSListener callback) {
        final String url = String.format("%s%s/?line=%s", SERVER_PREFIX2, "api/station_crowd_status", line);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * query=line selects the per-line lift status; the line name is trimmed and encoded.
     */
    public void getStationsLiftStatusOfLine(String line, WSListener callback) {
        line = line.trim();
        String lineName = Helpers.encodedURL(line);
        final String url = String.format("%s%s/?query=line&line=%s", SERVER_PREFIX2, "api/lift_status", lineName);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * Requests lift status for every station, with no query.
     */
    public void getStationLiftStatus(WSListener callback) {
        String url = String.format("%s%s/", SERVER_PREFIX2, "api/lift_status");
        sendRequest(url, null, callback, false, false);
    }

    /**
     * Station and code are joined with a hyphen before encoding, so " Alpha " with "A1" becomes
     * "Alpha-A1" once trimmed.
     */
    public void getLiftStatusOfStationCode(String station, String code, WSListener callback) {
        station = station.trim();
        String stationName = Helpers.encodedURL(String.format("%s-%s", station, code));
        String url = String.format("%s%s/?query=station&station=%s", SERVER_PREFIX2, "api/lift_status", stationName);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * Same query as the code variant but with the trimmed station name alone.
     */
    public void getLiftStatusOfStation(String station, WSListener callback) {
        station = station.trim();
        String stationName = Helpers.encodedURL(station);
        final String url = String.format("%s%s/?query=station&station=%s", SERVER_PREFIX2, "api/lift_status", stationName);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * stationID is trimmed and encoded, then sent as the station parameter.
     */
    public void getTrainTiming(String stationID, WSListener callback) {

        stationID = stationID.trim();
        String stationName = Helpers.encodedURL(stationID);
        final String url = String.format("%s%s/?station=%s", SERVER_PREFIX2, "api/train_arrival_time_by_id", stationName);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * This URL has no trailing slash, unlike most others, and the reply reaches the listener as
     * text.
     */
    public void getTrainDisruption(WSListener callback, boolean progress) {

        final String url = String.format("%s%s", SERVER_PREFIX2, "api/train_disruption_v2");
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }


    /**
     * Coordinates are placed in the query as the caller formatted them.
     */
    public void getNearBy(String lat, String longi, WSListener callback) {

        final String url = String.format("%s%s/?lat=%s&lng=%s", SERVER_PREFIX2, "api/get_nearby", lat, longi);
        sendRequest(url, null, callback, false, false);
    }

    /**
     * Notifications come from SERVER_PREFIX and are therefore signed with the first credential
     * pair.
     */
    public void getNotifications(WSListener callback, boolean progress) {

        final String url = String.format("%s%s/", SERVER_PREFIX, "api/notification");
        sendRequest(url, "GET", "text/plain", null, null, callback, progress, false);
    }


    /**
     * Posts journey endpoints as form params with the mode and route options from the "JP"
     * preferences. The callback must have a context, because its preferences are read at once. The
     * progress dialog is always shown.
     */
    public void getTravelTime(String fromLat, String fromLong, String fromType, String toLat, String toLong, String toType, WSListener callback) {

        RequestParams params = new RequestParams();
        params.put("startlat", fromLat);
        params.put("startlng", fromLong);
        params.put("start_type", fromType);
        params.put("endlat", toLat);
        params.put("endlng", toLong);
        params.put("end_type", toType);
        params.put("use_lrt", "yes");

        Context con = getContextFromCallback(callback);
        SharedPreferences prefs = con.getSharedPreferences("JP", Context.MODE_PRIVATE);

        // Only when "Travel" is stored are both prefs read; otherwise transit/fastest is used even
        // if "Route" exists. Travel 0, 1 and 2 map to transit, bus and subway, and Route 3 and 4
        // to fastest and cheapest. Any other stored value omits that param.
        if (prefs.contains("Travel")) {
            int mode = prefs.getInt("Travel", 0);
            // 0 - transit, 1 - bus, 2 - subway
            switch (mode) {
                case 0:
                    params.put("mode", "transit");
                    break;
                case 1:
                    params.put("mode", "bus");
                    break;
                case 2:
                    params.put("mode", "subway");
                    break;
            }
            int route = prefs.getInt("Route", 3);
            // 3 - fastest route // 4 - cheapest route
            switch (route) {
                case 3:
                    params.put("routeopt", "fastest");
                    break;
                case 4:
                    params.put("routeopt", "cheapest");
                    break;
            }
        } else {
            params.put("mode", "transit");
            params.put("routeopt", "fastest");
        }
        Timber.e(params.toString());
        Log.e("Request", "Request = " + params);

        final String url = String.format("%s%s/", SERVER_PREFIX2, "api/journey");
        // Because params is set, sendRequest replaces "text/plain" with the content type of the
        // params entity.
        sendRequest(url, "POST", "text/plain", params, null, callback, true, false);
    }

    /**
     * Posts the token with the fixed app name to SERVER_PREFIX; the reply goes to
     * onRegisterDeviceReceived.
     */
    public void registerDevice(String token, WSListener callback) {
        Timber.e("Register Device");

        RequestParams params = new RequestParams();
        params.put("app", "connect-android");
        params.put("token", token);

        final String url = String.format("%s%s/", SERVER_PREFIX, "api/push_token");
        sendRequest(url, "POST", "text/plain", params, null, callback, false, false);
    }

    /**
     * Always a GET with "text/plain" and no body; only this overload forwards a per-call tag.
     */
    private void sendRequest(String url, String tag, WSListener callback, boolean showDialog, boolean useCache) {

        sendRequest(url, "GET", tag, "text/plain", null, null, callback, showDialog, useCache);
    }

    /**
     * Carries method, body and params but always passes a null per-call tag.
     */
    private void sendRequest(String url, String methodName, String contentType, RequestParams params, String body, WSListener callback, boolean showDialog, boolean useCache) {
        sendRequest(url, methodName, null, contentType, params, body, callback, showDialog, useCache);
    }

    /**
     * Sends a request or replays the stored one, depending on state. On a valid-certificate flag
     * it records the request fields, then either returns early for RUNNING or COMPLETE, or
     * registers the fragment, signs and dispatches. Every exception, including the
     * invalid-certificate case, lands in the catch, which resets state and reports to the
     * callback.
     */
    private void sendRequest(String url, String methodName, String tag, String contentType, RequestParams params, String body, WSListener callback, boolean showDialog, boolean useCache) {
        // Method reported on error; empty when the certificate check failed
        String errorMethod = methodName;
        try {
            if (Application.isValidCertificate) {
                Timber.d("May " + url + ": reach sentRequest");
                // Stored before the state check, so even a call that returns early below changes
                // where the pending reply is routed and reported.
                this.url = url;
                this.methodName = methodName;
                this.callback = callback;

                // A second call while a reply is pending sends nothing; it may only show another
                // dialog.
                if (this.state == WSHelperState.RUNNING) {
                    if (showDialog) showDialog(callback);
                    return;
                } else if (this.state == WSHelperState.COMPLETE) {
                    // After a success the instance never returns to NEW, so later calls on it
                    // replay the stored result at once without contacting the server.
                    handleCallback(callback, url, tag, methodName, this.result);
                    return;
                } else {
                    // The fragment is registered before any network work, so detaching the
                    // activity clears the listener through onDetach.
                    FragmentManager fmgr = getFragmentManagerFromCallback(callback);
                    if (fmgr != null) {
                        WSFragment f = new WSFragment();
                        f.ws = this;
                        FragmentTransaction ftrans = fmgr.beginTransaction();
                        ftrans.add(f, "WSFragment_" + this.tag).commit();
                    }
                    this.state = WSHelperState.RUNNING;
                }

                // A cache hit completes synchronously; no client, dialog or handler is created.
                if (useCache) {
                    JSONObject data = (JSONObject) cache.getCachedData(url);
                    if (data != null) {

                        this.state = WSHelperState.COMPLETE;
                        this.result = data;
                        handleCallback(callback, url, tag, methodName, data);
                        return;
                    }
                }

                if (showDialog) showDialog(callback);

                // Chooses the prefix by host: a URL on SERVER_PREFIX2's host signs with the second
                // pair and uses that prefix as Referer, and any other host uses SERVER_PREFIX. If
                // both prefixes share a host, every request takes the second.
                String serverUrl = SERVER_PREFIX;
                String serverUrl2 = SERVER_PREFIX2;
                String urlHost = new URL(url).getHost();
                String serverHost2 = new URL(serverUrl2).getHost();

                if (urlHost.equals(serverHost2)) {
                    serverUrl = serverUrl2;
                }
                final String urlPrefix = serverUrl;

                WWAsyncHttpClient client = this.createRequest(serverUrl);

                // The instance initializer pins the handler in pendingHandlers until onFinish
                // removes it.
                JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                    { pendingHandlers.add(this); }

                    // Resets state to NEW so that the same helper can retry. An unknown host gets
                    // a fixed message and needs a live callback; other errors pass the full
                    // content to onWSError, and a failure inside that call is ignored.
                    public void handleFailure(Throwable error, String content) {
                        state = WSHelperState.NEW;
                        result = null;
                        dismissDialog();

                        if (error instanceof UnknownHostException) {
                            if (WSHelper.this.callback != null)
                                WSHelper.this.callback.onWSError("Unable to access server. Please ensure you have a valid internet connection and try again.",
                                        WSHelper.this.url, WSHelper.this.methodName, WSHelper.this.tag);
                        } else {
                            // Only the log is trimmed: for "x<textarea>err</textarea>", tpos is 1
                            // and epos is 14, so "<textarea>err" is logged.
                            int tpos = content.indexOf("<textarea");
                            int epos = content.indexOf("</textarea>");

                            String logged = content;
                            if (tpos >= 0 && epos >= 0)
                                logged = content.substring(tpos, epos);
                            Log.e(WSHelper.class.getName(), "Error calling webservice: " + logged);
                            try {
                                WSHelper.this.callback.onWSError(content, WSHelper.this.url, WSHelper.this.methodName, WSHelper.this.tag);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Removing the handler here ends its pinning; dismissDialog is repeated in
                    // case neither success nor failure dismissed the dialog.
                    @Override
                    public void onFinish() {
                        pendingHandlers.remove(this);
                        dismissDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        state = WSHelperState.COMPLETE;
                        result = response;
                        dismissDialog();

                        if (useCache) {
                            cache.putToCache(WSHelper.this.url, response);
                        }

                        handleCallback(WSHelper.this.callback, WSHelper.this.url, tag, WSHelper.this.methodName, response);
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {

                        String content = (response == null) ? "Unable to access server. Please ensure you have a valid internet connection and try again." : response.toString();
                        handleFailure(error, content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        handleFailure(error, content);
                    }

                };

                if (Strings.isNullOrEmpty(contentType)) contentType = "text/plain";

                HttpEntity entity = null;

                // Form params take their content type from the entity they produce, so the signed
                // hash and the sent Content-Type describe the same bytes.
                if (params != null) {
                    entity = paramsToEntity(params, handler);
                    contentType = entity.getContentType().getValue();
                } else if (body != null && body.length() > 0) {
                    entity = new StringEntity(body);
                    ((StringEntity) entity).setContentType(contentType);
                } else {
                    // An empty entity keeps the body hash at the fixed no-body value in
                    // getAuthorizationHeader.
                    entity = new StringEntity("");

                    ((StringEntity) entity).setContentType("text/plain");

                    // Requests without a body are sent as text/plain
                    client.addHeader("Content-Type", "text/plain");
                }

                // Reads the entity once to hash it; StringEntity content can be read again when
                // the request is sent.
                byte[] entityBytes = ByteStreams.toByteArray(entity.getContent());
                String authorization = getAuthorizationHeader(methodName, url, contentType, entityBytes, urlPrefix);

                client.addHeader("Content-Type", contentType);
                client.addHeader("Authorization", authorization);
                Log.e("Authorization Header:", "Content Type:" + contentType);

                // Any stored csrftoken cookie is copied into the X-CSRFToken header.
                for (Cookie c : cookieStore.getCookies()) {
                    if ("csrftoken".equals(c.getName())) {
                        Timber.e("cookie: csrftoken");
                        client.addHeader("X-CSRFToken", c.getValue());
                    }

                }

                Context context = getContextFromCallback(callback);

                // Only POST, PUT, PATCH and DELETE send the entity; GET sends none, which matches
                // its empty-body hash. Any other method name throws and is reported through the
                // catch.
                if ("POST".equals(methodName)) {
                    client.post(context, url, entity, contentType, handler);
                } else if ("PUT".equals(methodName)) {
                    client.put(context, url, entity, contentType, handler);
                } else if ("PATCH".equals(methodName)) {
                    client.patch(context, url, null, entity, contentType, handler);
                } else if ("DELETE".equals(methodName)) {
                    client.delete(context, url, null, entity, contentType, handler);
                } else if ("GET".equals(methodName)) {
                    client.get(url, handler);
                } else if ("POST".equals(methodName)) {
                    client.post(url, handler);
                } else {
                    throw new Exception("Unsupported HTTP method.");
                }
            } else {
                // An invalid certificate reports an empty method name together with the generic
                // message.
                errorMethod = "";
                throw new RuntimeException("Unable to access server. Please ensure you have a valid internet connection and try again.");
            }
        } catch (Exception ex) {
            // The recovery mirrors handleFailure but always calls onWSError, so callback must be
            // non-null when a send fails.
            this.state = WSHelperState.NEW;
            result = null;
            dismissDialog();
            ex.printStackTrace();
            callback.onWSError("Errors encountered. Please ensure you have a valid internet connection and try again.", url, errorMethod, this.tag);
        }
    }

    /**
     * If building the entity throws IOException, the failure is sent to the handler with status 0
     * and null is returned.
     */
    private HttpEntity paramsToEntity(RequestParams params, ResponseHandlerInterface responseHandler) {
        HttpEntity entity = null;

        try {
            if (params != null) {
                entity = params.getEntity(responseHandler);
            }
        } catch (IOException e) {
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(0, null, null, e);
            } else {
                e.printStackTrace();
            }
        }
        return entity;
    }

    /**
     * Shows an indeterminate loading dialog only for an Activity that is not finishing, and stores
     * it so that dismissDialog can close it.
     */
    private void showDialog(WSListener callback) {
        Context context = getContextFromCallback(callback);
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
        }
    }

    /**
     * Clearing the listener makes handleCallback drop later replies for this helper.
     */
    private void suspendActivity() {
        this.callback = null;
    }

    /**
     * NEW moves to RUNNING when a request is sent. RUNNING moves to COMPLETE on success or back to
     * NEW on a failure or exception. COMPLETE then holds for the rest of the helper's life.
     */
    private enum WSHelperState {

        NEW,
        RUNNING,
        COMPLETE
    }

    /**
     * Headless fragment that links the helper to the activity's lifecycle; sendRequest adds it and
     * handleCallback removes it.
     */
    public class WSFragment extends Fragment {

        WSHelper ws = WSHelper.this;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance survives configuration changes, so onDetach, and with it the
            // clearing of the listener, happens only when the fragment really leaves its activity.
            this.setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            WSHelper.this.suspendActivity();
        }
    }
}
