/*
 * Thin static wrappers over FlurryAgent that log custom events, set the session origin from
 * coordinates, and record page views as a "Page" event whose Page_Name parameter holds the given
 * name.
 */
package com.obteza.smrtconnect.Helpers;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class FlurryHelper {

    public static void logEvent(String eventName, Map eventValues, boolean timed) {

        FlurryAgent.logEvent(eventName, eventValues, timed);
    }

    public static void logLocation(double latitude, double longitude) {

        // The coordinates are passed as their decimal string forms.
        FlurryAgent.setSessionOrigin(String.valueOf(latitude),String.valueOf(longitude));
    }

    public static void logPageViews(String pageName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Page_Name", pageName);
        FlurryAgent.logEvent("Page", params);
    }


}
