/*
 * Exercises the Journey tab of MainActivity against StandInServer. Each test resets process state,
 * saves places, stops or buses through FavouriteHelper, and then launches from SplashActivity to
 * MainActivity. It then works the tab's lists, popup menus and dialogs, and checks the screens
 * opened, the prefs written and the requests sent. Saves are always made before main(), so the tab
 * is built with them. The static helpers and the reset are also used by JourneyPlanningTest, so a
 * change to how they wait or search affects both classes.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Clock;
import java.util.Map;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** The Journey tab of the main screen (issue 5): plan, Home/Work, saved stops, stations and buses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp")
public class JourneyTabTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** Each test is a fresh install: FavouriteHelper reads its prefs again and the event bus is empty, as in a new process. */
    @Before
    public void freshProcess() throws Exception {
        // The field is private and static, so reflection is used, with a null target, to drop the
        // previous test's object; the next getInstance then builds a new one.
        Field instance = FavouriteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The rest of the per-process reset is delegated to MainScreenTest.
        MainScreenTest.newProcess();
    }

    // ------------------------------------------------------------------ helpers shared with JourneyPlanningTest

    static FavouriteHelper saved() {
        // Called after the reset, so places saved through it are the ones the tab reads when
        // main() builds it.
        return FavouriteHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The app from its launcher to MainActivity on a located device, with the station list loaded. */
    static MainActivity main() throws Exception {
        // commit writes synchronously, so first_install is false before SplashActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit().putBoolean("first_install", false).commit();
        // Providers and a device location are set up before launch, so the app can locate the
        // device.
        AppHost.providers();
        AppHost.deviceWithLocation();
        // The splash is created and set up, then followed for up to 20 s to the activity it
        // starts; the cast requires that to be MainActivity.
        Activity next = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 20000);
        // Returns only after the station list is loaded and a latitude is stored in default prefs,
        // plus a short idle for the screen to settle.
        assertTrue(AppHost.idleUntil(() -> DataManager.trainStationList != null && prefs().contains("Lat"), 8000));
        AppHost.idle(500);
        return (MainActivity) next;
    }

    static View tab(MainActivity main) {
        // The tab is found by fragment type rather than by position among the attached fragments;
        // the error marks a screen without it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof JourneyFragment) return f.getView();
        }
        throw new AssertionError("no Journey tab");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Clicks the view, then follows the activity it starts. */
    static Activity open(Activity from, View view) throws Exception {
        view.performClick();
        // follow waits up to 15 s, and assertNotNull fails if the click started nothing.
        Activity next = AppHost.follow(from, 15000);
        assertNotNull(next);
        return next;
    }

    /** Picks the item of the popup menu just shown whose title is given, as a user's tap does. */
    static void pick(String title) {
        // Only the most recently shown popup is searched, so the click that opens the menu must
        // come just before this call.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The listener held by the shadow is called directly with the matching item, as a
                // tap on it would.
                Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Whether some visible TextView under root shows text containing s. */
    static boolean shows(View root, String s) {
        // A null or non-VISIBLE view ends the search on that branch, so text under a hidden parent
        // never counts; matching is by substring.
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), s)) return true;
            }
        }
        return false;
    }

    /** Taps a group header of an expandable list (flat position), as a user's tap does. */
    static void tapGroup(ExpandableListView list, int flat) {
        AppHost.idle(200);
        // The flat position is passed as both position and id. The idles before and after let the
        // list lay out, so the headers and children read next are current.
        list.performItemClick(list.getChildAt(flat), flat, flat);
        AppHost.idle(200);
    }

    /** Types a query into SaveLocationActivity and taps the first hit; returns the confirm dialog. */
    static AlertDialog choose(Activity save, String query, String title) {
        ListView results = save.findViewById(R.id.result_listView);
        ((TextView) save.findViewById(R.id.txt_search)).setText(query);
        // Waits up to 15 s for the first hit to show the title; only that first row is tapped, so
        // the query must rank the wanted place first.
        assertTrue(AppHost.idleUntil(() -> results.isShown() && shows(results.getChildAt(0), title), 15000));
        Shadows.shadowOf(results).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the confirmation naming the chosen title, and it is returned
        // unanswered for the caller to accept or cancel.
        assertTrue(shows(dialog.getWindow().getDecorView(), "location to " + title));
        return dialog;
    }

    // ------------------------------------------------------------------ jobs

    /** M9: Plan my journey opens the planner from the current location; Home/Work shortcuts, edit and remove. */
    @Test
    public void planMyJourneyAndHomeWorkShortcuts() throws Exception {
        // Only Home is saved, so the Work label stays GONE.
        saved().saveHome("1 Central Avenue Central Mall", "1.3031", "103.8524", "add");
        MainActivity main = main();
        View tab = tab(main);
        assertEquals("1 Central Avenue Central Mall", ((TextView) tab.findViewById(R.id.tvHome)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.tvWork).getVisibility());

        Activity planner = open(main, tab.findViewById(R.id.btn_go));
        assertEquals("Current location", ((TextView) planner.findViewById(R.id.txt_start)).getText().toString());
        assertEquals("", ((TextView) planner.findViewById(R.id.txt_end)).getText().toString());

        // Cleared before the Home shortcut, so the check sees its plan with Home's coordinates as
        // the end.
        StandInServer.clearRequests();
        planner = open(main, tab.findViewById(R.id.llHome));
        assertEquals("1 Central Avenue Central Mall", ((TextView) planner.findViewById(R.id.txt_end)).getText().toString());
        assertTrue(AppHost.idleUntil(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("api/journey/")
                && r.contains("endlat=1.3031") && r.contains("endlng=103.8524")), 15000));

        // With no Work saved, the shortcut opens SaveLocationActivity for Work instead of the
        // planner.
        Activity work = open(main, tab.findViewById(R.id.llWork));
        assertEquals(SaveLocationActivity.class, work.getClass());
        assertTrue(shows(work.getWindow().getDecorView(), "Work"));

        tab.findViewById(R.id.edit_home).performClick();
        pick("Edit Home");
        // Edit Home opens a screen showing the current Home.
        Activity edit = AppHost.follow(main, 15000);
        assertEquals("1 Central Avenue Central Mall", ((TextView) edit.findViewById(R.id.location)).getText().toString());

        tab.findViewById(R.id.edit_home).performClick();
        pick("Remove Home");
        // Removing Home hides its label and leaves FavouriteHelper without a Home.
        assertEquals(View.GONE, tab.findViewById(R.id.tvHome).getVisibility());
        assertFalse(saved().checkHome());
    }

    /** J6: SaveLocationActivity finds an address, saves it as Home, and the Journey tab shows it beside saved stops and stations. */
    @Test
    public void saveLocationSearchesAndSavesHome() throws Exception {
        saved().saveBusStop("10011");
        saved().saveMrtStations("Riverside");
        MainActivity main = main();
        View tab = tab(main);
        Activity save = open(main, tab.findViewById(R.id.llHome));
        ((TextView) save.findViewById(R.id.txt_search)).setText("Market Square");
        // A query with results makes the result view show.
        assertTrue(AppHost.idleUntil(() -> save.findViewById(R.id.result).isShown(), 15000));
        ((TextView) save.findViewById(R.id.txt_search)).setText("Nowhere Lane");
        // A query with no hits must, after 3 s, hide both the results and the progress bar.
        AppHost.idle(3000);
        assertEquals(View.GONE, save.findViewById(R.id.result).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.progressBar).getVisibility());

        AlertDialog dialog = choose(save, "Market Square", "8 Market Street Market Square");
        assertTrue(shows(dialog.getWindow().getDecorView(), "Set your Home location to 8 Market Street Market Square"));
        // The positive button saves the place and must finish SaveLocationActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);

        assertTrue(save.isFinishing());
        assertEquals("8 Market Street Market Square", ((TextView) tab.findViewById(R.id.tvHome)).getText().toString());
        // The exact string requires a single entry in JP's home key: a JSON array holding one
        // inner array that starts with the title and its two coordinates.
        assertEquals("[[\"8 Market Street Market Square\",\"1.2987\",\"103.855\",\"add\"]]",
                RuntimeEnvironment.getApplication().getSharedPreferences("JP", 0).getString("home", ""));
        AppHost.idle(1000);
        AppHost.screenshot(main, "journey-tab-saved");
    }

    /** M10: a saved bus stop shows its buses' arrivals, opens a bus route and sets a route start; Edit deletes it. */
    @Test
    public void savedBusStops() throws Exception {
        saved().saveBusStop("10011");
        MainActivity main = main();
        View tab = tab(main);
        ExpandableListView stops = tab.findViewById(R.id.saved_bus_stop_listView);
        // The stop's name comes from the app's data for stop 10011.
        assertTrue(shows(stops, "Central Stn Exit A"));
        tapGroup(stops, 0);
        // Tapping the header expands it; arrivals are children after it, and the wait requires one
        // showing a time in min.
        assertTrue(AppHost.idleUntil(() -> stops.getChildCount() > 2 && shows(stops.getChildAt(1), "min"), 15000));
        assertEquals("12", ((TextView) stops.getChildAt(1).findViewById(R.id.bus_no)).getText().toString());
        StandInServer.clearRequests();
        // Tapping the arrival row must ask the server for this stop and service.
        stops.getChildAt(1).performClick();
        assertTrue(AppHost.idleUntil(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("bus_stop_id=10011&bus_num=12")), 15000));

        // llBusNo inside the arrival row opens BusRouteActivity and records the service number in
        // default prefs.
        Activity route = open(main, stops.getChildAt(1).findViewById(R.id.llBusNo));
        assertEquals(BusRouteActivity.class, route.getClass());
        assertEquals("12", prefs().getString("service_num", ""));

        stops.getChildAt(0).findViewById(R.id.btn_more).performClick();
        // Set as START opens the planner with the stop as start and writes its latitude to
        // originLat.
        pick("Set as START");
        Activity planner = AppHost.follow(main, 15000);
        assertEquals("Central Stn Exit A", ((TextView) planner.findViewById(R.id.txt_start)).getText().toString());
        assertEquals("1.3025", prefs().getString("originLat", ""));

        // Edit mode shows the delete control. Deleting the only stop and leaving edit mode must
        // show the empty message and leave no saved stops.
        tab.findViewById(R.id.btn_edit_bus_stop).performClick();
        AppHost.idle(200);
        stops.getChildAt(0).findViewById(R.id.delete).performClick();
        tab.findViewById(R.id.btn_edit_bus_stop).performClick();
        AppHost.idle(200);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.default_message_busstop).getVisibility());
        assertTrue(saved().getBusStops().isEmpty());
    }

    /** M11: a saved station shows crowd, lift outage and arrivals; Station Info and Set as END open their screens; Edit deletes it. */
    @Test
    public void savedStations() throws Exception {
        saved().saveMrtStations("Riverside");
        MainActivity main = main();
        View tab = tab(main);
        ExpandableListView stations = tab.findViewById(R.id.saved_station_listView);
        // Waits up to 15 s until the header has a right-side drawable on its name and a shown lift
        // icon, since both arrive after the tab is drawn.
        assertTrue(AppHost.idleUntil(() -> stations.getChildCount() > 0
                && ((TextView) stations.getChildAt(0).findViewById(R.id.station_name)).getCompoundDrawables()[2] != null
                && stations.getChildAt(0).findViewById(R.id.ic_lift_status).isShown(), 15000));
        View header = stations.getChildAt(0);
        assertEquals("Riverside", ((TextView) header.findViewById(R.id.station_name)).getText().toString());
        assertEquals("CC2", ((TextView) header.findViewById(R.id.station_code)).getText().toString());

        tapGroup(stations, 0);
        assertTrue(AppHost.idleUntil(() -> stations.getChildCount() > 1 && shows(stations.getChildAt(1), "min"), 15000));

        header.findViewById(R.id.btn_more).performClick();
        pick("Station Info");
        Activity info = AppHost.follow(main, 15000);
        assertEquals(MRTStationInfoDetailActivity.class, info.getClass());
        // Station Info passes the station code and a lift_status text as intent extras.
        assertEquals("CC2", info.getIntent().getStringExtra("code"));
        assertTrue(info.getIntent().getStringExtra("lift_status").contains("out of service"));

        header.findViewById(R.id.btn_more).performClick();
        pick("Set as END");
        Activity planner = AppHost.follow(main, 15000);
        // Set as END leaves the start blank rather than filling in current location.
        assertEquals("", ((TextView) planner.findViewById(R.id.txt_start)).getText().toString());
        assertEquals("Riverside", ((TextView) planner.findViewById(R.id.txt_end)).getText().toString());

        // Same edit, delete and leave-edit sequence as for bus stops, ending with the station
        // empty message.
        tab.findViewById(R.id.btn_edit_mrt).performClick();
        AppHost.idle(200);
        stations.getChildAt(0).findViewById(R.id.delete).performClick();
        tab.findViewById(R.id.btn_edit_mrt).performClick();
        AppHost.idle(200);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.default_message_station).getVisibility());
        assertTrue(saved().getMrtStations().isEmpty());
    }

    /** M12: a saved bus (one service at one stop) shows its next arrivals. */
    @Test
    public void savedBuses() throws Exception {
        saved().saveBusRoute("10011", "12", "Central Stn Exit A");
        MainActivity main = main();
        ListView buses = tab(main).findViewById(R.id.saved_bus_listView);
        // Waits up to 15 s for the single row to show an arrival time after the request for this
        // stop and service.
        assertTrue(AppHost.idleUntil(() -> buses.getChildCount() == 1 && buses.getChildAt(0).findViewById(R.id.arrival_time).isShown(), 15000));
        View row = buses.getChildAt(0);
        assertEquals("12", ((TextView) row.findViewById(R.id.bus_no)).getText().toString());
        // Stop id and stop name are joined as "10011. Central Stn Exit A".
        assertEquals("10011. Central Stn Exit A", ((TextView) row.findViewById(R.id.busstop_id_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.sub_arrival_time)).getText().toString().contains("min"));
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.contains("bus_stop_id=10011&bus_num=12")));
    }

    /** Back on the main screen after leaving it twice, each event reaches the map, the Journey tab and the Nearby tab once; none after it is gone. */
    @Test
    public void eventsReachTheMainScreenOnceAfterReturning() throws Exception {
        saved().saveBusRoute("10011", "12", "Central Stn Exit A");
        MainActivity main = main();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (int i = 0; i < 2; i++) {
            // Instrumentation runs pause through resume twice without destroying MainActivity, so
            // any per-resume registration has happened three times.
            host.callActivityOnPause(main);
            host.callActivityOnStop(main);
            host.callActivityOnRestart(main);
            host.callActivityOnStart(main);
            host.callActivityOnResume(main);
        }
        // Idle, then clear, so only requests caused by selecting the tab are counted.
        AppHost.idle(3000);
        StandInServer.clearRequests();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHost.idle(3000);
        // Expected counts are one saved-bus request and two nearby requests; repeated deliveries
        // would show up as higher counts.
        assertEquals(1, requests("bus_num=12"));
        assertEquals(2, requests("api/get_nearby"));

        Activity planner = open(main, tab(main).findViewById(R.id.btn_go));
        AppHost.idle(3000);
        StandInServer.clearRequests();
        // Choosing current location in the planner must again produce exactly two nearby requests.
        Shadows.shadowOf((ListView) planner.findViewById(R.id.mylocation_listView)).performItemClick(0);
        AppHost.idle(3000);
        assertEquals(2, requests("api/get_nearby"));

        // Once the main screen is gone, the planner's current location no longer reaches it.
        host.callActivityOnDestroy(main);
        // After destroy, the same tap must produce no nearby request.
        AppHost.idle(3000);
        StandInServer.clearRequests();
        Shadows.shadowOf((ListView) planner.findViewById(R.id.mylocation_listView)).performItemClick(0);
        AppHost.idle(3000);
        assertEquals(0, requests("api/get_nearby"));
    }

    static long requests(String part) {
        // Counts the recorded requests containing part since the last clearRequests().
        return StandInServer.requests().stream().filter(r -> r.contains(part)).count();
    }

    /** M12: a saved-bus row reused for another saved bus shows none of the first bus's accessible icons or last stop. */
    @Test
    public void savedBusRowsReused() throws Exception {
        // A fixed server clock makes the arrival data the same on every run; the finally restores
        // the system clock.
        StandInServer.setClock(BusScreensTest.WEDNESDAY_10AM);
        // Service 61 no longer calls at Bef Market St, so its saved bus has no arrivals.
        StandInServer.addChange("bus_routes", "delete", Map.of("bus_service_num", "61", "bus_dir", 1, "route_seq", 2));
        // Both directions are deleted, so service 61 gets no arrivals at either stop position.
        StandInServer.addChange("bus_routes", "delete", Map.of("bus_service_num", "61", "bus_dir", 2, "route_seq", 4));
        saved().saveBusRoute("10011", "12", "Central Stn Exit A");
        saved().saveBusRoute("10041", "857", "Bef Market St");
        saved().saveBusRoute("10041", "61", "Bef Market St");
        try {
            MainActivity main = main();
            ListView buses = tab(main).findViewById(R.id.saved_bus_listView);
            // Waits up to 30 s for all three rows and for arrival times on the first two; 61 has
            // none.
            assertTrue(AppHost.idleUntil(() -> buses.getChildCount() == 3 && buses.getChildAt(0).findViewById(R.id.arrival_time).isShown()
                    && buses.getChildAt(1).findViewById(R.id.arrival_time).isShown(), 30000));
            View accessible = buses.getChildAt(0);
            // Service 12's row carries a right-side icon on its arrival time, and the binds below
            // must clear it.
            assertNotNull(((TextView) accessible.findViewById(R.id.arrival_time)).getCompoundDrawables()[2]);

            // Passing row 0 as the convertView makes the adapter rebind that same view, so
            // anything left over from service 12 would still be on it.
            View row = buses.getAdapter().getView(1, accessible, buses);   // 857: not accessible
            assertEquals("857", ((TextView) row.findViewById(R.id.bus_no)).getText().toString());
            assertNull(((TextView) row.findViewById(R.id.arrival_time)).getCompoundDrawables()[2]);
            assertNull(((TextView) row.findViewById(R.id.sub_arrival_time)).getCompoundDrawables()[2]);

            // Bound back to service 12 first, so the reused view carries 12's icons and last stop
            // into the bind for 61.
            buses.getAdapter().getView(0, accessible, buses);
            row = buses.getAdapter().getView(2, accessible, buses);        // 61: no arrivals
            assertEquals("61", ((TextView) row.findViewById(R.id.bus_no)).getText().toString());
            // With no arrivals, the last stop must be emptied rather than left from service 12.
            assertEquals("", ((TextView) row.findViewById(R.id.last_stop)).getText().toString());
            assertNull(((TextView) row.findViewById(R.id.sub_arrival_time)).getCompoundDrawables()[2]);
        } finally {
            StandInServer.setClock(Clock.systemUTC());
        }
    }

    // ------------------------------------------------------------------ rules

    /** Editing Home replaces the saved place (never adds a second); Cancel saves nothing. */
    @Test
    public void editingHomeReplacesItAndCancelKeepsIt() throws Exception {
        saved().saveHome("1 Central Avenue Central Mall", "1.3031", "103.8524", "add");
        MainActivity main = main();
        View tab = tab(main);
        tab.findViewById(R.id.edit_home).performClick();
        pick("Edit Home");
        Activity edit = AppHost.follow(main, 15000);

        // Cancelling the confirmation must leave the old Home in place.
        choose(edit, "Riverside Point", "20 Riverside Drive Riverside Point").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("1 Central Avenue Central Mall", ((String[]) saved().getHomeLocation().get(0))[0]);

        edit.findViewById(R.id.clear_search_btn).performClick();
        // The same search is run again after clearing, and this time it is accepted.
        choose(edit, "Riverside Point", "20 Riverside Drive Riverside Point").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        // Accepting must replace Home so exactly one entry remains, update the tab label, and
        // leave Work unset.
        assertEquals(1, saved().getHomeLocation().size());
        assertEquals("20 Riverside Drive Riverside Point", ((TextView) tab.findViewById(R.id.tvHome)).getText().toString());
        assertFalse(saved().checkWork());
    }
}
