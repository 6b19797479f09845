// Stand-in for Flurry analytics' FlurryAgent. Flurry is an analytics service reached over the
// network, and the served versions of its library lack Builder.withReportLocation. This stand-in
// sends nothing: it keeps the settings given to the Builder, and after build() records each event
// in memory, in a list a test can read (getLoggedEvents), writing it to Logcat as well when logging
// is enabled. As with the real agent, events logged before build() are dropped.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final List<Event> events = new ArrayList<>();
    private static Builder config;

    private FlurryAgent() {
    }

    /**
     * One recorded event: its name, a copy of its parameters and whether it was started as a timed
     * event.
     */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(params));
            this.timed = timed;
        }

        @Override
        public String toString() {
            return name + " " + params + (timed ? " (timed)" : "");
        }
    }

    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;
        private long continueSessionMillis;
        private int logLevel = Log.WARN;
        private boolean reportLocation;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            continueSessionMillis = millis;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public Builder withReportLocation(boolean report) {
            reportLocation = report;
            return this;
        }

        /**
         * Starts the agent with these settings and the given API key; from now on events are
         * recorded.
         */
        public void build(Context context, String key) {
            if (key == null || key.isEmpty()) {
                Log.e(TAG, "not started: no API key");
                return;
            }
            synchronized (events) {
                config = this;
            }
            log("started: key " + key.length() + " chars, continue session " + continueSessionMillis
                    + " ms, capture crashes " + captureUncaughtExceptions + ", report location " + reportLocation);
        }
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Event event = new Event(eventName, parameters, timed);
        synchronized (events) {
            if (config == null) {
                Log.w(TAG, "event dropped, agent not started: " + eventName);
                return;
            }
            events.add(event);
        }
        log("event " + event);
    }

    /**
     * Unlike the real agent, which attaches the session origin to the session it reports, this
     * stub keeps nothing; the origin only reaches Logcat, and only after build() has run with
     * logging enabled.
     */
    public static void setSessionOrigin(String originName, String deepLink) {
        log("session origin " + originName + ", " + deepLink);
    }

    /**
     * The events recorded so far, oldest first.
     */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void clearLoggedEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    private static void log(String message) {
        Builder c = config;
        if (c != null && c.logEnabled) {
            Log.println(c.logLevel, TAG, message);
        }
    }
}
