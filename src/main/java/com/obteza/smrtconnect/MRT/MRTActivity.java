/*
 * Runs the MRT screen: a ViewPager with two tabs from MrtTabAdapter, and a search box that filters
 * stations and shows the matches in an expandable list. Typing is debounced by one second on a
 * Timer thread. A SearchTask then matches DataManager.trainStationList off the main thread and
 * builds a SearchMrtAdapter on the main thread. Crowd and lift status maps are fetched only while
 * not yet cached and are pushed into that adapter when they arrive. Tapping a collapsed result
 * requests train arrivals, which are parsed into the static mapTrainArr and handed to the adapter
 * through changedata.
 */
package com.obteza.smrtconnect.MRT;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.Adapters.SearchMrtAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class MRTActivity extends AppCompatActivity {

    private static final String TAG = MRTActivity.class.getSimpleName();
    SearchMrtAdapter searchMrtAdapter;
    TabLayout tabLayout;
    Button clear_search_btn;
    LinearLayout layout_search;
    TextView txt_search;
    private ProgressBar progressbarStn;
    ExpandableListView expandableListView;
    SharedPreferences pref;
    /**
     * Replaced with a new empty map on every search result, then filled by TrainArrivalListener.
     * Keys are platform_ID, or "destination,platform_ID" for the two destinations checked there.
     * Null until the first search completes.
     */
    public static HashMap mapTrainArr;
    MrtTabAdapter adapter;
    ViewPager viewPager;
    /**
     * mapCrowd maps station code to crowd status and mapLift maps station code to lift details.
     * Both stay null until their first response. SearchTask refetches each one only while it is
     * null or empty, so once filled they are reused across searches.
     */
    HashMap mapCrowd, mapLift;

    /**
     * Apply edge-to-edge insets to handle system window insets
     */
    private void setupEdgeToEdgeInsets() {
        // Insets are read when the system dispatches them, not at registration time, so the null
        // checks cover fields that are still unassigned. The top inset becomes padding on
        // main_content, and the bottom inset becomes the tab bar's bottom margin.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (view, insets) -> {
                    androidx.core.graphics.Insets systemBars = insets.getInsets(
                            androidx.core.view.WindowInsetsCompat.Type.systemBars());

                    // Apply top inset to main content - wrapped in null check
                    LinearLayout mainContent = findViewById(R.id.main_content);
                    if (mainContent != null) {
                        mainContent.setPadding(
                                mainContent.getPaddingLeft(),
                                systemBars.top,
                                mainContent.getPaddingRight(),
                                mainContent.getPaddingBottom());
                    }

                    // Apply bottom inset to tab layout - wrapped in null check
                    if (tabLayout != null) {
                        ViewGroup.MarginLayoutParams tabParams = (ViewGroup.MarginLayoutParams) tabLayout
                                .getLayoutParams();
                        if (tabParams != null) {
                            tabParams.bottomMargin = systemBars.bottom;
                            tabLayout.setLayoutParams(tabParams);
                        }
                    }

                    // Apply bottom inset to ExpandableListView
                    if (expandableListView != null) {
                        // The list pads its own bottom by the system bar inset so the last rows
                        // can scroll clear of the navigation bar. This listener is registered
                        // again each time the root listener runs.
                        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(expandableListView,
                                (listView, insets2) -> {
                                    androidx.core.graphics.Insets systemBars2 = insets2.getInsets(
                                            androidx.core.view.WindowInsetsCompat.Type.systemBars());
                                    listView.setPadding(
                                            listView.getPaddingLeft(),
                                            listView.getPaddingTop(),
                                            listView.getPaddingRight(),
                                            systemBars2.bottom);
                                    return androidx.core.view.WindowInsetsCompat.CONSUMED;
                                });
                    }

                    return androidx.core.view.WindowInsetsCompat.CONSUMED;
                });
    }

    /**
     * Uses the focused view's window token. When no view has focus it does nothing.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * While results are showing, back behaves like the clear button: it empties the text, hides
     * the results and hides the keyboard instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        //intercept back button to hide search results
        if (layout_search.getVisibility() == View.VISIBLE) {
            clear_search_btn.performClick();
        } else {
            super.onBackPressed();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_mrt);
        FlurryHelper.logPageViews(this.getClass().getName());

        // Assumes the theme supplies an action bar; getSupportActionBar returns null otherwise and
        // this call would throw.
        getSupportActionBar().setElevation(0);
        Helpers.CustomActionBar(this, getSupportActionBar(), "MRT");

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        progressbarStn = findViewById(R.id.progressBarStn);
        viewPager = findViewById(R.id.viewPager);

        adapter = new MrtTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        layout_search = findViewById(R.id.search_result);

        // Called after tabLayout is assigned. expandableListView is still null at this point and
        // is only set at the end of onCreate, which the listener tolerates through its null check.
        setupEdgeToEdgeInsets();

        // Selecting either tab hides any search results. Position 0 is the network map and
        // position 1 is the station listing, matching MrtTabAdapter.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                layout_search.setVisibility(View.GONE);
                if (tab.getPosition() == 0) {
                    FlurryHelper.logEvent("Network Map clicked", null, false);
                } else {
                    FlurryHelper.logEvent("Station Listing clicked", null, false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Swaps each tab's default view for the tab_layout custom view and copies in the title
        // that came from getPageTitle.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, tabLayout, false);
            TextView tabTextView = relativeLayout.findViewById(R.id.tab_title);
            tabTextView.setText(tab.getText());
            tab.setCustomView(relativeLayout);
        }

        txt_search = findViewById(R.id.txt_search);
        txt_search.addTextChangedListener(new TextWatcher() {
            // Captured once, when the watcher is created. The delayed task skips the search only
            // when the current text equals this starting text.
            String origin = txt_search.getText().toString();
            boolean isTyping = false;
            // A cancelled java.util.Timer cannot be scheduled again, so each keystroke cancels the
            // old timer and creates a new one.
            private Timer timer = new Timer();
            private final long DELAY = 1000; // milliseconds

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // The clear button is visible only while there is text. Emptying the box also
                // hides the results immediately, without waiting for the delay.
                if (s.length() > 0) {
                    clear_search_btn.setVisibility(View.VISIBLE);
                } else {
                    clear_search_btn.setVisibility(View.GONE);
                    layout_search.setVisibility(View.GONE);
                }

                if (!isTyping) {
                    isTyping = true;
                }

                timer.cancel();
                timer = new Timer();

                // search once the user has stopped typing for DELAY
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the Timer's thread, so the progress bar change is
                                // posted to the UI thread. The query is the box's text at firing
                                // time, trimmed and lowercased.
                                isTyping = false;
                                if (!origin.equals(s.toString())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressbarStn.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    new SearchTask().execute(txt_search.getText().toString().trim().toLowerCase(Locale.getDefault()));
                                }
                            }
                        },
                        DELAY
                );
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clear_search_btn = findViewById(R.id.clear_search);
        clear_search_btn.setVisibility(View.GONE);

        clear_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text triggers onTextChanged, which schedules the delayed task
                // again. That task searches only if the starting text was not also empty.
                txt_search.setText("");
                layout_search.setVisibility(View.GONE);
                hideKeyboard();
            }
        });
        // Assigned last in onCreate. The earliest search result arrives at least one second after
        // typing starts, so the list is always set by then.
        expandableListView = findViewById(R.id.search_station_listView);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Event", String.valueOf(item.getItemId()));
        // The action bar home button calls the superclass directly, bypassing this class's
        // onBackPressed, so it leaves the screen even while search results are visible.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes one already-lowercased query and returns every matching station. Matching runs in the
     * background; binding the results to the list happens on the main thread.
     */
    private class SearchTask extends AsyncTask<String, Integer, ArrayList> {

        @Override
        protected ArrayList doInBackground(String... params) {
            String input = params[0];
            ArrayList<TrainStation> trainStationArr = new ArrayList<>();
            for (TrainStation obj : DataManager.trainStationList) {
                // Case-insensitive substring match on either the name or the code. An empty query
                // matches every station.
                if (obj.getName().toLowerCase(Locale.getDefault()).contains(input.toLowerCase(Locale.getDefault())) ||
                        obj.getCode().toLowerCase(Locale.getDefault()).contains(input.toLowerCase(Locale.getDefault()))) {
                    // stations with several codes are listed once per code
                    if (obj.getCode().contains(",")) {
                        String[] codes = obj.getCode().split(",");
                        for (int i = 0; i < codes.length; i++) {
                            TrainStation temp = (TrainStation) obj.clone();
                            temp.setCode(codes[i]);
                            trainStationArr.add(temp);
                        }
                    } else {
                        // Single-code stations are added as the same instance held by
                        // DataManager.trainStationList, not as a copy.
                        trainStationArr.add(obj);
                    }
                }
            }

            return trainStationArr;

        }

        protected void onProgressUpdate(Integer... integers) {
        }

        @Override
        protected void onPostExecute(final ArrayList result) {
            // continue doing work on the main thread.
            mapTrainArr = new HashMap<>();
            if (result != null) {
                // The requests are asynchronous. The adapter below is built with whatever maps
                // exist now, possibly null, and StationCrowdLiftStatusListener pushes the fetched
                // data in later.
                if (mapCrowd == null || mapCrowd.size() == 0) {
                    // crowd status
                    WSHelper wsCrowdStatus = new WSHelper("StationCrowdStatus");
                    wsCrowdStatus.getStationCrowdStatus(new StationCrowdLiftStatusListener(getApplicationContext()), false);
                }
                if(mapLift ==null || mapLift.size()==0){
                    //lift status
                    WSHelper wsLiftStatus = new WSHelper("api/lift_status");
                    wsLiftStatus.getStationLiftStatus(new StationCrowdLiftStatusListener(getApplicationContext()));
                }

                layout_search.setVisibility(View.VISIBLE);
                searchMrtAdapter = new SearchMrtAdapter(MRTActivity.this, result, "all", mapCrowd, mapLift);
                expandableListView.setAdapter(searchMrtAdapter);
                searchMrtAdapter.changedata(mapTrainArr);
                progressbarStn.setVisibility(View.GONE);

                /*listview item click*/
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                        // Saves the tapped group index as a string under "position". commit()
                        // writes synchronously on the UI thread.
                        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("position", String.valueOf(groupPosition));
                        editor.commit();

                        hideKeyboard();

                        // Arrivals are fetched only when a collapsed group is tapped, that is,
                        // when it is about to expand. Returning false lets the list perform its
                        // normal expand or collapse.
                        if (!parent.isGroupExpanded(groupPosition)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String stationName = ((TrainStation) result.get(groupPosition)).getName();
                                    // Cleared before the request and set back to true in
                                    // TrainArrivalListener's onPostExecute once the arrivals map
                                    // has been handed over.
                                    searchMrtAdapter.setIsDataReceived(false);
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("station", stationName + "");
                                    FlurryHelper.logEvent("Arrival Times MRT timing click", params, false);
                                    WSHelper ws = new WSHelper("Train Arrival");
                                    ws.getTrainTiming(stationName, new TrainArrivalListener(getApplicationContext(),stationName));
                                }
                            });
                        }
                        return false;
                    }
                });

            }

        }

    }

    /**
     * Receives the train timing response for one tapped station and stores the station name it was
     * created with.
     */
    private class TrainArrivalListener extends WSListener {
        String station;
        public TrainArrivalListener(Context context,String station) {
            super(context);
            this.station = station;
        }

        @Override
        public void onTrainTimingReceived(JSONObject inputObj) {
            Timber.e(inputObj.toString());
            // Parsing runs on a background thread and writes straight into the shared static
            // mapTrainArr. The map it returns stays empty; onPostExecute ignores it and reads
            // mapTrainArr on the UI thread.
            new AsyncTask<JSONObject, Void, HashMap>() {
                @Override
                protected HashMap doInBackground(JSONObject... objects) {
                    HashMap hashMap = new HashMap();
                    try {
                        // Each result must carry all seven string fields. If one is missing,
                        // getString throws, the loop stops, and the entries already added are
                        // kept.
                        JSONArray jsonArr = objects[0].getJSONArray("results");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject obj = jsonArr.getJSONObject(j);
                            TrainArrival arrival = new TrainArrival(obj.getString("code"),
                                    obj.getString("platform_ID"),
                                    obj.getString("next_train_arr"),
                                    obj.getString("mrt"),
                                    obj.getString("subseq_train_arr"),
                                    obj.getString("next_train_destination"),
                                    obj.getString("subseq_train_destination"));
                            if (mapTrainArr != null) {
                                String next_train_destination = obj.getString("next_train_destination");
                                String subseq_train_destination = obj.getString("subseq_train_destination");

                                // Example: platform "P1" with next "Marina Bay" and subsequent ""
                                // gives the key "Marina Bay,P1". Next "Marina Bay" with a
                                // different subsequent destination gives just "P1". A later row
                                // with the same key overwrites the earlier one.
                                if (next_train_destination.equals("Marina South Pier") && subseq_train_destination.equals("Marina South Pier")) {
                                    mapTrainArr.put("Marina South Pier" + "," + obj.getString("platform_ID"), arrival);
                                } else if (next_train_destination.equals("Marina Bay") && subseq_train_destination.equals("Marina Bay")) {
                                    mapTrainArr.put("Marina Bay" + "," + obj.getString("platform_ID"), arrival);
                                } else if (next_train_destination.equals("Marina South Pier") && subseq_train_destination.equals("")) {
                                    mapTrainArr.put("Marina South Pier" + "," + obj.getString("platform_ID"), arrival);
                                } else if (next_train_destination.equals("Marina Bay") && subseq_train_destination.equals("")) {
                                    mapTrainArr.put("Marina Bay" + "," + obj.getString("platform_ID"), arrival);
                                } else {
                                    mapTrainArr.put(obj.getString("platform_ID"), arrival);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return hashMap;
                }

                @Override
                protected void onPostExecute(HashMap hashMap) {
                    // searchMrtAdapter is null only before the first search result has been shown.
                    // In that case the parsed arrivals remain in mapTrainArr.
                    if (searchMrtAdapter != null) {
                        searchMrtAdapter.changedata(mapTrainArr);
                        searchMrtAdapter.setIsDataReceived(true);
                    }
                }
            }.execute(inputObj);
        }


        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // Any failure of the timing request shows the same short toast, and no retry is made.
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One listener class serves both the crowd request and the lift request. Each callback
     * rebuilds its map from scratch and replaces the field.
     */
    private class StationCrowdLiftStatusListener extends WSListener {

        public StationCrowdLiftStatusListener(Context context) {
            super(context);
        }

        @Override
        public void onStationCrowdStatusReceived(JSONObject response) {
            super.onStationCrowdStatusReceived(response);
            mapCrowd = new HashMap();
            try {
                JSONArray jsonArray = response.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // If a station code appears more than once, the last status wins.
                    mapCrowd.put(jsonObject.getString("code"), jsonObject.getString("status"));
                }
                // When no adapter exists yet, another crowd status request is issued with a fresh
                // listener instead of updating the list.
                if (searchMrtAdapter != null) {
                    searchMrtAdapter.updateCrowdData(mapCrowd);
                }else{
                    WSHelper wsCrowdStatus = new WSHelper("StationCrowdStatus");
                    wsCrowdStatus.getStationCrowdStatus(new StationCrowdLiftStatusListener(getApplicationContext()), false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLiftStatusReceived(JSONObject inputObj) {
            super.onLiftStatusReceived(inputObj);
            Timber.d("Liftall list >> " + inputObj.toString());
            mapLift = new HashMap();
            try {
                JSONArray jsonArray = inputObj.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Lift details are keyed by station code. When no adapter exists, the map is
                    // simply kept and passed to the next SearchMrtAdapter.
                    mapLift.put(jsonObject.getString("code"), jsonObject.getString("details"));
                }
                if (searchMrtAdapter != null) {
                    searchMrtAdapter.updateLiftData(mapLift);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }


}
