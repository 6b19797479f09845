/*
 * Robolectric tests that drive the app's main screen from the launcher through its map, marker
 * popups, sliding panel, drawer, connectivity dialogs and Nearby tab, all against sample data
 * served by StandInServer. The server starts once per class with a fixed clock, and each test
 * resets the app's static event bus before it launches the app again through main(). The helpers
 * wait on the main looper through AppHost until the asynchronous answers have reached the views,
 * then read texts, icons and started intents back from the view tree. Panel and drawer moves need
 * frames(), because their animations only advance while the window is drawn.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.DataHelpers.Data;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.obteza.smrtconnect.MRT.MRTActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import io.reactivex.subjects.PublishSubject;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** The main screen at the device's fix 1.3000,103.8500, against the stand-in server's sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class MainScreenTest {

    /** A Wednesday, 10:00 in Singapore: off-peak, so the server's arrivals and crowds are fixed. */
    static final Instant OFF_PEAK = Instant.parse("2025-03-12T02:00:00Z");

    /**
     * Runs once for the whole class, so every test shares one server process and its recorded
     * requests.
     */
    @BeforeClass
    public static void server() {
        // The server must be running before any test launches the app, because the splash screen
        // and map begin fetching at once.
        StandInServer.start();
        // A fixed clock makes arrival minutes and crowd levels the same on every run;
        // crowdIconRefreshShowsNewStatus moves it and puts it back in its finally block.
        StandInServer.setClock(Clock.fixed(OFF_PEAK, ZoneOffset.UTC));
    }

    /**
     * Each test is a fresh start of the app's process, but the tests of a class share one JVM: the
     * app's static event bus would still call the screens of earlier tests (they are never
     * destroyed, so their subscriptions stay), so it starts empty as in a new process.
     */
    @Before
    public void freshProcess() {
        // Runs before each test's main(), so no screen from an earlier test receives the new
        // test's events.
        newProcess();
    }

    static void newProcess() {
        // Swapping the private static subject drops every earlier subscriber at once; any
        // subscriber added before this call keeps listening to the old subject and is never called
        // again.
        ReflectionHelpers.setStaticField(RxBus.class, "sSubject", PublishSubject.create());
    }

    // ------------------------------------------------------------------ helpers

    /** The app from its launcher (tutorial done) on a device with location, up to the map's markers. */
    static MainActivity main() throws Exception {
        // The app's providers and a located device must be set up before the splash activity is
        // built, since it reads both while it starts.
        AppHost.providers();
        AppHost.deviceWithLocation();
        // commit() writes synchronously, so the flag is already stored when the splash screen
        // reads it and the tutorial is skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putBoolean("first_install", false).commit();
        // setup() runs create, start, resume and visible, so the splash screen starts its hand-off
        // right away.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits up to 20000 ms for the activity the splash screen starts; the cast throws if that
        // activity is not MainActivity.
        MainActivity main = (MainActivity) AppHost.follow(splash, 20000);
        // map() must be called again here because getMapAsync returns a map only after the
        // fragment is attached.
        GoogleMap map = map(main);
        // Seven markers means the nearby request has been answered and drawn: five bus stops and
        // two stations; with fewer markers the assertion fails after 30000 ms.
        assertTrue(AppHost.idleUntil(() -> map.getMarkers().size() == 7, 30000));
        // The extra settle time lets the camera move and the circles follow the markers, so
        // callers start from a quiet screen.
        AppHost.idle(1500);
        return main;
    }

    /**
     * Returns null if the map is not ready within 2000 ms.
     */
    static GoogleMap map(MainActivity main) {
        SupportMapFragment fragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback store its result, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper, so the looper must be idled for it to run at all.
        AppHost.idleUntil(() -> map[0] != null, 2000);
        return map[0];
    }

    static Marker marker(MainActivity main, String title) {
        // Returns the first marker with that exact title; get() throws NoSuchElementException when
        // no marker has it.
        return map(main).getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
    }

    static Dialog tap(MainActivity main, String markerTitle) {
        // clickMarker goes through the map's marker-click listener, which is how the app opens its
        // popup.
        map(main).clickMarker(marker(main, markerTitle));
        AppHost.idle(1500);
        // Assumes the newest dialog is the popup the tap opened; any dialog shown later would be
        // returned in its place.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the looper for about ms while the window draws its frames, as a device's screen does:
     * the panel's and drawer's slides advance only when they are drawn.
     */
    static void frames(Activity activity, long ms) {
        // The decor must already be laid out, because createBitmap throws for a width or height of
        // zero.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Frames are 20 ms apart, so frames(main, 600) draws 30 frames, each after 20 ms of looper
        // time.
        for (long t = 0; t < ms; t += 20) {
            AppHost.idle(20);
            decor.draw(canvas);
        }
    }

    /** The texts of a list's rows once the list shows count rows whose texts are all filled in (at most 10 s). */
    static List<List<String>> rows(ListView list, int count) {
        // The list-level contains("") asks whether any row still has an empty text, so rows that
        // are laid out but not yet bound keep the wait going; on timeout the current rows are
        // returned for the caller's assertion to check.
        AppHost.idleUntil(() -> list.getChildCount() == count && rowTexts(list).stream().allMatch(r -> !r.contains("")), 30000);
        return rowTexts(list);
    }

    static List<List<String>> rowTexts(ListView list) {
        List<List<String>> out = new ArrayList<>();
        // Reads only the rows the list has laid out, which are the ones on screen.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
        return out;
    }

    /** Every text shown in a view tree, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // INVISIBLE and GONE views are both skipped together with their whole subtree, so hidden
        // placeholders add no texts.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons and other TextView subclasses count as text too; a view is read before its
        // children, which gives the layout order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if no
        // view has it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Some screens start activities through the application context, and those intents are
        // recorded on the application rather than the activity; each call consumes the intent it
        // returns.
        return intent != null ? intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static SharedPreferences prefs() {
        // The default preferences hold the app's destination and location keys, a different file
        // from the "MyPrefs" flag set in main().
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static FavouriteHelper favourites() {
        return FavouriteHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static int imageRes(View image) {
        // Compares which resource a drawable was created from, so a test can tell ic_save_ro or a
        // crowd level from other icons.
        return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static boolean requested(String part) {
        // Substring match over every request recorded since the server started or since the last
        // clearRequests(), so an earlier request can also satisfy it.
        return StandInServer.requests().stream().anyMatch(r -> r.contains(part));
    }

    /** Selects the Nearby tab; returns its list once it holds the 8 groups at the fix, with their crowd icons. */
    static ExpandableListView nearbyTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The tab switch slides the panel and pager; without drawn frames the Nearby page would
        // not come on screen.
        frames(main, 600);
        ExpandableListView list = main.findViewById(R.id.nearby_listView);
        // CC2's crowd icon shows only after its separate crowd answer arrives, so a non-zero icon
        // means both the list and its crowd data have loaded.
        assertTrue(AppHost.idleUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == 8 && crowdIcon(nearbyGroup(list, "CC2")) != 0, 30000));
        return list;
    }

    /** The crowd icon a Nearby station row shows at the right of its name (0: none). */
    static int crowdIcon(View row) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the icon at
        // the right of the name.
        Drawable icon = ((TextView) row.findViewById(R.id.title)).getCompoundDrawables()[2];
        // 0 is never a resource id, so callers can compare with it for "no icon".
        return icon == null ? 0 : Shadows.shadowOf(icon).getCreatedFromResId();
    }

    /** Nearby tab: the row of the group with this id, scrolled into view if it is not on screen. */
    static View nearbyGroup(ExpandableListView list, String id) {
        // Scans the adapter's groups by id; the id must be present or the adapter's getGroup fails
        // once the index passes the last group.
        int group = 0;
        while (!((Data) list.getExpandableListAdapter().getGroup(group)).getID().equals(id)) group++;
        // The flat position counts the children of expanded groups above, so it is recomputed on
        // each call instead of cached.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        if (flat < list.getFirstVisiblePosition() || flat > list.getLastVisiblePosition()) {
            list.setSelection(flat);
            // After setSelection the list needs a layout pass before the row exists among its
            // children.
            AppHost.idle(300);
        }
        // List children are indexed from the first visible position, so flat 5 with first visible
        // 3 is child 2.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** Taps a Nearby group, then returns the rows of its count children once their arrivals show (at most 10 s). */
    static List<View> expand(ExpandableListView list, String id, int count) {
        View row = nearbyGroup(list, id);
        // The row's current flat position is used, because scrolling inside nearbyGroup may have
        // moved it.
        int flat = list.getPositionForView(row);
        // performItemClick runs the list's own group-click handling, which toggles the group's
        // expansion and sends the app's arrival request.
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        // Scrolls the group to the top so its children are laid out on screen, where children()
        // can find them.
        list.setSelection(flat);
        AppHost.idle(300);
        // The wait result is ignored; after 30000 ms whatever children are present are returned
        // and the caller's assertions report the mismatch.
        AppHost.idleUntil(() -> {
            List<View> c = children(list, id);
            // A child counts as ready once it has an arrival view, at least two texts and no empty
            // text.
            return c.size() == count && c.stream().allMatch(v -> v.findViewById(R.id.arrival_time) != null
                    && texts(v).size() >= 2 && !texts(v).contains(""));
        }, 30000);
        return children(list, id);
    }

    /** The rows of an expanded Nearby group's children that are on screen. */
    static List<View> children(ExpandableListView list, String id) {
        // Recovers the group index from the row's position instead of the adapter, so it matches
        // the list's current layout.
        int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getPositionForView(nearbyGroup(list, id))));
        List<View> children = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i of the list sits at flat position firstVisible + i; only child rows of this
            // group are kept, so the group row and other groups are skipped.
            long p = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(p) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && ExpandableListView.getPackedPositionGroup(p) == group) children.add(list.getChildAt(i));
        }
        return children;
    }

    // ------------------------------------------------------------------ jobs

    /** M1: the fix reaches getNearby; the map holds both rings and one marker per stop and station the server found. */
    @Test
    public void mapShowsNearbyStopsAndStations() throws Exception {
        MainActivity main = main();
        GoogleMap map = map(main);
        // The nearby query carries the device position, printed as 1.3 and 103.85.
        assertTrue(requested("api/get_nearby/?lat=1.3&lng=103.85"));
        // Markers are listed in the order they were added: bus stops with their code and BUS tag,
        // then stations with their line codes and MRT tag.
        assertEquals(List.of("Central Stn Exit A 10011 BUS", "Opp Central Stn 10021 BUS", "Bef Market St 10041 BUS",
                        "Riverside Stn 10031 BUS", "Blk 12 Kampong Lane 10051 BUS", "Central NS2,EW3 MRT", "Riverside CC2 MRT"),
                map.getMarkers().stream().map(m -> m.getTitle() + " " + m.getSnippet() + " " + m.getTag()).collect(Collectors.toList()));
        // Two rings, 200 and 1000 metres, both centred on the device, are drawn in that order.
        assertEquals(List.of(200.0, 1000.0), map.getCircles().stream().map(Circle::getRadius).collect(Collectors.toList()));
        assertEquals(AppHost.LAT, map.getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(AppHost.LNG, map.getCameraPosition().target.longitude, 1e-9);
        // The app saves the latitude as a string under "Lat".
        assertEquals("1.3", prefs().getString("Lat", ""));
        assertEquals(View.GONE, main.findViewById(R.id.alert_btn).getVisibility());
        AppHost.screenshot(main, "main-map");
    }

    /** M2: a bus-stop marker opens its popup with the server's arrivals; the star saves the stop; Go plans a route to it. */
    @Test
    public void busMarkerOpensArrivalsPopup() throws Exception {
        MainActivity main = main();
        // tap() returns the popup dialog, whose views are found through its window's decor.
        Dialog popup = tap(main, "Central Stn Exit A");
        View root = popup.getWindow().getDecorView();
        assertEquals(List.of("Central Stn Exit A", "10011", "Central Avenue"),
                List.of(text(root, R.id.title), text(root, R.id.id), text(root, R.id.road_name)));
        // Each arrival row holds the service, its destination, a number and the arrival minutes,
        // read from the fixed-clock answer.
        assertEquals(List.of(List.of("12", "Harbour Point Stn", "9", ", 20 min"), List.of("36", "Northgate Int", "1", ", 13 min")),
                rows(root.findViewById(R.id.arrival_time_listView), 2));
        AppHost.screenshot(main, "main-bus-popup");

        // The stop must not be a favourite yet, or the star click below would remove it instead.
        assertFalse(favourites().checkBusStop("10011"));
        root.findViewById(R.id.fav_btn).performClick();
        assertTrue(favourites().checkBusStop("10011"));
        // The star's image switches to the saved icon in place, without reopening the popup.
        assertEquals(R.mipmap.ic_save_ro, imageRes(root.findViewById(R.id.fav_btn)));

        root.findViewById(R.id.go_btn).performClick();
        // Go closes the popup before it starts route planning.
        assertFalse(popup.isShowing());
        assertEquals("Central Stn Exit A", prefs().getString("destination", ""));
        assertEquals("bus", prefs().getString("destinationType", ""));
        // Destination values are stored as strings, so the latitude is compared as text.
        assertEquals("1.3025", prefs().getString("destinationLat", ""));
        assertEquals(RouteActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** M2: a popup row reused for a service that no longer has arrivals shows no other service's terminating stop. */
    @Test
    public void busPopupRowWithoutArrivals() throws Exception {
        MainActivity main = main();
        Dialog popup = tap(main, "Bef Market St");
        ListView list = popup.findViewById(R.id.arrival_time_listView);
        // The stop serves three services; waiting for all three rows fixes which row is service
        // 61.
        assertEquals(3, rows(list, 3).size());
        // Service 61 stops calling at Bef Market St; a refresh of its row finds no arrivals.
        StandInServer.addChange("bus_routes", "delete", Map.of("bus_service_num", "61", "bus_dir", 1, "route_seq", 2));
        // Both directions of service 61 lose this stop, so a refresh finds no arrivals in either
        // direction.
        StandInServer.addChange("bus_routes", "delete", Map.of("bus_service_num", "61", "bus_dir", 2, "route_seq", 4));
        // Tapping a row refreshes that service's arrivals only.
        list.getChildAt(1).performClick();
        assertTrue(AppHost.idleUntil(() -> texts(list.getChildAt(1)).contains("N/A"), 30000));

        // Passing row 0's view as the recycled view makes the adapter rebind a view that still
        // holds another service's destination and arrival.
        View reused = list.getAdapter().getView(1, list.getChildAt(0), list);
        // The destination must be blanked and the arrival shown as N/A, so nothing from row 0 is
        // left over.
        assertEquals(List.of("61", "", "N/A"), texts(reused));
    }

    /** M3: a station marker opens its popup: codes, platforms with arrivals, crowd and lift icons, favourite, station info, Go. */
    @Test
    public void stationMarkerOpensPlatformPopup() throws Exception {
        MainActivity main = main();
        Dialog popup = tap(main, "Riverside");
        View root = popup.getWindow().getDecorView();
        assertEquals(List.of("CC2", "Riverside"), List.of(text(root, R.id.station_code), text(root, R.id.station_name)));
        // Each platform row holds its terminal and the arrival text, in the adapter's order.
        assertEquals(List.of(List.of("Stadium Park", "2 , 7 min"), List.of("Garden Hill", "2 , 7 min")),
                rows(root.findViewById(R.id.train_arrival_time_listView), 2));
        // Lift and crowd states come from separate answers, so both icons are waited on together.
        assertTrue(AppHost.idleUntil(() -> root.findViewById(R.id.imgLiftStatus).getVisibility() == View.VISIBLE   // CC2's lift outage
                && root.findViewById(R.id.imgCrowdStatus).getVisibility() == View.VISIBLE, 5000));
        assertEquals(R.mipmap.crowd_status1, imageRes(root.findViewById(R.id.imgCrowdStatus)));
        AppHost.screenshot(main, "main-station-popup");

        assertFalse(favourites().checkMrtStation("Riverside"));
        root.findViewById(R.id.fav_btn).performClick();
        assertTrue(favourites().checkMrtStation("Riverside"));
        assertEquals(R.mipmap.ic_save_ro, imageRes(root.findViewById(R.id.fav_btn)));

        // Tapping the station name opens the detail screen, passing the name as the "Title" extra.
        root.findViewById(R.id.station_name_layout).performClick();
        Intent info = nextStarted(main);
        assertEquals(MRTStationInfoDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Riverside", info.getStringExtra("Title"));

        // Unlike the bus popup, this test only checks the saved destination and the started route
        // screen after Go.
        root.findViewById(R.id.go_btn).performClick();
        assertEquals("Riverside", prefs().getString("destination", ""));
        assertEquals("mrt", prefs().getString("destinationType", ""));
        assertEquals(RouteActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** M5: the handle cycles the panel, a tab expands it on its page, back closes the drawer, collapses, then asks before exiting. */
    @Test
    public void panelTabsAndBackKey() throws Exception {
        MainActivity main = main();
        View arrow = main.findViewById(R.id.arrow);
        View menu = main.findViewById(R.id.menu_btn);
        // The panel starts anchored; each arrow tap moves it one step, anchored to collapsed to
        // expanded and back to anchored.
        assertEquals(PanelState.ANCHORED, MainActivity.slidingUpPanel.getPanelState());
        arrow.performClick();
        // The state changes only once the slide has finished, which takes drawn frames.
        frames(main, 600);
        assertEquals(PanelState.COLLAPSED, MainActivity.slidingUpPanel.getPanelState());
        arrow.performClick();
        frames(main, 600);
        assertEquals(PanelState.EXPANDED, MainActivity.slidingUpPanel.getPanelState());
        // The menu button is hidden while the panel is expanded and shown again once it leaves
        // that state.
        assertEquals(View.GONE, menu.getVisibility());
        arrow.performClick();
        frames(main, 600);
        assertEquals(PanelState.ANCHORED, MainActivity.slidingUpPanel.getPanelState());
        assertEquals(View.VISIBLE, menu.getVisibility());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        frames(main, 600);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // Choosing a tab also expands the panel, so its page is in full view.
        assertEquals(PanelState.EXPANDED, MainActivity.slidingUpPanel.getPanelState());
        AppHost.screenshot(main, "main-panel-expanded");

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        menu.performClick();
        frames(main, 600);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // With the drawer open, back only closes the drawer and leaves the panel as it was.
        main.onBackPressed();
        frames(main, 600);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(PanelState.EXPANDED, MainActivity.slidingUpPanel.getPanelState());
        // The next back collapses the expanded panel instead of leaving the screen.
        main.onBackPressed();
        frames(main, 600);
        assertEquals(PanelState.COLLAPSED, MainActivity.slidingUpPanel.getPanelState());
        // Only with the panel collapsed does back reach the exit prompt.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        // A second press within 2 s ends the process (System.exit), which would end this test's JVM
        // as well; so only the other branch runs here: a press more than 2 s later asks again.
        ShadowToast.reset();
        // 2100 ms is past the 2 s window, so the next press counts as a first press again.
        AppHost.idle(2100);
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        // The activity stays alive after both prompts.
        assertFalse(main.isFinishing());
    }

    /** M6: the menu opens the drawer; each item does what its position says; the header and About show the version. */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView items = main.findViewById(R.id.listNavigation);
        // Indexed by drawer row; null marks rows that start no screen of their own: row 0 starts
        // nothing, row 4 shares text and row 5 opens a link.
        Class<?>[] screens = {null, MRTActivity.class, BusServiceActivity.class, NotificationActivity.class, null, null,
                TutorialActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each item click closes the drawer, so it is reopened at the start of every pass.
            main.findViewById(R.id.menu_btn).performClick();
            frames(main, 600);
            assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
            if (i == 0) {
                // The header shows the version label only while the drawer is open, so it is read
                // here on the first pass.
                assertTrue(texts(drawer).contains("v3.3.30"));
                AppHost.screenshot(main, "main-drawer");
            }
            // Passes the row's view with position and id both equal to i, as a touch on that row
            // would.
            items.performItemClick(items.getChildAt(i), i, i);
            frames(main, 600);
            assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
            Intent intent = nextStarted(main);
            if (i == 0) {
                // Row 0 only closes the drawer; no intent is started.
                assertEquals(null, intent);
            } else if (i == 4) {
                assertEquals(Intent.ACTION_SEND, intent.getAction());
                assertEquals("text/plain", intent.getType());
                assertEquals(main.getString(R.string.invite_msg), intent.getStringExtra(Intent.EXTRA_TEXT));
            } else if (i == 5) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("https://twitter.com/example_transit", intent.getDataString());
            } else {
                assertEquals(screens[i].getName(), intent.getComponent().getClassName());
                // Launching the intent checks that the target screen can start from it without
                // finishing itself at once.
                Activity shown = AppHost.start(intent);
                assertFalse(shown.isFinishing());
                if (i == 7) {
                    // The About screen's version label must match the one in the drawer header.
                    assertEquals("Version 3.3.30", ((TextView) shown.findViewById(R.id.lblAboutVersion)).getText().toString());
                }
            }
        }
    }

    /** M7: losing the network or GPS shows its dialog whose Ok opens settings; coming back fetches nearby again. */
    @Test
    public void lostConnectivityOrGpsShowsSettingsDialog() throws Exception {
        MainActivity main = main();
        // The shadow's active network is what the app reads when it checks connectivity, so it
        // must agree with the broadcast.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network that is still available; the broadcast alone does not
        // change what the manager reports.
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(off);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
        AppHost.idle(300);
        // Assumes the network dialog is the newest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.internet_error_msg)));
        AppHost.screenshot(main, "main-offline");
        // Ok opens the system settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(main).getAction());

        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(on);
        // Clearing the log first means the next match can only come from a request sent after the
        // network returns.
        StandInServer.clearRequests();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, on));
        assertTrue(AppHost.idleUntil(() -> requested("api/get_nearby/"), 5000));

        LocationManager lm = (LocationManager) main.getSystemService(LocationManager.class);
        // Turning GPS off brings up a second dialog, this time for location.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.idle(300);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.location_error_msg)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        // Ok on this dialog opens the location source settings instead of the general settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
    }

    /** M8: the Nearby tab lists stops and each code of a station; groups expand to arrivals; star, bus number and Go act. */
    @Test
    public void nearbyTabListsStopsAndStations() throws Exception {
        MainActivity main = main();
        // nearbyTab() returns only once all 8 groups and CC2's crowd icon are loaded.
        ExpandableListView list = nearbyTab(main);
        AppHost.screenshot(main, "main-nearby");

        View stop = nearbyGroup(list, "10011");
        // Only the first three texts are compared; a stop row also shows other texts after them.
        assertEquals(List.of("Central Stn Exit A", "10011", "Central Avenue"), texts(stop).subList(0, 3));
        // Expanding returns the child rows only once their arrival texts are bound.
        List<View> buses = expand(list, "10011", 2);
        assertEquals(List.of("12", "Harbour Point Stn", "9", ", 20 min"), texts(buses.get(0)));
        assertEquals(List.of("36", "Northgate Int", "1", ", 13 min"), texts(buses.get(1)));

        View station = nearbyGroup(list, "CC2");
        // A station row shows its name before its code, the reverse of the station popup.
        assertEquals(List.of("Riverside", "CC2"), texts(station).subList(0, 2));
        assertEquals(View.VISIBLE, station.findViewById(R.id.imgLiftStatus).getVisibility());
        assertEquals(R.mipmap.crowd_status1, crowdIcon(station));
        List<View> platforms = expand(list, "CC2", 2);
        AppHost.screenshot(main, "main-nearby-expanded");
        assertEquals(List.of("Stadium Park", "2 , 7 min"), texts(platforms.get(0)));
        assertEquals(List.of("Garden Hill", "2 , 7 min"), texts(platforms.get(1)));

        assertFalse(favourites().checkBusStop("10021"));
        // The row is looked up again, since expanding groups scrolls the list and may rebind its
        // rows.
        nearbyGroup(list, "10021").findViewById(R.id.fav_btn).performClick();
        AppHost.idle(300);
        assertTrue(favourites().checkBusStop("10021"));
        // After the click the row may be a rebound view, so the saved icon is read from a fresh
        // lookup.
        assertEquals(R.mipmap.ic_save_ro, imageRes(nearbyGroup(list, "10021").findViewById(R.id.fav_btn)));

        // Tapping the bus number opens that service's route and saves the number under
        // "service_num".
        children(list, "10011").get(0).findViewById(R.id.llBusNo).performClick();
        Intent route = nextStarted(main);
        assertEquals(BusRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("12", prefs().getString("service_num", ""));

        // Go on a station row saves it as an mrt destination with its own latitude.
        nearbyGroup(list, "CC2").findViewById(R.id.go_btn).performClick();
        assertEquals(RouteActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("Riverside", prefs().getString("destination", ""));
        assertEquals("1.295", prefs().getString("destinationLat", ""));
        assertEquals("mrt", prefs().getString("destinationType", ""));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** NearbyAdapter: a platform bound for Marina Bay shows the arrival the server keys by that destination. */
    @Test
    public void nearbyPlatformToMarinaBayShowsArrival() throws Exception {
        // The sample file is read from the directory named by the standin.assets system property,
        // and the original bytes are kept for restoring.
        byte[] stations = Files.readAllBytes(new File(System.getProperty("standin.assets"), "autoupdate_data/stations.json").toPath());
        // Renames a terminal to Marina Bay, a destination whose arrivals the server keys by that
        // name.
        StandInServer.publish("autoupdate_data/stations.json",
                new String(stations, StandardCharsets.UTF_8).replace("Stadium Park", "Marina Bay").getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity main = main();
            // The renamed station must be in DataManager before the list binds, or the platform
            // could not be matched by name.
            assertTrue(AppHost.idleUntil(() -> DataManager.getTrainStationByName("Marina Bay") != null, 20000));
            ExpandableListView list = nearbyTab(main);
            // The extra second lets the list rebind after the station data changes.
            AppHost.idle(1000);
            List<View> platforms = expand(list, "CC2", 2);
            assertEquals(List.of("Marina Bay", "2 , 7 min"), texts(platforms.get(0)));
            assertEquals(List.of("Garden Hill", "2 , 7 min"), texts(platforms.get(1)));
        } finally {
            // Restores the original file so later tests in this JVM see the usual station names.
            StandInServer.publish("autoupdate_data/stations.json", stations);
        }
    }

    /** NearbyAdapter's crowd refresh: tapping the crowd icon asks for that code and shows the status the server now gives. */
    @Test
    public void crowdIconRefreshShowsNewStatus() throws Exception {
        MainActivity main = main();
        ExpandableListView list = nearbyTab(main);
        assertEquals(R.mipmap.crowd_status1, crowdIcon(nearbyGroup(list, "CC2")));
        TextView title = nearbyGroup(list, "CC2").findViewById(R.id.title);

        // A peak hour on the server gives CC2 a different crowd status from the off-peak one shown
        // first.
        StandInServer.setClock(Clock.fixed(Instant.parse("2025-03-12T10:00:00Z"), ZoneOffset.UTC));  // 18:00, evening peak
        try {
            // The point lies just inside the right padding, over the crowd icon drawn at the right
            // of the name, at half the height.
            int x = title.getWidth() - title.getPaddingRight() - 2, y = title.getHeight() / 2;
            // Only ACTION_DOWN is sent; the refresh is expected to start on the down event itself.
            title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            // Waits for the rebound row to show the peak-hour crowd icon.
            assertTrue(AppHost.idleUntil(() -> crowdIcon(nearbyGroup(list, "CC2")) == R.mipmap.crowd_status2, 5000));
            assertTrue(requested("api/station_crowd_status/?code=CC2"));
        } finally {
            // The clock is put back even when the asserts fail, so later tests see off-peak data.
            StandInServer.setClock(Clock.fixed(OFF_PEAK, ZoneOffset.UTC));
        }
    }

    /**
     * WSHelper: an answer taken by the UI thread only after a garbage collection still reaches
     * its screen (loopj 1.4.4 itself holds the response handler only weakly by then).
     */
    @Test
    public void answerHandledAfterGarbageCollection() throws Exception {
        MainActivity main = main();
        ExpandableListView list = nearbyTab(main);
        String timing = "api/bus_arrival_time/?bus_stop_id=10011";
        // Counts earlier arrival requests for this stop, so the loop below can tell when the new
        // one has arrived.
        long asked = StandInServer.requests().stream().filter(r -> r.contains(timing)).count();
        View row = nearbyGroup(list, "10011");
        int flat = list.getPositionForView(row);
        // Expanding the stop sends its arrival request, answered on another thread.
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        long end = System.currentTimeMillis() + 10000;
        // Polls real time, since the server answers while the main looper stays paused; it gives
        // up after 10000 ms.
        while (StandInServer.requests().stream().filter(r -> r.contains(timing)).count() == asked && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Gives the answer time to arrive and be posted, while the main looper has not yet run it.
        Thread.sleep(1000);  // the answer is posted to the UI thread, which does not run yet
        // Collects any object now held only weakly before the posted answer is handled.
        System.gc();
        // Idling the looper runs the posted answer; the arrival must still reach the first child
        // of the stop.
        assertTrue(AppHost.idleUntil(() -> texts(children(list, "10011").get(0)).contains(", 20 min"), 10000));
    }
}
