/*
 * Shows the user's saved bus stops as an expandable list: each group is a BusStop from
 * favBusStopList, its children are the BusRoute entries that mapBuses holds under that stop's id,
 * and each child row draws the BusArrival that mapBusArr holds under the key "stopId,serviceNum".
 * Arrival data comes in two ways: changedata swaps in a whole map and sets isDataReceived, while
 * tapping a row fetches timing for one bus through WSHelper, and BusArrivalListener writes the
 * reply back into the same map before redrawing. Each group header can delete the stop, which
 * rebuilds the groups through updateList. It can also store the stop as a journey's start or end
 * in shared preferences and then open RouteActivity.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class FavouriteBusStopAdapter extends BaseExpandableListAdapter  {
    /**
     * Maps a bus stop id to the ArrayList of BusRoute serving it; getChild, getChildView and
     * getChildrenCount read it, and updateList adds entries but never removes keys.
     */
    HashMap mapBuses;
    public ArrayList favBusStopList;
    /**
     * Arrival lookup keyed by stop id and service number joined with a comma, e.g. stop "A" and
     * service "12" give "A,12"; replaced whole by changedata and updated one bus at a time by
     * BusArrivalListener.
     */
    HashMap mapBusArr;
    Activity activity;
    SharedPreferences.Editor editor;
    SharedPreferences pref;

    Context context;
    /**
     * Holds the last header view inflated in getGroupView; this class only writes it.
     */
    View  result;
    /**
     * When true, group headers show their delete button; set through hide_delete_btn and
     * show_delete_btn.
     */
    Boolean is_edit = false;
    /**
     * While false, rows in the group whose index matches the saved "position" preference show a
     * spinner or N/A instead of times, and row taps do not refresh.
     */
    boolean isDataReceived = false;


    public FavouriteBusStopAdapter(Activity act, ArrayList data, HashMap mapBuses, HashMap mapBusArr) {
        this.activity = act;
        // The application context is used for inflation and for starting BusRouteActivity, which
        // is why that intent needs FLAG_ACTIVITY_NEW_TASK.
        this.context = act.getApplicationContext();
        this.mapBuses = mapBuses;
        this.favBusStopList = data;
        this.mapBusArr = mapBusArr;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);

    }
    /**
     * Replaces the arrival map and marks data as received, so the waiting group switches from
     * spinner to times on the redraw.
     */
    public void changedata(HashMap mapBusArr){
        isDataReceived = true;
        this.mapBusArr = mapBusArr;
        notifyDataSetChanged();
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Resolves the group to its stop id, takes the route at childPosition, and returns the
        // arrival stored under "stopId,serviceNum", or null when none has been stored for that
        // service.
        BusStop busStop = (BusStop) getGroup(groupPosition);
        String busStopId = busStop.getBusStopId();

        BusRoute route = (BusRoute) ((ArrayList) mapBuses.get(busStopId)).get(childPosition);
        return mapBusArr.get(busStopId+","+route.getBusServiceNum());

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only unique within a group, since they are plain positions.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,final  int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        // A fresh layout is inflated on every call and the passed view is never reused, so the
        // holder always refers to the views just created.
        final ChildViewHolder holder = new ChildViewHolder();
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inf.inflate(R.layout.saved_bus_stop_layout, null);
        holder.bus_no = (TextView) view.findViewById(R.id.bus_no);
        holder.last_stop = (TextView) view.findViewById(R.id.last_stop);
        holder.arrival_time_progress_bar = (ProgressBar) view.findViewById(R.id.arrival_time_progress_bar);
        holder.arrival_layout = (LinearLayout) view.findViewById(R.id.arrival_time_layout);
        holder.arrival_time = (TextView) view.findViewById(R.id.arrival_time);
        holder.sub_arrival_time = (TextView) view.findViewById(R.id.sub_arrival_time);
        holder.llBusNo = (LinearLayout) view.findViewById(R.id.llBusNo);
        view.setTag(holder);
        BusStop busStop = (BusStop) getGroup(groupPosition);


        final String busStopId = busStop.getBusStopId();


        final BusRoute route = (BusRoute) ((ArrayList) mapBuses.get(busStopId)).get(childPosition);
        // The route's service number is shown first and is replaced by the arrival's own number
        // when an arrival is drawn.
        holder.bus_no.setText(route.getBusServiceNum());




        final BusArrival busArr = (BusArrival) getChild(groupPosition, childPosition);

        // Only the group whose index equals the saved "position" preference waits for data;
        // String.valueOf of an index is never empty, so with no stored preference every group
        // takes the else branch.
        if(pref.getString("position","").equals(String.valueOf(groupPosition))){
            // Clicked Item
            if(!isDataReceived){
                // Before data arrives, an offline device gets N/A at once instead of the spinner.
                if(!Helpers.isNetworkAvailable(activity)) {
                    holder.arrival_time_progress_bar.setVisibility(View.GONE);
                    holder.arrival_layout.setVisibility(View.VISIBLE);
                    holder.arrival_time.setVisibility(View.GONE);
                    holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 ); // remove bus icon
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
                }else {
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    holder.arrival_layout.setVisibility(View.GONE);
                }
            }else {
                    if(busArr!=null){
                        holder.bus_no.setText(busArr.getBusNo());
                        holder.last_stop.setText(busArr.getLastStop());

                        String nextBus = busArr.getNextBus();
                        // Load text picks a colour code: "Seats Available" gives 1, "Standing
                        // Available" 2, "Limited Standing" 3, and anything else gives 4, including
                        // the "NA" that BusArrivalListener stores when a bus's accessibility is
                        // "False".
                        if(busArr.getNextBusLoad().equals("Seats Available")){
                            nextBus= "<font color='"+Helpers.getBusCrowdTextColor("1")+"'>"+nextBus+"</font>";
                        }else if(busArr.getNextBusLoad().equals("Standing Available")){
                            nextBus= "<font color='"+Helpers.getBusCrowdTextColor("2")+"'>"+nextBus+"</font>";
                        }else if(busArr.getNextBusLoad().equals("Limited Standing")){
                            nextBus= "<font color='"+Helpers.getBusCrowdTextColor("3")+"'>"+nextBus+"</font>";
                        }else{
                            nextBus= "<font color='"+Helpers.getBusCrowdTextColor("4")+"'>"+nextBus+"</font>";
                        }


                        String subseqbus = busArr.getSubSeqBus();
                        // Numeric times get a unit while status words do not, so "5" becomes "5
                        // min" and "Arr" stays "Arr"; the next-bus text gets no suffix.
                        switch (subseqbus){
                            case "Arr": break;
                            case "Ar": break;
                            case "N/A": break;
                            case "": break;
                            default: subseqbus += " min";break;
                        }
                        if(busArr.getSubSeqBusLoad().equals("Seats Available")){
                            subseqbus= "<font color='"+Helpers.getBusCrowdTextColor("1")+"'>"+subseqbus+"</font>";
                        }else if(busArr.getSubSeqBusLoad().equals("Standing Available")){
                            subseqbus= "<font color='"+Helpers.getBusCrowdTextColor("2")+"'>"+subseqbus+"</font>";
                        }else if(busArr.getSubSeqBusLoad().equals("Limited Standing")){
                            subseqbus= "<font color='"+Helpers.getBusCrowdTextColor("3")+"'>"+subseqbus+"</font>";
                        }else{
                            subseqbus= "<font color='"+Helpers.getBusCrowdTextColor("4")+"'>"+subseqbus+"</font>";
                        }
                        holder.arrival_time_progress_bar.setVisibility(View.GONE);
                        holder.arrival_layout.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(nextBus));
                        // The icon is added only when the stored string is "true", in any case.
                        if(busArr.getNextBusAcc().equalsIgnoreCase("true")){
                            holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.mipmap.ic_bus_accessible, 0 );
                        }
                        // The subsequent time is prefixed with " , " so the row reads as "next ,
                        // subsequent".
                        holder.sub_arrival_time.setText(Html.fromHtml(" , "+subseqbus));
                        if(busArr.getSubSeqBusAcc().equalsIgnoreCase("true")){
                            holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.mipmap.ic_bus_accessible, 0 );
                        }

                    } else {
                        // A group whose data has arrived but that holds no arrival for this
                        // service hides the next-bus text and shows only N/A.
                        holder.arrival_time_progress_bar.setVisibility(View.GONE);
                        holder.arrival_layout.setVisibility(View.VISIBLE);
                        holder.arrival_time.setVisibility(View.GONE);
                        holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                        holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 ); // remove bus icon
                        holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
                    }
            }
        }else {
            // update time
            if (busArr != null) {

                // Groups other than the waiting one draw whatever arrival is stored, whatever the
                // value of isDataReceived, with the same load colours, minute suffix and
                // accessibility icons as above.
                holder.bus_no.setText(busArr.getBusNo());
                holder.last_stop.setText(busArr.getLastStop());

                String nextBus = busArr.getNextBus();
                if (busArr.getNextBusLoad().equals("Seats Available")) {
                    nextBus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + nextBus + "</font>";
                } else if (busArr.getNextBusLoad().equals("Standing Available")) {
                    nextBus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + nextBus + "</font>";
                } else if (busArr.getNextBusLoad().equals("Limited Standing")) {
                    nextBus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + nextBus + "</font>";
                } else {
                    nextBus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + nextBus + "</font>";
                }


                String subseqbus = busArr.getSubSeqBus();

                switch (subseqbus) {
                    case "Arr":
                        break;
                    case "Ar":
                        break;
                    case "N/A":
                        break;
                    case "":
                        break;
                    default:
                        subseqbus += " min";
                        break;
                }
                if (busArr.getSubSeqBusLoad().equals("Seats Available")) {
                    subseqbus = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + subseqbus + "</font>";
                } else if (busArr.getSubSeqBusLoad().equals("Standing Available")) {
                    subseqbus = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + subseqbus + "</font>";
                } else if (busArr.getSubSeqBusLoad().equals("Limited Standing")) {
                    subseqbus = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + subseqbus + "</font>";
                } else {
                    subseqbus = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + subseqbus + "</font>";
                }
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);
                holder.arrival_time.setText(Html.fromHtml(nextBus));
                if(busArr.getNextBusAcc().equalsIgnoreCase("true")){
                    holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.mipmap.ic_bus_accessible, 0 );
                }
                holder.sub_arrival_time.setText(Html.fromHtml(" , " + subseqbus));

                if(busArr.getSubSeqBusAcc().equalsIgnoreCase("true")){
                    holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.mipmap.ic_bus_accessible, 0 );
                }

            } else if (busArr == null) {
                // No stored arrival: the next-bus text is hidden and only N/A shows, with both
                // icons cleared.
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);
                holder.arrival_time.setVisibility(View.GONE);
                holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
                holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 ); // remove bus icon
                holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            }
        }



        // Tapping the bus number hands it to BusRouteActivity through the "service_num"
        // preference; commit writes it synchronously before the activity starts.
        holder.llBusNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor = pref.edit();
                // The text read here is the arrival's bus number when one was drawn, otherwise the
                // route's service number.
                editor.putString("service_num", holder.bus_no.getText().toString());
                editor.commit();
                Intent intent = new Intent(context,BusRouteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Tapping the row refreshes the timing for this one service.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service number is looked up again from mapBuses rather than taken from the
                // displayed text.
                final String service_no = ((BusRoute) ((ArrayList) mapBuses.get(busStopId)).get(childPosition)).getBusServiceNum();

                // Refreshing needs the first batch of data to have arrived and an entry already
                // stored for this service, so rows showing N/A because the entry is missing ignore
                // taps.
                if(isDataReceived&&mapBusArr.containsKey(busStopId+","+service_no)){
                    holder.arrival_layout.setVisibility(View.GONE);
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("bus_no","" + service_no);
                    parameter.put("bus_stop", "" + busStopId);
                    FlurryHelper.logEvent("Arrival Times bus timing click", parameter, false);
                    // The listener keeps this row's holder so it can hide the spinner and show the
                    // times layout when the reply arrives.
                    new WSHelper("Bus Arrival").getBusTimingForEachBus(busStopId, service_no, new BusArrivalListener(context, busStopId, service_no, holder));


                }
            }
        });
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        //pass the current group to get the children of this group only
        BusStop busStop = (BusStop) getGroup(groupPosition);
        // Returns 0 for a stop with no routes in mapBuses, which leaves that group empty instead
        // of failing on a null list.
        ArrayList<BusRoute> busRoutes = (ArrayList)mapBuses.get(busStop.getBusStopId());
        if(busRoutes!=null){
            return busRoutes.size();
        }else return 0;
    }
    @Override
    public Object getGroup(int groupPosition) {
        // Groups are read from favBusStopList, which updateList replaces with a new list.
        return this.favBusStopList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.favBusStopList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id comes from the stop id's hash, so with hasStableIds true an expanded stop
        // keeps its id when updateList reorders the groups.
        return ((BusStop) getGroup(groupPosition)).getBusStopId().hashCode();
    }
    /**
     * Bundles one child row's views so the click listeners and BusArrivalListener can change them
     * after getChildView has returned.
     */
    private static class ChildViewHolder {
        LinearLayout llBusNo,arrival_layout;
        TextView bus_no, last_stop,arrival_time,sub_arrival_time;
        ProgressBar arrival_time_progress_bar;

    }

    /**
     * Receives the single-bus timing request started by a row tap; id and service_num rebuild the
     * same map key getChild uses.
     */
    private class BusArrivalListener extends WSListener {

        String id;
        String service_num;
        ChildViewHolder holder;

        public BusArrivalListener(Context context,String _id,String _service_num,ChildViewHolder h) {
            super(context);
            id = _id;
            holder= h;
            service_num = _service_num;
        }

        @Override
        public void onBusTimingReceived(JSONObject json) {
            Timber.e(json.toString());
            BusArrival bus_arrival = null;
            try {
                JSONArray results = json.getJSONArray("results");
                // Each result overwrites bus_arrival, so only the last entry is kept; with an
                // empty results array null is stored and the row falls back to N/A.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject obj = results.getJSONObject(i);
                    // A side whose accessibility is "False" gets "NA" for both its load and
                    // accessibility, which later draws colour 4 and no icon; e.g. next "False" and
                    // subsequent "True" keep only the subsequent load and flag.
                    if (obj.getString("next_bus_accessibility").equals("False") && obj.getString("subseq_bus_accessibility").equals("False")) {
                        bus_arrival = new BusArrival(obj.getString("service_num"), obj.getString("terminatingStop"), obj.getString("next_bus"), obj.getString("subseq_bus"), "NA", "NA", "NA", "NA");
                    } else if (obj.getString("next_bus_accessibility").equals("False")) {
                        bus_arrival = new BusArrival(obj.getString("service_num"), obj.getString("terminatingStop"), obj.getString("next_bus"), obj.getString("subseq_bus"), "NA", obj.getString("subseq_bus_load"), "NA", obj.getString("subseq_bus_accessibility"));

                    } else if (obj.getString("subseq_bus_accessibility").equals("False")) {
                        bus_arrival = new BusArrival(obj.getString("service_num"), obj.getString("terminatingStop"), obj.getString("next_bus"), obj.getString("subseq_bus"), obj.getString("next_bus_load"), "NA", obj.getString("next_bus_accessibility"), "NA");

                    } else {
                        bus_arrival = new BusArrival(obj.getString("service_num"), obj.getString("terminatingStop"), obj.getString("next_bus"), obj.getString("subseq_bus"), obj.getString("next_bus_load"), obj.getString("subseq_bus_load"), obj.getString("next_bus_accessibility"), obj.getString("subseq_bus_accessibility"));

                    }
                }
                // Stored under the key getChild reads, so the following redraw rebuilds the row
                // from this arrival.
                mapBusArr.put(id+","+service_num,bus_arrival);
                notifyDataSetChanged();
                // The tapped row's spinner is hidden and its times layout shown again.
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                // On malformed JSON nothing is stored, and the redraw rebuilds the row from the
                // previously stored arrival.
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }


        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // Shows an error toast; the redraw rebuilds the child rows from the stored arrivals,
            // which clears the spinner the tap displayed.
            Toast.makeText(context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }

    }
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        final BusStop busstop = (BusStop)getGroup(groupPosition);
        // Header views are reused when the list passes one in, and only inflated when it does not.
        if (view == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.saved_bus_stop_header_layout, null);
            result=view;
        }
        ((TextView) view.findViewById(R.id.title)).setText(((BusStop) getGroup(groupPosition)).getDescription());
        ((TextView) view.findViewById(R.id.id)).setText(((BusStop) getGroup(groupPosition)).getBusStopId());
        ((TextView) view.findViewById(R.id.road_name)).setText(((BusStop) getGroup(groupPosition)).getRoad());
        final ImageView delete_btn =(ImageView) view.findViewById(R.id.delete);
        // The delete button is visible only in edit mode.
        delete_btn.setVisibility(is_edit? View.VISIBLE:View.GONE);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Deletes only when the stop is still saved as a favourite, so a repeat tap
                    // does nothing.
                    if( FavouriteHelper.getInstance(context).checkBusStop(busstop.getBusStopId())){
                        FavouriteHelper.getInstance(context).deleteBusStop(busstop.getBusStopId());
                        Map<String, String> parameter = new HashMap<>();
                        parameter.put("bus_stop", "" + busstop.getBusStopId());
                        FlurryHelper.logEvent("delete button clicked", parameter, false);

                        // The groups are rebuilt from the remaining favourites, then other screens
                        // are told through RxBus to reload.
                        updateList();
                        RxBus.publish("reload_nearbyfragment_event");
                }
            }
        });

        ImageView moreBtn = (ImageView) view.findViewById(R.id.btn_more);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built from the application context and anchored to the tapped
                // button.
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu2, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Menu items are matched by their displayed title, so a title that differs
                        // from these strings stores nothing.
                        switch (item.getTitle().toString()){
                            case "Set as START":
                                Map<String, String> parameter = new HashMap<>();
                                parameter.put("value", "Set as START");
                                FlurryHelper.logEvent("more button clicked", parameter, false);

                                Map<String, String> parameter1 = new HashMap<>();
                                parameter1.put("origin", ""+busstop.getDescription());
                                FlurryHelper.logEvent("Dialog Go button Clicked", parameter1, false);

                                // Setting a start stores the stop's name, coordinates and type
                                // "bus" and blanks the stored destination; the END case mirrors
                                // this by blanking the origin.
                                editor.putString("origin", busstop.getDescription());
                                editor.putString("originLat",String.valueOf(busstop.getLat()));
                                editor.putString("originLng",String.valueOf(busstop.getLng()));
                                editor.putString("originType","bus");
                                editor.putString("destination","");
                                editor.commit();
                                break;
                            case "Set as END":
                                Map<String, String> parameter2 = new HashMap<>();
                                parameter2.put("value", "Set as END");
                                FlurryHelper.logEvent("more button clicked", parameter2, false);
                                Map<String, String> parameter3= new HashMap<>();
                                parameter3.put("destination", ""+busstop.getDescription());
                                FlurryHelper.logEvent("Dialog Go button Clicked", parameter3, false);
                                editor.putString("origin", "");
                                editor.putString("destination", busstop.getDescription());
                                editor.putString("destinationLat",String.valueOf(busstop.getLat()));
                                editor.putString("destinationLng",String.valueOf(busstop.getLng()));
                                editor.putString("destinationType","bus");
                                editor.commit();
                                break;
                        }
                        // Runs after either case, and also for any menu title not matched above.
                        Intent intent = new Intent(activity, RouteActivity.class);
                        activity.startActivity(intent);
                        return true;
                    }
                });

            }
        });


        ImageView imageView= (ImageView) view.findViewById(R.id.ivGroupIndicator);
        // The group indicator's selected state follows expansion, letting its drawable change
        // between open and closed.
        imageView.setSelected(isExpanded);
        notifyDataSetChanged();
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // True because group ids come from stop ids instead of positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children are not selectable for any position; taps are handled by the click listeners
        // set in getChildView.
        return false;
    }
    /**
     * Sets is_edit to the argument, exactly as show_delete_btn does, so the argument alone decides
     * whether delete buttons show.
     */
    public void hide_delete_btn(Boolean update){
        // Hide delete button
        is_edit = update;
        notifyDataSetChanged();
    }
    /**
     * Sets is_edit to the argument and redraws so every header updates its delete button.
     */
    public void show_delete_btn(Boolean update){
        is_edit = update;

        notifyDataSetChanged();
    }

    public void updateList(){
        // For each saved stop code in order, scans DataManager.busStopList, stores the matching
        // stop's filtered routes in mapBuses and appends the stop; codes with no match are
        // dropped, and the result keeps the saved order.
        ArrayList<String> codes = FavouriteHelper.getInstance(context).getBusStops();
        ArrayList<BusStop> data = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            for (BusStop bs : DataManager.busStopList) {
                if (bs.getBusStopId().equals(codes.get(i)) ) {
                    ArrayList<BusRoute> routes = DataManager.getBusesAtBusStopForDuplicateFiltered(bs.getBusStopId());
                    mapBuses.put(bs.getBusStopId(), routes);
                    data.add(bs);
                }
            }
        }
        // The adapter now holds its own list, no longer the list passed to the constructor.
        favBusStopList = data;
        notifyDataSetChanged();
    }

    /**
     * Lets the caller reset the flag, e.g. to false so the waiting group shows its spinner again
     * until changedata delivers new arrivals.
     */
    public void setIsDataReceived(boolean isDataReceived){
        this.isDataReceived = isDataReceived;
        notifyDataSetChanged();
    }

}
