/*
 * Reacts to a newly issued Firebase Cloud Messaging token by sending it to the backend through
 * WSHelper's registerDevice. It then broadcasts the token inside the app under the
 * "fcm_registration_complete" action, with the token in the "token" extra. Errors from the
 * registration call are only logged by the inner listener.
 */
package com.obteza.smrtconnect.Helpers.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        sendRegistrationToServer(token);

        // LocalBroadcastManager delivers this intent only to receivers registered in the same app
        // process for this action.
        Intent registrationComplete = new Intent("fcm_registration_complete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "sendRegistrationToServer: " + token);

        WSHelper mWSHelper = new WSHelper("wsRegisterDevice");
        mWSHelper.registerDevice(token, new AppWSListener(this.getApplicationContext()));
    }

    private class AppWSListener extends WSListener {
        public AppWSListener(Context context) {
            super(context);
        }

        /**
         * Keeps the base class's error handling, then also logs the tag under the "MainActivity"
         * log tag.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            super.onWSError(message, url, methodName, tag);
            Log.e("MainActivity", "onWSError = " + tag);
        }
    }
}
