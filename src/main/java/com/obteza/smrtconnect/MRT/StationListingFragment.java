/*
 * Shows the stations of one selected rail line in an expandable list, with one tab button per line
 * code, and loads live details for them. Choosing a tab (NS by default) restyles the buttons and
 * calls filterMRTByLine, which picks matching stations from DataManager.trainStationList, sorts
 * them by their code on that line, builds a new StationAdapter and schedules crowd and lift
 * requests two seconds later. Opening a station's group requests its train arrivals. The nested
 * listeners parse each JSON response into the shared maps mapTrainArr, mapCrowd and mapLift and
 * push them into whichever adapter is current. An event bus subscription, held from onStart to
 * onStop, refreshes the rows when favourites change.
 */
package com.obteza.smrtconnect.MRT;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obteza.smrtconnect.Helpers.Adapters.StationAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.ExpandableListInScrollHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

/**
 * Main Fragment for the MRT Information
 */
public class StationListingFragment extends Fragment {

    /**
     * Seven line tabs; the handlers below keep exactly one of them on its "_selected" drawable
     * with white text while the rest stay on the plain drawable with black text.
     */
    private Button btnStnNS;
    private Button btnStnEW;
    private Button btnStnCC;
    private Button btnStnDT;
    private Button btnStnNE;
    private Button btnStnBP;
    private Button btnStnTE;

    ExpandableListView expandableListView;
    /**
     * Stations currently shown, indexed by group position; the group click handler reads station
     * names from it, so it must match the list given to the current adapter.
     */
    ArrayList stationData;
    StationAdapter adapter;


    /**
     * Default shared preferences; the group click handler writes the last clicked group position
     * here under "position".
     */
    SharedPreferences pref;

