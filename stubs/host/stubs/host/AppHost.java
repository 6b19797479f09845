// Stands in for the Android device that hosts the app: Robolectric builds the launcher activity
// with its Application, runs the main looper while background work finishes, follows each
// activity started and writes a PNG of each screen reached under target/screens.
package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.RuntimeEnvironment;

import com.obteza.smrtconnect.SplashActivity;
import com.obteza.smrtconnect.TutorialActivity;

import sg.com.smrt.smrtconnect.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static final double LAT = 1.3000, LNG = 103.8500;

    /** The server is up before the Application starts, as it is for a device. */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The README's start command: the app from its launcher to the screens it reaches. */
    @Test
    public void start() throws Exception {
        try {
            providers();
            deviceWithLocation();
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            screenshot(activity, "splash");
            for (int i = 0; i < 6 && activity != null; i++) {
                if (activity instanceof TutorialActivity) {
                    activity.findViewById(R.id.btnSkipTutorial).performClick();
                }
                Activity next = follow(activity, 20000);
                if (next == null) break;
                activity = next;
            }
            idle(5000);
            if (activity != null) screenshot(activity, activity.getClass().getSimpleName());
        } finally {
            StandInServer.stop();
        }
    }

    /** Creates the content providers of the manifest, as Android does at process start. */
    public static void providers() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /** Grants location and sets a fix on the LocationManager, as a user and a device would. */
    public static void deviceWithLocation() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Shadows.shadowOf(lm).setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(LAT);
            l.setLongitude(LNG);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            l.setAccuracy(5);
            Shadows.shadowOf(lm).simulateLocation(l);
        }
    }

    /** Runs the main looper for about ms milliseconds of real and device time, so background work lands. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            idle(50);
        }
        return true;
    }

    /** Waits for the activity to start another one, then starts it as the host would. */
    public static Activity follow(Activity from, long ms) throws Exception {
        Application app = (Application) from.getApplicationContext();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null
                || (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, ms);
        if (next[0] == null || next[0].getComponent() == null) return null;
        return start(next[0]);
    }

    /** Builds the activity an intent names and takes a picture of it. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        screenshot(activity, type.getSimpleName());
        return activity;
    }

    /** Writes target/screens/name.png of the activity's window and of a dialog shown over it. */
    public static void screenshot(Activity activity, String name) {
        write(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    public static void write(View view, String name) {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
