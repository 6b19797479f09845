package com.obteza.smrtconnect;

import static com.obteza.smrtconnect.BusScreensTest.drawer;
import static com.obteza.smrtconnect.BusScreensTest.expand;
import static com.obteza.smrtconnect.BusScreensTest.inRow;
import static com.obteza.smrtconnect.BusScreensTest.main;
import static com.obteza.smrtconnect.BusScreensTest.menuItem;
import static com.obteza.smrtconnect.BusScreensTest.next;
import static com.obteza.smrtconnect.BusScreensTest.served;
import static com.obteza.smrtconnect.BusScreensTest.text;
import static com.obteza.smrtconnect.BusScreensTest.texts;
import static com.obteza.smrtconnect.BusScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.view.TouchImageView;
import com.obteza.smrtconnect.view.ZoomableImageView;
import com.qozix.tileview.TileView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** MRT screens (issue 7): network map, station listing, station detail, exit view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class MrtScreensTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** T1: the tiled map centred on the network, a station's hot spot and its popup. */
    @Test
    public void networkMapAndStationPopup() throws Exception {
        Activity mrt = drawer(main(), 1);
        // Lets the map lay out and scroll to its starting position before the scroll offsets are
        // read.
        AppHost.idle(1000);
        TileView map = (TileView) ((ViewGroup) mrt.findViewById(R.id.map_holder)).getChildAt(0);
        // Scroll offset plus half the view width is the map coordinate at the viewport's centre,
        // so 1706 on both axes means the map starts centred on the point tapped as Central below.
        assertEquals(1706, map.getScrollX() + map.getWidth() / 2);
        assertEquals(1706, map.getScrollY() + map.getHeight() / 2);
        assertEquals(View.GONE, mrt.findViewById(R.id.progressBarStnMap).getVisibility());
        AppHost.screenshot(mrt, "T1-map");

        // Taps are given in map coordinates and return true only when a station hot spot is hit.
        assertTrue(map.performTapAt(1706, 1706));  // Central (NS2)
        View popup = popup();
        assertEquals("Central", text(popup, R.id.station_name));
        assertEquals("NS2 EW3", text(popup, R.id.station_code) + " " + text(popup, R.id.station_code2));
        // One terminal per direction served at Central, in the order the popup lists them.
        assertEquals(List.of("Harbour Point", "Northgate", "Seaview", "Westlake"), texts(popup, R.id.last_station));
        assertEquals(arrivals("Central"), texts(popup, R.id.arrival_time));
        // The crowd icon shows only after its reply arrives, so the test polls for up to 15 s
        // instead of asserting at once.
        assertTrue(AppHost.idleUntil(() -> popup.findViewById(R.id.imgCrowdStatus).isShown(), 15000));
        // Central has no lift outage, so its lift icon stays gone.
        assertEquals(View.GONE, popup.findViewById(R.id.imgLiftStatus).getVisibility());
        popup.findViewById(R.id.fav_btn).performClick();
        assertTrue(FavouriteHelper.getInstance(mrt).checkMrtStation("Central"));
        AppHost.screenshot(mrt, "T1-popup");
        // Tapping the name opens the station detail; its intent carries the station name as
        // "Title".
        popup.findViewById(R.id.station_name_layout).performClick();
        assertEquals("Central", next(mrt, 5000).getIntent().getStringExtra("Title"));
        // The go button opens RouteActivity and stores the station as the "origin" preference.
        popup.findViewById(R.id.go_btn).performClick();
        assertEquals("RouteActivity", next(mrt, 5000).getClass().getSimpleName());
        assertEquals("Central", PreferenceManager.getDefaultSharedPreferences(mrt).getString("origin", ""));

        // Every station of the map's configuration has a hot spot; only Riverside's lift is out of service today.
        JSONArray spots = new JSONObject(new String(mrt.getAssets().open("autoupdate/data/network_config.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("stations");
        // Visits every hot spot listed in the bundled map configuration.
        for (int i = 0; i < spots.length(); i++) {
            JSONObject spot = spots.getJSONObject(i);
            // Dismisses the previous popup so that popup() waits for the dialog opened by this tap
            // rather than returning the old one.
            ShadowDialog.getLatestDialog().dismiss();
            // Taps the centre of the spot's rectangle, for example x 1746 and width 60 give 1776.
            assertTrue(map.performTapAt(spot.getInt("x") + spot.getInt("width") / 2, spot.getInt("y") + spot.getInt("height") / 2));
            View shown = popup();
            assertEquals(DataManager.getTrainStationByCodeFixed(spot.getString("code")).getName(), text(shown, R.id.station_name));
            // CC2 is the only code expected to show a lift outage. For every other station the
            // wait succeeds as soon as the icon is not shown.
            boolean outage = spot.getString("code").equals("CC2");
            assertTrue(AppHost.idleUntil(() -> shown.findViewById(R.id.imgLiftStatus).isShown() == outage, 15000));
        }
        // A point outside every hot spot is not consumed, so the tap returns false.
        assertEquals(false, map.performTapAt(100, 100));
    }

    /** T1: a late reply for the station tapped before fills no other popup, nor fails once the user has left the map. */
    @Test
    public void lateRepliesOfTheStationPopup() throws Exception {
        Activity mrt = drawer(main(), 1);
        AppHost.idle(1000);
        TileView map = (TileView) ((ViewGroup) mrt.findViewById(R.id.map_holder)).getChildAt(0);
        StandInServer.setSlow("train_arrival_time_by_id/?station=Central", 3000);
        assertTrue(map.performTapAt(1706, 1706));  // Central, answered late
        // Seaview is tapped while Central's reply is still pending.
        assertTrue(map.performTapAt(2400, 1700));  // Seaview
        View popup = popup();
        assertEquals("Seaview", text(popup, R.id.station_name));
        // Idling 4000 ms lets the 3000 ms late reply for Central arrive; the popup must still show
        // Seaview's arrivals.
        AppHost.idle(4000);
        assertEquals(arrivals("Seaview"), texts(popup, R.id.arrival_time));

        // Clears the delay so later requests are answered at once.
        StandInServer.setSlow(null, 0);
        assertTrue(map.performTapAt(1706, 1706));
        // Central is tapped again, and the newest entry of BusScreensTest.running is paused,
        // stopped and destroyed while the reply is outstanding.
        BusScreensTest.running.get(BusScreensTest.running.size() - 1).pause().stop().destroy();
        // Gives the reply time to arrive after the screen is gone; the test passes if nothing
        // throws.
        AppHost.idle(3000);
    }

    /** T2: stations by line with crowd, lift and arrivals; the search box, also with no match. */
    @Test
    public void stationListingByLineAndSearch() throws Exception {
        // The listing opens on the NS line, in line order.
        Activity mrt = listing();
        assertEquals(List.of("Northgate", "Central", "Harbour Point"), texts(mrt, R.id.station_listView, R.id.station_name));
        assertEquals(List.of("NS1", "NS2", "NS3"), texts(mrt, R.id.station_listView, R.id.station_code));
        // Switches the listing to the EW line; Central appears there too as an interchange.
        line(mrt, R.id.btnStnEW);
        assertEquals(List.of("Westlake", "Tanjong Heights", "Central", "Seaview"), texts(mrt, R.id.station_listView, R.id.station_name));
        line(mrt, R.id.btnStnCC);
        assertEquals(List.of("Garden Hill", "Riverside", "Stadium Park"), texts(mrt, R.id.station_listView, R.id.station_name));
        assertTrue(AppHost.idleUntil(() -> inRow(mrt, R.id.station_listView, "Riverside", R.id.ic_lift_status).isShown(), 15000));
        // Index 2 of getCompoundDrawables is the right-hand drawable. The test waits until one has
        // been attached to Stadium Park's name.
        assertTrue(AppHost.idleUntil(() -> ((TextView) inRow(mrt, R.id.station_listView, "Stadium Park", R.id.station_name)).getCompoundDrawables()[2] != null, 15000));
        // Expands group 1, Riverside, the second CC station, to show one child row per platform.
        expand(mrt, R.id.station_listView, 1);
        assertEquals(List.of("Stadium Park", "Garden Hill"), texts(mrt, R.id.station_listView, R.id.last_stop));
        assertTrue(AppHost.idleUntil(() -> arrivals("Riverside").equals(texts(mrt, R.id.station_listView, R.id.arrival_time)), 15000));
        ExpandableListView stations = mrt.findViewById(R.id.station_listView);  // sized to show all its rows, dividers included
        // Three station rows plus Riverside's two platform rows make five children.
        assertEquals(5, stations.getChildCount());
        // The last child's bottom equals the list height, so the list is sized to its content and
        // does not scroll.
        assertEquals(stations.getHeight(), stations.getChildAt(4).getBottom());
        AppHost.screenshot(mrt, "T2-listing");

        // Typing a query reveals the search result panel; matching here is case-insensitive on
        // part of the name.
        type(mrt, R.id.txt_search, "park");
        assertEquals(View.VISIBLE, mrt.findViewById(R.id.search_result).getVisibility());
        assertEquals(List.of("Stadium Park"), texts(mrt, R.id.search_station_listView, R.id.station_name));
        AppHost.screenshot(mrt, "T2-search");
        // A query with no match leaves the result list empty rather than hiding it.
        type(mrt, R.id.txt_search, "zzz");
        assertEquals(List.of(), texts(mrt, R.id.search_station_listView, R.id.station_name));
    }

    /** T3: Station Info from the listing: lift status, locality map, exits, timings, amenities, shops. */
    @Test
    public void stationDetailTabs() throws Exception {
        // Opens Riverside's detail through the listing's more-menu; its lift outage makes its row
        // usable by stationInfo.
        Activity info = stationInfo("Riverside");
        assertEquals("RIVERSIDE", ((TextView) ((AppCompatActivity) info).getSupportActionBar().getCustomView()
                .findViewById(R.id.lblActionBarTitle)).getText().toString());
        assertEquals("CC2 Riverside", text(info, R.id.lift_status_title));
        // Only part of the outage description is checked, so surrounding wording may change.
        assertTrue(text(info, R.id.lift_status_description).contains("Exit B (street level - concourse) is out of service"));
        assertNotNull(((ImageView) info.findViewById(R.id.img_amid_map)).getDrawable());
        AppHost.screenshot(info, "T3-map");
        tab(info, R.id.btnStnExit, "T3-exits");
        assertEquals(List.of("Exit A", "Exit B"), texts(info, R.id.List, R.id.lblExit));
        // Each place of an exit is on its own line within one text view.
        assertEquals("Riverside Point\nBus stop 10031", texts(info, R.id.List, R.id.lblPlaces).get(0));
        tab(info, R.id.btnStnTime, "T3-timing");
        // With no downloaded timing page, the bundled asset page is loaded; compare the downloaded
        // case further down.
        assertEquals("file:///android_asset/autoupdate/mrt-timing/riverside.html", loaded(info, R.id.webviewTiming));
        tab(info, R.id.btnSpecialTiming, "T3-special-timing");
        assertEquals("file:///android_asset/autoupdate/mrt-special-timing/riverside.html", loaded(info, R.id.webviewSpecialTiming));
        tab(info, R.id.btnStnAmen, "T3-amenities");
        // Titles are collected from the whole content view, because the amenities are not in a
        // single list.
        assertEquals(List.of("Harbour Savings", "No bicycle racks at this station"), texts(info, android.R.id.content, R.id.txt_title));
        tab(info, R.id.btnStnShop, "T3-shops");
        assertEquals(List.of("Kopi Corner\n#B1-01", "Riverside Florist\n#B1-02"), texts(info, R.id.shopList, R.id.txt_title));
    }

    /** T3: the station page's action-bar map button opens the station's map full screen, where it zooms. */
    @Test
    public void fullScreenStationMap() throws Exception {
        MainActivity main = main();
        // Starts the station page directly, with a title and a PDF address, instead of going
        // through the map.
        main.startActivity(new Intent(main, WebViewActivity.class).putExtra("Title", "Central")
                .putExtra("pdf_url", "https://static.busapp.example/public/alt/central.pdf"));
        Activity page = next(main, 5000);
        ((AppCompatActivity) page).getSupportActionBar().getCustomView().findViewById(R.id.layoutMap).performClick();
        Activity full = next(page, 5000);
        ZoomableImageView image = full.findViewById(R.id.zoomableImage);
        // The full-screen image loads asynchronously, so the test waits up to 10 s for a drawable.
        assertTrue(AppHost.idleUntil(() -> image.getDrawable() != null, 10000));
        assertEquals(View.GONE, full.findViewById(R.id.progressBarImage).getVisibility());
        AppHost.screenshot(full, "T3-full-map");
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each pressed for 30 ms, form a double tap,
        // which must zoom the image above 1.
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 180, 200, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 30, MotionEvent.ACTION_UP, 180, 200, 0));
        }
        assertTrue(image.getCurrentZoom() > 1);
    }

    /** T4: an exit's photo and its wide view, which pans with a drag and brings the hint back. */
    @Test
    public void exitViewShowsPhotosAndFollowsMoves() throws Exception {
        Activity info = stationInfo("Riverside");
        tab(info, R.id.btnStnExit, null);
        // The button in Exit A's row opens the exit view.
        inRow(info, R.id.List, "Exit A", R.id.btn180View).performClick();
        Activity exit = next(info, 5000);
        TouchImageView wide = exit.findViewById(R.id.img_ased_btm_touch);
        ImageView top = exit.findViewById(R.id.img_ased_top);
        assertTrue(AppHost.idleUntil(() -> wide.getDrawable() != null && top.getDrawable() != null, 10000));
        assertTrue(StandInServer.requests().contains("GET http://exit-images.example/public/img/exit/riverside_exit_a_2.jpg"));
        View hint = exit.findViewById(R.id.img_touch_overlay);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Each array receives the 3x3 image matrix; index 2 is the horizontal translation.
        float[] before = new float[9], after = new float[9];
        wide.getImageMatrix().getValues(before);
        // Drags from x 300 to x 100 with y unchanged, a move of -200 pixels.
        drag(wide, 300, 100, 100, 100);
        wide.getImageMatrix().getValues(after);
        // The translation must drop by the drag distance within 1 pixel, for example 0 before
        // gives -200 after.
        assertEquals(before[2] - 200, after[2], 1);
        assertNotNull(hint.getAnimation());  // the move restarted the hint's fade
        // Lets the hint's animation run briefly before the screenshot.
        AppHost.idle(300);
        AppHost.screenshot(exit, "T4-exit");
    }

    /** Station detail from the map (no lift status) reads the downloaded special-timing flag and timing page; no ATM. */
    @Test
    public void stationDetailFollowsDownloadedFilesAndMissingData() throws Exception {
        // Publishes a special-timing flag of 0 and a timing page for Seaview, which the app
        // downloads into its files directory.
        StandInServer.publish("autoupdate/special_timings.json", "{\"show_special_timing\": 0}".getBytes(StandardCharsets.UTF_8));
        StandInServer.publish("autoupdate/mrt-timing/seaview.html", "<p>Seaview: first train 05:30</p>".getBytes(StandardCharsets.UTF_8));
        Activity mrt = drawer(main(), 1);
        File page = new File(mrt.getFilesDir(), "autoupdate/mrt-timing/seaview.html");
        // Waits up to 20 s for both downloads before opening any station.
        assertTrue(AppHost.idleUntil(() -> page.exists() && new File(mrt.getFilesDir(), "autoupdate/special_timings.json").exists(), 20000));
        TileView map = (TileView) ((ViewGroup) mrt.findViewById(R.id.map_holder)).getChildAt(0);
        assertTrue(map.performTapAt(2400, 1700));  // Seaview (EW4)
        popup().findViewById(R.id.station_name_layout).performClick();
        Activity info = next(mrt, 5000);
        // A station opened from the map carries no lift status, so its container stays gone.
        assertEquals(View.GONE, info.findViewById(R.id.lift_status_container_view).getVisibility());
        // The downloaded flag of 0 hides the special timing tab.
        assertEquals(View.GONE, info.findViewById(R.id.btnSpecialTiming).getVisibility());
        tab(info, R.id.btnStnTime, null);
        // The downloaded page takes precedence over the bundled asset of the same name.
        assertEquals("file://" + page.getAbsolutePath(), loaded(info, R.id.webviewTiming));
        tab(info, R.id.btnStnAmen, null);
        // Seaview has no ATM, so the ATM header is hidden and only the bicycle note remains.
        assertEquals(View.GONE, info.findViewById(R.id.atm_header).getVisibility());
        assertEquals(List.of("No bicycle racks at this station"), texts(info, android.R.id.content, R.id.txt_title));
    }

    /** T1: an interchange whose codes are stored with a space after the comma opens from its second code's hot spot. */
    @Test
    public void hotSpotOfSecondCodeOpensInterchange() throws Exception {
        // The standin.assets property names the sample data directory; the original bytes are kept
        // so the finally block can restore them.
        byte[] stations = Files.readAllBytes(new File(System.getProperty("standin.assets"), "autoupdate_data/stations.json").toPath());
        byte[] config = Files.readAllBytes(new File(System.getProperty("standin.assets"), "autoupdate/data/network_config.json").toPath());
        JSONObject spots = new JSONObject(new String(config, StandardCharsets.UTF_8));
        // Adds a 60 by 60 EW3 hot spot at 1746,1676, whose centre 1776,1706 is tapped below.
        spots.getJSONArray("stations").put(new JSONObject().put("code", "EW3").put("x", 1746).put("y", 1676).put("width", 60).put("height", 60));
        // Rewrites Central's stored codes with a space after the comma.
        StandInServer.publish("autoupdate_data/stations.json", new String(stations, StandardCharsets.UTF_8)
                .replace("\"NS2,EW3\"", "\"NS2, EW3\"").getBytes(StandardCharsets.UTF_8));
        StandInServer.publish("autoupdate/data/network_config.json", spots.toString().getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity main = main();
            File downloaded = new File(main.getFilesDir(), "autoupdate/data/network_config.json");
            // Waits until the config is downloaded and the station data has reloaded with the
            // spaced code.
            assertTrue(AppHost.idleUntil(() -> downloaded.exists()
                    && "NS2, EW3".equals(DataManager.getTrainStationByName("Central").getCode()), 20000));
            Activity mrt = drawer(main, 1);
            AppHost.idle(1000);
            TileView map = (TileView) ((ViewGroup) mrt.findViewById(R.id.map_holder)).getChildAt(0);
            assertTrue(map.performTapAt(1776, 1706));  // Central (EW3)
            assertEquals("Central", text(popup(), R.id.station_name));
        } finally {
            // Later tests start, as a new process would, from the sample data.
            StandInServer.publish("autoupdate_data/stations.json", stations);
            StandInServer.publish("autoupdate/data/network_config.json", config);
            // Clearing the cached station list makes the next read load the restored data.
            DataManager.trainStationList = null;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The station popup of the map once it shows. */
    static View popup() {
        // Waits up to 10 s for a showing dialog, then 300 ms more so its content is filled in.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AppHost.idle(300);
        // The decor view lets tests find views inside the dialog's window.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The arrival texts of the station's platforms, as the server computed them. */
    static List<String> arrivals(String station) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray results = served("train_arrival_time_by_id/?station=" + station).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                // Formats each platform as the popup does, for example next 3 and subsequent 8
                // give "3 , 8 min".
                out.add(r.getString("next_train_arr") + " , " + r.getString("subseq_train_arr") + " min");
            }
        } catch (Exception e) {
            // Any JSON or lookup failure is turned into an assertion failure, so callers need not
            // declare a checked exception.
            throw new AssertionError(e);
        }
        return out;
    }

    /** The MRT screen on its Station Listing tab. */
    static Activity listing() throws Exception {
        // Tab index 1 of the MRT screen is the station listing.
        Activity mrt = drawer(main(), 1);
        ((TabLayout) mrt.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle(500);
        return mrt;
    }

    /**
     * Clicks a line filter button and idles 500 ms so the listing can refresh.
     */
    static void line(Activity mrt, int button) {
        mrt.findViewById(button).performClick();
        AppHost.idle(500);
    }

    /** Station Info of a Circle line station, from the listing's more-menu. */
    static Activity stationInfo(String name) throws Exception {
        Activity mrt = listing();
        line(mrt, R.id.btnStnCC);
        // Only a station whose lift icon shows can be opened this way; any other name fails after
        // 15 s.
        assertTrue(AppHost.idleUntil(() -> inRow(mrt, R.id.station_listView, name, R.id.ic_lift_status).isShown(), 15000));
        inRow(mrt, R.id.station_listView, name, R.id.btn_more).performClick();
        // Picks "Station Info" from the more-menu that the row's button opened.
        menuItem("Station Info");
        return next(mrt, 5000);
    }

    /** Taps a tab of the station detail; a picture of it when named. */
    static void tab(Activity info, int button, String png) {
        info.findViewById(button).performClick();
        AppHost.idle(300);
        // A null name takes no screenshot.
        if (png != null) AppHost.screenshot(info, png);
    }

    static String loaded(Activity info, int webView) {
        // Asserts the WebView is visible before returning the last URL recorded by Robolectric's
        // shadow.
        assertEquals(View.VISIBLE, info.findViewById(webView).getVisibility());
        return Shadows.shadowOf((WebView) info.findViewById(webView)).getLastLoadedUrl();
    }

    /** A one-finger drag from one point of the view to another. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Sends down, a move to the midpoint, a move to the end, then up, 50 ms apart; a drag from
        // 300 to 100 passes through 200.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