    /**
     * Line code of the selected tab, set just before each filterMRTByLine call.
     */
    String currentCode;
    /**
     * Platform arrivals for the current line, keyed by platform ID (sometimes prefixed with a
     * destination); reset to an empty map on every filter and filled by TrainArrivalListener.
     */
    HashMap mapTrainArr;
    /**
     * Station code to crowd status, replaced wholesale by each crowd response.
     */
    HashMap mapCrowd;
    /**
     * Station code to lift details, replaced wholesale by each lift response.
     */
    HashMap mapLift;
    /**
     * Bus subscription opened in onStart and disposed in onStop.
     */
    private Disposable favouriteEvents;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_station_listing, container, false);
        FlurryHelper.logPageViews(this.getClass().getName());

        // The application context is used so the preferences do not depend on this activity
        // instance.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        btnStnNS = (Button) view.findViewById(R.id.btnStnNS);
        btnStnEW = (Button) view.findViewById(R.id.btnStnEW);
        btnStnCC = (Button) view.findViewById(R.id.btnStnCC);
        btnStnDT = (Button) view.findViewById(R.id.btnStnDT);
        btnStnNE = (Button) view.findViewById(R.id.btnStnNE);
        btnStnBP = (Button) view.findViewById(R.id.btnStnBP);
        btnStnTE = (Button) view.findViewById(R.id.btnStnTE);

        btnStnNS.setOnClickListener(new OnNSClicked());
        btnStnEW.setOnClickListener(new OnEWClicked());
        btnStnCC.setOnClickListener(new OnCCClicked());
        btnStnDT.setOnClickListener(new OnDTClicked());
        btnStnNE.setOnClickListener(new OnNEClicked());
        btnStnBP.setOnClickListener(new OnBPClicked());
        btnStnTE.setOnClickListener(new OnTEClicked());

        expandableListView = (ExpandableListView) view.findViewById(R.id.station_listView);

        // Same initial tab state as OnNSClicked sets, so NS appears selected before any click.
        btnStnNS.setBackgroundResource(R.drawable.btn_4_ns_selected);
        btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
        btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
        btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
        btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
        btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
        btnStnTE.setBackgroundResource(R.drawable.btn_4_te);


        btnStnNS.setTextColor(Color.WHITE);
        btnStnEW.setTextColor(Color.BLACK);
        btnStnCC.setTextColor(Color.BLACK);
        btnStnDT.setTextColor(Color.BLACK);
        btnStnNE.setTextColor(Color.BLACK);
        btnStnBP.setTextColor(Color.BLACK);
        btnStnTE.setTextColor(Color.BLACK);

        currentCode = "NS";

        // Builds the list for NS immediately, so the view returned below already has an adapter.
        filterMRTByLine(currentCode);
        return view;
    }

    /**
     * Collapses all groups
     */
    private void collapseAll() {
        // Takes the count from the adapter, so this must run after an adapter has been set;
        // filterMRTByLine calls it last for that reason.
        int count = adapter.getGroupCount();
        for (int position = 0; position < count; position++) {
            expandableListView.collapseGroup(position);
        }
    }


    /**
     * Filters the TrainStation listing by line code and load the crowd and lift status from the web service
     *
     * @param code the line code to filter by
     */
    private void filterMRTByLine(final String code) {
        // Starts from an empty list, so if DataManager.trainStationList is null the screen shows
        // no stations instead of failing.
        stationData = new ArrayList();

        if (code.equals("all")) {
            // For "all" the shared DataManager list itself is shown, and it is neither filtered
            // nor sorted.
            stationData = DataManager.trainStationList;
        } else if (DataManager.trainStationList != null) {
            for (
                    TrainStation s : DataManager.trainStationList
                    ) {
                // A code may list several line codes joined by commas, so contains() matches a
                // station on any of them; EW also takes CG stations and CC also takes CE stations.
                // For example "NS24,NE6,CC1" is kept for NS, NE and CC.
                if (s.getCode().contains(code) || (code.equals("EW") && s.getCode().contains("CG")) || code.equals("CC") && s.getCode().contains("CE")) {
                    stationData.add(s);
                }
            }
            // sorts by station code, comparing letter and number runs separately
            Comparator<TrainStation> comparator = new Comparator<TrainStation>() {
                // Orders two stations by their code on the selected line, splitting each into
                // alternating letter and digit runs and comparing run by run, letters as text and
                // digits as numbers.
                public int compare(TrainStation c1, TrainStation c2) {
                    String station1 = c1.getCode();
                    String station2 = c2.getCode();
                    // Of the comma-separated codes, the last one containing the line code is kept,
                    // e.g. "CC1" from "NS24,NE6,CC1" for CC. If none contains it, as with CG or CE
                    // stations under EW or CC, the whole string is compared.
                    String[] codes1 = station1.split(",");
                    String[] codes2 = station2.split(",");
                    for (int j = 0; j < codes1.length; j++) {
                        if (codes1[j].contains(code)) {
                            station1 = codes1[j];
                        }
                    }

                    for (int j = 0; j < codes2.length; j++) {
                        if (codes2[j].contains(code)) {
                            station2 = codes2[j];
                        }
                    }
                    int n1 = station1.length();
                    int n2 = station2.length();
                    int i1 = 0;
                    int i2 = 0;
                    // Each pass takes one run from each code; the loop ends when either code is
                    // used up.
                    while (i1 < n1 && i2 < n2) {
                        char ch1 = station1.charAt(i1);
                        char ch2 = station2.charAt(i2);

                        char[] space1 = new char[n1];
                        char[] space2 = new char[n2];

                        int index1 = 0;
                        // Collects characters until one switches between digit and non-digit
                        // compared with the run's first character, or the code ends; i1 is then
                        // left on the first character of the next run.
                        do {
                            space1[index1++] = ch1;
                            i1++;
                            if (i1 < n1) {
                                ch1 = station1.charAt(i1);
                            } else {
                                break;
                            }
                        } while (Character.isDigit(ch1) == Character.isDigit(space1[0]));
                        int index2 = 0;
                        do {
                            space2[index2++] = ch2;
                            i2++;
                            if (i2 < n2) {
                                ch2 = station2.charAt(i2);
                            } else {
                                break;
                            }
                        } while (Character.isDigit(ch2) == Character.isDigit(space2[0]));

                        String str1 = new String(space1);
                        String str2 = new String(space2);

                        int result;

                        if (Character.isDigit(space1[0]) && Character.isDigit(space2[0])) {
                            Integer firstNumberToCompare = new Integer(Integer.parseInt(str1.trim()));
                            Integer secondNumberToCompare = new Integer(Integer.parseInt(str2.trim()));
                            result = firstNumberToCompare.compareTo(secondNumberToCompare);
                        } else {
                            result = str1.compareTo(str2);
                        }

                        // The first differing run decides; equal runs move on to the next pair.
                        if (result != 0) {
                            return result;
                        }
                    }
                    // When every compared run is equal, the shorter code sorts first.
                    return n1 - n2;
                }
            };
            // Sorts the new list in place, giving e.g. NS1, NS2 … NS9, NS10 instead of plain text
            // order.
            Collections.sort(stationData, comparator);
        }

        // The crowd and lift requests wait 2000 ms; by then the tab may have changed, and each
        // response is applied to whatever adapter exists when it arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getActivity() is null once the fragment has been detached, in which case both
                // requests are skipped.
                if (getActivity() != null) {
                    //load the crowd data from the web service
                    WSHelper crowdWS = new WSHelper("api/station_crowd_status");
                    // Each request gets its own listener instance; the crowd response arrives in
                    // onStationCrowdStatusReceived and the lift response in onLiftStatusReceived.
                    StationCrowdLiftStatusListener crowdReceived = new StationCrowdLiftStatusListener(getActivity().getApplicationContext());
                    crowdWS.getStationsCrowdStatusOfLine(code, crowdReceived);

                    //load the lift data from the web service
                    WSHelper liftWS = new WSHelper("api/lift_status");
                    StationCrowdLiftStatusListener liftReceived = new StationCrowdLiftStatusListener(getActivity().getApplicationContext());
                    liftWS.getStationsLiftStatusOfLine(code, liftReceived);
                }

            }
        }, 2000);


        // The adapter is built before this line's crowd and lift data arrive, so it receives
        // whatever maps earlier responses left in mapCrowd and mapLift (null before the first
        // response).
        adapter = new StationAdapter(getActivity(), stationData, code, mapCrowd, mapLift);
        expandableListView.setAdapter(adapter);
        // Cleared here so arrivals gathered for the previous line are not handed to the new
        // adapter.
        mapTrainArr = new HashMap<>();
        // Both helper calls run after setAdapter and take the new row count, so the list is sized
        // for this line's stations.
        ExpandableListInScrollHelper.setBackground(expandableListView, stationData.size());
        ExpandableListInScrollHelper.getCollapsedListViewSize(expandableListView);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, View v, final int groupPosition, long id) {
                // For BP, clicks get only the default expand and collapse: no height change,
                // stored position or arrival request.
                if (!code.equalsIgnoreCase("BP")) {
                    ExpandableListInScrollHelper.setListViewHeight(parent, groupPosition);
                    pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("position", String.valueOf(groupPosition));
                    // commit() writes the preference synchronously before the handler continues.
                    editor.commit();

                    // Checked before the default toggle runs, so arrivals are requested only when
                    // a group is being opened, not closed.
                    if (!parent.isGroupExpanded(groupPosition)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                //log the clicked station for analytics
                                String station = ((TrainStation) stationData.get(groupPosition)).getName();
                                Map<String, String> arrivalParam = new HashMap<>();
                                arrivalParam.put("station", "" + station);
                                FlurryHelper.logEvent("Arrival Times MRT timing click", arrivalParam, false);

                                // Puts the adapter in its not-yet-received state until
                                // TrainArrivalListener sets it back to true on success, parse
                                // failure or error.
                                adapter.setIsDataReceived(false);

                                //load the train arrival data for the expanded station from the web service
                                WSHelper stationWS = new WSHelper("Train Arrival");
                                TrainArrivalListener listReceived = new TrainArrivalListener(getActivity().getApplicationContext(), station);
                                stationWS.getTrainTiming(station, listReceived);

                            }
                        });

                    }
                }
                // Returning false lets ExpandableListView carry out its own expand or collapse
                // after this handler.
                return false;
            }
        });
        collapseAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A "favourite_event" string on the bus redraws the rows so favourite markers follow
        // changes made elsewhere, until the next stop. Any other object or string is ignored.
        favouriteEvents = RxBus.subscribe(new Consumer<Object>() {
            public void accept(Object object) {
                if (object instanceof String) {
                    if (((String) object).equalsIgnoreCase("favourite_event")) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        getActivity();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Disposes the subscription made in onStart, so the fragment stops receiving bus events
        // while stopped; onStart must have run first.
        favouriteEvents.dispose();
        super.onStop();
    }

    /**
     * on click listener for the North South Line
     */
    private class OnNSClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each tab handler follows the same steps: log the tab click, mark its own button
            // selected and the others plain, record the code and rebuild the list.
            HashMap<String, String> lineparams = new HashMap<>();
            lineparams.put("value", "NS");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns_selected);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnNS.setTextColor(Color.WHITE);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // currentCode is set before filtering, matching the code passed to filterMRTByLine.
            currentCode = "NS";
            filterMRTByLine("NS");
        }
    }


    /**
     * on click listener for the East West Line
     */
    private class OnEWClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparam = new HashMap<>();
            lineparam.put("value", "EW");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew_selected);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.WHITE);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // Selecting EW also lists CG stations, through the matching rule in filterMRTByLine.
            currentCode = "EW";
            filterMRTByLine("EW");
        }
    }

    /**
     * on click listener for the Circle Line
     */
    private class OnCCClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparam = new HashMap<>();
            lineparam.put("value", "CC");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc_selected);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.WHITE);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // Selecting CC also lists CE stations, through the matching rule in filterMRTByLine.
            currentCode = "CC";
            filterMRTByLine("CC");
        }
    }

    /**
     * on click listener for the Downtown Line
     */
    private class OnDTClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparams = new HashMap<>();
            lineparams.put("value", "DT");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt_selected);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.WHITE);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // Rebuilds the list for DT with a fresh adapter and arrival map.
            currentCode = "DT";
            filterMRTByLine("DT");
        }
    }

    /**
     * on click listener for the North East Line
     */

    private class OnNEClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparams = new HashMap<>();
            lineparams.put("value", "NE");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne_selected);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.WHITE);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // Rebuilds the list for NE with a fresh adapter and arrival map.
            currentCode = "NE";
            filterMRTByLine("NE");
        }
    }


    /**
     * on click listener for the Bukit Panjang Line
     */
    private class OnBPClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparams = new HashMap<>();
            lineparams.put("value", "BP");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp_selected);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te);

            btnStnBP.setTextColor(Color.WHITE);
            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.BLACK);

            // With BP selected, the group click handler does not request train arrivals.
            currentCode = "BP";
            filterMRTByLine("BP");
        }
    }


    /**
     * on click listener for the TE Line
     */
    private class OnTEClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> lineparams = new HashMap<>();
            lineparams.put("value", "NS");
            FlurryHelper.logEvent("MRT TrainStation info tab click", null, false);
            btnStnNS.setBackgroundResource(R.drawable.btn_4_ns);
            btnStnEW.setBackgroundResource(R.drawable.btn_4_ew);
            btnStnCC.setBackgroundResource(R.drawable.btn_4_cc);
            btnStnDT.setBackgroundResource(R.drawable.btn_4_dt);
            btnStnNE.setBackgroundResource(R.drawable.btn_4_ne);
            btnStnBP.setBackgroundResource(R.drawable.btn_4_bp);
            btnStnTE.setBackgroundResource(R.drawable.btn_4_te_selected);

            btnStnNS.setTextColor(Color.BLACK);
            btnStnEW.setTextColor(Color.BLACK);
            btnStnCC.setTextColor(Color.BLACK);
            btnStnDT.setTextColor(Color.BLACK);
            btnStnNE.setTextColor(Color.BLACK);
            btnStnBP.setTextColor(Color.BLACK);
            btnStnTE.setTextColor(Color.WHITE);

            // Rebuilds the list for TE with a fresh adapter and arrival map.
            currentCode = "TE";
            filterMRTByLine("TE");

        }
    }

    /**
     * Listener for train arrival web service
     */

    private class TrainArrivalListener extends WSListener {

        /**
         * Name of the station whose arrivals were requested.
         */
        String station;

        public TrainArrivalListener(Context context, String station) {
            super(context);
            this.station = station;
        }

        /**
         * Parses one station's arrivals into the shared mapTrainArr. Entries without "platform_ID"
         * are skipped. A JSONException stops the loop and skips the adapter update below, but the
         * rows still stop loading.
         */
        @Override
        public void onTrainTimingReceived(JSONObject result) {
            Timber.e(result.toString());
            JSONArray jsonArray;
            // The arrival data goes straight into the shared mapTrainArr, so results for stations
            // opened earlier on the same line stay in it and a repeated key replaces the older
            // entry.
            HashMap mapTempArr = new HashMap();
            try {
                jsonArray = result.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    if (jsonObj.has("platform_ID")) {
                        TrainArrival trainArr = new TrainArrival(jsonObj.getString("code"), jsonObj.getString("platform_ID"), jsonObj.getString("next_train_arr"), jsonObj.getString("mrt"), jsonObj.getString("subseq_train_arr"), jsonObj.getString("next_train_destination"), jsonObj.getString("subseq_train_destination"));
                        // If mapTrainArr is null the parsed arrival is dropped, though the adapter
                        // below is still updated.
                        if (mapTrainArr != null) {
                            String nextTrainDestination = jsonObj.getString("next_train_destination");
                            String subsTrainDestination = jsonObj.getString("subseq_train_destination");

                            // When both trains, or the next train with an empty subsequent
                            // destination, go to one of these two destinations, the key becomes
                            // "destination,platform_ID", so those trains get an entry separate
                            // from the plain platform_ID entry used for all other cases.
                            if (nextTrainDestination.equals("Marina South Pier") && subsTrainDestination.equals("Marina South Pier")) {
                                mapTrainArr.put("Marina South Pier" + "," + jsonObj.getString("platform_ID"), trainArr);
                            } else if (nextTrainDestination.equals("Marina Bay") && subsTrainDestination.equals("Marina Bay")) {
                                mapTrainArr.put("Marina Bay" + "," + jsonObj.getString("platform_ID"), trainArr);
                            } else if (nextTrainDestination.equals("Marina South Pier") && subsTrainDestination.equals("")) {
                                mapTrainArr.put("Marina South Pier" + "," + jsonObj.getString("platform_ID"), trainArr);
                            } else if (nextTrainDestination.equals("Marina Bay") && subsTrainDestination.equals("")) {
                                mapTrainArr.put("Marina Bay" + "," + jsonObj.getString("platform_ID"), trainArr);
                            } else {
                                mapTrainArr.put(jsonObj.getString("platform_ID"), trainArr);
                            }

                        }
                    }
                }

                if (adapter != null) {
                    // The whole accumulated map is handed to the adapter, then the loading state
                    // is cleared.
                    adapter.changedata(mapTrainArr);
                    adapter.setIsDataReceived(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (adapter != null) {
                    adapter.setIsDataReceived(true);
                }
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // A failed request also clears the loading state so rows do not stay waiting, then
            // shows a fixed timing error message.
            if (adapter != null) {
                adapter.setIsDataReceived(true);
            }
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listener for Crowd and Lift Web Service
     */


    private class StationCrowdLiftStatusListener extends WSListener {

        /**
         * One class serves both crowd and lift callbacks; filterMRTByLine creates a separate
         * instance for each request.
         */
        public StationCrowdLiftStatusListener(Context context) {
            super(context);
        }

        @Override
        public void onStationCrowdStatusReceived(JSONObject result) {
            Timber.e(result.toString());
            // The superclass handler runs before parsing.
            super.onStationCrowdStatusReceived(result);

            JSONArray jsonArray;
            // A new map replaces the old one, so stations missing from this response lose their
            // status; if parsing fails partway, the map keeps only the entries read so far.
            mapCrowd = new HashMap();
            try {
                jsonArray = result.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // Key is the station code and value its crowd status string; a repeated code
                    // keeps the last value.
                    mapCrowd.put(jsonObj.getString("code"), jsonObj.getString("status"));
                }
                if (adapter != null) {
                    // The crowd map is pushed into the current adapter, which may belong to a
                    // different line than the request if the tab changed during the delay.
                    adapter.updateCrowdData(mapCrowd);
                } else {

                    // With no adapter yet, crowd status is requested again through
                    // getStationCrowdStatus, and that response comes back to this method.
                    WSHelper stationWS = new WSHelper("StationCrowdStatus");
                    StationCrowdLiftStatusListener listReceived = new StationCrowdLiftStatusListener(getActivity().getApplicationContext());
                    stationWS.getStationCrowdStatus(listReceived, false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLiftStatusReceived(JSONObject result) {

            super.onLiftStatusReceived(result);

            JSONArray jsonArray;
            Timber.d("Liftall list >> " + result.toString());
            // Replaced on each lift response in the same way as mapCrowd.
            mapLift = new HashMap();
            try {
                jsonArray = result.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // Key is the station code and value the lift details string.
                    mapLift.put(jsonObj.getString("code"), jsonObj.getString("details"));
                }
                if (adapter != null) {
                    // With no adapter the parsed lift map is kept only in mapLift, ready for the
                    // next adapter built by filterMRTByLine.
                    adapter.updateLiftData(mapLift);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // Crowd and lift failures show the web service's own message instead of a fixed
            // string.
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
