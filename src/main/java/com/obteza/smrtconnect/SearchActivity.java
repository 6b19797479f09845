/*
 * Drives a search screen with three tabs for train stations, bus service numbers and bus stops,
 * and performTabSelected shows one panel per tab. loadJSONData fills the station list and two bus
 * service lists, split by operator, from DataManager on a worker thread and posts the adapter work
 * back to the UI thread. Text watchers wait one second after typing stops, then filter stations or
 * services in memory or query bus stops through SearchBusStopAsync. Expanding a station or bus
 * stop group requests live arrivals through WSHelper. The WSListener subclasses parse the JSON
 * replies into the shared maps mapTrainArr, mapBusArr, mapCrowd and mapLift and pass those maps to
 * the adapters. Choosing a bus service opens a route view that setBusRoute draws and the swap
 * button turns to the other direction.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.Adapters.BusRouteAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.SearchBusServiceAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.SearchBusStopAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.SearchMrtAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusService;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStopDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.SegmentedGroup;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class SearchActivity extends AppCompatActivity {


    /**
     * Default shared preferences. Each group click loads them again and stores the clicked group
     * index under the key "position".
     */
    SharedPreferences pref;
    /**
     * Reset to -1 whenever the route view is left, either by the back key or by the on-screen back
     * button.
     */
    int nearestPos = -1;
    /**
     * When true, SwapButtonClicked ignores the click and the route keeps its current direction.
     */
    boolean oneDirection = false;
    /**
     * Station rows shown before any search. They come from DataManager.trainStationList, and a
     * station with comma-separated codes becomes one clone per code.
     */
    ArrayList stationList;
    private ExpandableListView lstMrtStation;
    private StickyListHeadersListView lstRoute;
    private ExpandableListView lstBusStop;
    /**
     * The smrtBusData entry whose bus_service equals the chosen service, or an empty map if none
     * matches. It is passed to BusRouteAdapter.
     */
    private HashMap busData;
    /**
     * Train arrivals keyed by platform ID, or by "destination,platform ID" for the destination
     * cases picked out in TrainArrivalListener. Entries from earlier stations stay and are only
     * overwritten by a reply with the same key.
     */
    HashMap mapTrainArr;
    SearchMrtAdapter searchMrtAdapter;
    SearchBusStopAdapter searchBusStopAdapter;
    /**
     * Bus arrivals keyed by "bus stop ID,service number". A fresh map replaces it for each bus
     * stop search that returns results, and it is shared with SearchBusStopAdapter.
     */
    HashMap mapBusArr;
    /**
     * Maps each bus stop ID to the routes that serve it. It is rebuilt for each bus stop search
     * that returns results.
     */
    HashMap mapBuses;
    private LinearLayout linMrt;
    private LinearLayout linBusService;
    private LinearLayout linBusStop;
    private LinearLayout lstBusStopLayout;
    private LinearLayout legendCrowdLayout;
    private LinearLayout linBusRoute;
    private ListView lstBusService;
    private EditText txtSearchBusStop;
    private EditText txtSearchBusService;
    private EditText searchMrt;


    //ListView items
    ArrayList searchData = new ArrayList<>();
    /**
     * Results list reused by every bus service search. doBusSearch clears it first and then fills
     * it with the matching rows.
     */
    ArrayList busSearchData = new ArrayList<>();
    /**
     * Station code to lift details, and station code to crowd status, both filled by
     * StationCrowdLiftStatusListener. While a map is null or empty, the next load or search
     * requests it again.
     */
    HashMap mapLift, mapCrowd;

    private ProgressBar progressBar;

    private TabLayout mTabLayout;
    private TextView lblBusNo;
    private TextView lblFrom;
    private TextView lblTo;
    private TextView lblSearchResult;
    private SegmentedGroup smgGroup;
    private ImageButton btnSwap;
    private ImageButton btnBack;
    private Button clear_search_btn;
    private Button clear_search_bus_btn;
    private Button clear_search_bus_stop_btn;
    /**
     * Bus service rows stored as maps with the keys bus_service, bus_type, wab and hide_show. Rows
     * go to smrtBusData when bus_type equals SMRT ignoring case, otherwise to sbsBusData, and
     * sortHashMaplist orders each list by bus_service.
     */
    private ArrayList sbsBusData;
    private ArrayList smrtBusData;
    /**
     * Picks the list the bus search filters: 1 means smrtBusData and any other value means
     * sbsBusData. SegmentChangedListener sets it to 1 or 2.
     */
    private int selected = 1;
    /**
     * Route stops for currentBusService in currentDirection. The first entry supplies the From
     * label and the last entry the To label.
     */
    private ArrayList currentBusRoute;
    /**
     * Route direction, either 1 or 2. It resets to 1 when a bus service is chosen and
     * SwapButtonClicked toggles it.
     */
    private int currentDirection = 1;
    private String currentBusService = "";    // Selected Bus Service No.
    /**
     * Text of the clicked bus service list item, set in BusServiceClickedListener.
     */
    public String selectedBusNo;

    // Tab icons for search
    private void setupTabLayout() {
        // The order of this array fixes the tab positions that performTabSelected switches on: 0
        // for stations, 1 for bus numbers and 2 for bus stops.
        int[] tabIcons = {R.drawable.btn_mrt, R.drawable.btn_bus_no, R.drawable.btn_bus_stop};

        for (int i = 0; i < tabIcons.length; i++) {
            // Inflated with attachToRoot set to false, so the ImageView is not added to the
            // TabLayout here and serves only as the tab's custom view.
            ImageView tabIcon = (ImageView) LayoutInflater.from(this)
                    .inflate(R.layout.search_tab_layout, mTabLayout, false);
            tabIcon.setImageResource(tabIcons[i]);
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabIcon));
        }

        // Only onTabSelected does anything. Reselecting the open tab leaves its panel and search
        // state as they are.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performTabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shows one of the station, bus service and bus stop panels and hides the route view and the
     * crowd legend. The bus stop tab also hides the search result label. For a position outside 0
     * to 2, no visibility changes and params is still null when passed to FlurryHelper.logEvent.
     */
    private void performTabSelected(int position) {

        HashMap<String, String> params = null;
        switch (position) {
            case 0:
                params = new HashMap<>();
                params.put("value", "MRT");
                linMrt.setVisibility(View.VISIBLE);
                linBusRoute.setVisibility(View.GONE);
                linBusService.setVisibility(View.GONE);
                linBusStop.setVisibility(View.GONE);
                legendCrowdLayout.setVisibility(View.GONE);
                break;
            case 1:
                params = new HashMap<>();
                params.put("value", "Bus no.");
                linMrt.setVisibility(View.GONE);
                linBusRoute.setVisibility(View.GONE);
                linBusService.setVisibility(View.VISIBLE);
                linBusStop.setVisibility(View.GONE);
                legendCrowdLayout.setVisibility(View.GONE);
                break;
            case 2:
                params = new HashMap<>();
                params.put("value", "Bus stop");
                linMrt.setVisibility(View.GONE);
                linBusRoute.setVisibility(View.GONE);
                linBusService.setVisibility(View.GONE);
                linBusStop.setVisibility(View.VISIBLE);
                lblSearchResult.setVisibility(View.GONE);
                legendCrowdLayout.setVisibility(View.GONE);
                break;

        }

        // The event is logged after the visibility switch, then the keyboard is hidden so it does
        // not cover the panel that was just shown.
        FlurryHelper.logEvent("Search tab click", params, false);
        hideKeyboard();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_search);
        // Insets are set up on the android.R.id.content root after setContentView has inflated the
        // layout into it.
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(this.getClass().getName());
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Helpers.CustomActionBar(this, getSupportActionBar(), "Search");
        sbsBusData = new ArrayList<>();
        smrtBusData = new ArrayList<>();
        // loadJSONData runs before the views below are looked up. Its view work is posted with
        // runOnUiThread, and because onCreate runs on the UI thread, those posts only run after
        // onCreate returns, by which time lstMrtStation and lstBusService are assigned.
        loadJSONData();
        btnSwap = (ImageButton) findViewById(R.id.btnSwap);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        linMrt = (LinearLayout) findViewById(R.id.linMrt);
        linBusStop = (LinearLayout) findViewById(R.id.linBusStop);
        linBusService = (LinearLayout) findViewById(R.id.linBusService);
        linBusRoute = (LinearLayout) findViewById(R.id.linBusRoute);
        lstMrtStation = (ExpandableListView) findViewById(R.id.lstMrtStation);
        lstRoute = (StickyListHeadersListView) findViewById(R.id.lstBusRoute);
        lstBusStop = (ExpandableListView) findViewById(R.id.lstBusStop);
        lstBusStopLayout = (LinearLayout) findViewById(R.id.lstBusStopLayout);
        lstBusService = (ListView) findViewById(R.id.lstBusService);
        lblBusNo = (TextView) findViewById(R.id.lblBusNo);
        lblTo = (TextView) findViewById(R.id.lblTo);
        lblFrom = (TextView) findViewById(R.id.lblFrom);
        lblSearchResult = (TextView) findViewById(R.id.lblSearchResult);
        smgGroup = (SegmentedGroup) findViewById(R.id.smgGroup);
        txtSearchBusStop = (EditText) findViewById(R.id.txtSearchBusStop);
        txtSearchBusService = (EditText) findViewById(R.id.txtSearchBusService);
        searchMrt = (EditText) findViewById(R.id.txtSearch);
        clear_search_btn = (Button) findViewById(R.id.clear_search_btn);
        clear_search_bus_btn = (Button) findViewById(R.id.clear_search_bus_btn);
        clear_search_bus_stop_btn = (Button) findViewById(R.id.clear_search_bus_stop_btn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        legendCrowdLayout = (LinearLayout) findViewById(R.id.crowdLegend_bus);

        mTabLayout = (TabLayout) findViewById(R.id.mTabLayout);
        setupTabLayout();

        // Listeners are attached only after every view field above is assigned, because each
        // handler reads several of those fields.
        btnSwap.setOnClickListener(new SwapButtonClicked());
        clear_search_btn.setOnClickListener(new onClearSearchMrtClicked());
        clear_search_bus_btn.setOnClickListener(new onClearSearchBusClicked());
        clear_search_bus_stop_btn.setOnClickListener(new onClearSearchBusStopClicked());
        btnBack.setOnClickListener(new BusRouteBackClickListener());
        smgGroup.setOnCheckedChangeListener(new SegmentChangedListener());
        txtSearchBusStop.addTextChangedListener(new SearchBusStopWatcher());
        txtSearchBusService.addTextChangedListener(new SearchBusWatcher());
        searchMrt.addTextChangedListener(new SearchMRTWatcher());

        txtSearchBusStop.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key-down events are consumed by returning true. An empty field shows a
                // hint toast, and a non-empty field relies on the text watcher's delayed search
                // instead.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (txtSearchBusStop.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please provide bus stop location or number.", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        lstBusService.setOnItemClickListener(new BusServiceClickedListener());

        // Mrt station
        mapTrainArr = new HashMap();

        // Group click handler for the unfiltered station list. doMrtSearch replaces it with one
        // that reads searchData instead of stationList.
        lstMrtStation.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // The group index is saved with commit, which writes synchronously, before any
                // timing request starts.
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("position", String.valueOf(groupPosition));
                edit.commit();
                // Timings are fetched only when the group is about to expand, not when it
                // collapses.
                if (!parent.isGroupExpanded(groupPosition)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                            // Puts the adapter into a waiting state. TrainArrivalListener sets the
                            // flag back to true once the reply has been parsed.
                            searchMrtAdapter.setIsDataReceived(false);
                            String station = ((TrainStation) stationList.get(groupPosition)).getName();
                            HashMap<String, String> map = new HashMap();
                            map.put("station", "" + station);

                            FlurryHelper.logEvent("Arrival Times MRT timing click", map, false);
                            new WSHelper("Train Arrival")
                                    .getTrainTiming(station, new TrainArrivalListener(getApplicationContext(), station));
                        }
                    });
                }
                // Returning false lets ExpandableListView expand or collapse the group as usual.
                return false;
            }
        });

        // By default, the SMRT bus segment and the MRT tab are selected
        smgGroup.check(R.id.rdoSMRT);
        // Checking the SMRT segment fires SegmentChangedListener, which sets selected to 1 and
        // shows smrtBusData; at this point that may still be the empty list from onCreate until
        // loadJSONData's post replaces the adapter. The first tab is already selected when it is
        // added, so select() reaches onTabReselected, and performTabSelected is called directly to
        // lay out the panels.
        mTabLayout.getTabAt(0).select();
        performTabSelected(0);
    }

    /**
     * Sorts the list in place by its bus_service strings using String.compareTo and returns the
     * same list. The order is by character, not by number, so "10" sorts before "2" because '1'
     * comes before '2'. Equal strings compare as 0, and Collections.sort is stable, so such rows
     * keep their input order. Every element must be a HashMap whose bus_service value is a String.
     */
    public static ArrayList sortHashMaplist(ArrayList busHashList) {
        Collections.sort(busHashList, new Comparator() {
            public int compare(Object o1, Object o2) {
                HashMap one = (HashMap) o1;
                HashMap two = (HashMap) o2;

                if (!((String) one.get("bus_service")).toString().equals(((String) two.get("bus_service")).toString())) {
                    return ((String) one.get("bus_service")).toString().compareTo(((String) two.get("bus_service")).toString());
                }
                return 0;
            }
        });
        return busHashList;
    }

    /**
     * Check for the valid Bus Service number
     * @param busService    Bus service number
     * @return              True if the given bus service number is not null and not empty
     */
    private boolean isValidBusService(String busService) {
        return busService != null && busService.length() != 0;
    }

    /**
     * Builds stationList and the two bus service lists from DataManager on a new thread. Station
     * expansion and the crowd and lift requests are posted to the UI thread. The bus lists are
     * built and sorted on the worker thread and then handed to an adapter in a second post, so the
     * two parts can run at the same time.
     */
    private void loadJSONData() {
        stationList = new ArrayList();

        // Check for the mrt station data
        Thread mrtThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null station list leaves stationList empty and sets no adapter,
                            // but the crowd and lift requests below still run.
                            ArrayList<TrainStation> trainStationList = DataManager.trainStationList;

                            if (null != trainStationList) {
                                for (TrainStation station : trainStationList) {
                                    // A code such as "X1,Y2" yields two clones of the station, one
                                    // with code "X1" and one with "Y2", so each code gets its own
                                    // row.
                                    if (station.getCode().contains(",")) {
                                        String codes[] = station.getCode().split(",");

                                        for (int i = 0; i < codes.length; i++) {
                                            TrainStation trainStation = (TrainStation) station.clone();
                                            trainStation.setCode(codes[i]);
                                            stationList.add(trainStation);
                                        }
                                    } else {
                                        stationList.add(station);
                                    }
                                }
                                searchMrtAdapter = new SearchMrtAdapter(SearchActivity.this, stationList, "all", mapCrowd, mapLift);
                                lstMrtStation.setAdapter(searchMrtAdapter);
                            }
                            // 2.1 refresh crowd data
                            if (null == mapCrowd || mapCrowd.size() == 0) {
                                // Crowd status is requested only while no crowd data is held. Lift
                                // data below follows the same rule.
                                new WSHelper("StationCrowdStatus").getStationCrowdStatus(new StationCrowdLiftStatusListener(getApplicationContext()), false);
                            }
                            // 2.2 refresh lift data
                            if (null == mapLift || mapLift.size() == 0) {
                                new WSHelper("api/lift_status").getStationLiftStatus(new StationCrowdLiftStatusListener(getApplicationContext()));
                            }
                        } catch (Throwable e) {
                            // The throwable is rethrown unwrapped, so the failure surfaces on the
                            // UI thread as the original exception.
                            throw rethrow(e);
                        }
                    }
                });

                // Check for the bus service data
                sbsBusData = new ArrayList();
                // Both lists are replaced with new ones before filling, so nothing is appended to
                // the lists created in onCreate.
                smrtBusData = new ArrayList();
                for (BusService service : DataManager.busServiceList) {
                    HashMap map = new HashMap<>();
                    String busService = service.getBusServiceNum();
                    map.put("bus_service", busService);
                    map.put("bus_type", service.getBusType());
                    map.put("wab", service.getWab());
                    map.put("hide_show", service.getHideShow());
                    // Rows whose service number is null or empty are dropped. The rest are split
                    // by operator as described on the fields.
                    if (isValidBusService(busService)) {
                        if (service.getBusType().equalsIgnoreCase("SMRT")) {
                            smrtBusData.add(map);
                        } else {
                            sbsBusData.add(map);
                        }
                    }
                }

                // Both lists are sorted on the worker thread before the adapter post, so the list
                // shown is already ordered.
                smrtBusData = sortHashMaplist(smrtBusData);
                sbsBusData = sortHashMaplist(sbsBusData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SMRT list is shown, matching the SMRT segment checked in onCreate.
                        SearchBusServiceAdapter adapter = new SearchBusServiceAdapter(smrtBusData, SearchActivity.this);
                        lstBusService.setAdapter(adapter);
                    }
                });

            }
        });

        mrtThread.start();
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard using the focused
     * view's window token.
     */
    public void hideKeyboard() {

        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // While a route is shown, back returns to the bus service list instead of leaving the
        // activity, as BusRouteBackClickListener does.
        if (linBusRoute.getVisibility() == View.VISIBLE) {
            linBusRoute.setVisibility(View.GONE);
            linBusService.setVisibility(View.VISIBLE);
            legendCrowdLayout.setVisibility(View.GONE);
            nearestPos = -1;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Filters DataManager.trainStationList with a case-insensitive substring match on name or
     * code, lower-casing with the default locale. The whole code string is matched, so searching
     * "y2" on a station coded "X1,Y2" adds both split rows. A new SearchMrtAdapter is built on
     * searchData with the current crowd and lift maps.
     */
    private void doMrtSearch(String searchTerm) {
        try {
            // The term is trimmed once here. An all-space term becomes empty, and since every
            // string contains "", it matches every station.
            searchTerm = searchTerm.trim();

            searchData.clear();

            ArrayList list = new ArrayList();
            for (TrainStation item : DataManager.trainStationList) {
                if (item.getName().toString().toLowerCase(Locale.getDefault()).contains(searchTerm.toLowerCase(Locale.getDefault())) || item.getCode().toString().toLowerCase(Locale.getDefault()).contains(searchTerm.toLowerCase(Locale.getDefault()))) {
                    if (item.getCode().contains(",")) {
                        String codes[] = item.getCode().split(",");

                        for (int i = 0; i < codes.length; i++) {
                            TrainStation trainStation = (TrainStation) item.clone();
                            trainStation.setCode(codes[i]);
                            searchData.add(trainStation);
                        }
                    } else {
                        searchData.add(item);
                    }
                }
            }

            // The adapter gets mapCrowd and mapLift as they are now. If either is still missing,
            // the requests below refresh it later through StationCrowdLiftStatusListener.
            searchMrtAdapter = new SearchMrtAdapter(SearchActivity.this, searchData, "all", mapCrowd, mapLift);
            lstMrtStation.setAdapter(searchMrtAdapter);

            // 2.1 refresh crowd data
            if (null == mapCrowd || mapCrowd.size() == 0) {
                new WSHelper("StationCrowdStatus").getStationCrowdStatus(new StationCrowdLiftStatusListener(getApplicationContext()), false);
            }
            // 2.2 refresh lift data
            if (null == mapLift || mapLift.size() == 0) {
                new WSHelper("api/lift_status").getStationLiftStatus(new StationCrowdLiftStatusListener(getApplicationContext()));
            }

            // 3. Live timing
            lstMrtStation.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                    pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("position", String.valueOf(groupPosition));
                    edit.commit();
                    if (!parent.isGroupExpanded(groupPosition)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                String station = ((TrainStation) searchData.get(groupPosition)).getName();
                                HashMap<String, String> map = new HashMap();
                                map.put("station", "" + station);

                                FlurryHelper.logEvent("Arrival Times MRT timing click", map, false);
                                searchMrtAdapter.setIsDataReceived(false);
                                new WSHelper("Train Arrival").getTrainTiming(station, new TrainArrivalListener(getApplicationContext(), station));
                            }
                        });
                    }
                    return false;
                }
            });

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Add the bus to the Bus service search results, if the search query matches the Bus No.
     *
     * @param searchTerm Search data to search result
     */
    private void doBusSearch(String searchTerm) {
        searchTerm = searchTerm.trim();
        busSearchData.clear();

        // selected picks the operator list: 1 filters smrtBusData and any other value filters
        // sbsBusData.
        ArrayList data = new ArrayList();
        if (selected == 1)
            data = smrtBusData;
        else
            data = sbsBusData;

        try {
            // Case-insensitive prefix match on bus_service: searching "1" keeps "10" and "190" but
            // not "21", and an empty term keeps every row. The rows added are the list's own maps,
            // not copies.
            for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                HashMap item = (HashMap) iterator.next();

                Set set = item.keySet();
                String keyName;
                for (Iterator iterator2 = set.iterator(); iterator2.hasNext(); ) {
                    keyName = (String) iterator2.next();
                    if (keyName.equals("bus_service")) {
                        String value = ((String) item.get(keyName)).toString();
                        if (value.toLowerCase(Locale.getDefault()).startsWith(searchTerm.toLowerCase(Locale.getDefault()))) {
                            busSearchData.add(item);
                            break; // add each bus to the search results only once
                        }
                    }
                }
            }

            // A new adapter is set for each search, replacing whatever the list showed before.
            SearchBusServiceAdapter adapter = new SearchBusServiceAdapter(busSearchData, this);
            lstBusService.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the route for currentBusService in currentDirection from DataManager and shows it. The
     * swap button is hidden when the service has no direction-2 routes; this is judged by a count
     * for direction 2 whatever the current direction is. A null route clears the list adapter and
     * leaves the From and To labels as they were.
     */
    public void setBusRoute() {
        currentBusRoute = DataManager.getBusRoutesFromBusService(currentBusService, currentDirection);

        int count = DataManager.getBusRoutesFromBusServiceCount(currentBusService, 2);
        if (count == 0) {
            btnSwap.setVisibility(View.INVISIBLE);
        } else {
            btnSwap.setVisibility(View.VISIBLE);
        }

        if (currentBusRoute != null) {
            // The adapter gets busData for the chosen service and receives the route rows through
            // updateData.
            BusRouteAdapter adapter = new BusRouteAdapter(this, null, lstRoute, busData);
            adapter.updateData(currentBusRoute);
            lstRoute.setAdapter(adapter);

            // The last and first entries are read here, so a non-null route is expected to hold at
            // least one entry. A stop ID that DataManager does not know leaves that label
            // unchanged.
            BusStop endingStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(currentBusRoute.size() - 1)).getBusStopId());

            BusStop startingStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(0)).getBusStopId());

            if (endingStop != null) {
                lblTo.setText("To: " + endingStop.getDescription());
            }

            if (startingStop != null) {
                lblFrom.setText("From: " + startingStop.getDescription());
            }
        } else {
            try {
                lstRoute.setAdapter(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time. The
        // RuntimeException return type lets callers write throw rethrow(e), which the compiler
        // treats as ending the path.
        throw (T) thrown;
    }

    /**
     * Setting the text to empty fires SearchMRTWatcher, which hides this button. After the delay
     * it runs doMrtSearch with an empty term, which lists every station.
     */
    private class onClearSearchMrtClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            searchMrt.setText("");
        }
    }

    /**
     * Emptying the field fires SearchBusWatcher. After its delay it runs doBusSearch with an empty
     * term, which lists every service of the selected operator.
     */
    private class onClearSearchBusClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtSearchBusService.setText("");
        }
    }

    /**
     * Emptying the field fires SearchBusStopWatcher with length 0, which cancels any pending query
     * and hides the results, the list and the spinner.
     */
    private class onClearSearchBusStopClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtSearchBusStop.setText("");
        }
    }

    /**
     * Switches the bus service list between the two operator lists and records the choice in
     * selected.
     */
    private class SegmentChangedListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rdoSMRT:
                    FlurryHelper.logEvent("Others tab Clicked", null, false);
                    SearchBusServiceAdapter adapter = new SearchBusServiceAdapter(smrtBusData, SearchActivity.this);
                    lstBusService.setAdapter(adapter);
                    selected = 1;
                    break;
                case R.id.rdoSBS:
                    FlurryHelper.logEvent("SMRT tab Clicked", null, false);
                    SearchBusServiceAdapter adapter1 = new SearchBusServiceAdapter(sbsBusData, SearchActivity.this);
                    lstBusService.setAdapter(adapter1);
                    selected = 2;
                    break;
            }

            // Emptying the search box makes SearchBusWatcher run doBusSearch after its delay, now
            // against the list chosen above.
            txtSearchBusService.setText("");
        }
    }

    /**
     * Opens the route view for the clicked service. The adapter item is read with toString and
     * then cast to String, so the items must be Strings. The direction resets to 1, busData is
     * looked up in smrtBusData only, and setBusRoute draws the route.
     */
    private class BusServiceClickedListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedBusNo = lstBusService.getAdapter().getItem(position).toString();
            HashMap<String, String> map = new HashMap();
            map.put("Bus No", lstBusService.getAdapter().getItem(position).toString());
            FlurryHelper.logEvent("Service No Clicked", map, false);
            String busNo = "Bus " + lstBusService.getAdapter().getItem(position) + " route";
            lblBusNo.setText(busNo);
            linBusRoute.setVisibility(View.VISIBLE);
            linBusService.setVisibility(View.GONE);
            legendCrowdLayout.setVisibility(View.VISIBLE);

            currentDirection = 1;
            currentBusService = (String) lstBusService.getAdapter().getItem(position);
            busData = new HashMap();
            // If no entry in smrtBusData has this service number, busData stays the empty map
            // created above.
            for (HashMap busMap : (ArrayList<HashMap>) smrtBusData) {
                if (((String) busMap.get("bus_service")).equals(currentBusService)) {
                    busData = busMap;
                    break;
                }
            }

            try {
                if (busData != null && busData.size() > 0) {
                    legendCrowdLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            setBusRoute();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the search field's window token rather than the focused view that hideKeyboard
            // uses.
            imm.hideSoftInputFromWindow(txtSearchBusService.getWindowToken(), 0);
        }
    }

    // Functions that will listen to the webservices

    private class StationCrowdLiftStatusListener extends WSListener {

        /**
         * One listener type handles both crowd and lift replies. Each callback builds a new map
         * from the reply's results array, keyed by station code.
         */
        public StationCrowdLiftStatusListener(Context context) {
            super(context);
        }

        @Override
        public void onLiftStatusReceived(JSONObject results) {
            super.onLiftStatusReceived(results);

            Timber.d("Liftall list >> " + results.toString());
            // A new map is created before parsing. If parsing fails partway, mapLift keeps the
            // entries read so far and the adapter is not updated.
            mapLift = new HashMap<>();

            JSONArray jsonArray = null;
            try {
                jsonArray = results.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    mapLift.put(object.getString("code"), object.getString("details"));
                }

                // Refresh the adapter with the new lift data
                if (null != searchMrtAdapter) {
                    searchMrtAdapter.updateLiftData(mapLift);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStationCrowdStatusReceived(JSONObject results) {
            super.onStationCrowdStatusReceived(results);
            Timber.d("Crowdall list >> " + results.toString());

            mapCrowd = new HashMap<>();

            JSONArray jsonArray = null;
            try {
                jsonArray = results.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    mapCrowd.put(object.getString("code"), object.getString("status"));
                }

                // With no adapter yet, the crowd request is sent again, so the fetch repeats until
                // an adapter exists to take the data.
                if (null != searchMrtAdapter) {
                    searchMrtAdapter.updateCrowdData(mapCrowd);
                } else {
                    new WSHelper("StationCrowdStatus").getStationCrowdStatus(new StationCrowdLiftStatusListener(getApplicationContext()), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 1. Train Timing for MRT stations
    private class TrainArrivalListener extends WSListener {
        String station = "";

        /**
         * Parses a train timing reply into TrainArrival objects and merges them into mapTrainArr.
         */
        public TrainArrivalListener(Context context, String station) {
            super(context);
            this.station = station;
        }

        @Override
        public void onTrainTimingReceived(JSONObject results) {
            Timber.e(results.toString());
            HashMap map = new HashMap();

            JSONArray jsonArray = null;
            try {

                jsonArray = results.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    TrainArrival train = new TrainArrival(object.getString("code"),
                            object.getString("platform_ID"),
                            object.getString("next_train_arr"),
                            object.getString("mrt"),
                            object.getString("subseq_train_arr"),
                            object.getString("next_train_destination"),
                            object.getString("subseq_train_destination"));

                    // Key choice: when the next train goes to "Marina South Pier" or "Marina Bay"
                    // and the following train goes to the same place or has an empty destination,
                    // the key is that destination, a comma and the platform ID. Every other
                    // combination uses the platform ID alone. For example, next "Marina Bay" with
                    // following "" on platform P gives "Marina Bay,P". A later row with the same
                    // key overwrites the earlier one.
                    if (mapTrainArr != null) {
                        String nextDest = object.getString("next_train_destination");
                        String subseqDest = object.getString("subseq_train_destination");
                        if (nextDest.equals("Marina South Pier") && subseqDest.equals("Marina South Pier")) {
                            mapTrainArr.put("Marina South Pier," + object.getString("platform_ID"), train);
                        } else if (nextDest.equals("Marina Bay") && subseqDest.equals("Marina Bay")) {
                            mapTrainArr.put("Marina Bay," + object.getString("platform_ID"), train);
                        } else if (nextDest.equals("Marina South Pier") && subseqDest.equals("")) {
                            mapTrainArr.put("Marina South Pier," + object.getString("platform_ID"), train);
                        } else if (nextDest.equals("Marina Bay") && subseqDest.equals("")) {
                            mapTrainArr.put("Marina Bay," + object.getString("platform_ID"), train);
                        } else {
                            mapTrainArr.put(object.getString("platform_ID"), train);
                        }
                    }
                }

                // Ends the waiting state set on group click, then passes the merged map to the
                // adapter.
                if (null != searchMrtAdapter) {
                    searchMrtAdapter.setIsDataReceived(true);
                    searchMrtAdapter.changedata(mapTrainArr);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Errors show a toast and leave mapTrainArr and the adapter unchanged.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // show toast for error message
            Toast.makeText(this.getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }


    }
    // 2. Bus timing for a bus stop when its group is expanded
    private class AlarmListener extends WSListener {
        /**
         * Bus stop ID used as the first part of each mapBusArr key.
         */
        String id;
        private Context ctx;

        public AlarmListener(Context context, String id) {
            super(context);
            ctx = context;
            this.id = id;

        }

        @Override
        public void onBusTimingReceived(JSONObject results) {
            Timber.e(results.toString());
            ArrayList list = new ArrayList();
            try {
                list.clear();
                JSONArray jsonArray = results.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    BusArrival bus;

                    // An accessibility value of "False" blanks that bus's load and accessibility
                    // as "NA". When both are false, all four values are "NA". When only one is
                    // false, only that bus's pair is blanked, and otherwise all values are copied
                    // from the reply.
                    if (object.getString("next_bus_accessibility").equals("False") && object.getString("subseq_bus_accessibility").equals("False")) {
                        bus = new BusArrival(object.getString("service_num"), object.getString("terminatingStop"), object.getString("operator"), object.getString("next_bus"), object.getString("subseq_bus"), "NA", "NA", "NA", "NA");
                    } else if (object.getString("next_bus_accessibility").equals("False")) {
                        bus = new BusArrival(object.getString("service_num"), object.getString("terminatingStop"), object.getString("operator"), object.getString("next_bus"), object.getString("subseq_bus"), "NA", object.getString("subseq_bus_load"), "NA", object.getString("subseq_bus_accessibility"));
                    } else if (object.getString("subseq_bus_accessibility").equals("False")) {
                        bus = new BusArrival(object.getString("service_num"), object.getString("terminatingStop"), object.getString("operator"), object.getString("next_bus"), object.getString("subseq_bus"), object.getString("next_bus_load"), "NA", object.getString("next_bus_accessibility"), "NA");
                    } else {
                        bus = new BusArrival(object.getString("service_num"), object.getString("terminatingStop"), object.getString("operator"), object.getString("next_bus"), object.getString("subseq_bus"), object.getString("next_bus_load"), object.getString("subseq_bus_load"), object.getString("next_bus_accessibility"), object.getString("subseq_bus_accessibility"));
                    }

                    // While mapBusArr is null, before any bus stop search has shown results, rows
                    // are parsed but not stored.
                    if (mapBusArr != null) {
                        mapBusArr.put(id + "," + object.getString("service_num"), bus);
                    }
                }

                if (null != searchBusStopAdapter) {
                    searchBusStopAdapter.setIsDataReceived(true);
                    searchBusStopAdapter.changedata(mapBusArr);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Errors show a toast and leave mapBusArr and the adapter unchanged.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // show toast for error message
            Toast.makeText(this.getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private class BusRouteBackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Returns to the bus service list, the same step the back key takes while a route is
            // shown.
            linBusRoute.setVisibility(View.GONE);
            linBusService.setVisibility(View.VISIBLE);
            legendCrowdLayout.setVisibility(View.GONE);
            nearestPos = -1;
        }
    }

    // This class is to change the direction of a particular Bus Number
    private class SwapButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggles currentDirection between 1 and 2 and redraws the route. Any other direction
            // value leaves it unchanged.
            if (oneDirection) {
                return;
            }
            switch (currentDirection) {
                case 1:
                    currentDirection = 2;
                    setBusRoute();
                    break;
                case 2:
                    currentDirection = 1;
                    setBusRoute();
                    break;
            }
        }
    }

    private class SearchBusStopWatcher implements TextWatcher {

        /**
         * Each change of two or more characters cancels the pending timer and schedules a search
         * one second later, so only the text last typed within that delay is queried.
         */
        boolean isTyping = false;
        private final long DELAY = 1000; // milliseconds
        private Timer timer = new Timer();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence text, int start, int before, int count) {
            if (text.length() > 0) {
                clear_search_bus_stop_btn.setVisibility(View.VISIBLE);
            } else {
                clear_search_bus_stop_btn.setVisibility(View.GONE);
            }

            if (text.length() > 1) {
                if (!isTyping) {
                    isTyping = true;
                }
                // A cancelled java.util.Timer cannot schedule again, so a new Timer replaces it
                // each time.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                isTyping = false;

                                // A TimerTask runs on the timer's own thread, so the AsyncTask is
                                // started from the UI thread, where its pre- and post-execute
                                // steps update views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new SearchBusStopAsync(text.toString()).execute();
                                        HashMap<String, String> map = new HashMap();

                                        map.put("value", text.toString());

                                        FlurryHelper.logEvent("Search bus stop location or no.", map, false);
                                    }
                                });
                            }
                        },
                        DELAY
                );
            }

            // Below two characters, a pending query is dropped and the result label, list and
            // spinner are hidden; the list's adapter is kept.
            if (text.length() < 2) {
                timer.cancel();
                lblSearchResult.setVisibility(View.GONE);
                lstBusStopLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    // Search bus service for textbox
    private class SearchBusWatcher implements TextWatcher {

        /**
         * Same one-second debounce as the bus stop watcher, but with no minimum length. Clearing
         * the box therefore filters with an empty term and lists every service of the selected
         * operator.
         */
        boolean isTyping = false;
        private final long DELAY = 1000; // milliseconds
        private Timer timer = new Timer();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence text, int start, int before, int count) {
            if (text.length() > 0) {
                clear_search_bus_btn.setVisibility(View.VISIBLE);
            } else {
                clear_search_bus_btn.setVisibility(View.GONE);
            }

            if (!isTyping) {
                isTyping = true;
            }
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            isTyping = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doBusSearch(text.toString());
                                    HashMap<String, String> map = new HashMap();

                                    map.put("value", text.toString());

                                    FlurryHelper.logEvent("Search bus no.", map, false);
                                }
                            });
                        }
                    },
                    DELAY
            );
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    // Search MRT for textbox
    private class SearchMRTWatcher implements TextWatcher {

        /**
         * Same one-second debounce for the station box. An empty term lists every station, split
         * by code as in doMrtSearch.
         */
        boolean isTyping = false;
        private final long DELAY = 1000; // milliseconds
        private Timer timer = new Timer();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence text, int start, int before, int count) {
            if (text.length() > 0) {
                clear_search_btn.setVisibility(View.VISIBLE);
            } else {
                clear_search_btn.setVisibility(View.GONE);
            }

            if (!isTyping) {
                isTyping = true;
            }
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            isTyping = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doMrtSearch(text.toString());

                                    HashMap<String, String> map = new HashMap();

                                    map.put("value", text.toString());

                                    FlurryHelper.logEvent("Search MRT stations", map, false);
                                }
                            });
                        }
                    },
                    DELAY
            );

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    // Searches the bus stops in the local database
    private class SearchBusStopAsync extends AsyncTask<String, Integer, ArrayList> {
        /**
         * Queries the local bus stop store off the UI thread and fills the bus stop list.
         */
        String query = "";

        public SearchBusStopAsync(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown while the query runs and is hidden in onPostExecute whether or
            // not results are found.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected ArrayList doInBackground(String... params) {
            // Opens BusStopDataSource, runs the query and closes it. An exception before the query
            // returns leaves the empty list, which onPostExecute reports as no results.
            ArrayList data = new ArrayList();
            try {
                BusStopDataSource dataSource = new BusStopDataSource(SearchActivity.this);
                dataSource.open();

                data = (ArrayList) dataSource.getBusStopByQuery(query);
                dataSource.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(ArrayList busStopList) {
            super.onPostExecute(busStopList);

            lblSearchResult.setVisibility(View.VISIBLE);

            if (busStopList.isEmpty()) {
                lblSearchResult.setText("No results found.");
                lstBusStopLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                // Each result gets fresh maps: mapBuses holds each stop's routes, and mapBusArr
                // starts empty, dropping arrival times from earlier searches.
                mapBuses = new HashMap();
                mapBusArr = new HashMap();
                ArrayList data = new ArrayList();
                for (BusStop busStop : (ArrayList<BusStop>) busStopList) {
                    ArrayList<BusRoute> busRouteList = DataManager.getBusesAtBusStopForDuplicateFiltered(busStop.getBusStopId());
                    mapBuses.put(busStop.getBusStopId(), busRouteList);
                    data.add(busStop);

                }

                // The label repeats the query text exactly as typed, without trimming.
                lblSearchResult.setText("Showing results of \"" + query + "\"");

                lstBusStopLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // finalData holds the stops in busStopList's order, so a group position indexes
                // the same stop the adapter shows.
                final ArrayList finalData = data;
                searchBusStopAdapter = new SearchBusStopAdapter(SearchActivity.this, busStopList, mapBuses, mapBusArr);
                lstBusStop.setAdapter(searchBusStopAdapter);
                lstBusStop.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("position", String.valueOf(groupPosition));
                        edit.commit();
                        // Bus timing is fetched only when a group is about to expand, and
                        // AlarmListener stores the reply under this stop's ID.
                        if (!parent.isGroupExpanded(groupPosition)) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideKeyboard();

                                    String busStopId = ((BusStop) finalData.get(groupPosition)).getBusStopId();

                                    searchBusStopAdapter.setIsDataReceived(false);
                                    new WSHelper("Bus Arrival").getBusTiming(busStopId, new AlarmListener(getApplicationContext(), busStopId));
                                }
                            });
                        }
                        return false;
                    }
                });
            }
        }

    }
}
