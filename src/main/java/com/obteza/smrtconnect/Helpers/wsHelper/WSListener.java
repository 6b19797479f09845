/*
 * Base callback type for web-service responses. Every callback has an empty default body, so a
 * subclass overrides only the responses it waits for, and onWSError receives failures. The context
 * is held weakly so a pending request does not keep it alive.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class WSListener {

    /**
     * The referent may be collected once its owner goes away.
     */
    private WeakReference contextRef;

    public WSListener(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Returns null once the context has been collected, so callers must check before using it.
     */
    public Context getContext() {
        return (Context) contextRef.get();
    }

    public void onSplashBannerReceived(JSONObject response)
    {

    }
    public void onDatabaseChangesReceived(JSONObject response)
    {

    }
    public void onRegisterDeviceReceived(JSONObject response)
    {

    }
    public void onNotificationsReceived(JSONObject response)
    {

    }
    public void onLiftStatusReceived(JSONObject response)
    {

    }
    public void onStationCrowdStatusReceived(JSONObject response)
    {

    }
    public void onEachStationCrowdStatusReceived(JSONObject response, String stationCode)
    {

    }
    public void onSpecialTimingStatusReceived(JSONObject response)
    {

    }
    public void onBusTimingReceived(JSONObject response)
    {

    }
    /**
     * Separate overload of the one-argument version; a subclass has to override whichever form the
     * caller invokes.
     */
    public void onBusTimingReceived(JSONObject response, String stopCode)
    {

    }
    public void onTrainTimingReceived(JSONObject response)
    {

    }
    public void onJourneyTimingReceived(JSONObject response)
    {

    }
    public void onTrainTimingByPlatformReceived(JSONObject response)
    {

    }

    /**
     * Disruption and alternative-transport callbacks receive the raw response string rather than a
     * JSONObject.
     */
    public void onTrainDisruption(String response)
    {

    }
    public void onTrainAlternativeTransportInfo(String response)
    {

    }

    public void onNearByReceived(JSONObject response)
    {

    }

    /**
     * tag tells the listener which request failed.
     */
    public void onWSError(String message, String url, String methodName, String tag)
    {

    }
}
