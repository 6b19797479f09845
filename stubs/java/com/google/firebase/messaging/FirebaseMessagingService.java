// Stand-in for Firebase Messaging's FirebaseMessagingService. On a device, Play services starts the
// app's service (declared with the com.google.firebase.MESSAGING_EVENT action) with each incoming
// message; here whoever plays that part (a test) starts the service the same way. The intent's
// extras become a RemoteMessage, or, for the NEW_TOKEN action, the "token" extra is handed to
// onNewToken. Like the real service, the callbacks run off the main thread, one at a time, and the
// service stops itself when the work of the latest start is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private ExecutorService executor;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } catch (RuntimeException e) {
                    Log.e("FirebaseMessaging", "message handling failed", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        Bundle extras = intent.getExtras();
        // Every start is delivered, even a repeat, whereas Firebase drops a message whose
        // google.message_id it has just handled.
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }
}
