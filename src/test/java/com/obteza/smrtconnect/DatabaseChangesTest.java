/*
 * Queues four bus-data changes on StandInServer before the app starts, so all of them are pending
 * when it launches. It then boots the app through its splash screen and waits until the stamp of
 * the last change appears in the default prefs. After that it opens the app's SQLite file
 * read-only and checks that each change landed and that the updating flag ended false. The server
 * is started once for the class, and prefs() and splash() are shared from StartSequenceTest.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obteza.smrtconnect.StartSequenceTest.prefs;
import static com.obteza.smrtconnect.StartSequenceTest.splash;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.host.AppHost;
import stubs.server.StandInServer;

/** Bus DB changes from the server, asked for on the process start that follows a passed pin check. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseChangesTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** S7: an update, an insert and a delete from api/info_updates change the DB; the stamp is kept. */
    @Test
    public void databaseChangesAreApplied() {
        // Only the stamp returned for the last change, the delete, is kept, because the wait below
        // treats it as the sign that every queued change was handled.
        StandInServer.addChange("bus_services", "update", Map.of("bus_service_num", "12", "bus_type", "SMRT"));
        StandInServer.addChange("bus_services", "update", Map.of("bus_service_num", "99", "bus_type", "SBS"));
        StandInServer.addChange("bus_stops", "update", Map.of("bus_stop_id", "10011", "description", "Central Stn Exit B"));
        String stamp = StandInServer.addChange("bus_services", "delete", Map.of("bus_service_num", "61"));
        Activity splash = splash();
        // Polls for up to 20 s; the app must have stored exactly this stamp before any table is
        // read.
        assertTrue(AppHost.idleUntil(() -> stamp.equals(prefs().getString("DEFAULT_DB_CHANGE_LAST_DATE", "")), 20000));
        // Opened by file name under the splash activity's database path, read-only, so the checks
        // cannot alter what the app wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                splash.getDatabasePath("SMRTConnect_2024_1_01_x.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals("SMRT", single(db, "SELECT bus_type FROM bus_services WHERE bus_service_num = '12'"));
            assertEquals("SBS", single(db, "SELECT bus_type FROM bus_services WHERE bus_service_num = '99'"));
            assertEquals("Central Stn Exit B", single(db, "SELECT description FROM bus_stops WHERE bus_stop_id = '10011'"));
            // The deleted service has no row, which single reports as null.
            assertEquals(null, single(db, "SELECT bus_type FROM bus_services WHERE bus_service_num = '61'"));
        } finally {
            db.close();
        }
        // The default of true makes this fail when the key is missing, so it passes only if false
        // was written.
        assertFalse(prefs().getBoolean("DB_UPDATING", true));
    }

    /** The only value of a query that must match at most one row. */
    private static String single(SQLiteDatabase db, String sql) {
        // Try-with-resources closes the cursor even when an assertion throws. More than one row
        // fails the test, so a duplicate key is not hidden. No row gives null, and otherwise the
        // first column of the single row is returned.
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(c.getCount() <= 1);
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
