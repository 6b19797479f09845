// Stand-in for Firebase Messaging's FirebaseMessaging. Firebase Cloud Messaging is a Google service
// reached through Play services on the device, which this machine does not have. The registration
// token is made locally (a random UUID, kept for the life of the process) and handed back in an
// already completed Play services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    private FirebaseMessaging() {
    }

    /**
     * Needs no FirebaseApp, whereas Firebase's getInstance throws when the default FirebaseApp is
     * not initialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}
