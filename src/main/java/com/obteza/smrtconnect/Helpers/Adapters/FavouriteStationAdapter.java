/*
 * Drives an expandable list of favourite MRT stations. Each group is a TrainStation header with
 * line-code badges, a crowd icon, a lift-status marker, a delete button and a popup menu. Each
 * child is one platform/destination pair parsed from that station's direction JSON, and its
 * arrival time is looked up in mapTrainArr. Web-service callbacks fill mapCrowd, mapTrainArr and
 * liftStatus and then call notifyDataSetChanged so the rows are rebuilt from those shared maps.
 * The public setters replace one piece of state each and trigger the same redraw. updateList
 * rebuilds StationList from the saved favourites.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.DrawableClickListener;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.obteza.smrtconnect.MRTStationInfoDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

/**
 * Group positions index StationList directly and child positions index the station's direction
 * array, so both kinds of id are just positions.
 */
public class FavouriteStationAdapter extends BaseExpandableListAdapter {
    /**
     * Holds TrainStation objects; updateList swaps in a new list rather than editing this one in
     * place.
     */
    public ArrayList StationList;
    Context context;
    Activity activity;
    /**
     * Keys are station codes in the form Helpers.getStationCode(code, "all") produces, and values
     * are status strings appended to "crowd_status" to find a mipmap icon; CrowdStatusListener
     * adds entries to whichever map is current.
     */
    private HashMap mapCrowd;
    /**
     * Keys are a bare platform id, or "Marina South Pier,<platform>" / "Marina Bay,<platform>";
     * the same scheme is written by TrainArrivalListener and read by getChildArrival.
     */
    HashMap mapTrainArr;
    /**
     * One slot per group position, written by the lift-status callback in getGroupView and read by
     * the Station Info menu entry; a slot stays null until its callback has run.
     */
    String[] liftStatus;
    SharedPreferences pref;
    private CrowdStatusListener crowdStatusListener;
    /**
     * Reassigned on every header bind, so it only ever points at the most recently bound header's
     * button; each click listener captures its own station instead.
     */
    ImageView btn_delete;
    Boolean is_edit = false;
    /**
     * While false, the group whose index matches the "position" preference shows a spinner (when
     * online) instead of an arrival time.
     */
    boolean isDataReceived = false;


