/*
 * Feeds an expandable list in which each group is a bus stop and each child is one bus service at
 * it, showing arrival times cached in a map keyed "busStopId,serviceNum". Groups come from
 * favBusStopList, a stop's services come from mapBuses by stop id, and getChild joins the two to
 * find the cached BusArrival. A "position" preference and the isDataReceived flag decide whether
 * the chosen group shows a spinner, "N/A" or cached times. Tapping a child's times refetches that
 * one service through WSHelper, and BusArrivalListener stores the result and rebinds. Group rows
 * toggle favourites and can save the stop as a route origin or destination.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.BusRouteActivity;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

/**
 * Keeps references to the caller's list and maps rather than copies. Arrivals written by
 * BusArrivalListener therefore land in the same map the caller passed in, until changedata swaps
 * in another.
 */
public class SearchBusStopAdapter extends BaseExpandableListAdapter {

    /**
     * Application context taken from the activity. Used for inflation, preferences, toasts, the
     * favourite helper and the BusRouteActivity launch.
     */
    Context context;
    /**
     * Group source. Each element is cast to BusStop in getGroup, and an element's index is both
     * its group id and the value matched against the "position" preference.
     */
    private ArrayList favBusStopList;

    //HashMap for services
    private HashMap mapBuses;

    //HashMap of <BusArrival> keyed by "busStopId,serviceNum" for showing bus information
    private HashMap mapBusArr;

    View result;

    /**
     * While false, the preference-selected group shows a spinner when online or "N/A" when
     * offline, even if times are cached. It also blocks tap-to-refresh on every child in every
     * group, not only the selected one.
     */
    boolean isDataReceived = false;
    /**
     * Default shared preferences. Read for "position" on each child bind and written with
     * "service_num" on a bus number tap.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Used for the network check and to start RouteActivity, which runs from the activity rather
     * than from the application context.
     */
    Activity activity;

