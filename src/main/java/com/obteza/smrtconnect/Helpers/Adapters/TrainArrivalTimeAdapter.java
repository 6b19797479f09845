/*
 * Lists a station's directions, one row per entry with its platform and end destination, and fills
 * each row's arrival time from a shared map of TrainArrival objects. The map is keyed by platform,
 * or by "Marina South Pier," or "Marina Bay," followed by the platform, and getChildArrival picks
 * the key from the row's destination text. Rows show a progress bar until the map is set. Tapping
 * a row logs an analytics event and, if the row already has an entry, requests fresh timings for
 * the whole station. TrainArrivalListener writes each matching result back into the same map under
 * the same key rules, then redraws the list.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class TrainArrivalTimeAdapter extends BaseAdapter implements View.OnClickListener {

    Context mContext;
    private TrainStation station;
    /**
     * Holds TrainArrival values. It is the same object the caller passed in, so puts made by
     * TrainArrivalListener are also seen by the caller.
     */
    private HashMap mapTrainArr;
    boolean isDataReceived = false;

    public TrainArrivalTimeAdapter(HashMap trainArrivals, String stationName, Context context) {
        mapTrainArr = trainArrivals;
        this.station = DataManager.getTrainStationByName(stationName);
        mContext = context;
    }

    /**
     * Stores the new map reference without copying it, then redraws every row from it.
     */
    public void changedata(HashMap trainArrivals) {
        mapTrainArr = trainArrivals;
        notifyDataSetChanged();
    }

    public void setIsDataReceived(boolean isReceived) {
        isDataReceived = isReceived;
        notifyDataSetChanged();
    }

    /**
     * Chooses the lookup key from the row's destination text. For example, platform "P1" with
     * destination "to Marina South Pier" gives key "Marina South Pier,P1", destination "Marina
     * Bay" gives "Marina Bay,P1", and any other destination gives plain "P1". A missing key gives
     * null.
     */
    public TrainArrival getChildArrival(int position) {
        TrainArrival ta = null;
        if (mapTrainArr != null) {
            String[] arrDetails = getItem(position);
            if (arrDetails[1] != null && arrDetails[1].contains("Marina South Pier")) {
                ta = (TrainArrival) mapTrainArr.get("Marina South Pier," + station.getDirection().get(position).get("platform"));
            } else {
                if (arrDetails[1] != null && arrDetails[1].contains("Marina Bay")) {
                    ta = (TrainArrival) mapTrainArr.get("Marina Bay," + arrDetails[0]);
                } else {
                    ta = (TrainArrival) mapTrainArr.get(arrDetails[0]);
                }
            }
        }
        return ta;
    }

    /**
     * Builds a new two-element array on each call: index 0 is the direction's "platform" value and
     * index 1 its "to" value.
     */
    public String[] getItem(int position) {
        return new String[]{station.getDirection().get(position).get("platform"), station.getDirection().get(position).get("to")};
    }

    public int getCount() {
        return station.getDirection().size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater;
        View vi = convertView;
        final String[] arrDetails = getItem(position);

        if (vi == null) {
            holder = new ViewHolder();
            inflater = LayoutInflater.from(mContext);
            vi = inflater.inflate(R.layout.train_arrival_time_popup_layout, parent, false);
            holder.txt_last_station = (TextView) vi.findViewById(R.id.last_station);
            holder.arrival_time_progress_bar = (ProgressBar) vi.findViewById(R.id.arrival_time_progress_bar);
            holder.txt_arrival_time = (TextView) vi.findViewById(R.id.arrival_time);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        if (arrDetails != null)
            holder.txt_last_station.setText(arrDetails[1]);

        // Resets the row to its loading state on each bind. A recycled view may still show the
        // previous row's time.
        holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
        holder.txt_arrival_time.setVisibility(View.GONE);

        // When there is no map, the progress bar set above stays visible.
        if (mapTrainArr != null) {
            TrainArrival ta = getChildArrival(position);
            if (ta != null) {
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.txt_arrival_time.setVisibility(View.VISIBLE);
                // The value "N/A" is shown as blank text. Any other value is parsed as HTML.
                if (!ta.getArrivalTime().equals("N/A")) {
                    holder.txt_arrival_time.setText(Html.fromHtml(ta.getArrivalTime()));
                } else {
                    holder.txt_arrival_time.setText("");
                }
            } else if (ta == null) {
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.txt_arrival_time.setVisibility(View.VISIBLE);
                holder.txt_arrival_time.setText(Html
                        .fromHtml(""));
            }
        }

        final ViewHolder viewHolder = holder;
        final String platform = arrDetails[0];
        // The listener is set again on every bind, so a recycled view captures this row's position
        // and platform rather than an older one.
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", "" + platform);
                params.put("station", "" + station.getName());
                FlurryHelper.logEvent(
                        "Arrival Times MRT timing click", params, false);

                // Only rows that already have a map entry start a request. Other rows only log the
                // click event.
                TrainArrival ta = getChildArrival(position);
                if (ta != null) {
                    viewHolder.txt_arrival_time.setVisibility(View.GONE);
                    viewHolder.arrival_time_progress_bar
                            .setVisibility(View.VISIBLE);
                    // Uses a new WSHelper for each click. The response goes to a listener tied to
                    // this row's platform and view holder.
                    final WSHelper wsHelper = new WSHelper("Train Arrival");
                    wsHelper.getTrainTiming(station.getName(),
                            new TrainArrivalListener(mContext, platform,
                                    viewHolder));
                }
            }
        });
        // Runs after the map logic, so rows whose platform is the string "null" or "143" always
        // show blank text with no spinner, whatever the map holds.
        if ("null".equals(platform) || "143".equals(platform)) {
            viewHolder.txt_arrival_time.setVisibility(View.VISIBLE);
            viewHolder.txt_arrival_time.setText("");
            viewHolder.arrival_time_progress_bar.setVisibility(View.GONE);
        }

        return vi;
    }

    /**
     * Handles the station timing response, keeping the platform and row views of the click that
     * started the request.
     */
    private class TrainArrivalListener extends WSListener {

        String platform;
        ViewHolder holder;

        public TrainArrivalListener(Context context, String str_platform,
                                    ViewHolder viewHolder) {
            super(context);
            platform = str_platform;
            holder = viewHolder;
        }

        @Override
        public void onTrainTimingReceived(JSONObject jsonObject) {
            Timber.e(jsonObject.toString());

            try {
                // A missing "results" array or a missing field throws JSONException. The catch
                // below only prints it and leaves the row views unchanged.
                JSONArray jsonArrayTrainTiming = jsonObject.getJSONArray("results");
                TrainArrival trainArrival = null;
                for (int i = 0; i < jsonArrayTrainTiming.length(); i++) {
                    JSONObject jsonObjectTrainTiming = jsonArrayTrainTiming.getJSONObject(i);
                    // Compares each result's "platform_ID" string with the clicked platform
                    // exactly, and builds a TrainArrival for each match.
                    if (jsonObjectTrainTiming.getString("platform_ID").equals(
                            platform)) {
                        trainArrival = new TrainArrival(
                                jsonObjectTrainTiming.getString("code"),
                                jsonObjectTrainTiming.getString("platform_ID"),
                                jsonObjectTrainTiming.getString("next_train_arr"),
                                jsonObjectTrainTiming.getString("mrt"),
                                jsonObjectTrainTiming.getString("subseq_train_arr"),
                                jsonObjectTrainTiming.getString("next_train_destination"),
                                jsonObjectTrainTiming.getString("subseq_train_destination"));

                        // With no map, the parsed arrival is dropped and nothing is stored.
                        if (mapTrainArr != null) {
                            String next_train_destination = jsonObjectTrainTiming.getString("next_train_destination");
                            String subseq_train_destination = jsonObjectTrainTiming.getString("subseq_train_destination");

                            // Uses the prefixed key only when both destinations name the terminus,
                            // or when the next one does and the subsequent one is the empty
                            // string. For example, next "Marina Bay" with subsequent "" gives key
                            // "Marina Bay,P1". Next "Marina South Pier" with any other subsequent
                            // destination falls through to the plain "P1". These keys match the
                            // ones getChildArrival looks up.
                            if (next_train_destination.equals("Marina South Pier") && subseq_train_destination.equals("Marina South Pier")) {
                                mapTrainArr.put("Marina South Pier," + (jsonObjectTrainTiming.getString("platform_ID")), trainArrival);
                            } else if (next_train_destination.equals("Marina Bay") && subseq_train_destination.equals("Marina Bay")) {
                                mapTrainArr.put("Marina Bay," + (jsonObjectTrainTiming.getString("platform_ID")), trainArrival);
                            } else if (next_train_destination.equals("Marina South Pier") && subseq_train_destination.equals("")) {
                                mapTrainArr.put("Marina South Pier," + (jsonObjectTrainTiming.getString("platform_ID")), trainArrival);
                            } else if (next_train_destination.equals("Marina Bay") && subseq_train_destination.equals("")) {
                                mapTrainArr.put("Marina Bay," + (jsonObjectTrainTiming.getString("platform_ID")), trainArrival);
                            } else {
                                mapTrainArr.put(jsonObjectTrainTiming.getString("platform_ID"), trainArrival);
                            }
                        }
                    }
                }
                // Redraws every row from the updated map, then hides the spinner on the clicked
                // row's views.
                notifyDataSetChanged();
                holder.arrival_time_progress_bar.setVisibility(View.GONE);
                holder.txt_arrival_time.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // On a request error, shows a toast and redraws, so getView rebuilds each row from
            // whatever the map still holds.
            Toast.makeText(mContext, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }

    }

    /**
     * Caches the three row views in the view's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView txt_last_station;
        ProgressBar arrival_time_progress_bar;
        TextView txt_arrival_time;
    }

    /**
     * Has an empty body. Row taps are handled by the per-row listener set in getView.
     */
    @Override
    public void onClick(View v) {
    }
}
