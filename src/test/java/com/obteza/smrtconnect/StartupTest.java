/*
 * Checks the first screens with no server started for the class: the database copy and the route
 * to the tutorial, the block when the given package is installed, the pin-check failure dialog
 * with its Retry, and the tutorial's paging. Each test builds its activity with Robolectric and
 * reads the outcome from shadows: the next intent started, the dialogs shown and the preferences
 * written. Only the pin-check test starts StandInServer, and its finally block always stops it
 * again. hasText is shared with NotificationsTest to search a view tree for a text.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** S1: the launcher starts, the DB is copied from its asset, and a first run goes on to the tutorial. */
    @Test
    public void launcherStartsAndCopiesDatabase() {
        // first_install is left unset here, so the splash takes the first-run path.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getDatabasePath only builds the path; exists() shows whether setup copied the file.
        File db = splash.getDatabasePath("SMRTConnect_2024_1_01_x.sqlite");
        assertTrue(db.exists());
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Counting rows shows that the copy holds data and is not just an empty file.
        try (Cursor c = sql.rawQuery("SELECT count(*) FROM bus_services", null)) {
            c.moveToFirst();
            assertTrue(c.getInt(0) > 1);
        } finally {
            sql.close();
        }
        // 2.5 s of looper and real time lets any delayed start posted by the splash run before the
        // next intent is read.
        AppHost.idle(2500);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    /** S2: on a device with a root manager installed the splash shows the block dialog and goes nowhere. */
    @Test
    public void rootedDeviceIsBlocked() {
        // A PackageInfo with only a package name is enough for the shadow package manager to list
        // the package as installed.
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(su);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.idle(2500);
        // Every dialog shown is searched, not only the latest, since more than one may be up.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && hasText(dialog.getWindow().getDecorView(), "Device Non-Compliant")));
        // null means the splash started no activity.
        assertEquals(null, Shadows.shadowOf(splash).getNextStartedActivity());
    }

    /** S3: with the server down the pin check fails and shows its dialog; Retry with the server up goes on. */
    @Test
    public void pinCheckFailureOffersRetry() throws Exception {
        // Stopped before the splash is built, so the very first pin check fails.
        StandInServer.stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit().putBoolean("first_install", false).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only an appcompat AlertDialog that is still showing counts; other dialogs are ignored.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), splash.getString(R.string.certificate_error_msg)));
        assertFalse(Application.isValidCertificate);
        // The server is restarted before Retry so the second pin check passes; finally stops it
        // whether or not the assertions hold.
        StandInServer.start();
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Activity next = AppHost.follow(splash, 20000);
            assertEquals(MainActivity.class, next.getClass());
            assertTrue(Application.isValidCertificate);
        } finally {
            StandInServer.stop();
        }
    }

    /** S4: the tutorial walks its 11 pages; Done clears first_install and opens MainActivity. */
    @Test
    public void tutorialDoneOpensMain() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        Button next = tutorial.findViewById(R.id.btnNextTutorial);
        // Ten clicks move from page 1 to page 11; before each click the button still reads Next.
        for (int page = 1; page < 11; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            AppHost.idle(50);
        }
        // On the last page the button reads Done and Skip is hidden.
        assertEquals("Done", next.getText().toString());
        assertEquals(View.GONE, tutorial.findViewById(R.id.btnSkipTutorial).getVisibility());
        next.performClick();
        assertTrue(tutorial.isFinishing());
        // The default here is true, so the assertion holds only if false was actually written, not
        // if the key is missing.
        assertFalse(tutorial.getSharedPreferences("MyPrefs", 0).getBoolean("first_install", true));
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A depth-first search of the view tree; contentEquals compares the characters of the
     * CharSequence, so styled text matches as well.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