    /**
     * The activity must be non-null because its application context is taken at once. Later
     * lookups cast without checks, so mapBuses must hold an ArrayList of BusRoute per stop id and
     * mapBusArr must hold BusArrival values.
     */
    public SearchBusStopAdapter(Activity activity, ArrayList favBusStopList, HashMap mapBuses,HashMap mapBusArr){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.mapBuses = mapBuses;
        this.favBusStopList = favBusStopList;
        this.mapBusArr = mapBusArr;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Swaps in a new arrival map and rebinds every visible row. Responses that arrive later are
     * written into this new map, because BusArrivalListener reads the field only when the response
     * comes in.
     */
    public void changedata(HashMap mapBusArr) {
        this.mapBusArr = mapBusArr;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the child in two steps: the group's stop id selects the service list in
        // mapBuses, and the BusRoute at childPosition supplies the service number. For stop
        // "12345" and service "10" the key is "12345,10". A key with no entry yields null, which
        // getChildView renders as "N/A".
        BusStop favouriteBusStop = (BusStop) getGroup(groupPosition);
        String busStopId = favouriteBusStop.getBusStopId();
        ArrayList service_num_list = (ArrayList) mapBuses.get(busStopId);
        BusRoute b = (BusRoute) service_num_list.get(childPosition);
        return mapBusArr.get(busStopId+","+b.getBusServiceNum());
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group. The base adapter combines them with the
        // group id, so they may repeat across groups.
        return childPosition;
    }

    /**
     * Binds one service row into one of three states: spinner, times, or "N/A". The state depends
     * on whether this is the preference-selected group, on isDataReceived, on network
     * availability, and on whether an arrival is cached. Click listeners are set again on every
     * bind because a recycled row must act for its new position.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final ChildViewHolder holder;

        // A freshly inflated row starts in the loading state. Every branch below then sets the
        // spinner and layout visibility again, so a recycled row never keeps its old state.
        if (convertView == null) {
            holder = new ChildViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_bus_stop_layout, null);

            holder.bus_no = (TextView) convertView.findViewById(R.id.bus_no);
            holder.last_stop = (TextView) convertView.findViewById(R.id.last_stop);

            holder.arrival_time_progress_bar = (ProgressBar) convertView.findViewById(R.id.arrival_time_progress_bar);

            holder.arrival_layout = (LinearLayout) convertView.findViewById(R.id.arrival_time_layout);
            holder.arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
            holder.sub_arrival_time = (TextView) convertView.findViewById(R.id.sub_arrival_time);

            holder.llBusNo = (LinearLayout) convertView.findViewById(R.id.llBusNo);

            holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
            holder.arrival_layout.setVisibility(View.GONE);

            // The holder is kept in the view tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);

        }else{
            holder = (ChildViewHolder)convertView.getTag();
        }

        BusStop favouriteBusStop = (BusStop) getGroup(groupPosition);
        String busStopId = favouriteBusStop.getBusStopId();
        ArrayList service_num_list = (ArrayList) mapBuses.get(busStopId);
        // The service list here is not null, since the list only asks for children below
        // getChildrenCount, which is 0 for a stop with no list.
        BusRoute b = (BusRoute) service_num_list.get(childPosition);

        // Shows the route's service number first, so the row is labelled even without arrival
        // data, and clears the last stop a recycled row may still show. Arrival data, when
        // present, overwrites both.
        holder.bus_no.setText(b.getBusServiceNum());
        holder.last_stop.setText("");

        // Null when the map has no entry for this stop and service.
        BusArrival busArrival_obj = (BusArrival) getChild(groupPosition, childPosition);
        // Only the group whose index equals this stored string takes the branch below. With the
        // default "" no group matches, so every group goes to the else branch. For example, "2"
        // selects the third group.
        String selectPosition = pref.getString("position", "");
        if (selectPosition.equals(String.valueOf(groupPosition))) {

            // Until isDataReceived is set, the selected group shows no cached times, even when the
            // map already holds an entry.
            if (isDataReceived) {
                if (busArrival_obj != null) {

                    holder.bus_no.setText(busArrival_obj.getBusNo());
                    holder.last_stop.setText(busArrival_obj.getLastStop());

                    String nextBus = busArrival_obj.getNextBus();
                    String resNextBus;
                    // The load text picks a colour code for Helpers.getBusCrowdTextColor: "Seats
                    // Available" gives 1, "Standing Available" 2, "Limited Standing" 3, and
                    // anything else 4. The fallback also covers the "NA" that BusArrivalListener
                    // stores for a bus whose accessibility is "False". Matching is exact and
                    // case-sensitive.
                    if(busArrival_obj.getNextBusLoad().equals("Seats Available")){
                        resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + nextBus + "</font>";
                    }else if(busArrival_obj.getNextBusLoad().equals("Standing Available")){
                        resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + nextBus + "</font>";
                    }else if(busArrival_obj.getNextBusLoad().equals("Limited Standing")){
                        resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + nextBus + "</font>";
                    }else{
                        resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + nextBus + "</font>";
                    }

                    // Only the second bus gets a " min" suffix, so "7" becomes "7 min", while "",
                    // "Arr", "Ar" and "N/A" pass through unchanged. The next-bus value is shown
                    // exactly as received.
                    String subSeqBus = busArrival_obj.getSubSeqBus();
                    switch (subSeqBus) {
                        case "":
                        case "Arr":
                        case "Ar":
                        case "N/A":
                            break;
                        default:
                            subSeqBus = subSeqBus + " min";
                    }

                    // Same colour mapping as above, applied to the second bus's load.
                    String resSubSeqBus;
                    if(busArrival_obj.getSubSeqBusLoad().equals("Seats Available")){
                        resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + subSeqBus + "</font>";
                    }else if(busArrival_obj.getSubSeqBusLoad().equals("Standing Available")){
                        resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + subSeqBus + "</font>";
                    }else if(busArrival_obj.getSubSeqBusLoad().equals("Limited Standing")){
                        resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + subSeqBus + "</font>";
                    }else{
                        resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + subSeqBus + "</font>";
                    }

                    // Leaves the loading state. arrival_time is shown again explicitly because the
                    // "N/A" branches hide it and this row may be recycled from one of them.
                    holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    holder.arrival_layout.setVisibility(View.VISIBLE);
                    holder.arrival_time.setVisibility(View.VISIBLE);

                    // Rendered as HTML so the font tag colours the time.
                    holder.arrival_time.setText(Html.fromHtml(resNextBus));

                    // "true" in any case shows the icon. Any other value, including "NA", clears
                    // the icon. Clearing it matters because recycled rows may still carry
                    // it.
                    if (busArrival_obj.getNextBusAcc().equalsIgnoreCase("true"))
                        holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
                    else
                        holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    // The leading " , " separates the second time from the first, so the row reads
                    // for example "3" followed by " , 12 min".
                    holder.sub_arrival_time.setText(Html.fromHtml(" , " + resSubSeqBus));
                    if (busArrival_obj.getSubSeqBusAcc().equalsIgnoreCase("true"))
                        holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
                    else
                        holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    // No cached arrival: arrival_time is hidden and sub_arrival_time alone shows
                    // "N/A". Both icons are cleared so a recycled row drops any accessibility
                    // icon.
                    holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    holder.arrival_layout.setVisibility(View.VISIBLE);
                    holder.arrival_time.setVisibility(View.GONE);
                    holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }else{
                // Online, the spinner stays until setIsDataReceived(true) rebinds. Offline, the
                // row shows "N/A" at once instead of spinning.
                if(Helpers.isNetworkAvailable(activity)) {
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    holder.arrival_layout.setVisibility(View.GONE);
                }

                else{
                    holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    holder.arrival_layout.setVisibility(View.VISIBLE);
                    holder.arrival_time.setVisibility(View.GONE);
                    holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }
        else{
            // Groups other than the selected one show whatever the map holds, whatever the value
            // of isDataReceived. The rendering matches the selected group's.
            if(busArrival_obj != null) {
                holder.bus_no.setText(busArrival_obj.getBusNo());
                holder.last_stop.setText(busArrival_obj.getLastStop());

                String nextBus = busArrival_obj.getNextBus();
                String resNextBus;
                if(busArrival_obj.getNextBusLoad().equals("Seats Available")){
                    resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + nextBus + "</font>";
                }else if(busArrival_obj.getNextBusLoad().equals("Standing Available")){
                    resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + nextBus + "</font>";
                }else if(busArrival_obj.getNextBusLoad().equals("Limited Standing")){
                    resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + nextBus + "</font>";
                }else{
                    resNextBus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + nextBus + "</font>";
                }

                String subSeqBus = busArrival_obj.getSubSeqBus();
                switch (subSeqBus) {
                    case "":
                    case "Arr":
                    case "Ar":
                    case "N/A":
                        break;
                    default:
                        subSeqBus = subSeqBus + " min";
                }

                String resSubSeqBus;
                if(busArrival_obj.getSubSeqBusLoad().equals("Seats Available")){
                    resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + subSeqBus + "</font>";
                }else if(busArrival_obj.getSubSeqBusLoad().equals("Standing Available")){
                    resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + subSeqBus + "</font>";
                }else if(busArrival_obj.getSubSeqBusLoad().equals("Limited Standing")){
                    resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + subSeqBus + "</font>";
                }else{
                    resSubSeqBus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + subSeqBus + "</font>";
                }

                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);
                holder.arrival_time.setVisibility(View.VISIBLE);
                holder.arrival_time.setText(Html.fromHtml(resNextBus));

                if (busArrival_obj.getNextBusAcc().equalsIgnoreCase("true"))
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
                else
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                holder.sub_arrival_time.setText(Html.fromHtml(" , " + resSubSeqBus));
                if (busArrival_obj.getSubSeqBusAcc().equalsIgnoreCase("true"))
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
                else
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }else{
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);
                holder.arrival_time.setVisibility(View.GONE);
                holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Tapping the times refetches this one service. Group and child are read again at click
        // time. Nothing happens until isDataReceived is true and an arrival is cached, so rows
        // showing "N/A" or the spinner cannot be refreshed this way.
        holder.arrival_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BusStop favouriteBusStop = (BusStop) getGroup(groupPosition);
                String busStopId = favouriteBusStop.getBusStopId();

                BusArrival busArrival_obj = (BusArrival) getChild(groupPosition, childPosition);

                if (isDataReceived && busArrival_obj != null) {

                    // Shows the spinner while the request runs. The rebind after a response or an
                    // error replaces it.
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    holder.arrival_layout.setVisibility(View.GONE);

                    ArrayList service_num_list = (ArrayList) mapBuses.get(busStopId);
                    BusRoute b = (BusRoute) service_num_list.get(childPosition);
                    String service_num = b.getBusServiceNum();

                    HashMap<String, String> dataMap = new HashMap<>();
                    dataMap.put("bus_no", service_num + "");
                    dataMap.put("bus_stop", busStopId + "");
                    // Analytics event carrying the tapped service and stop.
                    FlurryHelper.logEvent("Arrival Times bus timing click", dataMap, false);

                    WSHelper helper = new WSHelper("Bus Arrival");
                    // The listener keeps the stop id and service number, so the response is stored
                    // under the same "busStopId,serviceNum" key the rows read.
                    helper.getBusTimingForEachBus(busStopId, service_num, new BusArrivalListener(context, busStopId, service_num, holder));
                }
            }
        });

        // A bus number tap passes the displayed service number to BusRouteActivity through the
        // "service_num" preference. The text is the arrival's getBusNo when an arrival was bound,
        // otherwise the route's service number.
        holder.llBusNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editor = pref.edit();
                editor.putString("service_num", holder.bus_no.getText().toString());
                // commit writes synchronously, so the value is stored before startActivity runs.
                editor.commit();

                Intent intent = new Intent(context,BusRouteActivity.class);
                // Needed because context is the application context, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Returns 0 for a stop with no entry in mapBuses. This keeps getChild and getChildView from
     * ever reaching a null service list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        BusStop favouriteBusStop = (BusStop) getGroup(groupPosition);
        String locationid = favouriteBusStop.getBusStopId();

        ArrayList service_num_list = (ArrayList) mapBuses.get(locationid);
        if(service_num_list!=null)
            return service_num_list.size();
        else return 0;
    }


    /**
     * Caches a child row's views, one instance per inflated row, stored in its tag.
     * BusArrivalListener also holds one so it can unhide the times after a fetch.
     */
    private static class ChildViewHolder {
        TextView bus_no;
        TextView last_stop;
        TextView arrival_time;
        TextView sub_arrival_time;
        ProgressBar arrival_time_progress_bar;
        LinearLayout arrival_layout;
        LinearLayout llBusNo;
    }


    @Override
    public Object getGroup(int groupPosition) {
        return favBusStopList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return favBusStopList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a stop header: name, id and road, a favourite toggle, a journey-planning popup and the
     * expand indicator. No holder is kept, so views are looked up on every bind. Click listeners
     * are reset each time and capture the stop for this position.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        final BusStop busstop = (BusStop) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_bus_stop_header_layout, null);

            result = convertView;
        }

