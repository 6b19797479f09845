/*
 * Builds the list rows for the bus services at one bus stop. Each row shows the service number,
 * the terminating stop and the next two arrival times, colored by crowd level. The rows and their
 * order come from the route list stored under the stop id in mapBuses. Arrival data is read from
 * mapBusArr under the key "stopId,serviceNum". Tapping a row whose key is already present fetches
 * fresh timing for that one service through WSHelper; the listener writes the result back into
 * mapBusArr and calls notifyDataSetChanged, so getView redraws from the map. Tapping the service
 * number saves it to default shared preferences and opens BusRouteActivity.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.BusRouteActivity;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class BusArrivalTimeAdapter extends BaseAdapter {

    Context mContext;
    private String busStopId;
    /**
     * Raw map from bus stop id to an ArrayList<BusRoute>. getCount, getItem, getView and the row
     * click all cast and dereference the value for busStopId, so that id must have an entry.
     */
    HashMap mapBuses;
    boolean isDataReceived=false;
    SharedPreferences pref;
    /**
     * Assigned afresh on each tap of a service number, then used to save it.
     */
    SharedPreferences.Editor editor;
    /**
     * Arrival cache keyed "stopId,serviceNum" with BusArrival values. BusArrivalListener writes
     * into it, and changedata replaces it as a whole.
     */
    private HashMap mapBusArr;

    public BusArrivalTimeAdapter(String busStopId, HashMap mapBusArr, HashMap mapBuses, Context mContext) {
        this.busStopId = busStopId;
        this.mapBusArr = mapBusArr;
        this.mapBuses = mapBuses;
        this.mContext = mContext;
        // Default shared preferences, used here only to save the chosen service number.
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Swaps in the new map reference rather than merging it; every visible row then redraws from
     * the new entries.
     */
    public void changedata(HashMap mapBusArr) {
        this.mapBusArr = mapBusArr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row per route in the list stored for this stop.
        return ((ArrayList<BusRoute>) mapBuses.get(busStopId)).size();
    }

    @Override
    public BusRoute getItem(int i) {
        return ((ArrayList<BusRoute>) mapBuses.get(busStopId)).get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // Inflates and looks up the subviews only for a new row. A recycled row gets its cached
        // holder back from the view tag, so every field below must be reset on each bind.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.bus_arrival_time_popup_layout, viewGroup, false);
            viewHolder.txt_bus_no = view.findViewById(R.id.bus_no);
            viewHolder.txt_last_stop = view.findViewById(R.id.last_stop);
            viewHolder.arrival_time_progress_bar = view.findViewById(R.id.arrival_time_progress_bar);
            viewHolder.txt_arrival_time = view.findViewById(R.id.arrival_time);
            viewHolder.txt_sub_arrival_time = view.findViewById(R.id.sub_arrival_time);
            viewHolder.arrival_layout = view.findViewById(R.id.arrival_time_layout);
            viewHolder.llBusNo = view.findViewById(R.id.llBusNo);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Each bind starts in the loading state. Exactly one of the two branches below then runs,
        // because busArrival is either null or not, and that branch hides the spinner again.
        viewHolder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
        viewHolder.arrival_layout.setVisibility(View.GONE);
        BusRoute busService= ((ArrayList<BusRoute>)mapBuses.get(busStopId)).get(i);
        BusArrival busArrival=null;
        if (busService!=null) {
            viewHolder.txt_bus_no.setText(busService.getBusServiceNum());
            // Key example: stop "12345" and service "190" give "12345,190". This is the same
            // format the listener writes.
            busArrival=(BusArrival)mapBusArr.get(busStopId + "," + busService
                    .getBusServiceNum());
        }
        if (busArrival != null) {
            // The arrival record's own bus number replaces the route's number set above.
            viewHolder.txt_bus_no.setText(busArrival.getBusNo());
            viewHolder.txt_last_stop.setText(busArrival.getLastStop());
            String nextBus = busArrival.getNextBus();
            String subArrivalText= null;

            String arrivalText, coloredSubArrivalText;

            // The load string is mapped to crowd level "1" to "4" for the color. Any other value,
            // including "NA", falls through to "4"; for example, "Limited Standing" gives "3".
            if (busArrival.getNextBusLoad().equals("Seats Available")) {
                arrivalText = "<font color='" +  Helpers.getBusCrowdTextColor("1")  + "'>" + nextBus + "</font>" + "";

            } else if (busArrival.getNextBusLoad().equals("Standing Available")) {
                arrivalText = "<font color='" +  Helpers.getBusCrowdTextColor("2") + "'>" + nextBus + "</font>" + "";
            } else if (busArrival.getNextBusLoad().equals("Limited Standing")) {
                arrivalText = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + nextBus + "</font>" + "";
            } else {
                arrivalText = "<font color='" + Helpers.getBusCrowdTextColor("4")  + "'>" + nextBus + "</font>" + "";
            }

            // Special values such as "Arr" or "N/A" and the empty string are shown as they are,
            // while anything else gets a unit: "7" becomes "7 min". The next bus text is not given
            // this suffix.
            switch (busArrival.getSubSeqBus()) {
                case "Ar":
                case "Arr":
                case "N/A":
                case "":
                    subArrivalText = busArrival.getSubSeqBus();
                    break;
                default:
                    subArrivalText = busArrival.getSubSeqBus() + " min";
                    break;
            }

            if (busArrival.getSubSeqBusLoad().equals("Seats Available")) {
                coloredSubArrivalText = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" +subArrivalText+ "</font>";

            } else if (busArrival.getSubSeqBusLoad().equals("Standing Available")) {
                coloredSubArrivalText = "<font color='" + Helpers.getBusCrowdTextColor("2")+ "'>" + subArrivalText + "</font>";
            } else if (busArrival.getSubSeqBusLoad().equals("Limited Standing")) {
                coloredSubArrivalText = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" +subArrivalText + "</font>";
            } else {
                coloredSubArrivalText = "<font color='" +Helpers.getBusCrowdTextColor("4") + "'>" + subArrivalText + "</font>";
            }


            viewHolder.arrival_time_progress_bar.setVisibility(View.GONE);

            viewHolder.arrival_layout.setVisibility(View.VISIBLE);
            viewHolder.txt_arrival_time.setVisibility(View.VISIBLE);
            viewHolder.txt_arrival_time.setText(Html.fromHtml(arrivalText));
            // Only "true", in any case, shows the accessible icon. The icon is cleared
            // otherwise, because a recycled view may still carry it.
            if (busArrival.getNextBusAcc().equalsIgnoreCase("true"))
                viewHolder.txt_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
            else
                viewHolder.txt_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The leading " , " makes the second time read as a continuation of the first on the
            // same line.
            viewHolder.txt_sub_arrival_time.setText(Html.fromHtml(" , " + coloredSubArrivalText));
            if (busArrival.getSubSeqBusAcc().equalsIgnoreCase("true"))
                viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
            else
                viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // With no arrival data, only "N/A" is shown, and the last stop and both icons are cleared.
        if(busArrival==null){
            viewHolder.txt_last_stop.setText("");
            viewHolder.arrival_time_progress_bar.setVisibility(View.GONE);
            viewHolder.arrival_layout.setVisibility(View.VISIBLE);
            viewHolder.txt_arrival_time.setVisibility(View.GONE);
            viewHolder.txt_sub_arrival_time.setText(Html.fromHtml("N/A" ));
            viewHolder.txt_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        // Set onClick listener to each row's item
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new listener is attached on every bind, so it captures this bind's position i
                // and holder instead of those of an earlier row that used the view.
                HashMap<String, String> flurryParams= new HashMap<>();
                flurryParams.put("bus_no",viewHolder.txt_bus_no.getText().toString());
                flurryParams.put("bus_stop",busStopId);
                FlurryHelper.logEvent("Arrival Times bus timing click", flurryParams, false);
                // Looks up the route again at click time, using the captured position.
                BusRoute busRoute=((ArrayList<BusRoute>) mapBuses.get(busStopId)).get(i);
                String serviceNumber = busRoute.getBusServiceNum();

                // Only a service that already has a key in the map is refreshed; a key that holds
                // null still counts. Tapping a service that was never loaded does nothing.
                if (mapBusArr.containsKey(busStopId + ","+ serviceNumber )) {
                    viewHolder.arrival_layout.setVisibility(View.GONE);
                    viewHolder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    // A new request is made on each tap. The listener carries this row's holder so
                    // it can clear the spinner shown just above.
                    new WSHelper("Bus Arrival").getBusTimingForEachBus(busStopId, serviceNumber, new BusArrivalListener(mContext
                            , busStopId, serviceNumber, viewHolder));
                }
            }
        });

        // Save the selected service number and open its bus route
        viewHolder.llBusNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously, so the value is stored before startActivity runs.
                editor=pref.edit();
                editor.putString("service_num", viewHolder.txt_bus_no.getText().toString());
                editor.commit();
                Intent iBusRoute= new Intent(mContext, BusRouteActivity.class);
                // Needed because mContext may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                iBusRoute.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(iBusRoute);

            }
        });

        return view;
    }

    /**
     * Caches one row's subviews in the view tag, so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        TextView txt_bus_no, txt_arrival_time, txt_sub_arrival_time, txt_last_stop;
        ProgressBar arrival_time_progress_bar;
        LinearLayout arrival_layout,llBusNo;
    }

    /**
     * Handles the result of a single-service timing request. The id and service_num fields rebuild
     * the map key for the stop and service that were tapped.
     */
    private class BusArrivalListener extends WSListener {

        ViewHolder holder;
        String service_num, id;

        public BusArrivalListener(Context context, String id, String service_num, ViewHolder holder) {
            super(context);
            this.id = id;
            this.holder = holder;
            this.service_num = service_num;
        }

        @Override
        public void onBusTimingReceived(JSONObject busTiming) {
            Timber.e(busTiming.toString());
            try {
                // Each element of "results" overwrites busArrival, so only the last one is stored.
                // An empty array stores null under the key, and getView then shows that row as
                // "N/A".
                JSONArray jsonArray = busTiming.getJSONArray("results");
                BusArrival busArrival=null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // When a bus's accessibility is exactly "False", its load and accessibility
                    // are stored as "NA", which getView shows as color level "4" with no icon. For
                    // example, a next bus of "False" with a following bus of "True" keeps only the
                    // following bus's load and flag from the JSON.
                    if (jsonObject.getString("next_bus_accessibility").equals("False") && jsonObject.getString
                            ("subseq_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString
                                ("terminatingStop"), jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"), "NA", "NA", "NA", "NA");

                    } else if (jsonObject.getString("next_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString
                                ("terminatingStop"), jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"), "NA", jsonObject
                                .getString("subseq_bus_load"), "NA", jsonObject.getString("subseq_bus_accessibility"));

                    } else if (jsonObject.getString("subseq_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString
                                ("terminatingStop"), jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"), jsonObject
                                .getString("next_bus_load"), "NA", jsonObject.getString("next_bus_accessibility"), "NA");

                    } else {
                        busArrival = new BusArrival(jsonObject.getString("service_num"), jsonObject.getString
                                ("terminatingStop"), jsonObject.getString("next_bus"), jsonObject.getString("subseq_bus"), jsonObject
                                .getString("next_bus_load"), jsonObject.getString("subseq_bus_load"), jsonObject.getString
                                ("next_bus_accessibility"), jsonObject.getString("subseq_bus_accessibility"));

                    }
                }
                // Stores the result under the same key that getView reads, then triggers a redraw
                // of all rows.
                mapBusArr.put(id + "," + service_num , busArrival);
                notifyDataSetChanged();
                // Also resets the tapped row's holder directly, leaving the loading state.
                this.holder.arrival_time_progress_bar.setVisibility(View.GONE);
                this.holder.arrival_layout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                // On a parse error the map is left unchanged. The redraw rebinds the row from its
                // cached data, which clears the spinner.
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // On a request failure a short toast is shown, and the redraw restores the row from
            // the cached data.
            Toast.makeText(mContext, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the flag and redraws every row.
     */
    public void setIsDataReceived(Boolean boolIsDataReceived)
    {
        isDataReceived=boolIsDataReceived;
        this.notifyDataSetChanged();
    }

}
