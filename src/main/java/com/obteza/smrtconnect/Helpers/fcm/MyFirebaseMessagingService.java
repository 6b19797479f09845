/*
 * Turns incoming Firebase messages into system notifications that open NotificationActivity with
 * the message text. onMessageReceived handles the notification block and the data block
 * separately, so a message carrying both can post two notifications. For data messages, an
 * optional image URL is downloaded into a Bitmap and shown as the large icon. The class extends
 * MyFirebaseInstanceIDService, so it also inherits the token registration handling.
 */
package com.obteza.smrtconnect.Helpers.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.common.base.Strings;
import com.google.firebase.messaging.RemoteMessage;
import com.obteza.smrtconnect.NotificationActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import sg.com.smrt.smrtconnect.R;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Opens an HTTP connection, decodes the whole response body as a bitmap and disconnects in
     * every case, blocking the calling thread meanwhile. A malformed URL or IO failure is printed
     * and returns null, and BitmapFactory also returns null for data it cannot decode.
     */
    public static Bitmap getbitmap(String url) {
        try {
            URL mURL;
            mURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mURL
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendNotification(String messageBody, Bitmap myBitmap) {
        // Null or empty text posts nothing, so a data message without a "message" key is dropped.
        if (Strings.isNullOrEmpty(messageBody)) {
            return;
        }

        // The current time in milliseconds, cast to int, serves as both the PendingIntent request
        // code and the notification id. Each notification therefore gets its own id and does not
        // replace an earlier one, though two messages in the same millisecond would share an id.
        final long current = (new Date()).getTime();
        Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("message", messageBody);
        PendingIntent contentIntent;
        // From Android 12, a PendingIntent must be created with an explicit mutability flag, so
        // FLAG_MUTABLE is used there. Older versions use FLAG_UPDATE_CURRENT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, (int) current, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, (int) current, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "channel-01";
        String channelName = getString(R.string.app_name);

        // Notification channels exist only from Android 8. Creating the channel again with the
        // same id on each message does not make a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(myBitmap);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);

        notificationManager.notify((int) current, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.e(TAG, "From: " + remoteMessage.getData());
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getBody(), null);
        }
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            // Only the "image" and "message" keys are read; any other data keys are logged but
            // otherwise ignored.
            String urlImage = remoteMessage.getData().get("image");
            String message = remoteMessage.getData().get("message");

            Bitmap myBitmap = null;
            if (urlImage != null && !urlImage.isEmpty()) {
                // The image is downloaded before posting, on the thread that delivered the
                // message, so a slow server delays the notification.
                myBitmap = getbitmap(urlImage);
            }

            sendNotification(remoteMessage.getData().get("message"), myBitmap);
        }
    }
}