        TextView busStopDescTextView = (TextView) convertView.findViewById(butterknife.R.id.title);
        busStopDescTextView.setText(busstop.getDescription());


        TextView busStoptextView = (TextView) convertView.findViewById(R.id.id);
        busStoptextView.setText(busstop.getBusStopId());

        TextView roadtextView = (TextView) convertView.findViewById(R.id.road_name);
        roadtextView.setText(busstop.getRoad());

        final ImageView btnFavourite = (ImageView) convertView.findViewById(R.id.btn_fav);
        btnFavourite.setVisibility(View.VISIBLE);
        // The icon follows FavouriteHelper's saved state: ic_save_ro when the stop is saved,
        // ic_save otherwise.
        btnFavourite.setImageResource(FavouriteHelper.getInstance(context)
                .checkBusStop(busstop.getBusStopId()) ? R.mipmap.ic_save_ro : R.mipmap.ic_save);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, String> dataMaps = new HashMap<>();

                // Toggles the saved state. Only the save path logs an analytics event.
                if (FavouriteHelper.getInstance(context).checkBusStop(busstop.getBusStopId())){
                    FavouriteHelper.getInstance(context).deleteBusStop(busstop.getBusStopId());
                    btnFavourite.setImageResource(R.mipmap.ic_save_ro);
                }else{
                    dataMaps.put("bus_stop", busstop.getBusStopId() + "");
                    FlurryHelper.logEvent("favourite button Clicked", dataMaps, false);
                    FavouriteHelper.getInstance(context).saveBusStop(busstop.getBusStopId());
                    btnFavourite.setImageResource(R.mipmap.ic_save);
                }

