/*
 * Drives the app through Robolectric from the splash screen, as a user would, against
 * StandInServer, which records each request and can be given data changes. Each test builds the
 * main screen with main() and reaches other screens through next(). next() catches the intent the
 * current activity fired and launches it, keeping every controller in the static running list.
 * That list lets toBackgroundAndBack stop the screens and bring the newest back. Views are read
 * through recursive helpers that see only shown views. served() fetches a recorded request again,
 * so screen text can be compared with the server's answer.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.tabs.TabLayout;

import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.Helpers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/**
 * Bus screens and search (issue 6): BusServiceActivity, BusRouteActivity, SearchActivity. Tests run
 * in name order: ProcessLifecycleOwner follows only the first test's Application, and the B1 test,
 * named to run first, needs it to see the app come back from the background.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class BusScreensTest {

    /**
     * The server is started once for the whole class. The failure test stops it and starts it
     * again in a finally block.
     */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** B1: services by segment, filter by number, a route, and the reload after a bus DB update. */
    @Test
    public void busListFilterRouteAndReloadAfterUpdate() throws Exception {
        MainActivity main = main();
        // A bus DB update is under way (the flag the Application's update keeps while it works).
        StartSequenceTest.prefs().edit().putBoolean("DB_UPDATING", true).commit();
        // Drawer item 2 opens the bus screen. With the flag set, the full-screen progress bar is
        // shown, yet the first segment's three services are already listed.
        Activity bus = drawer(main, 2);
        assertEquals(View.VISIBLE, bus.findViewById(R.id.fullScreenprogressBar).getVisibility());
        assertEquals(List.of("170", "36", "857"), texts(bus, R.id.lstBusService, R.id.lblBusNo));
        bus.findViewById(R.id.rdoSBS).performClick();
        // Waits 1.5 s so the switched list is built before it is read.
        AppHost.idle(1500);
        assertEquals(List.of("12", "61"), texts(bus, R.id.lstBusService, R.id.lblBusNo));
        // Filtering matches part of the number: "6" keeps only 61, and "99" leaves the list empty.
        type(bus, R.id.txtSearchBusService, "6");
        assertEquals(List.of("61"), texts(bus, R.id.lstBusService, R.id.lblBusNo));
        type(bus, R.id.txtSearchBusService, "99");
        assertEquals(List.of(), texts(bus, R.id.lstBusService, R.id.lblBusNo));
        // Switches back to the first segment before the update, so the reload below is checked
        // against that list.
        bus.findViewById(R.id.rdoSMRT).performClick();

        // The app goes to the background and comes back; the server has a new SMRT service by then.
        StandInServer.addChange("bus_services", "update", Map.of("bus_service_num", "190", "bus_type", "SMRT"));
        // Coming back from the background is what lets the app pick up the queued change; up to 30
        // s are allowed for 190 to appear.
        toBackgroundAndBack();
        assertTrue(AppHost.idleUntil(() -> texts(bus, R.id.lstBusService, R.id.lblBusNo).contains("190"), 30000));
        // The new service is placed in text order, so "190" comes before "36". The progress bar is
        // gone once the update has finished.
        assertEquals(List.of("170", "190", "36", "857"), texts(bus, R.id.lstBusService, R.id.lblBusNo));
        assertEquals(View.GONE, bus.findViewById(R.id.fullScreenprogressBar).getVisibility());
        AppHost.screenshot(bus, "B1-services");

        ListView services = bus.findViewById(R.id.lstBusService);
        // Position 3 is 857, the fourth of 170, 190, 36 and 857. Its route opens inside the same
        // activity, under linBusRoute.
        services.performItemClick(services.getChildAt(3), 3, 3);
        AppHost.idle(300);
        assertEquals(List.of("BUS 857 ROUTE"), texts(bus, R.id.linBusRoute, R.id.lblBusNo));
        // These are the direction-1 stop codes in route order. lblFrom names the start, Northgate
        // Int, whose code is 30011.
        assertEquals(List.of("30011", "60021", "40021", "10041", "50011"), texts(bus, R.id.lstBusRoute, R.id.lblType1));
        assertEquals("From: Northgate Int", text(bus, R.id.lblFrom));
        AppHost.screenshot(bus, "B1-route");

        // The user is on the SBS list when the next update reloads the services: SBS stays shown.
        bus.findViewById(R.id.btnBack).performClick();
        bus.findViewById(R.id.rdoSBS).performClick();
        AppHost.idle(1500);
        // The expected list is 12, 61, 77: the second segment with its new service, not the first
        // segment's list.
        StandInServer.addChange("bus_services", "update", Map.of("bus_service_num", "77", "bus_type", "SBS"));
        toBackgroundAndBack();
        assertTrue(AppHost.idleUntil(() -> texts(bus, R.id.lstBusService, R.id.lblBusNo).contains("77"), 30000));
        assertEquals(List.of("12", "61", "77"), texts(bus, R.id.lstBusService, R.id.lblBusNo));

        // An update under way when the screen opens ends while a bus route is open over it.
        assertTrue(AppHost.idleUntil(() -> !StartSequenceTest.prefs().getBoolean("DB_UPDATING", true), 30000));
        // Waits for the earlier update to clear the flag and settle, then sets the flag again so
        // the next bus screen opens as it would during an update.
        AppHost.idle(2000);
        StartSequenceTest.prefs().edit().putBoolean("DB_UPDATING", true).commit();
        Activity again = drawer(main, 2);
        assertEquals(View.VISIBLE, again.findViewById(R.id.fullScreenprogressBar).getVisibility());
        // addChange returns the change's stamp, which the app is expected to store in
        // DEFAULT_DB_CHANGE_LAST_DATE once it has applied the change.
        String stamp = StandInServer.addChange("bus_services", "update", Map.of("bus_service_num", "191", "bus_type", "SMRT"));
        toBackgroundAndBack();
        // After toBackgroundAndBack, the bus screen is the last controller. It is stopped so the
        // route screen opened next is on top while the update ends.
        ActivityController<? extends Activity> busScreen = running.get(running.size() - 1);
        busScreen.pause().stop();
        route(again, "857");
        ActivityController<? extends Activity> routeScreen = running.get(running.size() - 1);
        // The update counts as finished only when both hold: the stamp is stored and the updating
        // flag is cleared.
        assertTrue(AppHost.idleUntil(() -> stamp.equals(StartSequenceTest.prefs().getString("DEFAULT_DB_CHANGE_LAST_DATE", ""))
                && !StartSequenceTest.prefs().getBoolean("DB_UPDATING", true), 30000));
        AppHost.idle(2000);
        // Going back from the route follows the Back order: pause the route, restart and resume
        // the bus screen, then stop and destroy the route.
        routeScreen.pause();
        busScreen.restart().resume();
        routeScreen.stop().destroy();
        // The bus screen must catch up on the update it missed while stopped: 191 appears and the
        // progress bar is gone.
        assertTrue(AppHost.idleUntil(() -> texts(again, R.id.lstBusService, R.id.lblBusNo).contains("191"), 30000));
        assertEquals(View.GONE, again.findViewById(R.id.fullScreenprogressBar).getVisibility());
    }

    /** B2: a service's stops both ways, the live arrival at a stop, its timetable page, the favourite. */
    @Test
    public void busRouteShowsStopsArrivalTimetableAndFavourite() throws Exception {
        // route() opens service 857 directly, without going through the bus list.
        Activity route = route(main(), "857");
        assertEquals("Bus 857 route", ((TextView) ((AppCompatActivity) route).getSupportActionBar().getCustomView().findViewById(R.id.lblActionBarTitle)).getText());
        assertEquals(List.of("30011", "60021", "40021", "10041", "50011"), texts(route, R.id.lstBusRoute, R.id.lblType1));

        // Direction 2 ends at a stop without a distance ("-"): it gets no row, and every row keeps its own stop.
        route.findViewById(R.id.btnSwap).performClick();
        AppHost.idle(300);
        // These codes are direction 1 reversed without 30011, and lblTo still names that stop,
        // Northgate Int.
        assertEquals(List.of("Harbour Point Stn", "Bef Market St", "Stadium Park Stn", "Hijau Ave"), texts(route, R.id.lstBusRoute, R.id.lblName));
        assertEquals(List.of("50011", "10041", "40021", "60021"), texts(route, R.id.lstBusRoute, R.id.lblType1));
        assertEquals("To: Northgate Int", text(route, R.id.lblTo));

        // Tapping the timing button fetches arrivals for that stop; the row's timingView turns
        // visible once they are shown.
        inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.btnTiming).performClick();
        assertTrue(AppHost.idleUntil(() -> inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.timingView).getVisibility() == View.VISIBLE, 30000));
        // The screen is checked against the server's answer: next_bus as text, its colour from
        // next_bus_load through Helpers.getBusCrowdTextColor, and the following bus with a "min"
        // suffix.
        JSONObject arrival = served("bus_stop_id=10041&bus_num=857").getJSONObject("results");
        TextView next = (TextView) inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.tvNext);
        assertEquals(arrival.getString("next_bus"), next.getText().toString());
        assertEquals(Helpers.getBusCrowdTextColor(arrival.getString("next_bus_load")), next.getCurrentTextColor());
        assertEquals(arrival.getString("subseq_bus") + "min", ((TextView) inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.tvSubseq)).getText().toString());

        // The favourite button toggles: the first tap saves stop 10041 with service 857, and the
        // second tap removes it.
        inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.btnFavourite).performClick();
        AppHost.idle(300);
        assertTrue(FavouriteHelper.getInstance(route).checkBusRoute("10041", "857"));
        AppHost.screenshot(route, "B2-route");
        inRow(route, R.id.lstBusRoute, "Bef Market St", R.id.btnFavourite).performClick();
        assertFalse(FavouriteHelper.getInstance(route).checkBusRoute("10041", "857"));

        // Swaps back to direction 1, where Northgate Int (30011) has a row; tapping its code opens
        // the timetable dialog.
        route.findViewById(R.id.btnSwap).performClick();
        AppHost.idle(300);
        inRow(route, R.id.lstBusRoute, "Northgate Int", R.id.lblType1).performClick();
        AppHost.idle(300);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        // The dialog's WebView loads the timings page for service 857, stop 30011 and direction 1.
        assertEquals("https://ws2.busapp.example//api/read_bus_stop_timings/?bus_no=857&bus_stop_id=30011&direction=1&format=api",
                Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        AppHost.screenshot(route, "B2-timetable");
        page.findViewById(R.id.btnClose).performClick();
        assertFalse(page.isShowing());
    }

    /** B3: search stations (arrivals, crowd, lift, Station Info), bus stops (arrivals, favourite, START) and services. */
    @Test
    public void searchStationsStopsAndServices() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.search_btn).performClick();
        // search_btn starts the search screen, and next() launches it.
        Activity search = next(main, 5000);
        // A term with no match empties the station list. "river" finds Riverside, so the match
        // ignores case.
        type(search, R.id.txtSearch, "zzz");
        assertEquals(List.of(), texts(search, R.id.lstMrtStation, R.id.station_name));
        type(search, R.id.txtSearch, "river");
        assertEquals(List.of("Riverside"), texts(search, R.id.lstMrtStation, R.id.station_name));
        // The lift icon shows once the lift status has loaded. The name also gains an end
        // drawable, which is index 2 of getCompoundDrawables.
        assertTrue(AppHost.idleUntil(() -> inRow(search, R.id.lstMrtStation, "Riverside", R.id.ic_lift_status).isShown(), 5000));
        assertTrue(((TextView) inRow(search, R.id.lstMrtStation, "Riverside", R.id.station_name)).getCompoundDrawables()[2] != null);
        // Expanding Riverside lists one row per direction, each with its last stop; arrival times
        // fill in as they are fetched.
        expand(search, R.id.lstMrtStation, 0);
        assertEquals(List.of("Stadium Park", "Garden Hill"), texts(search, R.id.lstMrtStation, R.id.last_stop));
        assertTrue(AppHost.idleUntil(() -> texts(search, R.id.lstMrtStation, R.id.arrival_time).size() == 2, 30000));
        JSONObject trains = served("train_arrival_time_by_id/?station=Riverside").getJSONArray("results").getJSONObject(0);
        // The arrival text joins the next and following train times as "next , following min".
        assertEquals(trains.getString("next_train_arr") + " , " + trains.getString("subseq_train_arr") + " min",
                texts(search, R.id.lstMrtStation, R.id.arrival_time).get(0));
        AppHost.screenshot(search, "B3-stations");
        // btn_more opens a popup menu. Station Info starts an activity whose extras carry the
        // title, the code and the lift status.
        inRow(search, R.id.lstMrtStation, "Riverside", R.id.btn_more).performClick();
        menuItem("Station Info");
        Activity info = next(search, 5000);
        assertEquals("Riverside", info.getIntent().getStringExtra("Title"));
        assertEquals("CC2", info.getIntent().getStringExtra("code"));
        assertTrue(info.getIntent().getStringExtra("lift_status").contains("out of service"));

        ((TabLayout) search.findViewById(R.id.mTabLayout)).getTabAt(2).select();
        // Tab 2 here is bus stops; the result label quotes the search term.
        type(search, R.id.txtSearchBusStop, "Market");
        assertEquals("Showing results of \"Market\"", text(search, R.id.lblSearchResult));
        expand(search, R.id.lstBusStop, 0);
        // Once arrivals load, stop 10041 shows three services. Row 2 (857) is compared with the
        // third result in the server's answer.
        assertTrue(AppHost.idleUntil(() -> texts(search, R.id.lstBusStop, R.id.arrival_time).size() == 3, 30000));
        assertEquals(List.of("12", "61", "857"), texts(search, R.id.lstBusStop, R.id.bus_no));
        JSONObject bus = served("bus_stop_id=10041").getJSONArray("results").getJSONObject(2);
        assertEquals(bus.getString("next_bus"), texts(search, R.id.lstBusStop, R.id.arrival_time).get(2));
        assertEquals(bus.getString("terminatingStop"), texts(search, R.id.lstBusStop, R.id.last_stop).get(2));
        inRow(search, R.id.lstBusStop, "10041", R.id.btn_fav).performClick();
        AppHost.idle(300);
        assertTrue(FavouriteHelper.getInstance(search).checkBusStop("10041"));
        AppHost.screenshot(search, "B3-stops");
        // Set as START stores the stop name as origin and "bus" as originType in the default
        // preferences, then opens RouteActivity.
        inRow(search, R.id.lstBusStop, "10041", R.id.btn_more).performClick();
        menuItem("Set as START");
        assertEquals("RouteActivity", next(search, 5000).getClass().getSimpleName());
        assertEquals("Bef Market St", PreferenceManager.getDefaultSharedPreferences(search).getString("origin", ""));
        assertEquals("bus", PreferenceManager.getDefaultSharedPreferences(search).getString("originType", ""));
        // An unmatched term switches the label to the no-results text.
        type(search, R.id.txtSearchBusStop, "Nowhere");
        assertEquals("No results found.", text(search, R.id.lblSearchResult));

        ((TabLayout) search.findViewById(R.id.mTabLayout)).getTabAt(1).select();
        // Tab 1 is services, and "8" matches only 857.
        type(search, R.id.txtSearchBusService, "8");
        assertEquals(List.of("857"), texts(search, R.id.lstBusService, R.id.lblBusNo));
        AppHost.screenshot(search, "B3-services");
    }

    /** Route rows: no timing button for an SMRT service marked hide_show, legend for SMRT only; a failed arrival request. */
    @Test
    public void routeTimingButtonLegendAndArrivalError() throws Exception {
        MainActivity main = main();
        Activity hidden = route(main, "170");
        // 170 shows the crowd legend but no visible timing button; 12 shows no legend and seven
        // visible timing buttons.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.crowdLegend).getVisibility());
        assertEquals(List.of(), shown(hidden, R.id.lstBusRoute, R.id.btnTiming));
        Activity sbs = route(main, "12");
        assertEquals(View.GONE, sbs.findViewById(R.id.crowdLegend).getVisibility());
        assertEquals(7, shown(sbs, R.id.lstBusRoute, R.id.btnTiming).size());
        // With the server stopped, the arrival request fails. The app must show timing_error_msg
        // as a toast and leave the timing button visible.
        StandInServer.stop();
        try {
            inRow(sbs, R.id.lstBusRoute, "Bef Market St", R.id.btnTiming).performClick();
            assertTrue(AppHost.idleUntil(() -> sbs.getString(R.string.timing_error_msg).equals(ShadowToast.getTextOfLatestToast()), 30000));
            assertEquals(View.VISIBLE, inRow(sbs, R.id.lstBusRoute, "Bef Market St", R.id.btnTiming).getVisibility());
        } finally {
            // Restarted so searchRowReusedForServiceWithoutArrivals and
            // searchStationsStopsAndServices, which follow in name order, still have a server.
            StandInServer.start();
        }
    }

    /** Stop search: a row reused for a service without arrivals shows no other service's terminating stop. */
    @Test
    public void searchRowReusedForServiceWithoutArrivals() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.search_btn).performClick();
        Activity search = next(main, 5000);
        ((TabLayout) search.findViewById(R.id.mTabLayout)).getTabAt(2).select();
        // "Central" matches two stops, and only the first one is expanded.
        type(search, R.id.txtSearchBusStop, "Central");
        assertEquals(List.of("Central Stn Exit A", "Opp Central Stn"), texts(search, R.id.lstBusStop, R.id.title));
        expand(search, R.id.lstBusStop, 0);
        assertTrue(AppHost.idleUntil(() -> texts(search, R.id.lstBusStop, R.id.arrival_time).size() == 2, 30000));
        ExpandableListView stops = search.findViewById(R.id.lstBusStop);
        // Child 0 is the first stop's group row, so child 1 is its first service row, and that
        // row's last stop is filled.
        View shown = stops.getChildAt(1);
        assertFalse(text(shown, R.id.last_stop).isEmpty());

        // The second stop's services have no arrivals yet; its first row takes the first stop's row view.
        View reused = stops.getExpandableListAdapter().getChildView(1, 0, false, shown, stops);
        // Passing the shown row as convertView makes the adapter reuse it. Its last stop must come
        // back empty, not keep the first stop's value.
        assertEquals("12", text(reused, R.id.bus_no));
        assertEquals("", text(reused, R.id.last_stop));
    }

    /** Stop search: two characters at least; matches stop number, name or road; Enter on an empty box asks for one. */
    @Test
    public void busStopSearchRules() throws Exception {
        // Drawer item 2 opens the bus screen, and tab 1 there is bus stops.
        Activity bus = drawer(main(), 2);
        ((TabLayout) bus.findViewById(R.id.mTabLayout)).getTabAt(1).select();
        // One character shows no result label. "300" matches stop numbers such as 30011, and
        // "drive" matches by road, since neither stop name contains it.
        type(bus, R.id.txtSearchBusStop, "3");
        assertEquals(View.GONE, bus.findViewById(R.id.lblSearchResult).getVisibility());
        type(bus, R.id.txtSearchBusStop, "300");
        assertEquals(List.of("Greenwood Pk", "Northgate Int"), texts(bus, R.id.lstBusStop, R.id.title));
        type(bus, R.id.txtSearchBusStop, "drive");
        assertEquals(List.of("Northgate Int", "Riverside Stn"), texts(bus, R.id.lstBusStop, R.id.title));
        type(bus, R.id.txtSearchBusStop, "");
        // The Enter key is dispatched straight to the emptied field, and the toast asks for a
        // location or a number.
        bus.findViewById(R.id.txtSearchBusStop).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals("Please provide bus stop location or number.", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a service's route the way the app's bus-number cells do. */
    static Activity route(Activity from, String service) throws Exception {
        // The service is passed through the service_num preference, committed before the start so
        // the new screen can read it.
        PreferenceManager.getDefaultSharedPreferences(from).edit().putString("service_num", service).commit();
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; next() looks for
        // such starts on the application's shadow first.
        from.getApplicationContext().startActivity(new Intent(from, BusRouteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return next(from, 5000);
    }

    /** The views with this id under the container that are shown. */
    static List<View> shown(Activity activity, int container, int id) {
        List<View> out = new ArrayList<>();
        collectViews(activity.findViewById(container), id, out);
        return out;
    }

    private static void collectViews(View view, int id, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree, so recursion stops there for both
        // GONE and INVISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectViews(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** Taps a group of an expandable list, as a user expands it. */
    static void expand(Activity activity, int list, int group) {
        ExpandableListView view = activity.findViewById(list);
        // Converts the group index to its flat position, then to a child index counted from the
        // first visible row, because performItemClick needs that row's view.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        view.performItemClick(view.getChildAt(flat - view.getFirstVisiblePosition()), flat, view.getItemIdAtPosition(flat));
        AppHost.idle(1500);
    }

    /** Picks the item with this title in the popup menu shown last. */
    static void menuItem(String title) {
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        android.view.Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals is used because menu titles are CharSequence and need not be String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Calls the popup's click listener directly instead of tapping a menu view.
                Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * A fixed clock given to the server in main(), so answers that depend on the time repeat on
     * every run.
     */
    static final Clock WEDNESDAY_10AM = Clock.fixed(Instant.parse("2025-01-08T02:00:00Z"), ZoneOffset.UTC);

    /** The activities of this test, as the host runs them. */
    static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Splash with a passed pin check, then the main screen; the server's clock is fixed. */
    static MainActivity main() throws Exception {
        // Everything the splash reads is set before it is built. setup() then takes it through
        // create, start and resume.
        StandInServer.setClock(WEDNESDAY_10AM);
        AppHost.providers();
        AppHost.deviceWithLocation();
        StartSequenceTest.prefs().edit().putBoolean("first_install", false).commit();
        running.clear();
        running.add(Robolectric.buildActivity(SplashActivity.class).setup());
        // Allows up to 20 s for the splash to finish its checks and start MainActivity.
        return (MainActivity) next(running.get(0).get(), 20000);
    }

    /** Waits for the activity to start another one and starts it as the host would. */
    static Activity next(Activity from, long ms) throws Exception {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] intent = new Intent[1];
        // Checks the application's started activities first, where starts from the application
        // context land as in route(), then the activity's own.
        AppHost.idleUntil(() -> (intent[0] = Shadows.shadowOf(from.getApplication()).getNextStartedActivity()) != null
                || (intent[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, ms);
        if (intent[0] == null) throw new AssertionError("nothing started");
        // The screen class comes from the intent's component name; an intent without a component
        // would throw here.
        Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent[0]).setup();
        running.add(c);
        // Idles 700 ms so the new screen's first posted work runs before the caller reads it.
        AppHost.idle(700);
        return c.get();
    }

    /** The user leaves the app (every screen still started stops) and comes back to the last screen. */
    static void toBackgroundAndBack() {
        for (ActivityController<? extends Activity> c : running) {
            // The state is read once: a resumed screen is paused and then stopped, and a screen
            // that is only started is just stopped.
            Lifecycle.State state = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) c.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
        }
        AppHost.idle(1000);
        // Also runs main-looper tasks due within the next second, so work delayed during the
        // background time runs.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Only the newest screen comes back; the others stay stopped.
        running.get(running.size() - 1).restart().resume();
    }

    /** Taps an item of the main screen's drawer menu and returns the screen it opens. */
    static Activity drawer(MainActivity main, int item) throws Exception {
        ListView menu = main.findViewById(R.id.listNavigation);
        // The row view is built from the adapter rather than taken from the list's children.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        return next(main, 5000);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Waits 1.5 s after each edit so the filtered list is rebuilt before it is read.
        AppHost.idle(1500);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views with this id under the container, in screen order. */
    static List<String> texts(Activity activity, int container, int id) {
        return texts(activity.findViewById(container), id);
    }

    static List<String> texts(View container, int id) {
        List<String> out = new ArrayList<>();
        collect(container, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only TextViews with the id are collected, depth-first, and a hidden ancestor excludes
        // them too.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** The shown view with this id in the row that shows the text, under the container. */
    static View inRow(Activity activity, int container, String rowText, int id) {
        return inRow(activity.findViewById(container), rowText, id);
    }

    static View inRow(View container, String rowText, int id) {
        View found = find(container, rowText, id);
        if (found == null) throw new AssertionError("no row shows " + rowText);
        return found;
    }

    /**
     * Descends to the innermost group whose TextViews include rowText exactly, then returns the id
     * view inside it. In a list, that is the row showing "Bef Market St", not the whole list.
     * Unlike collect, collectAll also reads hidden TextViews.
     */
    private static View find(View view, String rowText, int id) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<String> shown = new ArrayList<>();
            collectAll(group, shown);
            if (!shown.contains(rowText)) return null;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inChild = find(group.getChildAt(i), rowText, id);
                if (inChild != null) return inChild;
            }
            return group.findViewById(id);
        }
        return null;
    }

    private static void collectAll(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectAll(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The server's answer to the last request the app made whose address contains the part. */
    static JSONObject served(String part) throws Exception {
        String request = null;
        // Keeps the last match, so the newest answer is used when the app made that request more
        // than once.
        for (String r : StandInServer.requests()) if (r.contains(part)) request = r;
        if (request == null) throw new AssertionError("no request for " + part);
        // The address is the second space-separated word of the recorded request. It is fetched
        // again, so the check relies on the server giving the same answer twice.
        try (InputStream in = new URL(request.split(" ")[1]).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
