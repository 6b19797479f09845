/*
 * Shows a list of saved bus routes, each with its stop, service number and its next two arrival
 * times. Each row is a String[] holding the stop id at index 0, the service number at 1 and the
 * last stop text at 2. Arrival data lives in a shared map keyed "stop,service", for example
 * "12345,36". getView reads that map; a row tap asks WSHelper for fresh timings, and
 * BusArrivalListener writes the result back into the map and redraws. Delete buttons show only in
 * edit mode, and a delete reloads the rows from FavouriteHelper.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.BusRouteActivity;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class FavouriteBusAdapter extends BaseAdapter {

    SharedPreferences pref;
    /**
     * Arrival data keyed by stop id and service number joined with a comma. getView reads it and
     * BusArrivalListener writes to it, and changedata can replace it as a whole.
     */
    private HashMap mapBusArr;
    /**
     * Raw list whose elements are cast to String[] in getItem, so any other element type fails
     * with ClassCastException when its row is bound.
     */
    ArrayList busRoutesList;
    Context mContext;
    SharedPreferences.Editor editor;
    boolean isDataReceived = false;
    /**
     * Decides whether each bound row shows its delete button. Only hide_delete_btn and
     * show_delete_btn change it, and each of them redraws the list.
     */
    Boolean is_edit = false;
    private String key = "";

    public FavouriteBusAdapter(ArrayList busRoutesList, HashMap mapBusArr, Context mContext) {
        super();
        this.mapBusArr = mapBusArr;
        this.busRoutesList = busRoutesList;
        this.mContext = mContext;
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Swaps in a new arrival map and redraws the list. The route list is left unchanged.
     */
    public void changedata(HashMap data) {
        mapBusArr = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return busRoutesList.size();
    }

    @Override
    public String[] getItem(int position) {
        return (String[]) busRoutesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0 here, so the id cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        BusArrival nextArrivalTime = null;
        FavouriteBusAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new FavouriteBusAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.saved_bus_layout, parent, false);
            viewHolder.txt_bus_no = (TextView) convertView.findViewById(R.id.bus_no);
            viewHolder.txt_last_stop = (TextView) convertView.findViewById(R.id.last_stop);
            viewHolder.arrival_time_progress_bar = (ProgressBar) convertView.findViewById(R.id.arrival_time_progress_bar);
            viewHolder.txt_arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
            viewHolder.txt_sub_arrival_time = (TextView) convertView.findViewById(R.id.sub_arrival_time);
            viewHolder.arrival_layout = (LinearLayout) convertView.findViewById(R.id.arrival_time_layout);
            viewHolder.btn_delete = (ImageView) convertView.findViewById(R.id.delete);
            viewHolder.txt_busstop_id_name = (TextView) convertView.findViewById(R.id.busstop_id_name);
            convertView.setTag(viewHolder);
        } else viewHolder = (FavouriteBusAdapter.ViewHolder) convertView.getTag();

        // Each row starts in the loading state, because a recycled view may still show the
        // previous row's arrival layout.
        viewHolder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
        viewHolder.arrival_layout.setVisibility(View.GONE);

        final String[] item = getItem(position);
        if (item != null) {
            String busstop = item[0];

            String busno = item[1];

            viewHolder.txt_bus_no.setText(busno);

            // Builds the same "stop,service" key format that BusArrivalListener uses when it
            // stores results.
            String key = busstop + "," + busno;

            nextArrivalTime = (BusArrival) mapBusArr.get(key);

            BusStop busStop = DataManager.getBusStopById(busstop);
            // The "id. description" label is set only when DataManager knows the stop id.
            if (busStop != null) {
                viewHolder.txt_busstop_id_name.setText(busStop.getBusStopId() + ". "
                        + busStop.getDescription());


            }
        }
        // Final copy of the holder, so the click listeners below can capture it.
        final ViewHolder holder = viewHolder;

        viewHolder.txt_bus_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shown service number is stored under "service_num" in the default
                // preferences, and commit writes it synchronously before the activity starts.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
                // Activity.
                editor = pref.edit();
                editor.putString("service_num", holder.txt_bus_no.getText().toString());
                editor.commit();

                Intent intent = new Intent(FavouriteBusAdapter.this.mContext, BusRouteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FavouriteBusAdapter.this.mContext.startActivity(intent);

            }

        });

        if (is_edit) {
            viewHolder.btn_delete.setVisibility(View.VISIBLE);
        } else
            viewHolder.btn_delete.setVisibility(View.GONE);

        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the row again by the position captured at bind time. The route is removed
                // only if FavouriteHelper still reports it as saved, so a second tap on an already
                // removed route changes nothing.
                String[] item = getItem(position);
                boolean is_favourite = FavouriteHelper.getInstance(FavouriteBusAdapter.this.mContext).checkBusRoute(item[0], item[1]);
                if (is_favourite) {
                    FavouriteHelper.getInstance(mContext).deleteBusRoute(item[0], item[1]);
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("bus_stop", "" + item[0]);
                    hashMap.put("bus_no", "" + item[1]);
                    FlurryHelper.logEvent("delete button clicked", hashMap, false);
                    // Reloads the rows from FavouriteHelper, so the deleted route disappears from
                    // this list.
                    updateList();

                    // Bus is unpinned, reload nearby busstop
                    RxBus.publish("reload_nearbyfragment_event");
                }
            }
        });

        // nextArrivalTime is set only inside the item != null branch, so item is non-null whenever
        // this block runs.
        if (nextArrivalTime != null) {
            //set data if available.
            viewHolder.txt_last_stop.setText(item[2]);

            String first_arrival_time = nextArrivalTime.getNextBus();

            // Maps the crowd text to a colour code: "Seats Available" gives "1", "Standing
            // Available" gives "2" and "Limited Standing" gives "3". Any other text, including the
            // "NA" that BusArrivalListener stores, gives "4". The time is then wrapped in an HTML
            // font tag of that colour.
            if (nextArrivalTime.getNextBusLoad().equals("Seats Available")) {
                first_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + first_arrival_time + "</font>";
            } else if (nextArrivalTime.getNextBusLoad().equals("Standing Available")) {
                first_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + first_arrival_time + "</font>";
            } else if (nextArrivalTime.getNextBusLoad().equals("Limited Standing")) {
                first_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + first_arrival_time + "</font>";
            } else {
                first_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + first_arrival_time + "</font>";
            }


            String sub_arrival_time = nextArrivalTime.getSubSeqBus();

            // The values "Arr", "Ar", "N/A" and the empty string stay as they are. Any other value
            // is taken as minutes, so "7" becomes "7 min". The first arrival time gets no such
            // suffix.
            switch (sub_arrival_time) {
                case "Arr":
                    break;
                case "":
                    break;
                case "N/A":
                    break;
                case "Ar":
                    break;
                default:
                    sub_arrival_time = sub_arrival_time + " min";
                    break;
            }

            // Uses the same load-to-colour mapping as the first arrival, applied to the subsequent
            // bus.
            if (nextArrivalTime.getSubSeqBusLoad().equals("Seats Available")) {
                sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + sub_arrival_time + "</font>";
            } else if (nextArrivalTime.getSubSeqBusLoad().equals("Standing Available")) {
                sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + sub_arrival_time + "</font>";
            } else if (nextArrivalTime.getSubSeqBusLoad().equals("Limited Standing")) {
                sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + sub_arrival_time + "</font>";
            } else {
                sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + sub_arrival_time + "</font>";
            }


            // Data is present, so the spinner gives way to the arrival layout and to both time
            // fields. The no-data branch below may have hidden the first time field on this
            // recycled view.
            viewHolder.arrival_time_progress_bar.setVisibility(View.GONE);

            viewHolder.arrival_layout.setVisibility(View.VISIBLE);

            viewHolder.txt_arrival_time.setVisibility(View.VISIBLE);
            viewHolder.txt_sub_arrival_time.setVisibility(View.VISIBLE);

            viewHolder.txt_arrival_time.setText(Html.fromHtml(first_arrival_time));
            // The icon is cleared otherwise, because a recycled row may still carry it.
            if (nextArrivalTime.getNextBusAcc().equalsIgnoreCase("true")) {
                viewHolder.txt_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
            } else {
                viewHolder.txt_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The " , " prefix separates the subsequent time from the first one on screen.
            viewHolder.txt_sub_arrival_time.setText(Html.fromHtml(" , " + sub_arrival_time));
            // Only a case-insensitive "true" shows the accessible icon. Any other text clears it,
            // including the "NA" that BusArrivalListener stores.
            if (nextArrivalTime.getSubSeqBusAcc().equalsIgnoreCase("true")) {

                viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
            } else {
                viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        }

        // No arrival data: the spinner is hidden and the layout is shown with only an empty
        // subsequent time, so the row does not keep spinning. A recycled row's last stop and
        // icon are cleared.
        if (nextArrivalTime == null) {

            viewHolder.arrival_time_progress_bar.setVisibility(View.GONE);

            viewHolder.txt_last_stop.setText("");
            viewHolder.arrival_layout.setVisibility(View.VISIBLE);
            viewHolder.txt_arrival_time.setVisibility(View.GONE);
            viewHolder.txt_sub_arrival_time.setText(Html.fromHtml(""));
            viewHolder.txt_sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


        }


        // A row tap refreshes timings only when the map already has an entry for the row's key, so
        // rows with no entry ignore taps. The row shows the spinner until the listener or a redraw
        // replaces it.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] item = getItem(position);
                String key = "";
                String busno = item[1];
                String busstop = item[0];
                key = busstop + "," + busno;

                if (mapBusArr.containsKey(key)) {
                    holder.arrival_layout.setVisibility(View.GONE);
                    holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
                    //flurry event logging
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("bus_no", busno + "");
                    hashMap.put("bus_stop", busstop + "");
                    FlurryHelper.logEvent("Arrival Times bus timing click", hashMap, false);

                    WSHelper wsHelper = new WSHelper("Bus Arrival");
                    wsHelper.getBusTimingForEachBus(busstop, busno, new BusArrivalListener(FavouriteBusAdapter.this.mContext, busstop, busno, holder));
                }
            }

        });

        return convertView;
    }


    /**
     * Stores the argument and redraws. It does the same as show_delete_btn, so the value passed
     * decides whether the buttons show, not which method is called.
     */
    public void hide_delete_btn(Boolean edit) {
        is_edit = edit;
        notifyDataSetChanged();

    }

    public void show_delete_btn(Boolean edit) {
        is_edit = edit;
        notifyDataSetChanged();

    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        ProgressBar arrival_time_progress_bar;
        TextView txt_busstop_id_name;
        TextView txt_bus_no;
        TextView txt_last_stop;

        TextView txt_arrival_time;
        TextView txt_sub_arrival_time;
        LinearLayout arrival_layout;
        ImageView btn_delete;
    }

    /**
     * Handles one timing request for a single stop and service, bound to the holder of the row
     * that was tapped.
     */
    private class BusArrivalListener extends WSListener {
        String id;
        FavouriteBusAdapter.ViewHolder holder;
        String service_num;

        public BusArrivalListener(Context context, String id, String service_num, FavouriteBusAdapter.ViewHolder holder) {
            super(context);
            this.id = id;
            this.holder = holder;
            this.service_num = service_num;
        }

        /**
         * Parses the "results" array into a BusArrival and stores it under the "stop,service" key.
         * Each loop pass replaces the last, so only the final entry is kept. An empty array stores
         * null, and getView then shows that row in its no-data state.
         */
        @Override
        public void onBusTimingReceived(JSONObject response) {
            Timber.e(response.toString());
            try {
                JSONArray jsonArray = response.getJSONArray("results");
                BusArrival busArrival = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    // When a bus's accessibility is exactly "False", both its load and its
                    // accessibility are stored as "NA". For example, a next bus with accessibility
                    // "False" and load "Seats Available" gets no crowd colour code "1", only code
                    // "4", and no icon.
                    if (obj.getString("next_bus_accessibility").equals("False") && obj.getString("subseq_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(obj.getString("service_num")
                                , obj.getString("terminatingStop")
                                , obj.getString("next_bus")
                                , obj.getString("subseq_bus"), "NA"
                                , "NA", "NA", "NA");

                    } else if (obj.getString("next_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(obj.getString("service_num")
                                , obj.getString("terminatingStop")
                                , obj.getString("next_bus")
                                , obj.getString("subseq_bus"), "NA"
                                , obj.getString("subseq_bus_load")
                                , "NA", obj.getString("subseq_bus_accessibility"));

                    } else if (obj.getString("subseq_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(obj.getString("service_num")
                                , obj.getString("terminatingStop")
                                , obj.getString("next_bus")
                                , obj.getString("subseq_bus"), obj.getString("next_bus_load")
                                , "NA"
                                , obj.getString("next_bus_accessibility")
                                , "NA");
                    } else {
                        busArrival = new BusArrival(obj.getString("service_num")
                                , obj.getString("terminatingStop")
                                , obj.getString("next_bus")
                                , obj.getString("subseq_bus"), obj.getString("next_bus_load")
                                , obj.getString("subseq_bus_load")
                                , obj.getString("next_bus_accessibility")
                                , obj.getString("subseq_bus_accessibility"));
                    }
                }
                // Writes the result into the shared map and then redraws, so any row bound to this
                // key picks up the new data.
                mapBusArr.put(id + "," + service_num, busArrival);
                notifyDataSetChanged();

                // Switches the tapped row's holder from the spinner to the arrival layout.
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.arrival_layout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                // When parsing fails, the map is left as it was and the list is only redrawn.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // Shows a short error toast, then redraws. Rebinding resets the rows, replacing the
            // spinner that the row tap set.
            Toast.makeText(FavouriteBusAdapter.this.mContext, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            FavouriteBusAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the rows with FavouriteHelper's saved routes. Entries in the arrival map are left
     * in place.
     */
    public void updateList() {
        busRoutesList = FavouriteHelper.getInstance(mContext).getBusRoutes();
        notifyDataSetChanged();
    }

}