                // The rebind runs getGroupView again, which sets the icon from FavouriteHelper's
                // current state. RxBus then publishes "favourite_event" to its subscribers.
                notifyDataSetChanged();
                RxBus.publish("favourite_event");
            }
        });

        final ImageView btnMore = (ImageView) convertView.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The popup is built on each tap from popup_menu2. Items are told apart by title
                // text, not by id.
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenuInflater().inflate(R.menu.popup_menu2, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = _preferences.edit();

                        HashMap<String, String> dataMaps = new HashMap<>();

                        switch (item.getTitle().toString()) {
                            case "Set as START":
                                dataMaps.put("value", "Set as START");
                                FlurryHelper.logEvent("more button clicked", dataMaps, false);

                                dataMaps = new HashMap<>();
                                dataMaps.put("origin", busstop.getDescription() + "");
                                FlurryHelper.logEvent("Dialog Go button Clicked", dataMaps, false);

                                // Stores the stop as the journey origin, with coordinates as
                                // strings and type "bus", and clears the destination name.
                                editor.putString("origin", busstop.getDescription());
                                editor.putString("originLat", String.valueOf(busstop.getLat()));
                                editor.putString("originLng", String.valueOf(busstop.getLng()));
                                editor.putString("originType", "bus");
                                editor.putString("destination", "");
                                editor.commit();
                                break;

                            case "Set as END":
                                dataMaps.put("value", "Set as END");
                                FlurryHelper.logEvent("more button clicked", dataMaps, false);

                                dataMaps = new HashMap<>();
                                dataMaps.put("destination", busstop.getDescription() + "");
                                FlurryHelper.logEvent("Dialog Go button Clicked", dataMaps, false);

                                // Mirror of the START case: clears the origin name and stores this
                                // stop as the destination.
                                editor.putString("origin", "");
                                editor.putString("destination", busstop.getDescription());
                                editor.putString("destinationLat", String.valueOf(busstop.getLat()));
                                editor.putString("destinationLng", String.valueOf(busstop.getLng()));
                                editor.putString("destinationType", "bus");
                                editor.commit();
                                break;

                            default:
                                break;
                        }

                        // RouteActivity opens for any item, including titles that match neither
                        // case. It is started from the activity, so no new-task flag is needed.
                        Intent intent = new Intent(activity, RouteActivity.class);
                        activity.startActivity(intent);
                        return true;

                    }
                });
            }
        });

        ImageView ivGroupIndicator = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
        // The selected state follows isExpanded on every bind, so a state-aware drawable can show
        // the group as open or closed.
        ivGroupIndicator.setSelected(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Children are not selectable as list items. Taps reach them only through the row's own click
     * listeners.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Flips the gate used by the selected group and by tap-to-refresh, then rebinds every visible
     * row so spinners give way to times or "N/A".
     */
    public void setIsDataReceived(Boolean isDataReceived) {
        this.isDataReceived = isDataReceived;
        notifyDataSetChanged();
    }

    /**
     * Handles one single-service timing request started from a row tap. Each tap creates a new
     * instance holding the key parts and the holder of the tapped row.
     */
    private class BusArrivalListener extends WSListener {
        String id;
        String service_num;
        ChildViewHolder holder;

        public BusArrivalListener(Context context, String id, String service_num, ChildViewHolder holder) {
            super(context);
            this.id = id;
            this.holder = holder;
            this.service_num = service_num;
        }

        @Override
        public void onBusTimingReceived(JSONObject response) {

            // Logs the full response at error level.
            Timber.e(response.toString());

            try {

                // Expects a "results" array. A missing key or field throws JSONException and goes
                // to the catch.
                JSONArray json = response.getJSONArray("results");
                BusArrival busArrivalObj = null;

                // Each entry replaces busArrivalObj, so only the last entry in "results" is
                // stored. An empty array leaves it null, which the rows render as "N/A".
                for (int k = 0; k < json.length(); k++) {
                    JSONObject jsonObject = json.getJSONObject(k);

                    // Where a bus's accessibility is exactly "False", its load and accessibility
                    // are passed as "NA", which renders in colour code 4 with no icon. The four
                    // branches cover both buses "False", only the next, only the second, and
                    // neither.
                    if (jsonObject.getString("next_bus_accessibility").equals("False") && jsonObject.getString("subseq_bus_accessibility").equals("False")) {
                        busArrivalObj = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString("terminatingStop"), jsonObject.getString("operator"),
                                jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"),
                                "NA", "NA", "NA", "NA");
                    } else {
                        if (jsonObject.getString("next_bus_accessibility").equals("False")) {
                            busArrivalObj = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString("terminatingStop"), jsonObject.getString("operator"),
                                    jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"),
                                    "NA", jsonObject.getString("subseq_bus_load"), "NA", jsonObject.getString("subseq_bus_accessibility"));
                        } else if (jsonObject.getString("subseq_bus_accessibility").equals("False")) {
                            busArrivalObj = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString("terminatingStop"), jsonObject.getString("operator"),
                                    jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"),
                                    jsonObject.getString("next_bus_load"), "NA", jsonObject.getString("next_bus_accessibility"), "NA");
                        } else {
                            busArrivalObj = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString("terminatingStop"), jsonObject.getString("operator"),
                                    jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"),
                                    jsonObject.getString("next_bus_load"), jsonObject.getString("subseq_bus_load"), jsonObject.getString("next_bus_accessibility"), jsonObject.getString("subseq_bus_accessibility"));
                        }
                    }
                }

                // Writes into the map getChild reads, under the same key form, then rebinds so the
                // row shows the new times.
                mapBusArr.put(id + "," + service_num, busArrivalObj);
                notifyDataSetChanged();

                // Unhides the times on the holder captured at tap time, which the click handler
                // hid.
                holder.arrival_layout.setVisibility(View.VISIBLE);
                holder.arrival_time.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                // On a parse error the map is left unchanged. As on a request error, the rebind
                // puts the cached value back in place of the loading state.
                e.printStackTrace();
                Toast.makeText(context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }

        /**
         * Shows the same toast as a parse failure and rebinds. The map keeps its previous entry
         * for this key.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }
}
