/*
 * Drives the journey planner end to end against StandInServer under Robolectric with native
 * graphics. Each test resets the process through JourneyTabTest, saves places through
 * FavouriteHelper, reaches MainActivity and opens RouteActivity from the Journey tab. Static
 * helpers find lists and dialogs, tap rows by their visible text, gather row text recursively and
 * collect the journey POSTs the server recorded. Tests can therefore check both what the screen
 * shows and what was sent. A check on a request is only meaningful when clearRequests() was called
 * just before the action that causes it.
 */
package com.obteza.smrtconnect;

import static com.obteza.smrtconnect.JourneyTabTest.main;
import static com.obteza.smrtconnect.JourneyTabTest.open;
import static com.obteza.smrtconnect.JourneyTabTest.saved;
import static com.obteza.smrtconnect.JourneyTabTest.shows;
import static com.obteza.smrtconnect.JourneyTabTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.obteza.smrtconnect.JourneyPlanning.RouteSettingsDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** Journey planning (issue 9): planner, route settings, options with lift outages, details, taxi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class JourneyPlanningTest {

    /**
     * Full title of the place that address searches pick and that is saved as Work; tests compare
     * whole displayed texts against it.
     */
    static final String PLAZA = "2 Westlake Road Westlake Plaza";

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void freshProcess() throws Exception {
        // Reuses JourneyTabTest's reset, so the FavouriteHelper singleton and process state start
        // fresh for every test here too.
        new JourneyTabTest().freshProcess();
    }

    /** The planner opened by the Work shortcut, Work being Westlake Plaza, with the options the server sent. */
    static RouteActivity plannerToWork(MainActivity main) throws Exception {
        // The cast holds only when Work is already saved, because otherwise the shortcut opens a
        // different screen; callers save Work first.
        RouteActivity planner = (RouteActivity) open(main, tab(main).findViewById(R.id.llWork));
        // An adapter on a shown options list means the journey reply has been displayed; the wait
        // allows up to 8 s.
        assertTrue(AppHost.idleUntil(() -> options(planner).getAdapter() != null && options(planner).isShown(), 8000));
        return planner;
    }

    static ListView options(Activity planner) {
        return planner.findViewById(R.id.route_listView);
    }

    /** The journey POSTs received since the last clearRequests(), oldest first. */
    static List<String> journeys() {
        // Keeps only journey calls from the server log, so lift-status and other requests never
        // count.
        return StandInServer.requests().stream().filter(r -> r.contains("api/journey/")).collect(Collectors.toList());
    }

    /** Clicks the view and returns the journey POST that follows. */
    static String plan(View button) {
        // Clearing first ensures the POST returned comes from this click and not from an earlier
        // plan.
        StandInServer.clearRequests();
        button.performClick();
        return lastJourney();
    }

    static String lastJourney() {
        // Waits up to 5 s for at least one journey request, then returns the newest, so a repeated
        // plan yields its latest POST.
        assertTrue(AppHost.idleUntil(() -> !journeys().isEmpty(), 5000));
        List<String> all = journeys();
        return all.get(all.size() - 1);
    }

    /** Types into a planner field and taps the search hit showing the title (after the 1 s pause). */
    static void search(Activity planner, int field, String text, String title) {
        ((EditText) planner.findViewById(field)).setText(text);
        // Hits appear only after the field's pause, so the wait polls up to 5 s for the results
        // list to be shown and to contain the title.
        ListView hits = planner.findViewById(R.id.result_listView);
        assertTrue(AppHost.idleUntil(() -> hits.isShown() && shows(hits, title), 5000));
        tapRow(planner, R.id.result_listView, title);
    }

    /** Taps the row of a planner list that shows the title. */
    static void tapRow(Activity planner, int list, String title) {
        ListView rows = planner.findViewById(list);
        // The idle lets the list lay out its rows. Only laid-out children are searched, so a title
        // scrolled off screen is not found and the helper throws.
        AppHost.idle(200);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), title)) {
                // The child index is passed as the item position; the two match while the first
                // row sits at the top.
                Shadows.shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of every visible TextView in the i-th laid-out row, each followed by a space,
     * so assertions can use contains over the whole row.
     */
    static String row(ListView list, int i) {
        AppHost.idle(200);
        StringBuilder b = new StringBuilder();
        collect(list.getChildAt(i), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Returning here prunes the whole branch, so text inside a GONE or INVISIBLE view and all
        // its children is left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    static GoogleMap map(Activity details) {
        // getMapAsync answers through a callback, so a one-element array carries the map out of
        // the lambda. The idle gives the callback time to run, and null is returned if it has not.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.idle(200);
        return map[0];
    }

    /** The route settings dialog RouteActivity shows. */
    static RouteSettingsDialog settings(AppCompatActivity planner) {
        // Returns null when no fragment with this tag is attached, for example before btn_settings
        // was clicked.
        return (RouteSettingsDialog) planner.getSupportFragmentManager().findFragmentByTag("settings dialog");
    }

    /** Whether a view with this id under v is shown. */
    static boolean findShown(View v, int id) {
        // Depth-first search. isShown also requires every ancestor to be visible, so a match under
        // a hidden parent does not count.
        if (v.getId() == id && v.isShown()) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (findShown(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    // ------------------------------------------------------------------ jobs

    /** J1: the planner from Plan my journey; ends picked by address search, recent, favourite, current location; swap and clear. */
    @Test
    public void plannerPicksPlaces() throws Exception {
        // The saved station gives the favourites list a row to pick later in this test.
        saved().saveMrtStations("Riverside");
        MainActivity main = main();
        // Opened from btn_go, the start is current location, the end is empty and focus is on the
        // end field.
        Activity planner = open(main, tab(main).findViewById(R.id.btn_go));
        assertEquals("Current location", text(planner, R.id.txt_start));
        assertTrue(planner.findViewById(R.id.txt_end).hasFocus());

        search(planner, R.id.txt_end, "Westlake Plaza", PLAZA);
        // The trailing & pins the whole value, so startlat=1.3 cannot also match 1.3354. The start
        // comes from main()'s device location and the end from the picked address.
        String post = plan(planner.findViewById(R.id.btn_route));
        assertTrue(post, post.contains("startlat=1.3&") && post.contains("endlat=1.3354&"));

        // Each end is cleared before the new pick. The plaza is expected in the recent list
        // because it was planned just above.
        planner.findViewById(R.id.clear_end_btn).performClick();
        tapRow(planner, R.id.fav_listView, "Riverside");
        planner.findViewById(R.id.clear_start_btn).performClick();
        tapRow(planner, R.id.recent_listView, PLAZA);
        assertEquals(PLAZA, text(planner, R.id.txt_start));
        assertEquals("Riverside", text(planner, R.id.txt_end));

        // Swapping also re-plans. The station becomes the start and is sent with start_type=mrt
        // and its own latitude, while the plaza becomes the end.
        post = plan(planner.findViewById(R.id.btn_change_direction));
        assertEquals("Riverside", text(planner, R.id.txt_start));
        assertTrue(post, post.contains("startlat=1.295&") && post.contains("start_type=mrt") && post.contains("endlat=1.3354&"));

        planner.findViewById(R.id.clear_end_btn).performClick();
        // Current location as the end is sent with end_type=add and the device latitude.
        tapRow(planner, R.id.mylocation_listView, "Use current location");
        assertEquals("Current location", text(planner, R.id.txt_end));
        post = plan(planner.findViewById(R.id.btn_route));
        assertTrue(post, post.contains("endlat=1.3&") && post.contains("end_type=add"));
    }

    /** J2: route settings keep Bus only + Cheapest in prefs "JP", re-request on Apply, and tick them again next time. */
    @Test
    public void routeSettingsAreKeptAndReRequest() throws Exception {
        saved().saveWork(PLAZA, "1.3354", "103.7208", "add");
        MainActivity main = main();
        RouteActivity planner = plannerToWork(main);
        // With default settings the server's reply holds two options.
        assertEquals(2, options(planner).getAdapter().getCount());

        planner.findViewById(R.id.btn_settings).performClick();
        AppHost.idle(300);
        View dialog = settings(planner).getView();
        // Index 2 of getCompoundDrawables is the right-side drawable, which marks a ticked choice;
        // Bus+MRT carries it before anything is changed.
        assertNotNull(((Button) dialog.findViewById(R.id.btnBusMRT)).getCompoundDrawables()[2]);
        dialog.findViewById(R.id.btnBus).performClick();
        dialog.findViewById(R.id.btnCheapest).performClick();
        // Cleared just before Apply, so the mode/routeopt check below sees only the re-plan.
        StandInServer.clearRequests();
        dialog.findViewById(R.id.btnApply).performClick();

        // These reads do not wait, so the choices must already be written to prefs file JP when
        // the Apply click returns.
        SharedPreferences jp = RuntimeEnvironment.getApplication().getSharedPreferences("JP", 0);
        assertEquals(1, jp.getInt("Travel", -1));
        assertEquals(4, jp.getInt("Route", -1));
        assertTrue(AppHost.idleUntil(() -> journeys().stream().anyMatch(r -> r.contains("mode=bus") && r.contains("routeopt=cheapest")), 5000));
        // The bus-only cheapest reply carries a single option, which is service 12, and the list
        // must shrink to it within 10 s.
        assertTrue(AppHost.idleUntil(() -> options(planner).getAdapter().getCount() == 1, 10000));
        assertTrue(row(options(planner), 0).contains("12"));

        planner.findViewById(R.id.btn_settings).performClick();
        AppHost.idle(300);
        dialog = settings(planner).getView();
        // On reopening, the ticks must match the kept choices, and Fastest must be unticked.
        assertNotNull(((Button) dialog.findViewById(R.id.btnBus)).getCompoundDrawables()[2]);
        assertNotNull(((Button) dialog.findViewById(R.id.btnCheapest)).getCompoundDrawables()[2]);
        assertNull(((Button) dialog.findViewById(R.id.btnFastest)).getCompoundDrawables()[2]);
        AppHost.screenshot(planner, "route-settings");
    }

    /** J2: a planner the user left and came back to twice still plans once per Apply. */
    @Test
    public void settingsApplyPlansOnceAfterComingBack() throws Exception {
        saved().saveWork(PLAZA, "1.3354", "103.7208", "add");
        MainActivity main = main();
        // Cleared before the click, so index 0 afterwards is the controller of the activity this
        // click starts.
        BusScreensTest.running.clear();
        tab(main).findViewById(R.id.llWork).performClick();
        RouteActivity planner = (RouteActivity) BusScreensTest.next(main, 15000);
        assertTrue(AppHost.idleUntil(() -> options(planner).getAdapter() != null && options(planner).isShown(), 20000));
        for (int i = 0; i < 2; i++) {
            // Cycles the planner through pause, stop, restart and resume twice, so its resume-time
            // setup has run three times before Apply.
            BusScreensTest.running.get(0).pause().stop().restart().resume();
            AppHost.idle(500);
        }

        planner.findViewById(R.id.btn_settings).performClick();
        AppHost.idle(300);
        StandInServer.clearRequests();
        settings(planner).getView().findViewById(R.id.btnApply).performClick();
        // After the first journey POST appears, another second of idle gives any duplicate time to
        // arrive before the count must still be one.
        lastJourney();
        AppHost.idle(1000);
        assertEquals(1, journeys().size());
    }

    /** J3: the options the server computed (train first, fastest) and the lift outages of their stations. */
    @Test
    public void journeyOptionsWithLiftOutages() throws Exception {
        // The outage is set before the app starts, so the lift-status query for the options'
        // stations returns it.
        StandInServer.setLiftOutage("EW3", "Lift at Exit C is out of service for repairs.");
        saved().saveWork(PLAZA, "1.3354", "103.7208", "add");
        MainActivity main = main();
        RouteActivity planner = plannerToWork(main);
        // The request checked is the plan made when Work opens: from the device location to Work
        // in transit mode.
        String post = lastJourney();
        assertTrue(post, post.contains("startlat=1.3&") && post.contains("endlat=1.3354&") && post.contains("mode=transit"));

        // Durations are read from the JSON options RouteActivity holds, so the expected text
        // follows the server's numbers.
        JSONArray sent = RouteActivity.result;
        assertEquals(2, options(planner).getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            int t = sent.getJSONObject(i).getInt("total_time");
            // Expected time text: 45 becomes "45 min", exactly 60 becomes "1 hr", and 95 becomes
            // "1hr 35min", with no space before hr or min.
            assertTrue(row(options(planner), i).contains(t < 60 ? t + " min" : t == 60 ? "1 hr" : t / 60 + "hr " + t % 60 + "min"));
        }
        assertTrue(row(options(planner), 0).contains("EW3"));
        assertTrue(row(options(planner), 1).contains("12"));

        // The lift-status panel must open without any tap once the outage reply arrives.
        assertTrue(AppHost.idleUntil(() -> planner.findViewById(R.id.lift_status_view).isShown(), 5000));
        assertTrue(shows(planner.findViewById(R.id.lift_status_list_view), "Lift at Exit C is out of service for repairs."));
        AppHost.idle(300);
        assertTrue(findShown(options(planner).getChildAt(0), R.id.lift_iamge));
        // Station names carry a line suffix and are comma-joined and URL-encoded, so %2C stands
        // for the comma between the two stations.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.contains("api/lift_status/?query=station&station=Westlake-EW%2CCentral-EW")));
        AppHost.screenshot(planner, "journey-lift-status");
        // The panel is closed so the next screenshot shows the options alone.
        planner.findViewById(R.id.lift_status_close).performClick();
        AppHost.idle(300);
        AppHost.screenshot(planner, "journey-options");
    }

    /** J4: each option's legs as polylines and markers on the map and as rows in the list (train and bus). */
    @Test
    public void journeyDetailsOnMapAndList() throws Exception {
        saved().saveWork(PLAZA, "1.3354", "103.7208", "add");
        MainActivity main = main();
        RouteActivity planner = plannerToWork(main);

        // Option 0, the train journey, opens its details activity.
        Shadows.shadowOf(options(planner)).performItemClick(0);
        Activity train = AppHost.follow(planner, 5000);
        AppHost.idle(500);
        GoogleMap map = map(train);
        // Two markers are expected: the start at the device location first, then the end at Work.
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(1.3, 103.85), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(1.3354, 103.7208), map.getMarkers().get(1).getPosition());
        List<Polyline> legs = map.getPolylines();
        // Three legs are expected (walk, train, walk). The first is checked by width and the
        // middle train leg by the line colour Helpers gives EW3.
        assertEquals(3, legs.size());
        assertEquals(18f, legs.get(0).getWidth(), 0);
        assertEquals(train.getResources().getColor(Helpers.getColorForLine("EW3")), legs.get(1).getColor());
        ViewGroup cells = train.findViewById(R.id.linJourneyDetail);
        // One detail cell per leg, in travel order.
        assertEquals(3, cells.getChildCount());
        assertTrue(shows(cells.getChildAt(0), "Walk to Central MRT station."));
        assertTrue(shows(cells.getChildAt(1), "Board the train towards Westlake and alight at Westlake station."));
        assertTrue(shows(cells.getChildAt(2), "Walk to destination."));
        AppHost.screenshot(train, "journey-details-train");

        // The planner stays underneath the details, so option 1, the bus journey, can be tapped
        // next.
        Shadows.shadowOf(options(planner)).performItemClick(1);
        Activity bus = AppHost.follow(planner, 5000);
        AppHost.idle(500);
        legs = map(bus).getPolylines();
        assertEquals(3, legs.size());
        // The bus leg uses the fixed bus_route colour rather than a line colour.
        assertEquals(bus.getResources().getColor(R.color.bus_route), legs.get(1).getColor());
        assertTrue(shows(bus.findViewById(R.id.linJourneyDetail), "Board the bus at"));
        AppHost.screenshot(bus, "journey-details-bus");
    }

    /** J5: the taxi row under the options opens the taxi page. */
    @Test
    public void taxiPage() throws Exception {
        saved().saveWork(PLAZA, "1.3354", "103.7208", "add");
        RouteActivity planner = plannerToWork(main());
        // The taxi list is separate from the options list; its first row must open TaxiActivity.
        Shadows.shadowOf((ListView) planner.findViewById(R.id.taxi_listView)).performItemClick(0);
        Activity taxi = AppHost.follow(planner, 5000);
        assertEquals(TaxiActivity.class, taxi.getClass());
        assertTrue(shows(taxi.getWindow().getDecorView(), "Taxi"));
        WebView web = taxi.findViewById(R.id.mWebView);
        assertEquals("file:///android_asset/html/book-a-taxi.html", Shadows.shadowOf(web).getLastLoadedUrl());
        // Opening the asset proves the page the WebView loads is bundled with the app.
        assertNotNull(taxi.getAssets().open("html/book-a-taxi.html"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Planning needs both ends picked from a list, each mistake with its one message; a failed request says so. */
    @Test
    public void planningChecksItsEnds() throws Exception {
        MainActivity main = main();
        Activity planner = open(main, tab(main).findViewById(R.id.btn_go));
        // Cleared here so the later empty journeys() check proves that invalid input sent nothing.
        StandInServer.clearRequests();

        // The start is current location and the end is empty, so only the end error is shown.
        planner.findViewById(R.id.btn_route).performClick();
        assertEquals(planner.getString(R.string.end_location_error_msg), ShadowToast.getTextOfLatestToast());

        planner.findViewById(R.id.clear_start_btn).performClick();
        // The toast count proves a new toast was shown, rather than an earlier one being read
        // again.
        int toasts = ShadowToast.shownToastCount();
        planner.findViewById(R.id.btn_route).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(planner.getString(R.string.start_end_error_msg), ShadowToast.getTextOfLatestToast());

        // Text typed into the end field but not picked from a list gives select_error_msg, and
        // after 1.5 s no journey has been sent.
        tapRow(planner, R.id.mylocation_listView, "Use current location");
        ((EditText) planner.findViewById(R.id.txt_end)).setText("Westlake");
        planner.findViewById(R.id.btn_route).performClick();
        assertEquals(planner.getString(R.string.select_error_msg), ShadowToast.getTextOfLatestToast());
        AppHost.idle(1500);
        assertTrue(journeys().isEmpty());

        search(planner, R.id.txt_end, "Westlake Plaza", PLAZA);
        // With the server stopped the request must fail with journey_error_msg. The finally
        // restarts the server, so the rest of this test and later tests still have it.
        StandInServer.stop();
        try {
            planner.findViewById(R.id.btn_route).performClick();
            assertTrue(AppHost.idleUntil(() -> planner.getString(R.string.journey_error_msg).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            StandInServer.start();
        }

        // An empty reply for the journey path must give the same error. The toast count separates
        // this toast from the identical message shown just before.
        StandInServer.setEmptyReply("/api/journey");
        try {
            int shown = ShadowToast.shownToastCount();
            planner.findViewById(R.id.btn_route).performClick();
            assertTrue(AppHost.idleUntil(() -> ShadowToast.shownToastCount() > shown
                    && planner.getString(R.string.journey_error_msg).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // Reset so later requests get normal replies again.
            StandInServer.setEmptyReply(null);
        }
    }
}
