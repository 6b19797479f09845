/*
 * Boots the app through SplashActivity against the StandInServer and checks what the start
 * sequence leaves behind: the certificate flag and DataManager's static lists, the files written
 * under the app's files directory, and the requests the server recorded. Each test builds a fresh
 * splash through splash(), which first creates the manifest's content providers. The server is
 * started once for the class and set up for each test with publish or setEmptyReply. Waits poll
 * with AppHost.idleUntil, because downloads finish on the main looper later.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.host.AppHost;
import stubs.server.StandInServer;

/** The start sequence against the stand-in server, which is up before the Application starts. */
@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /**
     * The preferences file the app reads first_install from; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0);
    }

    /**
     * Content providers are created first, as at process start; then the launcher activity is
     * created, started and resumed.
     */
    static Activity splash() {
        AppHost.providers();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** S3: the pin check passes, the reference data loads and MainActivity opens (tutorial done). */
    @Test
    public void pinCheckPassesAndOpensMain() throws Exception {
        prefs().edit().putBoolean("first_install", false).commit();
        Activity next = AppHost.follow(splash(), 20000);
        assertNotNull(next);
        assertEquals(MainActivity.class, next.getClass());
        // The static flag that the pin check sets.
        assertTrue(Application.isValidCertificate);
        assertTrue(DataManager.busStopList.size() > 1);
        assertTrue(DataManager.busServiceList.size() > 1);
        // The station list is filled later than the bus lists, so it is polled rather than
        // asserted at once.
        assertTrue(AppHost.idleUntil(() -> DataManager.trainStationList != null, 5000));
    }

    /** S5: after the CDN token, only the content file the server made newer is downloaded. */
    @Test
    public void contentAutoupdateDownloadsNewerFiles() {
        byte[] content = "{\"special\": []}".getBytes(StandardCharsets.UTF_8);
        StandInServer.publish("autoupdate/special_timings.json", content);
        Activity splash = splash();
        File dir = new File(splash.getFilesDir(), "autoupdate");
        File file = new File(dir, "special_timings.json");
        // Waits for the file to appear, then idles 1 s more so the write has finished before its
        // bytes are compared.
        assertTrue(AppHost.idleUntil(file::exists, 20000));
        AppHost.idle(1000);
        assertArrayEquals(content, read(file));
        // A file the server did not make newer must not be downloaded.
        assertFalse(new File(dir, "data/network_config.json").exists());
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.contains("api/cdn_token/")));
    }

    /** S5: a token answer without results is a failure: no autoupdate starts and the token is asked for once. */
    @Test
    public void tokenAnswerWithoutResultsStartsNoUpdate() {
        // The token endpoint answers with no results; finally resets it so later tests get normal
        // replies.
        StandInServer.setEmptyReply("/api/cdn_token");
        try {
            // Earlier tests' requests are cleared so the count below covers only this run.
            StandInServer.clearRequests();
            splash();
            // A fixed 6 s of idling rather than polling, since the test checks that something does
            // not happen.
            AppHost.idle(6000);
            // Exactly one token request: a reply without results is not retried.
            assertEquals(1, StandInServer.requests().stream().filter(r -> r.contains("api/cdn_token/")).count());
            assertFalse(StandInServer.requests().stream().anyMatch(r -> r.contains("metadata.json")));
        } finally {
            StandInServer.setEmptyReply(null);
        }
    }

    /** S6: a newer stations.json is downloaded and the station list is reloaded from it. */
    @Test
    public void dataAutoupdateReloadsStations() throws Exception {
        File asset = new File(System.getProperty("standin.assets"), "autoupdate_data/stations.json");
        // The shipped asset with one station renamed, so the published file differs from it only
        // by that name.
        String stations = new String(Files.readAllBytes(asset.toPath()), StandardCharsets.UTF_8)
                .replace("\"Northgate\"", "\"Northgate Central\"");
        StandInServer.publish("autoupdate_data/stations.json", stations.getBytes(StandardCharsets.UTF_8));
        File file = new File(splash().getFilesDir(), "autoupdate_data/stations.json");
        // Both must hold: the file is written, and the reloaded list has the new name, which shows
        // the stations were read from the download.
        assertTrue(AppHost.idleUntil(() -> file.exists() && hasStation("Northgate Central"), 20000));
        assertEquals(stations, new String(read(file), StandardCharsets.UTF_8));
    }

    /**
     * Gives false while the list is still null, so it can be polled before loading ends.
     */
    private static boolean hasStation(String name) {
        if (DataManager.trainStationList == null) return false;
        for (TrainStation station : DataManager.trainStationList) {
            if (name.equals(station.getName())) return true;
        }
        return false;
    }

    /**
     * The checked IOException is wrapped in an AssertionError so that read can be called inside
     * assertions and lambdas.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