    /**
     * The application context is used for inflation, resources and preferences, while the Activity
     * is kept for starting activities and the network check; liftStatus is sized from the list as
     * given here.
     */
    public FavouriteStationAdapter(Activity a, ArrayList list, HashMap mapTrainArr, HashMap mapCrowd) {
        activity = a;
        context = activity.getApplicationContext();
        StationList = list;
        this.mapTrainArr = mapTrainArr;
        crowdStatusListener = new CrowdStatusListener(context);
        this.mapCrowd = mapCrowd;
        liftStatus = new String[list.size()];
        pref = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Stores the caller's map reference and redraws, so children read arrivals from it on the next
     * bind.
     */
    public void changedata(HashMap mapTrainArr) {
        this.mapTrainArr = mapTrainArr;
        notifyDataSetChanged();
    }

    /**
     * Re-parses the station's direction collection into a JSONArray on every call and returns
     * {platform, to}; for an entry {"platform":"P1","to":"X"} the result is ["P1","X"], and any
     * JSON error yields null.
     */
    @Override
    public String[] getChild(int groupPosition, int childPosition) {
        // Returning platform and destination of the child at specific position from here..
        String[] direction = null;
        JSONArray jDirection = null;
        try {
            jDirection = new JSONArray(((TrainStation) StationList.get(groupPosition)).getDirection());
            direction = new String[]{jDirection.getJSONObject(childPosition).getString("platform"), jDirection.getJSONObject(childPosition).getString("to")};
            Timber.e("Platform --> " + direction[0] + "," + direction[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return direction;
    }

    /**
     * Builds the mapTrainArr key for a child and returns the cached TrainArrival or null; a null
     * map or unparseable child also gives null.
     */
    public Object getChildArrival(int groupPosition, int childPosition) {
        TrainStation group = (TrainStation) getGroup(groupPosition);
        String[] child = getChild(groupPosition, childPosition);
        if (mapTrainArr != null && child != null) {
            Timber.e("Arrival List --> " + mapTrainArr.toString());
            String key;
            // Substring match on the destination text, so "to" = "Marina South Pier" on platform
            // P1 looks up "Marina South Pier,P1", while any other destination uses just "P1".
            if (child[1].contains("Marina South Pier")) {
                key = "Marina South Pier," + child[0];
            } else if (child[1].contains("Marina Bay")) {
                key = "Marina Bay," + child[0];
            } else {
                key = child[0];
            }
            return mapTrainArr.get(key);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returning Child Id at specific position here..
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String[] child = getChild(groupPosition, childPosition);
        // A new holder per bind; the click listener below captures it so the refresh callback can
        // reach this exact row's views.
        final ChildViewHolder holder = new ChildViewHolder();
        // A fresh row is inflated every time, the recycled view is not reused
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.saved_station_layout, null);

        holder.last_stop = (TextView) convertView.findViewById(R.id.last_stop);
        holder.arrival_time_progress_bar = (ProgressBar) convertView.findViewById(R.id.arrival_time_progress_bar);
        holder.arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
        convertView.setTag(holder);

        if (child != null)
            holder.last_stop.setText(child[1]);
        // With no arrival map at all, the row keeps the inflated layout's default visibility for
        // text and spinner.
        if (mapTrainArr != null) {

            final TrainArrival arrival = (TrainArrival) getChildArrival(groupPosition, childPosition);
            // Only the group whose index equals the stored "position" string gets the loading
            // treatment; every other group shows whatever is already cached.
            if (pref.getString("position", "").equals(String.valueOf(groupPosition))) {
                if (!isDataReceived) {
                    // Offline, a blank time is shown instead of a spinner that would never be
                    // replaced.
                    if (!Helpers.isNetworkAvailable(activity)) {
                        holder.arrival_time_progress_bar.setVisibility(View.GONE);
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(""));

                    } else {
                        holder.arrival_time.setVisibility(View.GONE);
                        holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (arrival == null) {
                        if (arrival == null) {
                            holder.arrival_time.setVisibility(View.VISIBLE);
                            holder.arrival_time.setText(Html.fromHtml(""));
                            holder.arrival_time_progress_bar.setVisibility(View.GONE);
                        }
                    } else {
                        Timber.e("Arrival Time --> " + arrival.toString());
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        // "N/A" is shown as empty text; any other value is rendered as HTML
                        // markup.
                        if (arrival.getArrivalTime().equals("N/A")) {
                            holder.arrival_time.setText("");
                        } else {
                            holder.arrival_time.setText(Html.fromHtml(arrival.getArrivalTime()));
                        }
                        holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    }
                }
            } else {
                if (arrival == null) {
                    if (arrival == null) {
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(""));
                        holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    }

                } else {
                    Timber.e("Arrival Time --> " + arrival.toString());
                    holder.arrival_time.setVisibility(View.VISIBLE);
                    if (arrival.getArrivalTime().equals("N/A")) {
                        holder.arrival_time.setText("");
                    } else {
                        holder.arrival_time.setText(Html.fromHtml(arrival.getArrivalTime()));
                    }
                    holder.arrival_time_progress_bar.setVisibility(View.GONE);
                }

            }
        }

        // A tap logs an analytics event and, once data has arrived and this child has a cached
        // arrival, refetches timings for the whole station while showing this row's spinner.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainStation group = (TrainStation) getGroup(groupPosition);
                TrainArrival arrival = (TrainArrival) getChildArrival(groupPosition, childPosition);
                String[] child = getChild(groupPosition, childPosition);
                Map<String, String> p = new HashMap<String, String>();
                p.put("platform", "" + (child != null ? child[0] : null));
                p.put("station", "" + group.getName());
                FlurryHelper.logEvent("Arrival Times MRT timing click", p, false);


                // arrival can only be non-null when child was non-null (getChildArrival returns
                // null otherwise), so child[0] is safe to read here.
                if (isDataReceived && arrival != null) {
                    holder.arrival_time.setVisibility(View.GONE);
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    new WSHelper("Train Arrival").getTrainTiming(group.getName(), new TrainArrivalListener(context, child[0], holder));
                }
            }
        });


        // Runs after the arrival logic so it overrides it: a platform of "null" or "143" always
        // shows a blank time and no spinner.
        if (child != null && (child[0].equals("null") || child[0].equals("143"))) {
            holder.arrival_time.setVisibility(View.VISIBLE);
            holder.arrival_time.setText("");
            holder.arrival_time_progress_bar.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * One child per element of the station's direction collection.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Returning total number of Children in each category here..
        return ((TrainStation) StationList.get(groupPosition)).getDirection().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returning the station at this position
        return StationList.get(groupPosition);

    }

    @Override
    public int getGroupCount() {
        // Returning total number of categories(groups)
        return StationList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        //Returning category Id
        return groupPosition;
    }

    /**
     * Header views are reused from convertView, so every widget state below is set explicitly on
     * each bind.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        final TrainStation trainStation = (TrainStation) getGroup(groupPosition);
        if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.saved_station_header_layout, null);
        }

        TextView v = ((TextView) convertView.findViewById(R.id.station_name));
        v.setText(trainStation.getName());
        final ProgressBar prgBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
        // Hidden on each bind; this is also how a pending crowd request's spinner disappears once
        // the listener redraws.
        prgBar.setVisibility(View.GONE);
        // Cleared first, so a recycled header never keeps another station's crowd icon.
        v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Linear scan of the crowd map for this station's converted code; the first match sets the
        // icon by resource name, and getIdentifier returns 0 when no such mipmap exists, which
        // leaves no icon.
        if (mapCrowd != null) {

            Iterator iterator = mapCrowd.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                if (Helpers.getStationCode(((TrainStation) StationList.get(groupPosition)).getCode(), "all").equals(entry.getKey())) {
                    int id = context.getResources().getIdentifier("crowd_status" + entry.getValue(), "mipmap", context.getPackageName());
                    v.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
                    break;
                }
            }


            // Attached only when a crowd map exists; tapping the right-hand icon requests this
            // station's crowd status, shows the spinner and clears the icon until the listener's
            // redraw rebuilds it.
            v.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(v) {

                @Override
                public boolean onDrawableClick() {
                    Log.e("StationAdapter", "Drawable Right is Clicked");

                    WSHelper wsHelper = new WSHelper("EachCrowdStatus");
                    wsHelper.getEachStationCodeCrowdStatus(crowdStatusListener, Helpers.getStationCode(((TrainStation) StationList.get(groupPosition)).getCode(), "all"), false);
                    prgBar.setVisibility(View.VISIBLE);

                    v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    return true;
                }
            });

        }

        btn_delete = (ImageView) convertView.findViewById(R.id.delete);
        if (is_edit) {
            btn_delete.setVisibility(View.VISIBLE);
        } else {
            btn_delete.setVisibility(View.GONE);
        }
                btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Removal happens only if the name is still saved, but the list rebuild
                        // and the reload event are sent either way.
                        if (FavouriteHelper.getInstance(context).checkMrtStation(trainStation.getName())) {
                            FavouriteHelper.getInstance(context).deleteMrtStation(trainStation.getName());
                            Map<String, String> p = new HashMap<String, String>();
                            p.put("station", "" + trainStation.getName());
                            FlurryHelper.logEvent("delete button clicked", p, false);
                        }

                        // Rebuilds StationList from storage so the removed station's header
                        // disappears on the redraw.
                        updateList();
                        RxBus.publish("reload_nearbyfragment_event");
                    }
                });
        TextView station_info1 = (TextView) convertView.findViewById(R.id.station_code);
        TextView station_info2 = (TextView) convertView.findViewById(R.id.station_code2);
        TextView station_info3 = (TextView) convertView.findViewById(R.id.station_code3);
        // The code field may hold up to three comma-separated line codes, one badge each;
        // "NS1,EW24" splits into 2 and shows two badges, while four or more codes fall to default
        // and leave the badges as they were.
        String[] sc = trainStation.getCode().split(",");
        switch (sc.length) {
            case 3:
                station_info1.setText(sc[0]);
                station_info2.setText(sc[1]);
                station_info3.setText(sc[2]);
                station_info1.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[0]));
                station_info2.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[1]));
                station_info3.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[2]));
                station_info2.setVisibility(View.VISIBLE);
                station_info3.setVisibility(View.VISIBLE);
                break;
            case 2:
                station_info1.setText(sc[0]);
                station_info2.setText(sc[1]);
                station_info1.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[0]));
                station_info2.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[1]));
                station_info2.setVisibility(View.VISIBLE);
                station_info3.setVisibility(View.GONE);
                break;
            case 1:
                station_info1.setText(sc[0]);
                station_info1.setBackgroundResource(Helpers.getBackgroundImageForLine(sc[0]));
                station_info2.setVisibility(View.GONE);
                station_info3.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        ImageView more = (ImageView) convertView.findViewById(R.id.btn_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(context, view);
                // startsWith tests the whole code string, so only its first line code decides;
                // Bugis always gets popup_menu.
                if ((trainStation.getCode().startsWith("DT") || trainStation.getCode().startsWith("NE") || trainStation.getCode().startsWith("SE")
                        || trainStation.getCode().startsWith("SW") || trainStation.getCode().startsWith("PE")) && !trainStation.getName().equals("Bugis")) {

                    popup.getMenuInflater().inflate(R.menu.popup_menu2, popup.getMenu());

                } else {
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                }

                popup.show(); //showing popup menu
                // Registered right after show(), before the user can pick an item.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Route endpoints go to the default preferences: START fills the origin
                        // and blanks the destination, and END does the reverse; commit() writes
                        // synchronously before the activity is started.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        Intent i;
                        // Matches on the menu item's visible title, so these strings must equal
                        // the menu resource titles; any other title returns without starting an
                        // activity.
                        switch (item.getTitle().toString()) {
                            case "Set as START": {
                                Map<String, String> p = new HashMap<String, String>();
                                p.put("value", "Set as START");
                                FlurryHelper.logEvent("more button clicked", p, false);
                                Map<String, String> p2 = new HashMap<String, String>();
                                p2.put("origin", "" + trainStation.getName());
                                FlurryHelper.logEvent("Dialog Go button Clicked", p2, false);
                                editor.putString("origin", trainStation.getName());
                                editor.putString("originLat", String.valueOf(trainStation.getLat()));
                                editor.putString("originLng", String.valueOf(trainStation.getLng()));
                                editor.putString("originType", "mrt");
                                editor.putString("destination", "");
                                editor.putString("destinationLat", "");
                                editor.putString("destinationLng", "");
                                editor.putString("destinationType", "");
                                editor.commit();
                                i = new Intent(activity, RouteActivity.class);
                            }
                            break;
                            case "Set as END": {
                                Map<String, String> p = new HashMap<String, String>();
                                p.put("value", "Set as END");
                                FlurryHelper.logEvent("more button clicked", p, false);
                                Map<String, String> p2 = new HashMap<String, String>();
                                p2.put("destination", "" + trainStation.getName());
                                FlurryHelper.logEvent("Dialog Go button Clicked", p2, false);



                                editor.putString("origin", "");
                                editor.putString("originLat", "");
                                editor.putString("originLng", "");
                                editor.putString("originType", "");
                                editor.putString("destination", trainStation.getName());
                                editor.putString("destinationLat", String.valueOf(trainStation.getLat()));
                                editor.putString("destinationLng", String.valueOf(trainStation.getLng()));
                                editor.putString("destinationType", "mrt");
                                editor.commit();
                                i = new Intent(activity, RouteActivity.class);
                                // NO_HISTORY keeps this RouteActivity off the back stack once the
                                // user leaves it.
                                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }
                            break;
                            case "Station Info": {
                                Map<String, String> p = new HashMap<String, String>();
                                p.put("value", "Station Info");
                                FlurryHelper.logEvent("more button clicked", p, false);
                                i = new Intent(activity, MRTStationInfoDetailActivity.class);
                                i.putExtra("Title", trainStation.getName());
                                // Null when the lift-status callback for this position has not
                                // arrived yet.
                                i.putExtra("lift_status", liftStatus[groupPosition]);
                                i.putExtra("code", trainStation.getCode());
                            }
                            break;
                            default: {
                                return true;
                            }
                        }
                        activity.startActivity(i);
                        return true;
                    }
                });
            }
        });
        ImageView liftStatusImage = (ImageView) convertView.findViewById(R.id.ic_lift_status);

        ImageView imgIndicator = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
        imgIndicator.setSelected(isExpanded);
        // Hidden until the lift-status response below says otherwise.
        liftStatusImage.setVisibility(View.GONE);

        WSHelper wsHelper = new WSHelper("LiftStatusOfStations");
        // A request is sent on every header bind, passing the first two characters of the code as
        // the line prefix; codes shorter than two characters would throw here.
        wsHelper.getLiftStatusOfStationCode(trainStation.getName(), trainStation.getCode().substring(0, 2), new WSListener(activity.getApplicationContext()) {
            @Override
            public void onLiftStatusReceived(JSONObject jsonResponse) {
                super.onLiftStatusReceived(jsonResponse);
                try {
                    JSONArray jsonArray = jsonResponse.getJSONArray("results");

                    // Each result overwrites the slot and the icon, so the last entry in "results"
                    // decides what is shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getString("details").equalsIgnoreCase("")) {
                            liftStatus[groupPosition] = "";
                            liftStatusImage.setVisibility(View.GONE);
                        } else {
                            liftStatus[groupPosition] = jsonObject.getString("details");
                            liftStatusImage.setVisibility(View.VISIBLE);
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


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Despite the name, the argument decides visibility: true shows the delete buttons on the next
     * redraw.
     */
    public void hide_delete_btn(Boolean is_edit) {
        this.is_edit = is_edit;
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Switches child rows from the spinner state to showing cached arrivals and redraws.
     */
    public void setIsDataReceived(boolean isDataReceived) {
        this.isDataReceived = isDataReceived;
        this.notifyDataSetChanged();
    }

    /**
     * Set as the row tag, but child rows are rebuilt each time; it exists so TrainArrivalListener
     * can reach one row's views.
     */
    private static class ChildViewHolder {
        TextView last_stop;
        ProgressBar arrival_time_progress_bar;
        TextView arrival_time;
    }

    /**
     * One instance, created in the constructor, serves every header; each result is written into
     * mapCrowd (a code already present is overwritten), so it relies on mapCrowd being non-null.
     */
    private class CrowdStatusListener extends WSListener {

        public CrowdStatusListener(Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public void onEachStationCrowdStatusReceived(JSONObject jsonResponse, String code) {
            super.onEachStationCrowdStatusReceived(jsonResponse, code);
            Timber.e(jsonResponse.toString());
            Log.e("Crowd", code + " >> " + jsonResponse.toString());
            try {
                JSONArray jsonArray = jsonResponse.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String code_name = jsonObject.getString("code");
                    String status = jsonObject.getString("status");
                    Log.e("Crowd", code_name + " , " + status);
                    mapCrowd.put(code_name, status);
                }
                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // The redraw rebinds every header, which hides the spinner and restores any icon still
            // held in mapCrowd.
            Toast.makeText(FavouriteStationAdapter.this.context, "Error getting crowd status, please make sure you have internet connection.", Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

    /**
     * Bound to one tapped child: its platform filters the station-wide response and its holder has
     * the spinner switched off afterwards.
     */
    private class TrainArrivalListener extends WSListener {
        String platform;
        ChildViewHolder holder;

        public TrainArrivalListener(Context context, String platform, ChildViewHolder holder) {
            super(context);
            this.platform = platform;
            this.holder = holder;
        }

        @Override
        public void onTrainTimingReceived(JSONObject jsonArrivals) {
            Timber.e(jsonArrivals.toString());

            try {
                JSONArray jsonArray = jsonArrivals.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObj = jsonArray.getJSONObject(i);

                    // Only results for the tapped platform are cached; others in the same response
                    // are ignored.
                    if (jObj.getString("platform_ID").equals(platform)) {
                        TrainArrival arrival = new TrainArrival(jObj.getString("code"), jObj.getString("platform_ID"), jObj.getString("next_train_arr"), jObj.getString("mrt"), jObj.getString("subseq_train_arr"), jObj.getString("next_train_destination"), jObj.getString("subseq_train_destination"));

                        if (FavouriteStationAdapter.this.mapTrainArr != null) {
                            String nextTrainDest = jObj.getString("next_train_destination");
                            String subseqTrainDest = jObj.getString("subseq_train_destination");
                            // Mirrors getChildArrival's key scheme: next "Marina Bay" with
                            // subsequent "" or "Marina Bay" gives "Marina Bay,<id>", but next
                            // "Marina Bay" with subsequent "Marina South Pier" falls through to
                            // the bare id.
                            if (nextTrainDest.equals("Marina South Pier") && subseqTrainDest.equals("Marina South Pier")) {
                                FavouriteStationAdapter.this.mapTrainArr.put("Marina South Pier," + jObj.getString("platform_ID"), arrival);
                            } else if (nextTrainDest.equals("Marina Bay") && subseqTrainDest.equals("Marina Bay")) {
                                FavouriteStationAdapter.this.mapTrainArr.put("Marina Bay," + jObj.getString("platform_ID"), arrival);
                            } else if (nextTrainDest.equals("Marina South Pier") && subseqTrainDest.equals("")) {
                                FavouriteStationAdapter.this.mapTrainArr.put("Marina South Pier," + jObj.getString("platform_ID"), arrival);
                            } else if (nextTrainDest.equals("Marina Bay") && subseqTrainDest.equals("")) {
                                FavouriteStationAdapter.this.mapTrainArr.put("Marina Bay," + jObj.getString("platform_ID"), arrival);
                            } else
                                FavouriteStationAdapter.this.mapTrainArr.put(jObj.getString("platform_ID"), arrival);
                        }
                    }
                }

                // The redraw builds new rows from the updated map; the holder's views belong to
                // the row that was tapped.
                notifyDataSetChanged();
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_time.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // The redraw rebuilds child rows from the cached data, replacing the row whose spinner
            // was showing.
            Toast.makeText(FavouriteStationAdapter.this.context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

    public void show_delete_btn(Boolean is_edit) {
        this.is_edit = is_edit;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the crowd map reference used by header binds and by CrowdStatusListener.
     */
    public void updateCrowdData(HashMap map) {
        this.mapCrowd = map;
        notifyDataSetChanged();
    }

    /**
     * Goes through the saved favourite names in order and scans every known station for each, so
     * group order follows the favourites order and then code order within an interchange.
     */
    public void updateList() {
        try {
            FavouriteHelper favHelper = FavouriteHelper.getInstance(context);
            ArrayList selected_favourites = favHelper.getMrtStations();
            ArrayList new_list = new ArrayList();
            for (int i = 0; i < selected_favourites.size(); i++) {
                Iterator iterator = DataManager.trainStationList.iterator();
                while (iterator.hasNext()) {
                    TrainStation trainStation = (TrainStation) iterator.next();
                    if (trainStation.getName().equals(selected_favourites.get(i))) {
                        if (trainStation.getCode().contains(",")) {
                            // Interchange stations get one entry per line code
                            String[] multiple_stops = trainStation.getCode().split(",");
                            for (int j = 0; j < multiple_stops.length; j++) {
                                // Example: a code "A1,B2,C3" yields three clones with codes "A1",
                                // "B2" and "C3", each becoming its own group with a single badge.
                                TrainStation trainStation1 = (TrainStation) trainStation.clone();
                                trainStation1.setCode(multiple_stops[j]);
                                new_list.add(trainStation1);
                            }

                        } else {
                            new_list.add(trainStation);
                        }
                    }
                }
            }
            StationList = new_list;
            notifyDataSetChanged();
        } catch (Throwable throwable) {
            // sneakyThrow throws by itself; the throw keyword only satisfies the compiler's flow
            // check, and the original throwable propagates unchanged.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable (including checked ones) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original throwable is
        // thrown as is.
        throw (T) thrown;
    }
}
