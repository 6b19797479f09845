/*
 * Shows nearby bus stops and train stations in an expandable list, and fills each group with live
 * arrival times when it is opened. loadNearby reads the saved coordinates and asks WSHelper for
 * nearby places. AlarmListener.onNearByReceived turns that reply into row data and lookup maps,
 * builds a new NearbyAdapter and sets up group clicks. Opening a group sends a bus or train timing
 * request; its reply, handled by another AlarmListener, is merged into the shared arrival maps and
 * pushed to the adapter. Crowd status arrives through StationCrowdStatusListener, and RxBus events
 * reload the list or resize it as the sliding panel moves.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obteza.smrtconnect.Helpers.Adapters.NearbyAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.Data;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class NearbyFragment extends Fragment {


    ExpandableListView expandableListView;
    /**
     * One Data row per list group, in group order; the click listener indexes it with
     * groupPosition, so it has to match the rows the adapter shows.
     */
    ArrayList nearbyList;
    /**
     * Lookup maps shared with the adapter. mapBuses is keyed by bus stop id, mapPlatforms by
     * station name, mapBusArr by "stopId,serviceNum", mapTrainArr by platform id (sometimes
     * prefixed with a destination) and mapCrowd by station code. Each nearby reply replaces all of
     * them except mapCrowd, which keeps its data across reloads.
     */
    HashMap mapBuses, mapPlatforms, mapBusArr, mapTrainArr, mapCrowd;
    NearbyAdapter adapter;
    WSHelper nearByWS;
    /**
     * Default shared preferences, set in onCreateView; they hold the saved "Lat" and "Lng" strings
     * and receive the last clicked group position.
     */
    SharedPreferences pref;
    private Disposable rxSubscription;

    /**
     * Collapses each group the current adapter reports, so a freshly set list starts with no group
     * open.
     */
    private void collapseAll() {

        int count = adapter.getGroupCount();

        for (int i = 0; i < count; i++) {

            expandableListView.collapseGroup(i);

        }

    }


    /**
     * Requests nearby places only when both saved coordinates are non-empty strings; otherwise
     * nothing happens. The reply goes to an AlarmListener with an empty id. pref must already be
     * set, so this works only after onCreateView.
     */
    public void loadNearby() {

        String latitude = pref.getString("Lat", "");
        String longitude = pref.getString("Lng", "");

        if (!latitude.equals("") && !longitude.equals("")) {
            nearByWS = new WSHelper("Near By");
            nearByWS.getNearBy(latitude, longitude, new AlarmListener(getActivity().getApplicationContext()));
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlurryHelper.logPageViews(getClass().getName());
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);

        // pref is set before loadNearby runs below, because loadNearby reads it.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        expandableListView = view.findViewById(R.id.nearby_listView);

        // With location services off, no request is made and the list has no adapter until a later
        // reload event finds location on.
        if(Helpers.isLocationServiceOn(getActivity())) {
            loadNearby();     //  from SharedPref
        }

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();

        // One subscription for the fragment's life: events from screens opened over this one
        // still arrive, and onDestroy disposes it.
        if (rxSubscription == null) rxSubscription = RxBus.subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // Reload events are plain strings matched ignoring case. getActivity is checked
                // because the subscription outlives the view and can fire while the fragment is
                // detached.
                if (o instanceof String)
                    if (((String) o).equalsIgnoreCase("favourite_event") || ((String) o).equalsIgnoreCase("reload_nearbyfragment_event")) {
                        if (getActivity() != null && Helpers.isLocationServiceOn(getActivity()))
                            loadNearby();     //  from SharedPref
                    }

                // Panel states drive the list height: anchored gives a fixed height, while
                // expanded or dragging lets the list wrap its content.
                if (o instanceof SlidingUpPanelLayout.PanelState) {

                    if (o.equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                        Log.e("RxBus", "anchor");
                        // The view can be gone while the subscription is still live, so layout
                        // changes are skipped then.
                        if (getView() == null) {
                            return;
                        }
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        // Worked example: heightPixels 1920 gives 640, then 585 with a navigation
                        // bar or 590 without one.
                        int height = displayMetrics.heightPixels / 3;

                        height = height - (Helpers.hasNavBar(getResources()) ? 55 : 50);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

                        expandableListView.setLayoutParams(params);

                    } else if (o.equals(SlidingUpPanelLayout.PanelState.EXPANDED) || o.equals(SlidingUpPanelLayout.PanelState.DRAGGING)) {
                        if (getView() == null) {
                            return;
                        }
                        // Expanded or dragging returns the list to wrap-content height, undoing
                        // the fixed anchored height.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        expandableListView.setLayoutParams(params);

                    }
                }

            }
        });

    }

    /**
     * Releases the RxBus subscription so its consumer no longer touches this fragment once it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (rxSubscription != null) {
            rxSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Handles replies for nearby places, bus timings and train timings. The id given at
     * construction is the clicked group's bus stop id or station title, and it becomes the prefix
     * of bus arrival keys. The one-argument constructor leaves id empty and is used for the nearby
     * request.
     */
    private class AlarmListener extends WSListener {

        private Context ctx;
        private ArrayList busStop_list, station_list;
        private String id = "";

        public AlarmListener(Context context) {
            super(context);
            this.ctx = context;
        }

        public AlarmListener(Context context, String id) {
            super(context);
            this.ctx = context;
            this.id = id;
        }

        @Override
        public void onBusTimingReceived(JSONObject all_list) {
            String response = all_list.toString();
            Timber.e(response);

            try {

                JSONArray results = all_list.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {

                    JSONObject arrayObj = results.getJSONObject(i);

                    BusArrival bus_arr = null;
                    // A bus keeps its load and accessibility values only when its accessibility is
                    // not the string "False"; otherwise both become "NA". Example: if the next bus
                    // is "False" and the subsequent one is anything else, only the subsequent bus
                    // keeps its load and accessibility.
                    if (arrayObj.getString("next_bus_accessibility").equals("False") && arrayObj.getString("subseq_bus_accessibility").equals("False")) {
                        bus_arr = new BusArrival(arrayObj.getString("service_num"), arrayObj.getString("terminatingStop"), arrayObj.getString("next_bus"), arrayObj.getString("subseq_bus"),
                                "NA", "NA", "NA", "NA");
                    } else if (arrayObj.getString("next_bus_accessibility").equals("False")) {
                        bus_arr = new BusArrival(arrayObj.getString("service_num"), arrayObj.getString("terminatingStop"), arrayObj.getString("next_bus"), arrayObj.getString("subseq_bus"),
                                "NA", arrayObj.getString("subseq_bus_load"), "NA", arrayObj.getString("subseq_bus_accessibility"));
                    } else if (arrayObj.getString("subseq_bus_accessibility").equals("False")) {
                        bus_arr = new BusArrival(arrayObj.getString("service_num"), arrayObj.getString("terminatingStop"), arrayObj.getString("next_bus"), arrayObj.getString("subseq_bus"),
                                arrayObj.getString("next_bus_load"), "NA", arrayObj.getString("next_bus_accessibility"), "NA");
                    } else {
                        bus_arr = new BusArrival(arrayObj.getString("service_num"), arrayObj.getString("terminatingStop"), arrayObj.getString("next_bus"), arrayObj.getString("subseq_bus"),
                                arrayObj.getString("next_bus_load"), arrayObj.getString("subseq_bus_load"), arrayObj.getString("next_bus_accessibility"), arrayObj.getString("subseq_bus_accessibility"));
                    }

                    // The key is id plus service number, so stop "12345" with service "10" gives
                    // "12345,10". Entries pile up across clicks because the map is only replaced
                    // by a new nearby reply.
                    if (mapBusArr != null) {
                        mapBusArr.put(id + "," + arrayObj.getString("service_num"), bus_arr);
                    }
                }

                // Pushes the merged map and ends the adapter's loading state. A parse error is
                // only printed, which leaves the loading state as the click set it.
                if (adapter != null) {

                    adapter.updateBusArrival(mapBusArr);
                    adapter.setIsDataReceived(true);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onNearByReceived(JSONObject all_list) {
            String response = all_list.toString();
            Timber.e(response);

            // Rebuilding every list and map here drops arrivals from earlier clicks, so timings
            // are fetched again each time a group opens.
            busStop_list = new ArrayList();
            station_list = new ArrayList();
            nearbyList = new ArrayList();

            mapBuses = new HashMap();
            mapPlatforms = new HashMap();
            mapBusArr = new HashMap();
            mapTrainArr = new HashMap();

            JSONArray results = null;

            try {
                results = all_list.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {

                    JSONObject arrayObj = results.getJSONObject(i);

                    if (arrayObj.getString("type").equals("BUS")) {
                        BusStop bus_s = new BusStop(arrayObj.getString("description"), arrayObj.getString("bus_stop_id"), Double.parseDouble(arrayObj.getString("lat")), Double.parseDouble(arrayObj.getString("lng")));
                        String bus_stop_id = arrayObj.getString("bus_stop_id");


                        // The stop's services come from local data through DataManager, stored
                        // under the stop id for the adapter.
                        ArrayList<BusRoute> buses = DataManager.getBusesAtBusStopForDuplicateFiltered(bus_stop_id);
                        mapBuses.put(bus_stop_id, buses);
                        busStop_list.add(bus_s);

                        Data data = new Data(arrayObj.getString("bus_stop_id"), arrayObj.getString("description"), arrayObj.getString("lat"), arrayObj.getString("lng"), arrayObj.getString("type"));
                        nearbyList.add(data);
                    }


                    if (arrayObj.getString("type").equals("MRT")) {

                        //   to get crowd status.
                        if (mapCrowd == null || mapCrowd.size() == 0) {
                            WSHelper ws_crowd = new WSHelper("StationCrowdStatus");
                            ws_crowd.getStationCrowdStatus(new StationCrowdStatusListener(getActivity().getApplicationContext()), false);
                        }

                        TrainStation nearbyStation = new TrainStation(arrayObj.getString("mrt"), arrayObj.getString("code"), Double.parseDouble(arrayObj.getString("lat")), Double.parseDouble(arrayObj.getString("lng")), Integer.parseInt(arrayObj.getString("status")));

                        String mrt = arrayObj.getString("mrt");
                        // Platform directions come from the locally stored station with the same
                        // name; a station not found there gets no mapPlatforms entry.
                        TrainStation storedStation = DataManager.getTrainStationByName(mrt);
                        if (storedStation != null)
                            mapPlatforms.put(mrt, storedStation.getDirection());

                        String station_code = nearbyStation.getCode();
                        // A comma-separated code becomes one cloned TrainStation and one Data row
                        // per code. For example, "A1,B2" adds two rows that share the name and
                        // coordinates.
                        if (station_code.contains(",")) {
                            String[] station_codes = station_code.split(",");

                            for (int k = 0; k < station_codes.length; k++) {
                                TrainStation train_station = (TrainStation) nearbyStation.clone();
                                train_station.setCode(station_codes[k]);
                                station_list.add(train_station);

                                Data data = new Data(station_codes[k], arrayObj.getString("mrt"), arrayObj.getString("lat"), arrayObj.getString("lng"), arrayObj.getString("type"));
                                nearbyList.add(data);
                            }
                        } else {

                            station_list.add(nearbyStation);

                            Data data = new Data(arrayObj.getString("code"), arrayObj.getString("mrt"), arrayObj.getString("lat"), arrayObj.getString("lng"), arrayObj.getString("type"));
                            nearbyList.add(data);
                        }

                    }

                }


                // The existing adapter is updated first, then replaced by a new adapter built over
                // this reply's lists and maps, and the new one is set on the list.
                if (adapter != null) {
                    adapter.updateData(nearbyList);

                }

                adapter = new NearbyAdapter(getActivity(), nearbyList, mapBuses, mapPlatforms, mapBusArr, mapTrainArr, mapCrowd);
                expandableListView.setAdapter(adapter);

                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                        // commit writes synchronously, so the position is stored before any timing
                        // request starts.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("position", String.valueOf(groupPosition));
                        editor.commit();

                        // Timings are fetched only when the group is about to open; collapsing a
                        // group requests nothing. Returning false lets the list expand or collapse
                        // the group itself.
                        if (!parent.isGroupExpanded(groupPosition)) {

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    String nearby_cat = ((Data) nearbyList.get(groupPosition)).getType();

                                    // Puts the adapter into its loading state until a timing reply
                                    // or onWSError sets it back.
                                    adapter.setIsDataReceived(false);

                                    if (nearby_cat.equals("BUS")) {
                                        String bus_stop_id = ((Data) nearbyList.get(groupPosition)).getID();

                                        WSHelper ws = new WSHelper("Bus Arrival");

                                        HashMap params_details = new HashMap();
                                        params_details.put("bus_stop", "" + bus_stop_id);
                                        FlurryHelper.logEvent("Arrival Times bus timing click", params_details, false);

                                        // The new listener carries the stop id, so this stop's
                                        // arrivals are keyed under it in mapBusArr.
                                        ws.getBusTiming(bus_stop_id, new AlarmListener(getActivity().getApplicationContext(), bus_stop_id));

                                    } else {
                                        String code = ((Data) nearbyList.get(groupPosition)).getTitle();

                                        HashMap params_details = new HashMap();
                                        params_details.put("station", "" + code);
                                        FlurryHelper.logEvent("Arrival Times MRT timing click", params_details, false);

                                        WSHelper ws_train = new WSHelper("Train Arrival");

                                        // The group's title is sent as the station code and is
                                        // also the new listener's id.
                                        ws_train.getTrainTiming(code, new AlarmListener(getActivity().getApplicationContext(), code));

                                    }

                                }
                            });

                        }

                        return false;
                    }
                });

                // Runs after the new adapter is set so the rebuilt list opens with every group
                // collapsed.
                collapseAll();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onTrainTimingReceived(JSONObject all_list) {
            String response = all_list.toString();
            Timber.e(response);

            HashMap map_list_platform = new HashMap();

            try {

                JSONArray results = all_list.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {

                    JSONObject arrayObj = results.getJSONObject(i);

                    TrainArrival ta = new TrainArrival(arrayObj.getString("code"), arrayObj.getString("platform_ID"), arrayObj.getString("next_train_arr"), arrayObj.getString("mrt"),
                            arrayObj.getString("subseq_train_arr"), arrayObj.getString("next_train_destination"), arrayObj.getString("subseq_train_destination"));

                    // Train arrivals are keyed by platform id. When both trains end at Marina
                    // South Pier or at Marina Bay, or the first does and the second destination is
                    // empty, the key gets that name and a comma in front, for example "Marina
                    // Bay,P1", so those trains get their own entries.
                    if (mapTrainArr != null)

                        if (arrayObj.getString("next_train_destination").equals("Marina South Pier") && arrayObj.getString("subseq_train_destination").equals("Marina South Pier"))
                            mapTrainArr.put("Marina South Pier," + arrayObj.getString("platform_ID"), ta);
                        else if (arrayObj.getString("next_train_destination").equals("Marina Bay") && arrayObj.getString("subseq_train_destination").equals("Marina Bay"))
                            mapTrainArr.put("Marina Bay," + arrayObj.getString("platform_ID"), ta);
                        else if (arrayObj.getString("next_train_destination").equals("Marina South Pier") && arrayObj.getString("subseq_train_destination").equals(""))
                            mapTrainArr.put("Marina South Pier," + arrayObj.getString("platform_ID"), ta);
                        else if (arrayObj.getString("next_train_destination").equals("Marina Bay") && arrayObj.getString("subseq_train_destination").equals(""))
                            mapTrainArr.put("Marina Bay," + arrayObj.getString("platform_ID"), ta);
                        else
                            mapTrainArr.put(arrayObj.getString("platform_ID"), ta);

                }

                if (adapter != null) {

                    // Pushes the updated train map and ends the loading state set when the group
                    // was clicked.
                    adapter.updateTrainArrival(mapTrainArr);
                    adapter.setIsDataReceived(true);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * Any failed request handled by this listener ends the loading state so the group stops
         * waiting, then shows a short error toast.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {

            if (adapter != null) {
                adapter.setIsDataReceived(true);
            }

            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Receives the crowd status list and maps each station code to its status string.
     */
    private class StationCrowdStatusListener extends WSListener {

        public StationCrowdStatusListener(Context context) {
            super(context);
        }

        @Override
        public void onStationCrowdStatusReceived(JSONObject all_list) {
            super.onStationCrowdStatusReceived(all_list);

            // A new map replaces the field, so an adapter built before this reply is handed the
            // new map explicitly below.
            mapCrowd = new HashMap();

            try {

                JSONArray results = all_list.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {

                    JSONObject arrayObj = results.getJSONObject(i);

                    mapCrowd.put(arrayObj.getString("code"), arrayObj.getString("status"));
                }

                if (adapter != null) {
                    adapter.updateCrowd(mapCrowd);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
