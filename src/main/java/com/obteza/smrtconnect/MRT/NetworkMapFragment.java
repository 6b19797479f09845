/*
 * Shows a zoomable rail network map built from image tiles, with tappable station regions read
 * from a JSON config asset. A tap on a region looks the station up by its code, builds a popup
 * dialog with the station's codes, name, favourite toggle and route button, then fires web-service
 * requests for train arrivals, crowd status and lift status. The dialog is shown only when the
 * train-arrival reply arrives in AlarmListener, which also hides the progress bar. The fields
 * trainStation, dialog and listView are overwritten on every tap and read later by callbacks, so
 * AlarmListener compares station names before filling the popup.
 */
package com.obteza.smrtconnect.MRT;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;
import com.obteza.smrtconnect.Helpers.Adapters.TrainArrivalTimeAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.obteza.smrtconnect.MRTStationInfoDetailActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class NetworkMapFragment extends Fragment {

    /**
     * Created in onCreateView before configNetworkMap runs, because that method adds hotspots
     * straight onto this view.
     */
    private TileView tvNetworkMap;
    FrameLayout flMapHolder;
    /**
     * The most recently tapped station; button listeners and callbacks read it when they fire, not
     * when they were created, so they see whatever the latest tap stored.
     */
    TrainStation trainStation;
    /**
     * Taken from the current tap's dialog and filled later by AlarmListener with the arrival
     * adapter.
     */
    ListView listView;
    /**
     * Assigned only when the Go button is pressed.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Rebuilt on each tap; shown only from AlarmListener.onTrainTimingReceived.
     */
    Dialog dialog;
    WSHelper trainArrivalWS;
    /**
     * Made visible on a tap and hidden by the timing reply, its error, a JSON failure, or a 500 ms
     * delay when the station is unknown.
     */
    private ProgressBar progressbarStnMap;


    /**
     * Turns each entry of the config's "stations" array into a hotspot rectangle in map pixel
     * coordinates, tagged with the station code; for example x=100, y=200, width=40, height=20
     * gives Rect(100, 200, 140, 220). When the asset can't be loaded no hotspots exist, so the map
     * shows but taps do nothing.
     */
    private void configNetworkMap()  {

        String jsonConfig = Helpers.loadJSONFromAsset("autoupdate/data/network_config.json", getActivity());

        if (jsonConfig != null)
        {
            // generate map hotspots from config file
            Timber.i( "network config : " + jsonConfig);
            try
            {
                JSONObject obj = new JSONObject(jsonConfig);
                // The config must be an object holding a "stations" array; a missing key throws
                // and no hotspots are added.
                JSONArray arrStations = obj.getJSONArray("stations");
                int arrLen = arrStations.length();
                for (int i = 0; i < arrLen; i++)
                {
                    JSONObject objStation = arrStations.getJSONObject(i);
                    int x = objStation.getInt("x");
                    int y = objStation.getInt("y");
                    int height = objStation.getInt("height");
                    int width = objStation.getInt("width");
                    Rect rectangle = new Rect(x, y, x + width, y + height);
                    String log = objStation.getString("code") + " , x=" + x + " , y=" + y;
                    HotSpot hotSpot = new HotSpot();
                    hotSpot.set(rectangle);
                    // The code tag is what the tap listener later passes to DataManager for the
                    // lookup.
                    hotSpot.setTag(objStation.getString("code"));
                    tvNetworkMap.addHotSpot(hotSpot);
                }
            } catch (JSONException e)
            {
                // A bad entry stops the loop there; hotspots added before it stay on the map.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the TileView in code, sizes and bounds it, adds the hotspots, attaches it to the
     * map_holder frame and sets the tap listener; tile levels themselves are added 300 ms later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_network_map, container, false);
        FlurryHelper.logPageViews(getClass().getName());

        progressbarStnMap = rootView.findViewById(R.id.progressBarStnMap);

        tvNetworkMap = new TileView(getActivity());
        tvNetworkMap.setTransitionsEnabled(true);
        // Full-resolution map size in pixels; also passed to defineBounds, so map coordinates
        // equal pixels and match the config's x and y values.
        int imageWidth = 3412;
        int imageHeight = 3412;

        tvNetworkMap.setSize(imageWidth, imageHeight);
        tvNetworkMap.setBackgroundColor( Color.WHITE );

        // Tiles are registered after 300 ms while the progress bar shows; the second runnable
        // hides it at 900 ms, a fixed time not tied to tile loading.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                progressbarStnMap.setVisibility(View.VISIBLE);


                // Each level pairs a scale with a tile file pattern whose two %d slots TileView
                // fills with column and row; it draws from the level closest to the current scale.
                tvNetworkMap.addDetailLevel( 1.000f, "autoupdate/images/tiles/T3B3_1000_%d_%d.png");
                tvNetworkMap.addDetailLevel( 0.500f, "autoupdate/images/tiles/T3B3_500_%d_%d.png");
                tvNetworkMap.addDetailLevel( 0.250f, "autoupdate/images/tiles/T3B3_250_%d_%d.png");
                tvNetworkMap.addDetailLevel( 0.125f, "autoupdate/images/tiles/T3B3_125_%d_%d.png");

                // 1706 is half of 3412, so both calls centre the map; the scroll jumps there and
                // the slide animates to the same point.
                tvNetworkMap.scrollToAndCenter(1706, 1706);
                tvNetworkMap.slideToAndCenter(1706, 1706);
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressbarStnMap.setVisibility(View.GONE);
            }
        }, 900/*milliseconds*/ );

        // At 0.06 the 3412-pixel map shrinks to about 205 pixels; at 1.8 it is drawn larger than
        // the 1.000 tiles.
        tvNetworkMap.setScaleLimits(0.06f, 1.8f);
        tvNetworkMap.setScale(1);
        tvNetworkMap.defineBounds(0,0,imageWidth, imageHeight);




        // Hotspot rectangles use the same 3412 by 3412 space that defineBounds just set.
        configNetworkMap();

        flMapHolder = rootView.findViewById(R.id.map_holder);
        flMapHolder.addView(tvNetworkMap);

        tvNetworkMap.setHotSpotTapListener(new OnMapStationClicked());

        return rootView;

    }

    /**
     * Handles a tap on a station hotspot by building and loading that station's popup.
     */
    private class OnMapStationClicked implements HotSpot.HotSpotTapListener {
        @Override
        public void onHotSpotTap(HotSpot hotSpot, int x, int y) {
            String log = hotSpot.getTag().toString() + " , x=" + x + " , y=" + y;
            // Shown immediately; which path hides it depends on the lookup result and the timing
            // reply.
            progressbarStnMap.setVisibility(View.VISIBLE);

            // Returns null when the tagged code has no station, which leads to the else branch: no
            // dialog, progress hidden after 500 ms.
            trainStation = DataManager.getTrainStationByCodeFixed((String) hotSpot.getTag());

            if(trainStation != null) {
                dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.train_popup_layout);
                // Transparent background and zero dim keep the map visible around the popup.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0);
                TextView tvStationCode1 = dialog.findViewById(R.id.station_code);
                TextView tvStationCode2 = dialog.findViewById(R.id.station_code2);
                TextView tvStationCode3 = dialog.findViewById(R.id.station_code3);

                // A station on several lines holds comma-separated codes, e.g. "A1,B2" splits into
                // two badges; a count outside 1 to 3 matches no case and leaves the three views as
                // the layout defines them.
                String[] codes = trainStation.getCode().split(",");
                switch (codes.length) {
                    case 1:
                        tvStationCode1.setText(codes[0]);
                        // Each badge's background is picked from its own code, so two codes on
                        // different lines get different backgrounds.
                        tvStationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[0]));
                        tvStationCode2.setVisibility(View.GONE);
                        tvStationCode3.setVisibility(View.GONE);
                        break;
                    case 2:
                        tvStationCode1.setText(codes[0]);
                        tvStationCode2.setText(codes[1]);
                        tvStationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[0]));
                        tvStationCode2.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[1]));
                        tvStationCode2.setVisibility(View.VISIBLE);
                        tvStationCode3.setVisibility(View.GONE);
                        break;
                    case 3:
                        tvStationCode1.setText(codes[0]);
                        tvStationCode2.setText(codes[1]);
                        tvStationCode3.setText(codes[2]);
                        tvStationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[0]));
                        tvStationCode2.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[1]));
                        tvStationCode3.setBackgroundResource(Helpers.getBackgroundImageForLine(codes[2]));
                        tvStationCode2.setVisibility(View.VISIBLE);
                        tvStationCode3.setVisibility(View.VISIBLE);
                        break;
                }

                TextView textViewStation = dialog.findViewById(R.id.station_name);
                textViewStation.setText(trainStation.getName());

                // The name area and the code area both open the detail activity, passing the
                // station name as "Title".
                LinearLayout popup = dialog.findViewById(R.id.station_name_layout);
                popup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), MRTStationInfoDetailActivity.class);
                        intent.putExtra("Title", trainStation.getName());
                        startActivity(intent);

                    }
                });

                LinearLayout popup2 = dialog.findViewById(R.id.station_code_layout);
                popup2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), MRTStationInfoDetailActivity.class);
                        intent.putExtra("Title", trainStation.getName());
                        startActivity(intent);
                    }
                });

                // Toggles the favourite by station name: a saved station is deleted and shows
                // ic_save, an unsaved one is saved and shows ic_save_ro; either way
                // "favourite_event" is published on RxBus for other subscribers.
                final ImageView btnFavourite = dialog.findViewById(R.id.fav_btn);
                btnFavourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FavouriteHelper.getInstance(getActivity().getApplicationContext()).checkMrtStation(trainStation.getName())) {
                            FavouriteHelper.getInstance(getActivity().getApplicationContext()).deleteMrtStation(trainStation.getName());
                            btnFavourite.setImageResource(R.mipmap.ic_save);
                        } else {

                            HashMap<String, String> params = new HashMap<>();
                            params.put("bus_stop", "" + trainStation.getName());
                            FlurryHelper.logEvent("favourite button Clicked", params, false);
                            FavouriteHelper.getInstance(getActivity().getApplicationContext()).saveMrtStations(trainStation.getName());
                            btnFavourite.setImageResource(R.mipmap.ic_save_ro);
                        }
                        RxBus.publish("favourite_event");
                    }


                });
                // Sets the starting icon from the stored favourites so it matches before the first
                // toggle.
                boolean isInFav = FavouriteHelper.getInstance(getActivity().getApplicationContext()).checkMrtStation(trainStation.getName());
                if (isInFav) {
                    btnFavourite.setImageResource(R.mipmap.ic_save_ro);
                } else {
                    btnFavourite.setImageResource(R.mipmap.ic_save);
                }


                // Stores the station as route origin in the default SharedPreferences, with
                // coordinates as strings, type "mrt" and an empty destination; commit writes
                // synchronously, so the values are saved before RouteActivity is started.
                ImageView btnGo =  dialog.findViewById(R.id.go_btn);
                btnGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        editor = pref.edit();
                        editor.putString("origin", trainStation.getName());
                        editor.putString("originLat", String.valueOf(trainStation.getLat()));
                        editor.putString("originLng", String.valueOf(trainStation.getLng()));
                        editor.putString("originType", "mrt");
                        editor.putString("destination", "");
                        editor.commit();

                        HashMap<String, String> params = new HashMap<>();
                        params.put("origin", "" + trainStation.getName());
                        FlurryHelper.logEvent("Dialog Go button Clicked", params, false);
                        Intent intent = new Intent(getActivity(), RouteActivity.class);
                        startActivity(intent);
                    }
                });





                // Filled later, when the arrival reply arrives.
                listView = dialog.findViewById(R.id.train_arrival_time_listView);
                HashMap<String, String> params = new HashMap<>();
                params.put("station", "" + trainStation.getName());
                FlurryHelper.logEvent("Show MRT Dialog", params, false);
                // The listener keeps the station name from this moment, which lets it drop a reply
                // for an earlier tap.
                trainArrivalWS = new WSHelper("Train Arrival");
                trainArrivalWS.getTrainTiming(trainStation.getName(), new AlarmListener(getActivity().getApplicationContext(), trainStation.getName()));


                // Each result's "status" is appended to "crowd_status" to find a mipmap by name;
                // with several results the last one sets the icon.
                final ImageView imgCrowdStatus = dialog.findViewById(R.id.imgCrowdStatus);
                WSHelper ws = new WSHelper("EachCrowdStatus");
                ws.getEachStationCrowdStatus(new WSListener(getActivity().getApplicationContext()) {
                    @Override
                    public void onEachStationCrowdStatusReceived(JSONObject result, String stationID) {
                        super.onEachStationCrowdStatusReceived(result, stationID);
                        Log.e("Crowd", stationID + " >> " + result.toString());
                        // The reply can land after the fragment has left its activity, when there
                        // is no context for resource lookups.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONArray arr = result.getJSONArray("results");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                int crowdIcon = getActivity().getApplicationContext().getResources().getIdentifier("crowd_status" + obj.getString("status"), "mipmap", getActivity().getApplicationContext().getPackageName());
                                imgCrowdStatus.setVisibility(View.VISIBLE);
                                imgCrowdStatus.setImageResource(crowdIcon);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onWSError(String message, String url, String methodName, String tag) {
                        super.onWSError(message, url, methodName, tag);
                        Log.e("Crowd", "Error >> " + message);
                    }
                }, trainStation.getName(), false);


                // The lift icon shows when a result's "details" is non-empty and hides when empty;
                // with several results the last one decides.
                final ImageView imgLiftStatus = dialog.findViewById(R.id.imgLiftStatus);
                WSHelper liftWS = new WSHelper("LiftStatusOfStations");
                liftWS.getLiftStatusOfStation(trainStation.getName(), new WSListener(getActivity().getApplicationContext()) {
                    @Override
                    public void onLiftStatusReceived(JSONObject result) {
                        super.onLiftStatusReceived(result);
                        try {
                            JSONArray arr = result.getJSONArray("results");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);

                                String details = obj.getString("details");
                                if (details.equalsIgnoreCase("")) {
                                    imgLiftStatus.setVisibility(View.GONE);
                                } else {
                                    imgLiftStatus.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onWSError(String message, String url, String methodName, String tag) {
                        super.onWSError(message, url, methodName, tag);
                        Log.e("Crowd", "Error >> " + message);
                    }
                });

            } else {
                // Without a known station no dialog is built, so the progress bar is hidden here
                // after 500 ms.
                progressbarStnMap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressbarStnMap.setVisibility(View.GONE);
                    }
                }, 500);
            }

        }
    }

    /**
     * Receives the train-arrival reply for one tapped station and, if still current, fills and
     * shows that tap's dialog.
     */
    private class AlarmListener extends WSListener {

        String stationName;

        public AlarmListener(Context context, String stationName) {
            super(context);
            this.stationName = stationName;
        }

        @Override
        public void onTrainTimingReceived(JSONObject result) {

            Timber.e(result.toString());
            // A reply landing after the fragment has left its activity, or one for a station
            // tapped before the one now in the popup, has no popup to fill.
            if (getActivity() == null || (trainStation != null && !stationName.equals(trainStation.getName()))) {
                return;
            }
            try {
                // Entries are keyed mainly by platform ID; a second entry with the same key
                // replaces the first.
                JSONArray jsonArray = result.getJSONArray("results");
                HashMap<String, TrainArrival> trainArrivalHashMap = new HashMap<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // platform_ID is optional and becomes an empty string when absent; every other
                    // field is required, and a missing one throws and abandons the whole reply.
                    TrainArrival trainArrival = new TrainArrival(jsonObject.getString("code"), jsonObject.optString("platform_ID"),
                            jsonObject.getString("next_train_arr"), jsonObject.getString("mrt"), jsonObject.getString("subseq_train_arr"),
                            jsonObject.getString("next_train_destination"), jsonObject.getString("subseq_train_destination"));
                    String nextTrainDestination = jsonObject.getString("next_train_destination");
                    String subseqTrainDestination = jsonObject.getString("subseq_train_destination");
                    // terminating trains get a key of their own, prefixed with the terminus
                    String key = jsonObject.optString("platform_ID");
                    // Example: platform "P1" with next and subsequent trains both to "Marina Bay",
                    // or next to "Marina Bay" and no subsequent, gets key "Marina Bay,P1" and so
                    // does not replace the plain "P1" entry; mixed destinations keep the plain
                    // platform key.
                    if (nextTrainDestination.equals("Marina South Pier") && subseqTrainDestination.equals("Marina South Pier")) {
                        key = "Marina South Pier," + jsonObject.optString("platform_ID");
                    } else if (nextTrainDestination.equals("Marina Bay") && subseqTrainDestination.equals("Marina Bay")) {
                        key = "Marina Bay," + jsonObject.optString("platform_ID");
                    } else if (nextTrainDestination.equals("Marina South Pier") && subseqTrainDestination.equals("")) {
                        key = "Marina South Pier," + jsonObject.optString("platform_ID");
                    } else if (nextTrainDestination.equals("Marina Bay") && subseqTrainDestination.equals("")) {
                        key = "Marina Bay," + jsonObject.optString("platform_ID");
                    }

                    trainArrivalHashMap.put(key, trainArrival);
                }
                // The adapter receives the keyed map and station name; setIsDataReceived(true)
                // marks it as holding reply data.
                TrainArrivalTimeAdapter trainArrivalTimeAdapter = new TrainArrivalTimeAdapter(trainArrivalHashMap, stationName, getActivity().getApplicationContext());
                trainArrivalTimeAdapter.setIsDataReceived(true);

                listView.setAdapter(trainArrivalTimeAdapter);

                // The popup first appears here, so a tap shows nothing until its timing reply
                // succeeds.
                dialog.show();
                progressbarStnMap.setVisibility(View.GONE);
            } catch (JSONException e) {
                // On malformed JSON the dialog is never shown; only the progress bar is hidden.
                e.printStackTrace();
                progressbarStnMap.setVisibility(View.GONE);
            }
        }

        /**
         * On a failed request the dialog for this tap is never shown; the user gets a short toast
         * instead.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            progressbarStnMap.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

}
