/*
 * Lets the user pick an origin and a destination, fetch journey options between them from a web
 * service, and list those journeys with lift status for the rail stations they pass through. Each
 * text field is paired with latitude, longitude and type strings. Typing clears that triple and,
 * after a one-second pause, runs SearchTask over train stations, bus stops and the address
 * database. Picking a search result, favourite, recent entry or current location fills the triple
 * and raises a dontLoad flag, so the resulting setText neither clears it nor starts a search.
 * fetchRoute validates both fields, records recent searches and sends the coordinates;
 * AlarmListener parses the reply into Journey objects, shows them and requests lift data, which
 * LiftStatusOfStationsListener applies. Broadcast receivers registered on resume warn when
 * location or connectivity is lost, and an RxBus subscription held from start to stop re-runs the
 * route search when a settings event arrives.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obteza.smrtconnect.Helpers.Adapters.ListAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.RoutesAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.Address;
import com.obteza.smrtconnect.Helpers.DataHelpers.AddressDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.Data;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.Journey;
import com.obteza.smrtconnect.Helpers.DataHelpers.Routes;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.DataHelpers.Walk;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.LiftStatusAdapter;
import com.obteza.smrtconnect.TaxiActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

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

public class RouteActivity extends AppCompatActivity {


    /**
     * The two input fields; every click handler below writes into whichever of them currently has
     * focus, and does nothing when neither has it.
     */
    EditText txt_start, txt_end;
    ImageButton route_btn, btn_change_direction;

    /**
     * Public static holders for the latest journey reply: result keeps the raw "results" array,
     * journey_list the parsed Journey objects, and selectedJourney the row last tapped just before
     * JourneyPlanningActivity starts. Each new reply replaces them.
     */
    public static JSONArray result;
    public static ArrayList journey_list;
    public static Journey selectedJourney;
    WSHelper journeyWS;
    FrameLayout default_frame, result_frame, route_frame;

    /**
     * Static, so it outlives this instance; it is shown when a search or route request starts and
     * hidden by each completion or error path.
     */
    public static ProgressBar progressbar;
    /**
     * Written by SearchTask.doInBackground on a background thread and returned from it to
     * onPostExecute.
     */
    ArrayList search_result;
    ListView result_listView, route_listView, taxi_listView;

    LinearLayout  recent_layout;
    ListView recent_listView;
    Button clear_start_btn, clear_end_btn;
    /**
     * Coordinates and type ("bus", "mrt" or "add") for each endpoint, kept as strings. An empty
     * string means "not chosen yet"; fetchRoute sends a request only when all four lat/lng values
     * are non-empty, and the types are passed through unchecked.
     */
    String startLat, startLng, startType, endLat, endLng, endType;
    RoutesAdapter routesAdapter;

    /**
     * Created lazily and registered once by checkGPS and checkInternetConnection from onResume,
     * then unregistered in onDestroy. The dialog fields keep the last alert shown so a later
     * broadcast can dismiss it.
     */
    private BroadcastReceiver brGPS, brInternet;
    private AlertDialog gpsAlert, internetAlert;
    private Disposable settingsEvents;

    SharedPreferences pref;
    /**
     * One-shot flags: set just before a programmatic setText so the matching TextWatcher skips
     * exactly one onTextChanged call, keeping the coordinates that were just assigned and skipping
     * the debounced search. The watcher resets the flag itself.
     */
    private boolean dontLoadStartResult;
    private boolean dontLoadEndResult;

    /**
     * Station code to lift details from the latest lift-status reply; rebuilt from scratch on
     * every reply and handed to routesAdapter.
     */
    public static HashMap mapLift;

    private ListView statusListView;
    LiftStatusAdapter liftStatusAdapter;
    private RelativeLayout liftStatusView;
    private ImageButton liftStatusClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enableEdgeToEdge(this);

        setContentView(R.layout.activity_route);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        /**
         * initialize Butterknives ...
         */
        ButterKnife.bind(this);

        FlurryHelper.logPageViews(this.getClass().getName());

        Helpers.CustomActionBar(RouteActivity.this, getSupportActionBar(), "Journey");

        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        progressbar.setVisibility(View.GONE);

        default_frame = (FrameLayout) findViewById(R.id.fragment_default);
        result_frame = (FrameLayout) findViewById(R.id.fragment_result);
        route_frame = (FrameLayout) findViewById(R.id.fragment_route);

        statusListView = (ListView) findViewById(R.id.lift_status_list_view);

        liftStatusView = (RelativeLayout) findViewById(R.id.lift_status_view);
        liftStatusView.setVisibility(View.GONE);
        liftStatusClose = (ImageButton) findViewById(R.id.lift_status_close);
        liftStatusClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liftStatusView.setVisibility(View.GONE);
            }
        });

        // The lift panel starts hidden with an empty list; LiftStatusOfStationsListener fills it
        // and shows the panel when a reply has at least one item.
        ArrayList<HashMap<String, String>> liftStatusList = new ArrayList<HashMap<String, String>>();

        liftStatusAdapter = new LiftStatusAdapter(this, R.layout.lift_status_item, liftStatusList);
        statusListView.setAdapter(liftStatusAdapter);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

         // Cleared first and then overwritten from preferences below, so each starts as an empty
         // string rather than null even when no saved value exists.
         startLat = "";
         startLng = "";
         startType = "";
         endLat = "";
         endLng = "";
         endType = "";

        txt_start = (EditText) findViewById(R.id.txt_start);
        clear_start_btn = (Button) findViewById(R.id.clear_start_btn);
        txt_end = (EditText) findViewById(R.id.txt_end);
        clear_end_btn = (Button) findViewById(R.id.clear_end_btn);

        // The saved texts are restored before the TextWatchers are attached further down, so
        // restoring them neither clears the saved coordinates nor starts a search.
        txt_start.setText(pref.getString("origin", ""));
        txt_end.setText(pref.getString("destination", ""));

        // With an origin already filled in, focus moves to the destination so the next list tap
        // fills that field.
        if (txt_start.getText().toString().length() > 0) {
            txt_end.requestFocus();
            clear_start_btn.setVisibility(View.VISIBLE);
        }

        if (txt_end.getText().toString().length() > 0) {
            clear_end_btn.setVisibility(View.VISIBLE);
        }

        // The saved coordinates pair with the saved texts; if both texts are present, the
        // performClick below sends them straight to fetchRoute.
        startLat = pref.getString("originLat", "");
        startLng = pref.getString("originLng", "");
        startType = pref.getString("originType", "");
        endLat = pref.getString("destinationLat", "");
        endLng = pref.getString("destinationLng", "");
        endType = pref.getString("destinationType", "");

        route_btn = (ImageButton) findViewById(R.id.btn_route);

        // Debounces origin typing: every change cancels the pending timer and schedules a new
        // search 1000 ms out, so typing "abc" quickly starts only one search, for "abc". An empty
        // field instead hides the progress bar and returns to the default frame.
        TextWatcher startTW = new TextWatcher() {

            private final long DELAY = 1000;
            private Timer timer = new Timer();
            boolean isTyping = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {
                    clear_start_btn.setVisibility(View.VISIBLE);
                } else {
                    clear_start_btn.setVisibility(View.GONE);
                    default_frame.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                }

                // A pending flag means this change came from a selection handler's setText; the
                // early return keeps the coordinates it set, while the clear-button visibility
                // above still updates.
                if (dontLoadStartResult) {
                    dontLoadStartResult = false;
                    return;
                }

                // Any hand-typed change invalidates the previously chosen coordinates, so
                // fetchRoute will refuse the request until a list entry or current location is
                // chosen again.
                startLat = "";
                startLng = "";
                startType = "";

                if (!isTyping) {
                    isTyping = true;
                }

                // A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces it
                // on every keystroke.
                timer.cancel();
                timer = new Timer();
                if (s.length() > 0) {
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            isTyping = false;
                            try {
                                // TimerTask runs on the timer's own thread; the field read, the
                                // AsyncTask start and the progress bar change have to run on the
                                // UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The field text is read again when the delay ends, so the
                                        // search uses the latest text. The literal "Current
                                        // location" is never searched; fetchRoute turns it into
                                        // saved coordinates instead.
                                        if (!txt_start.getText().toString().equalsIgnoreCase("Current location")) {
                                            new SearchTask().execute(txt_start.getText().toString());
                                            progressbar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, DELAY);
                } else {
                    // Clearing the field also discards any pending search because the timer was
                    // cancelled above without a new task.
                    progressbar.setVisibility(View.GONE);
                    default_frame.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };

        txt_start.addTextChangedListener(startTW);
        // Same debounce and flag handling as the origin watcher, applied to the destination field,
        // its clear button and the end coordinate triple.
        TextWatcher endTW = new TextWatcher() {

            private final long DELAY = 1000;
            private Timer timer = new Timer();
            boolean isTyping = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clear_end_btn.setVisibility(View.VISIBLE);
                } else {
                    clear_end_btn.setVisibility(View.GONE);
                    default_frame.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                }

                if (dontLoadEndResult) {
                    dontLoadEndResult = false;
                    return;
                }

                endLat = "";
                endLng = "";
                endType = "";

                if (!isTyping) {
                    isTyping = true;
                }

                timer.cancel();
                timer = new Timer();
                if (s.length() > 0) {
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                isTyping = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!txt_end.getText().toString().equalsIgnoreCase("Current location")) {
                                            progressbar.setVisibility(View.VISIBLE);
                                            new SearchTask().execute(txt_end.getText().toString());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, DELAY);
                } else {
                    progressbar.setVisibility(View.GONE);
                    default_frame.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };

        txt_end.addTextChangedListener(endTW);

        // setText("") runs the watcher's empty-text path, which hides the clear button and returns
        // to the default frame; the coordinates are cleared here as well.
        clear_start_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_start.setText("");
                txt_start.requestFocus();
                startLat = "";
                startLng = "";
                startType = "";
            }
        });

        clear_end_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_end.setText("");
                txt_end.requestFocus();
                endLat = "";
                endLng = "";
                endType = "";
            }
        });

        // add current location list
        ArrayList<Data> current_location_data = new ArrayList<Data>();
        // A single fixed row; tapping it only sets the text "Current location", and the real
        // coordinates are read from preferences when fetchRoute runs.
        current_location_data.add(new Data("Use current location"));
        ListView currentLocationListView = (ListView) default_frame.findViewById(R.id.mylocation_listView);
        ListAdapter current_location_listAdapter = new ListAdapter(current_location_data, "my location", getApplicationContext());
        currentLocationListView.setAdapter(current_location_listAdapter);

        currentLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                FlurryHelper.logEvent("Use current location click", null, false);

                // Publishes a "current_location" event on RxBus before the field is updated.
                RxBus.publish("current_location");

                // The flag is raised before setText so the watcher neither clears the coordinates
                // nor searches; focus then moves to an empty destination, otherwise the cursor
                // goes to the end of the origin.
                if (txt_start.hasFocus()) {
                    dontLoadStartResult = true;
                    txt_start.setText("Current location");
                    clear_start_btn.setVisibility(View.VISIBLE);
                    if (txt_end.getText().toString().isEmpty()) {
                        txt_end.requestFocus();
                    } else {
                        txt_start.setSelection(txt_start.getText().length());
                    }
                } else if (txt_end.hasFocus()) {
                    dontLoadEndResult = true;
                    clear_end_btn.setVisibility(View.VISIBLE);
                    txt_end.setText("Current location");
                    txt_end.setSelection(txt_end.getText().length());
                }


            }

        });

        // add favourite bus stops and station station to list

        ArrayList<Data> data = new ArrayList<Data>();

        // Saved favourite bus stop ids are matched against DataManager.busStopList by id, taking
        // the first match; ids with no match are skipped. Bus stops are listed before the MRT
        // favourites added next.
        ArrayList<String> busItems = FavouriteHelper.getInstance(getApplicationContext()).getBusStops();
        for (int j = 0; j < busItems.size(); j++) {

            for (BusStop busStop : DataManager.busStopList) {
                if (busStop.getBusStopId().equals(busItems.get(j))) {
                    data.add(new Data(busStop.getBusStopId(), busStop.getDescription(), String.valueOf(busStop.getLat()), String.valueOf(busStop.getLng()), "bus"));
                    break;
                }
            }

        }

        // MRT favourites are stored by station name, not code, and are matched on getName.
        ArrayList<String> mrtItems = FavouriteHelper.getInstance(getApplicationContext()).getMrtStations();
        for (int i = 0; i < mrtItems.size(); i++) {

            for (TrainStation trainStation : DataManager.trainStationList) {
                if (trainStation.getName().equals(mrtItems.get(i))) {
                    data.add(new Data(trainStation.getCode(), trainStation.getName(), String.valueOf(trainStation.getLat()), String.valueOf(trainStation.getLng()), "mrt"));
                    break;
                }
            }
        }



        LinearLayout favourite_layout = (LinearLayout) default_frame.findViewById(R.id.favourite);
        ListView favourite_listView = (ListView) default_frame.findViewById(R.id.fav_listView);
        // With no resolvable favourites the section is hidden and no adapter is set; the click
        // listener below is attached either way.
        if (data.size() > 0) {
            favourite_layout.setVisibility(View.VISIBLE);
            ListAdapter listAdapter = new ListAdapter(data, "fav", getApplicationContext());
            favourite_listView.setAdapter(listAdapter);

        } else {
            favourite_layout.setVisibility(View.GONE);
        }

        favourite_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                Data data = (Data) parent.getAdapter().getItem(position);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", data.getTitle());
                FlurryHelper.logEvent("Journey My Favourite item click", null, false);

                // Unlike the current-location row, a favourite carries coordinates and a type,
                // copied into the focused field's triple after the flagged setText.
                if (txt_start.hasFocus()) {
                    dontLoadStartResult = true;
                    txt_start.setText(data.getTitle());
                    startLat = data.getLat();
                    startLng = data.getLng();
                    startType = data.getType();
                    clear_start_btn.setVisibility(View.VISIBLE);
                    if (txt_end.getText().toString().isEmpty()) {
                        txt_end.requestFocus();
                    } else {
                        txt_start.setSelection(txt_start.getText().length());
                    }
                } else if (txt_end.hasFocus()) {
                    dontLoadEndResult = true;
                    clear_end_btn.setVisibility(View.VISIBLE);
                    txt_end.setText(data.getTitle());
                    endLat = data.getLat();
                    endLng = data.getLng();
                    endType = data.getType();
                    txt_end.setSelection(txt_end.getText().length());
                }


            }

        });

        // add Recent selected bus stops and station station to list
        // add Recent selected address to list
        recent_layout = (LinearLayout) default_frame.findViewById(R.id.recent);
        recent_listView = (ListView) default_frame.findViewById(R.id.recent_listView);
        // Builds the recent list now; fetchRoute calls it again after saving new searches so the
        // list reflects them.
        addRecentView();

        recent_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {


                Data data = (Data) parent.getAdapter().getItem(position);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", data.getTitle());
                FlurryHelper.logEvent("Journey Recent item click", null, false);

                // The flag must be set before setText: the watcher then returns early, and the
                // coordinates assigned after it survive. Without the flag the watcher would clear
                // them and start a search for the chosen title.
                if (txt_start.hasFocus()) {
                    dontLoadStartResult = true;
                    txt_start.setText(data.getTitle());
                    clear_start_btn.setVisibility(View.VISIBLE);
                    if (txt_end.getText().toString().isEmpty()) {
                        txt_end.requestFocus();
                    } else {
                        txt_start.setSelection(txt_start.getText().length());
                    }
                    startLat = data.getLat();
                    startLng = data.getLng();
                    startType = data.getType();
                } else if (txt_end.hasFocus()) {
                    dontLoadEndResult = true;
                    clear_end_btn.setVisibility(View.VISIBLE);
                    txt_end.setText(data.getTitle());
                    txt_end.setSelection(txt_end.getText().length());
                    endLat = data.getLat();
                    endLng = data.getLng();
                    endType = data.getType();
                }

            }

        });

        // result list view
        result_listView = (ListView) result_frame.findViewById(R.id.result_listView);
        // Picking a search result returns to the default frame and fills the focused field's text
        // and coordinates.
        result_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                Data data = (Data) parent.getAdapter().getItem(position);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", data.getTitle());
                FlurryHelper.logEvent("Journey Result item click", null, false);
                String selected_item = data.getTitle();

                // For the origin, focus moves to the destination before the text is set; the later
                // isEmpty check then either keeps it there or puts the cursor at the end of the
                // origin.
                if (txt_start.hasFocus()) {
                    dontLoadStartResult = true;
                    txt_end.requestFocus();
                    clear_start_btn.setVisibility(View.VISIBLE);
                    default_frame.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                    txt_start.setText(selected_item);
                    startLat = data.getLat();
                    startLng = data.getLng();
                    startType = data.getType();
                    if (txt_end.getText().toString().isEmpty()) {
                        txt_end.requestFocus();
                    } else {
                        txt_start.setSelection(txt_start.getText().length());
                    }
                } else if (txt_end.hasFocus()) {
                    dontLoadEndResult = true;
                    default_frame.setVisibility(View.VISIBLE);
                    clear_end_btn.setVisibility(View.VISIBLE);
                    result_frame.setVisibility(View.GONE);
                    route_frame.setVisibility(View.GONE);
                    txt_end.setText(selected_item);
                    endLat = data.getLat();
                    endLng = data.getLng();
                    endType = data.getType();
                    txt_end.setSelection(txt_end.getText().length());
                }

            }

        });

        // route list view
        route_listView = (ListView) findViewById(R.id.route_listView);
        taxi_listView = (ListView) findViewById(R.id.taxi_listView);

        // The route button, the swap button and the settings event all go through fetchRoute.
        route_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRoute();
            }
        });

        // Restored texts alone trigger an automatic route request during onCreate; fetchRoute
        // still checks that all four coordinates are present.
        if (txt_start.getText().toString().trim().length() > 0 && txt_end.getText().toString().trim().length() > 0) {
          route_btn.performClick();
        }

        btn_change_direction = (ImageButton) findViewById(R.id.btn_change_direction);

        // Swaps the two fields and their coordinate triples, then fetches routes when both fields
        // end up with text.
        btn_change_direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Log.e("Origin", "Name- " + txt_start.getText() + " Lat- " + startLat + " Lng- " + startLng);
                Log.e("Destination", "Name- " + txt_end.getText() + " Lat- " + endLat + " Lng- " + endLng);

                Log.e("Change Direction", "Change Direction");

                String tempLat, tempLng, tempType;

                // Each field that will receive non-empty text gets its flag raised, so the swap's
                // setText keeps the swapped coordinates and starts no search.
                if(!txt_start.getText().toString().isEmpty()) {
                    dontLoadEndResult = true;
                }

                if(!txt_end.getText().toString().isEmpty()) {
                    dontLoadStartResult = true;
                }

                // Both branches exchange the same three pairs, so the coordinates swap whenever
                // either field has text, and stay unchanged when both are empty.
                if ((!txt_start.getText().toString().trim().equals("") && !txt_end.getText().equals(""))
                        || !txt_start.getText().toString().trim().equals("")) {
                    tempLat = startLat;
                    tempLng = startLng;
                    tempType = startType;
                    startLat = endLat;
                    startLng = endLng;
                    startType = endType;
                    endLat = tempLat;
                    endLng = tempLng;
                    endType = tempType;
                } else if (!txt_end.getText().toString().trim().equals("")) {
                    tempLat = endLat;
                    tempLng = endLng;
                    tempType = endType;
                    endLat = startLat;
                    endLng = startLng;
                    endType = startType;
                    startLat = tempLat;
                    startLng = tempLng;
                    startType = tempType;
                }

                // Texts are swapped after the coordinates, under the flags set above.
                String startText = txt_start.getText().toString();
                txt_start.setText(txt_end.getText().toString());
                txt_end.setText(startText);

                if (txt_start.hasFocus() && !txt_start.getText().toString().isEmpty()){
                    txt_start.setSelection(txt_start.getText().length());
                } else if (txt_end.hasFocus() && !txt_end.getText().toString().isEmpty()){
                    txt_end.setSelection(txt_end.getText().length());
                }

                Log.e("Origin", "Name- " + txt_start.getText() + " Lat- " + startLat + " Lng- " + startLng);
                Log.e("Destination", "Name- " + txt_end.getText() + " Lat- " + endLat + " Lng- " + endLng);

                // Requires text in both fields after the swap; fetchRoute still rejects the
                // request if the coordinates are incomplete.
                if (!txt_start.getText().toString().trim().equals("") && !txt_end.getText().toString().trim().equals("")) {
                    fetchRoute();
                }


                FlurryHelper.logEvent("Journey revert direction button click", null, false);
            }
        });

    }

    /**
     * Bound by ButterKnife.bind in onCreate; opens the route settings dialog under the tag
     * "settings dialog".
     */
    @OnClick(R.id.journey_settings_btn)
    void showSettings() {

        FlurryHelper.logEvent("Journey settings button click", null, false);

        RouteSettingsDialog.newInstance().show(getSupportFragmentManager(), "settings dialog");

    }

    /**
     * Rebuilds the recent list from the saved recent searches, newest first. Each saved string is
     * resolved in order as a bus stop description, then an MRT station name, then an address
     * record; strings that match none are dropped. An empty history hides the section.
     */
    private void addRecentView() {


        ArrayList<Data> data = new ArrayList<Data>();

        ArrayList<String> recentItems = FavouriteHelper.getInstance(getApplicationContext()).getRecentSearch();

        if (recentItems.size()>0 ) {

            recent_layout.setVisibility(View.VISIBLE);

            final AddressDataSource addressDataSource = new AddressDataSource(getApplicationContext());
            addressDataSource.createDatabase();
            addressDataSource.open();

            // The loop runs from the end of the list, so the last saved entry shows first; with
            // history ["A", "B", "C"] the rows read C, B, A.
            for (int j = recentItems.size()-1; j >=0;j--) {

                boolean isAdd = false;

                // The first bus stop whose description equals the saved text wins, and isAdd stops
                // the station and address lookups for that entry.
                for (BusStop busStop : DataManager.busStopList) {
                    if (busStop.getDescription().equals(recentItems.get(j))) {
                        data.add(new Data(busStop.getBusStopId(), busStop.getDescription(), String.valueOf(busStop.getLat()), String.valueOf(busStop.getLng()), "bus"));
                        isAdd = true;
                        break;
                    }

                }

                if (!isAdd) {
                    for (TrainStation trainStation : DataManager.trainStationList) {
                        if (trainStation.getName().equals(recentItems.get(j))) {
                            data.add(new Data(trainStation.getCode(), trainStation.getName(), String.valueOf(trainStation.getLat()), String.valueOf(trainStation.getLng()), "mrt"));
                            isAdd = true;
                            break;
                        }
                    }

                    if (!isAdd) {

                        // The address lookup uses the saved text as its key; a null result adds no
                        // row. The row title joins road and building with a space.
                        Address add = addressDataSource.getAddress(recentItems.get(j));
                        if (add != null) {
                            data.add(new Data(add.getPostalCode(), add.getFullRoad() + " " + add.getBuilding(), String.valueOf(add.getLat()), String.valueOf(add.getLng()), "add"));
                        }

                    }
                }

            }

            // The database is opened once per rebuild and closed after all lookups finish.
            addressDataSource.close();

            ListAdapter listAdapter = new ListAdapter(data, "recent", getApplicationContext());
            recent_listView.setAdapter(listAdapter);

        } else {
            recent_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Matches the typed text against train stations, then bus stops, then the address database,
     * and shows the combined list in the result frame. Two tasks can be started, one by each
     * field's watcher.
     */
    private class SearchTask extends AsyncTask<String, Integer, ArrayList> {

        @Override
        protected ArrayList doInBackground(String... params) {

            String search_keyword = params[0];
            // Trimmed and lower-cased with the default locale, as are the names and codes compared
            // against it, so "  Ab " matches any name or code containing "ab". Input of spaces
            // alone becomes "" and matches every station and bus stop.
            search_keyword = search_keyword.trim().toLowerCase(Locale.getDefault());
            search_result = new ArrayList<Data>();

            Data data;

            // Order in the result list is stations, then bus stops, then addresses; a station
            // matches on either its name or its code.
            for (TrainStation trainStation : DataManager.trainStationList) {

                if (trainStation.getName().trim().toLowerCase(Locale.getDefault()).contains(search_keyword) ||
                        trainStation.getCode().trim().toLowerCase(Locale.getDefault()).contains(search_keyword)) {

                    data = new Data(trainStation.getCode(), trainStation.getName(), String.valueOf(trainStation.getLat()), String.valueOf(trainStation.getLng()), "mrt");
                    search_result.add(data);
                    Log.e("Result in station : ", data.gettitle());
                }
            }

            for (BusStop busStop : DataManager.busStopList) {

                if (busStop.getDescription().trim().toLowerCase(Locale.getDefault()).contains(search_keyword) ||
                        busStop.getBusStopId().trim().toLowerCase(Locale.getDefault()).contains(search_keyword)) {

                    data = new Data(busStop.getBusStopId(), busStop.getDescription(), String.valueOf(busStop.getLat()), String.valueOf(busStop.getLng()), "bus");
                    Log.e("Result in busstop : ", data.getTitle());
                    search_result.add(data);
                }
            }


            final AddressDataSource addressDataSource = new AddressDataSource(getApplicationContext());
            addressDataSource.createDatabase();
            addressDataSource.open();

            // Addresses are matched by AddressDataSource.getDataFromAddresses with the normalised
            // keyword, and that database is opened and closed within this one call.
            search_result.addAll(addressDataSource.getDataFromAddresses(search_keyword));

            addressDataSource.close();

            return search_result;

        }

        @Override
        protected void onPostExecute(ArrayList result) {

            ListAdapter listAdapter = new ListAdapter(result, "result", getApplication());
            result_listView.setAdapter(listAdapter);

            default_frame.setVisibility(View.GONE);
            result_frame.setVisibility(View.VISIBLE);
            route_frame.setVisibility(View.GONE);
            progressbar.setVisibility(View.GONE);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Sends a journey request when both fields have text and all four coordinates are known.
     * Before sending, it moves both endpoints to the end of the recent search history, rebuilds
     * the recent list and resolves "Current location" into saved coordinates. Every outcome logs
     * the chosen journey through sendFlurryJourney.
     */
    private void fetchRoute() {

        String startPoint = txt_start.getText().toString().trim();
        String endPoint = txt_end.getText().toString().trim();

        // Three separate checks give each case its own message: both empty, origin empty,
        // destination empty. Each check shows the default frame and returns before any request or
        // history change.
        if (startPoint.equals("") && endPoint.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.start_end_error_msg, Toast.LENGTH_SHORT).show();
            default_frame.setVisibility(View.VISIBLE);
            result_frame.setVisibility(View.GONE);
            route_frame.setVisibility(View.GONE);
            sendFlurryJourney();
            return;
        }
        if (txt_start.getText().toString().trim().equals("")) {
            Toast.makeText(getApplicationContext(), R.string.start_location_error_msg, Toast.LENGTH_SHORT).show();
            default_frame.setVisibility(View.VISIBLE);
            result_frame.setVisibility(View.GONE);
            route_frame.setVisibility(View.GONE);
            sendFlurryJourney();
            return;
        }
        if (txt_end.getText().toString().trim().equals("")) {
            Toast.makeText(getApplicationContext(), R.string.end_location_error_msg, Toast.LENGTH_SHORT).show();
            default_frame.setVisibility(View.VISIBLE);
            result_frame.setVisibility(View.GONE);
            route_frame.setVisibility(View.GONE);
            sendFlurryJourney();
            return;
        }

        // A new helper is created on each call; its reply goes to the AlarmListener passed below.
        journeyWS = new WSHelper("Journey");
        progressbar.setVisibility(View.VISIBLE);

        hideKeyboard();
        String start = txt_start.getText().toString().trim();
        String end = txt_end.getText().toString().trim();

        // Delete-then-save moves an existing entry to the end of the history, which addRecentView
        // shows first, and stops it appearing twice; "Current location" is never stored.
        if (!start.equals("Current location") && !start.equals("")) {
            if (FavouriteHelper.getInstance(getApplicationContext()).checkRecentSearch(start)) {
                FavouriteHelper.getInstance(getApplicationContext()).deleteRecentSearch(start);
            }
            FavouriteHelper.getInstance(getApplicationContext()).saveRecentSearch(start);
        }

        if (!end.equals("Current location") && !end.equals("")) {
            if (FavouriteHelper.getInstance(getApplicationContext()).checkRecentSearch(end)) {
                FavouriteHelper.getInstance(getApplicationContext()).deleteRecentSearch(end);
            }
            FavouriteHelper.getInstance(getApplicationContext()).saveRecentSearch(end);
        }

        addRecentView();

        // The literal "Current location" takes the preference values "Lat" and "Lng" with type
        // "add", replacing any coordinates held for that field; when those preferences are missing
        // the check below fails.
        if (txt_start.getText().toString().trim().equals("Current location")) {
            startLat = pref.getString("Lat", "");
            startLng = pref.getString("Lng", "");
            startType = "add";
        }

        if (txt_end.getText().toString().trim().equals("Current location")) {
            endLat = pref.getString("Lat", "");
            endLng = pref.getString("Lng", "");
            endType = "add";
        }

        Log.e("Origin", "Name- " + start + " Lat- " + startLat + " Lng- " + startLng);
        Log.e("Destination", "Name- " + end + " Lat- " + endLat + " Lng- " + endLng);

        liftStatusView.setVisibility(View.GONE);

        // Each of the four values must be non-empty; a field typed by hand has had its coordinates
        // cleared, so it fails here until a list entry is picked.
        if ((!"".equals(startLat) && !"".equals(startLng)) && (!"".equals(endLat) && !"".equals(endLng))) {

            default_frame.setVisibility(View.VISIBLE);
            result_frame.setVisibility(View.GONE);
            route_frame.setVisibility(View.GONE);
            // The default frame stays visible until AlarmListener shows the routes; the progress
            // bar stays up until a reply or an error.
            journeyWS.getTravelTime(startLat, startLng, startType, endLat, endLng, endType, new AlarmListener(getApplication()));
            sendFlurryJourney();

        } else {
            Log.e("Error", "no route for your journey");
            Toast.makeText(getApplicationContext(), R.string.select_error_msg, Toast.LENGTH_SHORT).show();
            progressbar.setVisibility(View.GONE);
            sendFlurryJourney();
        }

    }


    /**
     * Logs an analytics event with both field texts and the saved journey settings. The "JP"
     * preferences hold Travel as 0, 1 or 2 and Route as 3 or 4; for example Travel 1 and Route 4
     * log "Bus" and "Cheapest route".
     */
    private void sendFlurryJourney() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("From", txt_start.getText().toString());
        params.put("To", txt_end.getText().toString());

        SharedPreferences sp = getSharedPreferences("JP", Context.MODE_PRIVATE);
        // Without a saved "Travel" key both defaults are logged. If "Travel" exists but "Route"
        // does not, Route defaults to 3 and logs "Fastest route"; a value outside the cases leaves
        // that key out of the event.
        if (sp.contains("Travel")) {
            int travel = sp.getInt("Travel", 0);
            switch (travel) {
                case 0:
                    params.put("Travel", "Bus + MRT");
                    break;
                case 1:
                    params.put("Travel", "Bus");
                    break;
                case 2:
                    params.put("Travel", "MRT");
                    break;
            }

            int route = sp.getInt("Route", 3);
            switch (route) {
                case 3:
                    params.put("Route", "Fastest route");
                    break;
                case 4:
                    params.put("Route", "Cheapest route");
                    break;

            }


        } else {
            params.put("Travel", "Bus + MRT");
            params.put("Route", "Fastest route");
        }


        FlurryHelper.logEvent("Journey Choose", params, false);
    }

    /**
     * Uses the focused view's window token; with nothing focused there is no token and nothing is
     * hidden.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }


    /**
     * Handles the journey reply: builds Journey objects, starts the lift-status request for the
     * rail stations involved, and fills the taxi and route lists.
     */
    private class AlarmListener extends WSListener {

        public AlarmListener(Context context) {
            super(context);
        }

        @Override
        public void onJourneyTimingReceived(JSONObject jsonObject) {

            Timber.e("Journey " + jsonObject.toString());
            // Replaced on every reply; nodeIdList collects station identifiers across all journeys
            // for a single lift-status request.
            journey_list = new ArrayList();
            ArrayList<String> nodeIdList = new ArrayList();

            try {
                // optJSONArray keeps the raw array, or null when absent; the getJSONArray call
                // next throws in that case and the catch shows the error toast.
                result = jsonObject.optJSONArray("results");

                JSONArray jsonArray = jsonObject.getJSONArray("results");
                Timber.e("Total result " + jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject_item = jsonArray.getJSONObject(i);
                    String steps = jsonObject_item.optString("steps");

                    // optString returns the steps array as JSON text, which is parsed again here;
                    // a missing or malformed "steps" value throws JSONException and ends the whole
                    // parse.
                    JSONArray jsonArray_steps = new JSONArray(steps);
                    ArrayList<Walk> walk_list = new ArrayList<Walk>();
                    ArrayList<Routes> routes_list = new ArrayList();
                    for (int j = 0; j < jsonArray_steps.length(); j++) {
                        JSONObject jsonObject_steps_item = jsonArray_steps.getJSONObject(j);

                        // MRT and LRT steps record station identifiers and then become Routes; Bus
                        // steps become Routes only. Walk steps with a "shape" go to the walk list,
                        // and any other service type is skipped by continue.
                        switch (jsonObject_steps_item.optString("service_type")){
                            case "MRT":
                                jsonObject_steps_item.toString();
                                // Each identifier is the stop name, a dash and the first two
                                // characters of its id: alight_name "Alpha" with alight_id "AB12"
                                // gives "Alpha-AB". These fields use getString, so a missing one
                                // throws JSONException, and an id must have at least two
                                // characters for substring.
                                nodeIdList.add(String.format("%s-%s",
                                        jsonObject_steps_item.getString("alight_name"),
                                        jsonObject_steps_item.getString("alight_id").substring(0, 2)));
                                nodeIdList.add(String.format("%s-%s",
                                        jsonObject_steps_item.getString("board_name"),
                                        jsonObject_steps_item.getString("board_id").substring(0, 2)));
                                break;
                            case "Bus":
                                break;
                            case "LRT":
                                nodeIdList.add(String.format("%s-%s",
                                        jsonObject_steps_item.getString("alight_name"),
                                        jsonObject_steps_item.getString("alight_id").substring(0, 2)));
                                nodeIdList.add(String.format("%s-%s",
                                        jsonObject_steps_item.getString("board_name"),
                                        jsonObject_steps_item.getString("board_id").substring(0, 2)));
                                break;
                            // Walk steps without a "shape" are skipped entirely.
                            case "walk":
                                // walking steps go to the walk list only
                                if (jsonObject_steps_item.has("shape"))
                                    walk_list.add(new Walk(jsonObject_steps_item.optString("distance"), jsonObject_steps_item.optString("destination_stop_name"), jsonObject_steps_item.optString("from"), jsonObject_steps_item.optString("exit_station"), jsonObject_steps_item.optString("time"), jsonObject_steps_item.optString("service_type"), jsonObject_steps_item.optString("destination_type"), jsonObject_steps_item.optString("destination"), jsonObject_steps_item.optString("type"), jsonObject_steps_item.optString("step"), jsonObject_steps_item.optJSONArray("shape")));
                                continue;
                            default:
                                // unknown service types are skipped
                                continue;
                        }



                        // Without "number_of_stop" the step is stored with "0" stops; every other
                        // field is passed through optString, which yields "" for missing keys.
                        if (jsonObject_steps_item.has("number_of_stop"))
                            routes_list.add(new Routes(jsonObject_steps_item.optString("direction"), jsonObject_steps_item.optString("towards"), jsonObject_steps_item.optString("bus_route"), jsonObject_steps_item.optString("alight_name"), jsonObject_steps_item.optString("alight_id"), jsonObject_steps_item.optString("step"), jsonObject_steps_item.optString("board_name"), jsonObject_steps_item.optString("wait"), jsonObject_steps_item.optString("board_id"), jsonObject_steps_item.optString("distance"), jsonObject_steps_item.optString("route"), jsonObject_steps_item.optJSONArray("shape"), jsonObject_steps_item.optString("number_of_stop"), jsonObject_steps_item.optString("time"), jsonObject_steps_item.optString("service_type"), jsonObject_steps_item.optString("service_id"), jsonObject_steps_item.optString("type")));
                        else
                            routes_list.add(new Routes(jsonObject_steps_item.optString("direction"), jsonObject_steps_item.optString("towards"), jsonObject_steps_item.optString("bus_route"), jsonObject_steps_item.optString("alight_name"), jsonObject_steps_item.optString("alight_id"), jsonObject_steps_item.optString("step"), jsonObject_steps_item.optString("board_name"), jsonObject_steps_item.optString("wait"), jsonObject_steps_item.optString("board_id"), jsonObject_steps_item.optString("distance"), jsonObject_steps_item.optString("route"), jsonObject_steps_item.optJSONArray("shape"), "0", jsonObject_steps_item.optString("time"), jsonObject_steps_item.optString("service_type"), jsonObject_steps_item.optString("service_id"), jsonObject_steps_item.optString("type")));

                    }

                    // One Journey per result, holding its total time, fare, ride steps and walk
                    // steps, kept in reply order.
                    Journey journey = new Journey(jsonObject_item.optString("total_time"), jsonObject_item.optString("fare"), routes_list, walk_list);
                    journey_list.add(journey);

                }

                // All journeys share one comma-joined request, so a station passed in two journeys
                // appears twice in it.
                String stationCodes = TextUtils.join(",", nodeIdList);
                new WSHelper("StationLiftStatus").getLiftStatusOfStation(stationCodes, new LiftStatusOfStationsListener(RouteActivity.this.getApplicationContext()));

                // A single fixed taxi row is added after each reply; tapping it opens
                // TaxiActivity.
                ArrayList<Data> taxi_data = new ArrayList<Data>();
                taxi_data.add(new Data("SMRT - Book a taxi"));
                ListAdapter taxi_listAdapter = new ListAdapter(taxi_data, "taxi", getContext());
                taxi_listView.setAdapter(taxi_listAdapter);


                taxi_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                        FlurryHelper.logEvent("Journey taxi button click", null, false);

                        Intent taxiIntent = new Intent(RouteActivity.this, TaxiActivity.class);
                        startActivity(taxiIntent);

                    }

                });

                // Stores the tapped Journey in the static field, then opens the detail screen with
                // both endpoints, their coordinates and the row position.
                route_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                        selectedJourney = (Journey) parent.getAdapter().getItem(position);

                        Intent journeyIntent = new Intent(getContext(), JourneyPlanningActivity.class);
                        journeyIntent.putExtra("start", txt_start.getText().toString());
                        journeyIntent.putExtra("startLat", startLat);
                        journeyIntent.putExtra("startLng", startLng);
                        journeyIntent.putExtra("end", txt_end.getText().toString());
                        journeyIntent.putExtra("endLat", endLat);
                        journeyIntent.putExtra("endLng", endLng);
                        journeyIntent.putExtra("position", position);
                        startActivity(journeyIntent);

                    }

                });

                // The routesAdapter field is what LiftStatusOfStationsListener later updates with
                // lift data.
                routesAdapter = new RoutesAdapter(journey_list, getContext());
                route_listView.setAdapter(routesAdapter);
                route_frame.setVisibility(View.VISIBLE);

                route_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                        selectedJourney = (Journey) parent.getAdapter().getItem(position);

                        Intent journeyIntent = new Intent(getContext(), JourneyPlanningActivity.class);
                        journeyIntent.putExtra("start", txt_start.getText().toString());
                        journeyIntent.putExtra("startLat", startLat);
                        journeyIntent.putExtra("startLng", startLng);
                        journeyIntent.putExtra("end", txt_end.getText().toString());
                        journeyIntent.putExtra("endLat", endLat);
                        journeyIntent.putExtra("endLng", endLng);
                        journeyIntent.putExtra("position", position);
                        startActivity(journeyIntent);

                    }

                });

                // Only the route frame stays visible once the list is filled.
                progressbar.setVisibility(View.GONE);
                default_frame.setVisibility(View.GONE);
                result_frame.setVisibility(View.GONE);

            } catch (JSONException e) {

                // A parse failure at any step discards the whole reply: no lift request is made
                // and the route list keeps its previous contents.
                Toast.makeText(getContext(), R.string.journey_error_msg, Toast.LENGTH_SHORT).show();
                progressbar.setVisibility(View.GONE);
                Timber.e("Journey Error " + e.toString());
                e.printStackTrace();
            }

        }

        /**
         * A failed journey request only hides the progress bar and shows a toast; the frames stay
         * as fetchRoute left them.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {

            progressbar.setVisibility(View.GONE);

            Toast.makeText(getContext(), R.string.journey_error_msg, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Applies the lift-status reply to the route list and the lift panel.
     */
    private class LiftStatusOfStationsListener extends WSListener {

        public LiftStatusOfStationsListener(Context context) {
            super(context);
        }

        @Override
        public void onLiftStatusReceived(JSONObject dataJSONObject) {
            super.onLiftStatusReceived(dataJSONObject);

            // Rebuilt on each reply, so stations from an earlier journey search are dropped.
            mapLift = new HashMap<>();
            ArrayList<HashMap<String, String>> liftStatusList = new ArrayList<HashMap<String, String>>();

            try {

                JSONArray items = dataJSONObject.getJSONArray("results");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // getString throws for a missing "code" or "details", stopping the loop; items
                    // read before that point are kept and still applied below.
                    mapLift.put(item.getString("code"), item.getString("details"));

                    HashMap<String, String> data = new HashMap<>();
                    data.put("line", item.optString("line"));
                    data.put("code", item.optString("code"));
                    data.put("details", item.optString("details"));
                    data.put("name", item.optString("name"));
                    data.put("title", item.optString("title"));
                    liftStatusList.add(data);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Route rows are updated only when the map has entries and an adapter exists.
            if (mapLift.size() > 0 && routesAdapter != null) {
                routesAdapter.updateLiftData(mapLift);
            }

            // The lift panel is shown only when the reply has items; the close button in onCreate
            // hides it, and fetchRoute hides it before each new request.
            if (liftStatusList.size() > 0) {
                liftStatusView.setVisibility(View.VISIBLE);
                if (liftStatusAdapter != null) {
                    liftStatusAdapter.updateLiftData(liftStatusList);
                }
            }
        }


        /**
         * On a lift-status error the journeys are still shown, only without lift data.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {

            super.onWSError(message, url, methodName, tag);

            // This local adapter shadows the routesAdapter field, which keeps its earlier value.
            RoutesAdapter routesAdapter = new RoutesAdapter(journey_list, getContext());
            route_listView.setAdapter(routesAdapter);
            route_frame.setVisibility(View.VISIBLE);

            progressbar.setVisibility(View.GONE);
            default_frame.setVisibility(View.GONE);
            result_frame.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the two receivers that onResume registers once each through the lazy checks.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(brInternet);
        unregisterReceiver(brGPS);

        super.onDestroy();
    }

    /**
     * Both checks register their receiver only on the first resume, because later calls find it
     * already created.
     */
    @Override
    protected void onResume() {

        super.onResume();

        checkInternetConnection();
        checkGPS();

    }

    /**
     * Registers a receiver for location provider changes. Whenever location services are off, it
     * shows a new alert offering the location settings; when they are back on, it dismisses the
     * last alert shown.
     */
    private void checkGPS() {

        if (brGPS == null) {
            brGPS = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Each broadcast while location is off creates a fresh dialog and gpsAlert
                    // points to the newest, so only that one is dismissed later.
                    if (!Helpers.isLocationServiceOn(RouteActivity.this)) {
                        final AlertDialog.Builder gpsAlertDialog = new AlertDialog.Builder(RouteActivity.this);
                        gpsAlertDialog.setTitle("Alert");
                        gpsAlertDialog.setMessage(R.string.location_error_msg);
                        gpsAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intentGPS = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intentGPS);
                                dialog.dismiss();

                            }
                        });
                        gpsAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });

                        gpsAlert = gpsAlertDialog.create();
                        gpsAlert.show();
                    } else if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                        if (gpsAlert != null) {
                            gpsAlert.dismiss();
                        }

                    }

                }
            };

            IntentFilter gpsFilter = new IntentFilter();
            gpsFilter.addAction("android.location.PROVIDERS_CHANGED");

            registerReceiver(brGPS, gpsFilter);
        }

    }

    /**
     * Registers a receiver for connectivity changes that shows an alert with a link to system
     * settings when the reported network state is not CONNECTED, and dismisses the last alert once
     * it is.
     */
    private void checkInternetConnection() {
        if (brInternet == null) {
            brInternet = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().matches("android.net.conn.CONNECTIVITY_CHANGE")) {

                        Bundle extras = intent.getExtras();
                        // Reads the NetworkInfo from the broadcast's "networkInfo" extra.
                        NetworkInfo info = extras.getParcelable("networkInfo");
                        NetworkInfo.State state = info.getState();
                        // Any state other than CONNECTED, including CONNECTING, counts as offline
                        // and shows the alert.
                        if (state == NetworkInfo.State.CONNECTED) {

                            if (internetAlert != null) {
                                internetAlert.dismiss();
                            }


                        } else {

                            final AlertDialog.Builder internetAlertDialog = new AlertDialog.Builder(RouteActivity.this);
                            internetAlertDialog.setTitle("Alert");
                            internetAlertDialog.setMessage(R.string.internet_error_msg);
                            internetAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    startActivity(intentSettings);
                                    dialog.dismiss();

                                }
                            });
                            internetAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            });

                            internetAlert = internetAlertDialog.create();
                            internetAlert.show();

                        }
                    }

                }
            };

            IntentFilter internetFilter = new IntentFilter();
            internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            registerReceiver(brInternet, internetFilter);
        }
    }

    /**
     * Each start subscribes to RxBus until the next stop, and a "route_settings_apply" event
     * re-runs fetchRoute when both fields have text.
     */
    @Override
    protected void onStart() {
        super.onStart();

        settingsEvents = RxBus.subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) {

                if (object instanceof String) {

                    String event = (String) object;
                    if (event.equalsIgnoreCase("route_settings_apply")) {

                        if (!txt_start.getText().toString().trim().equals("") && !txt_end.getText().toString().trim().equals("")) {
                            fetchRoute();
                        }



                    }
                }

            }
        });
    }

    /**
     * Disposes the subscription created in onStart, so settings events received while stopped no
     * longer call fetchRoute.
     */
    @Override
    protected void onStop() {
        settingsEvents.dispose();
        super.onStop();
    }
}
