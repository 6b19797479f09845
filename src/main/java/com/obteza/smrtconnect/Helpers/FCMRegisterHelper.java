/*
 * Fetches the Firebase Cloud Messaging registration token once. When a non-empty token arrives, it
 * is stored through SharedPreferencesHelper and then handed to
 * MainActivity.registerDeviceToServer. The result comes back through an asynchronous completion
 * listener, so registerFCM returns before either step has run.
 */
package com.obteza.smrtconnect.Helpers;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obteza.smrtconnect.MainActivity;

public class FCMRegisterHelper {

    private MainActivity activity;

    /**
     * The activity is kept for its application context and for the server registration call made
     * when the token arrives.
     */
    public FCMRegisterHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void registerFCM(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed task is only logged. Nothing is saved or registered, and no
                        // retry is made.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // The token is saved locally before the server call, so it is kept even if
                        // registration later fails.
                        if (token != null && !token.isEmpty()) {

                            // Save FCM token to SharedPreferences
                            SharedPreferencesHelper.setFCMToken(activity.getApplicationContext(), token);
                            //Register to server
                            activity.registerDeviceToServer(token);
                        } else {
                            Log.e("FCMRegisterHelper", "Failed to retrieve FCM registration token");
                        }
                    }
                });
    }
}
