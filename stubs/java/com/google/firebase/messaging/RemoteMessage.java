// Stand-in for Firebase Messaging's RemoteMessage: a message as delivered to a
// FirebaseMessagingService, built from the Bundle of extras it arrives with. Keys starting with
// "gcm.notification." make up the notification part (e.g. "gcm.notification.body"); every other
// key is a data entry. Stand-in because Firebase needs Play services on the device.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> notificationPart = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                continue;
            }
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                notificationPart.put(key.substring(NOTIFICATION_PREFIX.length()), value.toString());
            } else {
                // All other keys become data, reserved ones too, whereas Firebase leaves out of
                // getData the keys starting with google. or gcm., and from, message_type and
                // collapse_key.
                data.put(key, value.toString());
            }
        }
        notification = notificationPart.isEmpty() ? null : new Notification(notificationPart);
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final Map<String, String> fields;

        Notification(Map<String, String> fields) {
            this.fields = fields;
        }

        public String getBody() {
            return fields.get("body");
        }
    }
}
