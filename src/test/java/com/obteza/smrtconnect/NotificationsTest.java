/*
 * Drives the push path under Robolectric: the StandInServer is started once for the class, the app
 * is booted from SplashActivity to MainActivity, and the test then polls the tokens the server
 * recorded. Firebase events are delivered by building MyFirebaseMessagingService with a NEW_TOKEN
 * or MESSAGING_EVENT intent. Each posted Notification is read back from the shadow
 * NotificationManager, and its content intent is replayed into NotificationActivity. The list test
 * pins the server clock and the default time zone so the row's time text can be compared exactly,
 * then stops the server to reach the error toast. All waits poll with AppHost.idleUntil, because
 * the app's network work lands on the main looper later.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obteza.smrtconnect.StartupTest.hasText;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obteza.smrtconnect.Helpers.fcm.MyFirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** Push token, push messages and the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Runs once, before any test builds an activity, so the app's first requests already find the
     * server.
     */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** S8: the main screen registers the FCM token with the server, and so does a rotated token. */
    @Test
    public void mainScreenRegistersPushToken() throws Exception {
        AppHost.providers();
        AppHost.deviceWithLocation();
        // With first_install false the splash skips the tutorial and goes to MainActivity, the
        // path StartupTest shows for a first run.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit().putBoolean("first_install", false).commit();
        // follow waits up to 20 s for the splash to start another activity, then builds it; it
        // gives null if none starts, which fails the class check below.
        Activity main = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 20000);
        assertEquals(MainActivity.class, main.getClass());
        // Task.getResult() throws unless the task has completed, so this reads the token the app
        // itself could already get.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Registration happens after MainActivity opens, so the server's token map is polled for
        // up to 10 s.
        assertTrue(AppHost.idleUntil(() -> StandInServer.pushTokens().containsKey(token), 10000));

        // Firebase hands a rotated token to the service registered for MESSAGING_EVENT.
        Intent rotated = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "rotated-" + token);
        // create() and then startCommand(0, 1) deliver the intent through onStartCommand with
        // flags 0 and start id 1, the way the system starts the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, rotated).create().startCommand(0, 1);
        // The rotated value differs from the first token, so finding it shows a second
        // registration, not the first one again.
        assertTrue(AppHost.idleUntil(() -> StandInServer.pushTokens().containsKey("rotated-" + token), 10000));
    }

    /** S9: a notification payload and a data payload each post a notification that opens the message. */
    @Test
    public void pushMessagesOpenNotificationScreen() throws Exception {
        // The shadow of this manager keeps every notification posted, so a count taken before and
        // after a push shows whether one was added.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pair is an extra key and its text: the first arrives as a notification payload, the
        // second as a data payload.
        String[][] payloads = {{"gcm.notification.body", "Trains delayed on the red line"},
                {"message", "Lift at Central under repair"}};
        for (String[] payload : payloads) {
            AppHost.idle(100); // the app numbers each notification by the clock
            // The count is taken again on each pass, because the first pass's notification is
            // still listed on the second.
            int before = Shadows.shadowOf(manager).getAllNotifications().size();
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(payload[0], payload[1]);
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
            assertTrue(AppHost.idleUntil(() -> Shadows.shadowOf(manager).getAllNotifications().size() > before, 20000));
            // The notification is picked by its EXTRA_TEXT, not by position, since earlier ones
            // are still listed; get() throws if none carries the pushed text.
            Notification posted = Shadows.shadowOf(manager).getAllNotifications().stream().filter(n ->
                    payload[1].equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
            assertEquals("channel-01", posted.getChannelId());
            // The saved intent is the one wrapped in the PendingIntent, so this checks where a tap
            // would lead without tapping.
            Intent open = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
            // NotificationActivity started with that intent must show a dialog holding the pushed
            // text anywhere in its view tree.
            Robolectric.buildActivity(NotificationActivity.class, open).setup();
            assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), payload[1]));
        }
    }

    /** M13: the list shows the server's active and resolved notifications at the time they were posted; a server error is reported. */
    @Test
    public void notificationListShowsServerNotices() {
        // Set before the activity formats any time, so the app and the SimpleDateFormat below
        // render the same wall-clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a device set to UTC
        Instant posted = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // With a fixed clock every notice the server creates carries exactly the posted instant.
        StandInServer.setClock(Clock.fixed(posted, ZoneOffset.UTC));
        StandInServer.addNotification("Platform screen doors being replaced", "minor", true, "");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        StickyListHeadersListView list = screen.findViewById(R.id.lstNotifications);
        // The adapter is set only once the server's answer has arrived, so a null adapter means
        // the load is still running.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null, 10000));
        ListAdapter rows = list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // The messages are joined with newlines so that a failed assertion prints every row
            // shown.
            shown.append(((java.util.Map<?, ?>) rows.getItem(i)).get("message")).append('\n');
        }
        assertTrue(shown.toString(), shown.indexOf("Platform screen doors being replaced") >= 0);
        assertTrue(rows.getCount() >= 3);
        // Row 0 is built with no recycled view; it must carry the fixed instant.
        TextView time = rows.getView(0, null, list).findViewById(R.id.lblTime);
        // With this pattern an instant at 14:05 UTC reads "2:05 PM," followed by a two-digit day,
        // a short month and a four-digit year.
        assertEquals(new SimpleDateFormat("h:mm a',' dd MMM yyyy").format(Date.from(posted)), time.getText().toString());

        // With the server down, a fresh NotificationActivity's request fails, and the screen must
        // report it in a toast with this exact text.
        StandInServer.stop();
        Robolectric.buildActivity(NotificationActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> "Notification not received".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
