/*
 * Lets the user choose a Home or Work location, picked by the "location" preference, by searching
 * train stations, bus stops and a local address database. The "edit" preference decides whether
 * the current saved entry is shown and replaced, or whether a new one is only added. Typing is
 * debounced with a Timer: after a one-second pause a SearchTask runs off the main thread, collects
 * case-insensitive substring matches and shows them in a list. Tapping a result asks for
 * confirmation. Save then writes through FavouriteHelper, publishes "update_home_work_event" on
 * RxBus and closes the screen.
 */
package com.obteza.smrtconnect;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Adapters.ListAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.AddressDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.Data;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sg.com.smrt.smrtconnect.R;

public class SaveLocationActivity extends AppCompatActivity {

    /**
     * Static so SearchTask and the timer callbacks can reach it; onCreate assigns it each time the
     * screen is built.
     */
    public static ProgressBar progressbar;
    SharedPreferences pref;
    TextView txt_search;
    /**
     * Replaced on every text change, because a cancelled Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();
    LinearLayout result_frame;
    /**
     * Rebuilt from scratch by every SearchTask run.
     */
    ArrayList search_result;
    Button clear_search_btn;
    ListView result_listView;
    TextView txt_location;
    TextView txt_location_name;
    View divider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_save_location);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
        FlurryHelper.logPageViews(getClass().getName());
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to an empty string. Example: with no value stored, the title is empty, the
        // dialog reads "Set your  location to X", and Save skips both the Home and Work branches
        // but still publishes the event and finishes.
        final String location = pref.getString("location", "");

        Helpers.CustomActionBar(this, getSupportActionBar(), location);
        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        progressbar.setVisibility(View.GONE);

        txt_location_name = (TextView) findViewById(R.id.location_name);
        txt_location = (TextView) findViewById(R.id.location);

        divider = (View)findViewById(R.id.divider);

        // Only the exact string "true" enables edit mode; any other value, including the empty
        // default, hides the current-location views.
        final String isEdit = pref.getString("edit", "");

        if(isEdit.equals("true")) {
            txt_location.setVisibility(View.VISIBLE);
            txt_location_name.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

            if(location.equals("Home")) {
                txt_location_name.setText("Current Home Location :");
                // Takes the first stored Home entry; its first element is the displayed name. Edit
                // mode therefore expects an entry to exist already.
                String[] values = (String[]) FavouriteHelper.getInstance(getApplicationContext()).getHomeLocation().get(0);
                txt_location.setText(values[0]);
            } else if (location.equals("Work")) {
                txt_location_name.setText("Current Work Location :");
                String[] values = (String[])FavouriteHelper.getInstance(getApplicationContext()).getWorkLocation().get(0);
                txt_location.setText(values[0]);
            }

        } else {
            txt_location.setVisibility(View.GONE);
            txt_location_name.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        txt_search = (TextView) findViewById(R.id.txt_search);
        clear_search_btn = (Button) findViewById(R.id.clear_search_btn);


        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                if (s.length() > 0) {
                    clear_search_btn.setVisibility(View.VISIBLE);
                } else {
                    clear_search_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String key = "" + s.toString();

                // Debounce: search only after typing pauses for a second
                timer.cancel();
                // Each change cancels the pending search and starts a new timer. Example: typing
                // "ang" quickly schedules three searches, and only the last runs, 1000 ms after
                // the final key. The task reads the field when it fires, not the key captured
                // here.
                timer = new Timer();
                if (key.length() > 0) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // TimerTask runs on the Timer's own thread, so the progress bar
                                // and AsyncTask.execute are moved to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressbar.setVisibility(View.VISIBLE);
                                        new SearchTask().execute(new String[]{txt_search.getText().toString()});
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000L);
                } else {
                    // Clearing the field cancels any pending search and hides the spinner and
                    // results. result_frame is looked up later in onCreate, but it is assigned
                    // before any user edit can reach this branch.
                    progressbar.setVisibility(View.GONE);
                    result_frame.setVisibility(View.GONE);
                }
            }
        };
        txt_search.addTextChangedListener(textWatcher);
        clear_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher's empty branch, which hides the results.
                // The watcher is then attached again, because tapping a result removes it.
                txt_search.setText("");
                txt_search.requestFocus();
                txt_search.addTextChangedListener(textWatcher);
            }
        });
        result_frame = (LinearLayout) findViewById(R.id.result);
        result_listView = (ListView) findViewById(R.id.result_listView);
        result_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Each row is a Data item built by SearchTask or returned by the address source;
                // its title, coordinates and type are what get saved.
                Data item = (Data) parent.getAdapter().getItem(position);
                final String selected_location = item.getTitle();
                final String selected_lat = item.getLat();
                final  String selected_lng = item.getLng();
                final String selected_type = item.getType();

                // Detached so that writing the chosen title into the field does not start another
                // search.
                txt_search.removeTextChangedListener(textWatcher);
                txt_search.setText(selected_location);

                AlertDialog.Builder builder = new AlertDialog.Builder(SaveLocationActivity.this);
                builder.setTitle("Set your " + location + " location to " + selected_location);

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // In edit mode the existing entry is read and deleted by its four values
                        // before the new one is saved, so the read must come first. Example:
                        // replacing Home removes the current Home entry, then stores the tapped
                        // place.
                        if(isEdit.equals("true")) {
                            txt_location.setVisibility(View.VISIBLE);
                            txt_location_name.setVisibility(View.VISIBLE);

                            if(location.equals("Home")) {
                                String[] values = (String[]) FavouriteHelper.getInstance(getApplicationContext()).getHomeLocation().get(0);
                                FavouriteHelper.getInstance(getApplicationContext()).deleteHome(values[0], values[1], values[2], values[3]);
                                FavouriteHelper.getInstance(getApplicationContext()).saveHome(selected_location, selected_lat, selected_lng, selected_type);
                            } else if (location.equals("Work")) {
                                String[] values = (String[]) FavouriteHelper.getInstance(getApplicationContext()).getWorkLocation().get(0);
                                FavouriteHelper.getInstance(getApplicationContext()).deleteWork(values[0], values[1], values[2], values[3]);
                                FavouriteHelper.getInstance(getApplicationContext()).saveWork(selected_location, selected_lat, selected_lng, selected_type);
                            }
                        } else {
                            // Outside edit mode, the new entry is only added; nothing is deleted
                            // first.
                            txt_location.setVisibility(View.GONE);
                            txt_location_name.setVisibility(View.GONE);
                            if(location.equals("Home")) {
                                FavouriteHelper.getInstance(getApplicationContext()).saveHome(selected_location, selected_lat, selected_lng, selected_type);
                            } else if (location.equals("Work")) {
                                FavouriteHelper.getInstance(getApplicationContext()).saveWork(selected_location, selected_lat, selected_lng, selected_type);
                            }
                        }

                        // Save Home & Work using RxBus
                        RxBus.publish("update_home_work_event");

                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Searches the in-memory lists in DataManager and then the address database. Results come in
     * that order: stations, then bus stops, then addresses.
     */
    private class SearchTask extends AsyncTask<String, Integer, ArrayList> {
        protected ArrayList doInBackground(String... params) {
            // Both the query and each candidate field are trimmed and lowercased with the default
            // locale, so matching is a case-insensitive substring test on either field.
            String search_txt = params[0].trim().toLowerCase(Locale.getDefault());

            search_result = new ArrayList();

            //Train Station
            for (TrainStation station : DataManager.trainStationList){
                if (station.getName().trim().toLowerCase(Locale.getDefault()).contains(search_txt)
                        || station.getCode().trim().toLowerCase(Locale.getDefault()).contains(search_txt)){
                    // Stations are stored with code as the first value and name as the second,
                    // with coordinates as strings and type "mrt"; bus stops follow the same layout
                    // with type "bus".
                    Data data = new Data(station.getCode(),station.getName(),
                            String.valueOf(station.getLat()),
                            String.valueOf(station.getLng()),
                            "mrt");
                    search_result.add(data);
                    Log.e("Result in station : ",data.gettitle());
                }
            }
            //Bus Stop
            for (BusStop stop : DataManager.busStopList){
                if (stop.getDescription().trim().toLowerCase(Locale.getDefault()).contains(search_txt)
                        || stop.getBusStopId().trim().toLowerCase(Locale.getDefault()).contains(search_txt)) {
                    Data data = new Data(stop.getBusStopId(),stop.getDescription(),
                            String.valueOf(stop.getLat()),
                            String.valueOf(stop.getLng()),
                            "bus");
                    Log.e("Result in busstop : ",data.getTitle());
                    search_result.add(data);
                }
            }
            //Address
            AddressDataSource datasource = new AddressDataSource(getApplicationContext());
            datasource.createDatabase();
            datasource.open();

            search_result.addAll(datasource.getDataFromAddresses(search_txt));

            datasource.close();
            return search_result;
        }
        protected void onProgressUpdate(Integer... progress) {
        }
        protected void onPostExecute(ArrayList result) {
            // An empty result hides the previous list.
            progressbar.setVisibility(View.GONE);
            if (result.size() > 0) {
                // A new ListAdapter is built for every non-empty result set, replacing the
                // previous one.
                ListAdapter adapter = new ListAdapter(result,"result",getApplication());
                result_listView.setAdapter(adapter);
                result_frame.setVisibility(View.VISIBLE);
            } else {
                result_frame.setVisibility(View.GONE);
            }
        }
    }
}
