/*
 * Backs a sticky-header list of the stops along a bus service's route, with one row per stop and
 * one header per road, and fetches arrival timings for a row on demand. updateData runs the given
 * routes through massageData into three parallel lists of routes, stops and road-hash header ids,
 * and getView and getHeaderView index all three by position. Tapping a row's timing control starts
 * a WSHelper request. Its BusArrivalListener stores the parsed result in timingData and calls
 * notifyDataSetChanged, so the next getView for that row draws the timings instead of the button.
 * Favourites are toggled through FavouriteHelper, and the busSettings map can hide the timing
 * button.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.Helpers.AppProperties;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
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

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class BusRouteAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    public Context context;
    /**
     * Parallel lists filled by massageData: index i of services, stations and headerIds all
     * describe the same row, and getCount takes its size from headerIds.
     */
    ArrayList services, stations, headerIds;
    private ArrayList data;
    private HashMap busData;

    /**
     * Cached arrival results, keyed by "headerId,position" strings and holding per-row maps of
     * timing fields; entries are added by BusArrivalListener and never removed here.
     */
    private HashMap timingData = new HashMap();

    /**
     * The lists start empty, so getCount returns 0 until updateData is called; the given list d is
     * only stored in the data field and is not filtered into rows here.
     */
    public BusRouteAdapter(Context ctx, ArrayList d, StickyListHeadersListView listView, HashMap busSettings) {
        context = ctx;
        data = d;
        services = new ArrayList();
        stations = new ArrayList();
        headerIds = new ArrayList();
        busData = busSettings;
    }

    /**
     * Rebuilds the three row lists from the given routes, keeping them index-aligned by adding to
     * all of them inside the same filter.
     */
    private void massageData(ArrayList data) {
        stations.clear();
        services.clear();
        headerIds.clear();

        services = new ArrayList();

        for (BusRoute service : (ArrayList<BusRoute>) data) {
            BusStop busStopById = DataManager.getBusStopById(service.getBusStopId());

            // Stops not found in DataManager, and stops whose distance is "-", get no row.
            if (busStopById != null && !service.getStopDistance().equalsIgnoreCase("-")) { // for case if stop distance == '-', we need to skip it.
                services.add(service);
                stations.add(busStopById);
                try {
                    // The header id is the hash of the stop's road name, so neighbouring stops on
                    // the same road share one sticky header, while a different road starts a new
                    // one.
                    headerIds.add((long) busStopById.getRoad().hashCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning false here and from isEnabled makes the list rows themselves not clickable; all
     * interaction goes through listeners on the row's child views.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return headerIds.size();
    }

    @Override
    public long getHeaderId(int position) {
        return ((long) headerIds.get(position));
    }

    /**
     * Inflates a fresh header each call, ignoring convertView, and titles it with the road of the
     * stop at this position.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.header_search_bus_route, null);

        TextView lblTitle = (TextView) rowView.findViewById(R.id.lblTitle);
        lblTitle.setText(((BusStop) stations.get(position)).getRoad());
        ImageView indicatorStart = (ImageView) rowView.findViewById(R.id.indicatorStart);

        // The first header hides its connecting line, because nothing sits above it; every later
        // header hides the start indicator, so only the top of the route shows that dot.
        if (position == 0) {
            ImageView line = (ImageView) rowView.findViewById(R.id.line);
            line.setVisibility(View.INVISIBLE);
        } else {
            indicatorStart.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public Object getItem(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Builds each row from scratch without reusing convertView, so any visibility set by an
     * earlier click is lost on the next rebind and is decided again from timingData and busData.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.cell_search_bus_route, null);

        //Set up view widgets here
        final TextView name = (TextView) rowView.findViewById(R.id.lblName);
        TextView lblType = (TextView) rowView.findViewById(R.id.lblType1);
        ImageView busFavourite = (ImageView) rowView.findViewById(R.id.btnFavourite);
        final ProgressBar prgBar = (ProgressBar) rowView.findViewById(R.id.prgBar);
        final ImageView btnBusTiming = (ImageView) rowView.findViewById(R.id.btnTiming);
        final LinearLayout linBusList = (LinearLayout) rowView.findViewById(R.id.linBusList);

        final BusStop busStop = (BusStop) stations.get(position);
        final BusRoute busService = (BusRoute) services.get(position);

        //view widget value
        name.setText(busStop.getDescription());

        final TextView tvNext = (TextView) rowView.findViewById(R.id.tvNext);
        final ImageView imgNext = (ImageView) rowView.findViewById(R.id.imgNext);
        final ImageView imgSubseq = (ImageView) rowView.findViewById(R.id.imgSubseq);
        final TextView tvSubseq = (TextView) rowView.findViewById(R.id.tvSubseq);
        final LinearLayout timingView = (LinearLayout) rowView.findViewById(R.id.timingView);
        // The timing block stays hidden unless a cached timing exists for this row.
        timingView.setVisibility(View.INVISIBLE);

        //If this is the last item, change the dot colour to end
        if (position == headerIds.size() - 1) {
            rowView.findViewById(R.id.indicatorEnd).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.imgLogo1).setVisibility(View.GONE);
            rowView.findViewById(R.id.vDash).setBackgroundColor(Color.TRANSPARENT);
        }

        lblType.setText(String.format("%s", busStop.getBusStopId()));
        lblType.setBackgroundColor(0x00FFFFFF);

        // Only routes flagged with 1 get a tappable, underlined stop id; any other value greys it
        // out and clears all paint flags.
        if (busService.getShowBusStopTimings() == 1) {
            lblType.setTextColor(Color.BLUE);
            lblType.setPaintFlags(lblType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            lblType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The timetable URL carries the service number, stop id and direction of this
                    // route as query parameters.
                    String url = AppProperties.getWSHelperServerPrefix2() + "/api/read_bus_stop_timings/?bus_no=" + busService.getBusServiceNum() + "&bus_stop_id=" + busService.getBusStopId() + "&direction=" + busService.getBusDirection() + "&format=api";
                    showWebViewModal(url);
                }
            });
        } else {
            lblType.setTextColor(Color.parseColor("#999999"));
            lblType.setPaintFlags(0);
        }

        // The key joins the header id and the row position, for example a road hash of 12345 at
        // position 3 gives "12345,3", so the key points to a row's place in the current list
        // rather than to a stop.
        final String timingHeaderId = String.valueOf(getHeaderId(position)) + "," + String.valueOf(position);
        // With a cached timing the button gives way to the timing view, and tapping that view or
        // wrapper_next sends the same request again to refresh it.
        if (timingData.containsKey(timingHeaderId)) {
            btnBusTiming.setVisibility(View.INVISIBLE);
            timingView.setVisibility(View.VISIBLE);
            timingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String timingHeaderId = String.valueOf(getHeaderId(position)) + "," + String.valueOf(position);
                    HashMap params = new HashMap();
                    params.put("bus_no", "" + busService.getBusServiceNum());
                    params.put("bus_stop", "" + busService.getBusStopId());
                    FlurryHelper.logEvent("Arrival Times bus timing click", params, false);

                    new WSHelper("Bus Arrival").getBusTiming(busService.getBusStopId(), busService.getBusServiceNum(), new BusArrivalListener(context.getApplicationContext()), timingHeaderId);
                    prgBar.setVisibility(View.VISIBLE);
                }
            });
            HashMap timing = (HashMap) timingData.get(timingHeaderId);

            // Wheelchair-style icons appear only when the stored accessibility string equals
            // "true", ignoring case.
            imgNext.setVisibility(timing.get("next_bus_accessibility").toString().equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            imgSubseq.setVisibility(timing.get("subseq_bus_accessibility").toString().equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);

            String nextBus = timing.get("next_bus").toString();
            if (nextBus != null && nextBus.length() > 0) {
                // A load key is stored only when that bus is not "N/A", so for an "N/A" bus null
                // is passed to the crowd colour helper.
                tvNext.setTextColor(Helpers.getBusCrowdTextColor(timing.get("next_bus_load") == null ? null : timing.get("next_bus_load").toString()));
                tvNext.setText((nextBus.toUpperCase().equalsIgnoreCase("ARR") || nextBus.equalsIgnoreCase("N/A") ? nextBus : "" + nextBus));
            }

            String subseqBus = timing.get("subseq_bus").toString();
            if (subseqBus != null && subseqBus.length() > 0) {
                tvSubseq.setTextColor(Helpers.getBusCrowdTextColor(timing.get("subseq_bus_load") == null ? null : timing.get("subseq_bus_load").toString()));
                // Unlike the next bus, the subsequent bus gets "min" appended: "7" shows as
                // "7min", while "ARR" and "N/A" are shown unchanged.
                tvSubseq.setText((subseqBus.toUpperCase().equalsIgnoreCase("ARR") || subseqBus.equalsIgnoreCase("N/A") ? subseqBus : "" + subseqBus + "min"));
            }

            RelativeLayout wrapper_next = (RelativeLayout) rowView.findViewById(R.id.wrapper_next);
            wrapper_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String timingHeaderId = String.valueOf(getHeaderId(position)) + "," + String.valueOf(position);
                    HashMap params = new HashMap();
                    params.put("bus_no", "" + busService.getBusServiceNum());
                    params.put("bus_stop", "" + busService.getBusStopId());
                    FlurryHelper.logEvent("Arrival Times bus timing click", params, false);

                    new WSHelper("Bus Arrival").getBusTiming(busService.getBusStopId(), busService.getBusServiceNum(), new BusArrivalListener(context.getApplicationContext()), timingHeaderId);
                    prgBar.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // Without a cached timing the button is shown. Its click logs two analytics events,
            // starts the request and shows the progress bar, and the reply's rebind redraws the
            // row.
            btnBusTiming.setVisibility(View.VISIBLE);
            btnBusTiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryHelper.logEvent("Timing button Clicked", null, false);
                    String timingHeaderId = String.valueOf(getHeaderId(position)) + "," + String.valueOf(position);
                    HashMap params = new HashMap();
                    params.put("bus_no", "" + busService.getBusServiceNum());
                    params.put("bus_stop", "" + busService.getBusStopId());
                    FlurryHelper.logEvent("Arrival Times bus timing click", params, false);

                    new WSHelper("Bus Arrival").getBusTiming(busService.getBusStopId(), busService.getBusServiceNum(), new BusArrivalListener(context.getApplicationContext()), timingHeaderId);
                    prgBar.setVisibility(View.VISIBLE);
                    // Hiding the button right away stops repeated taps while the request is
                    // running.
                    btnBusTiming.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Toggles this stop-and-service pair as a favourite; only adding one is logged to
        // analytics.
        busFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FavouriteHelper.getInstance(context).checkBusRoute(busService.getBusStopId(), busService.getBusServiceNum())) {
                    FavouriteHelper.getInstance(context).deleteBusRoute(busService.getBusStopId(), busService.getBusServiceNum());
                } else {
                    HashMap params = new HashMap();
                    params.put("bus_stop", "" + busService.getBusStopId());
                    params.put("bus_no", "" + busService.getBusServiceNum());
                    FlurryHelper.logEvent("favourite button Clicked", params, false);
                    FavouriteHelper.getInstance(context).saveBusRoute(busService.getBusStopId(), busService.getBusServiceNum(), busStop.getDescription());
                }
                // The rebind re-reads FavouriteHelper below to swap the star icon, and the
                // published event tells the journey screen to reload.
                notifyDataSetChanged();
                RxBus.publish("reload_journeyfragment_event");
            }
        });

        // The filled or empty star reflects whether FavouriteHelper currently holds this
        // stop-and-service pair.
        int starId = FavouriteHelper.getInstance(context).checkBusRoute(busService.getBusStopId(), busService.getBusServiceNum()) ? R.mipmap.ic_save_ro : R.mipmap.ic_save;
        busFavourite.setImageResource(starId);

        // This runs after the timing branches, so for an SMRT bus type with hide_show "true" or
        // "1" it overrides the button being shown. Missing keys or non-string values throw inside
        // the try and leave the row as built.
        if (busData != null) {
        if(busData.size()>0) {
            try {
                if (((String) busData.get("bus_type")).equalsIgnoreCase("SMRT")
                        && (((String) busData.get("hide_show")).equalsIgnoreCase("true")
                        || ((String) busData.get("hide_show")).equalsIgnoreCase("1"))) {
                    Timber.e("bus SHOW / Hide : true");
                    btnBusTiming.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }
        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Ids are row positions, from getItemId.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Always reports non-empty, even when getCount is 0.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * The only way rows get filled: filter the routes, then ask the list to rebind.
     */
    public void updateData(ArrayList data) {
        massageData(data);
        notifyDataSetChanged();
    }

    /**
     * Shows the given URL in a WebView inside a dialog with a transparent window background; the
     * close button dismisses the dialog.
     */
    private void showWebViewModal(String url) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View modal = factory.inflate(R.layout.webview_modal, null);

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(modal);

        WebView webview = (WebView) modal.findViewById(R.id.webView);

        WebSettings webSettings = webview.getSettings();
        // JavaScript is turned on so the loaded timetable page can run its scripts.
        webSettings.setJavaScriptEnabled(true);

        webview.loadUrl(url);

        final ImageButton btnClose = (ImageButton) modal.findViewById(R.id.btnClose);

        //Dismiss the dialog
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Inner class, so its callbacks write to the enclosing adapter's timingData and trigger its
     * rebind.
     */
    private class BusArrivalListener extends WSListener {

        public BusArrivalListener(Context context) {
            super(context);
        }

        @Override
        public void onBusTimingReceived(JSONObject json, String timingHeaderId) {
            Timber.e(json.toString());

            try {
                // Any missing key throws JSONException, and then no timing is stored for the row
                // and the rows are rebound, as on a request error.
                json = json.getJSONObject("results");

                HashMap timing = new HashMap();
                timing.put("next_bus", json.getString("next_bus"));
                timing.put("subseq_bus", json.getString("subseq_bus"));
                timing.put("subseq_bus3", json.getString("subseq_bus3"));
                timing.put("next_bus_accessibility", json.getString("next_bus_accessibility"));
                timing.put("subseq_bus_accessibility", json.getString("subseq_bus_accessibility"));
                timing.put("subseq_bus3_accessibility", json.getString("subseq_bus3_accessibility"));

                // A load value is read only for a bus that is not "N/A", so getView receives null
                // for the load of an "N/A" bus.
                if (!json.getString("next_bus").equalsIgnoreCase("N/A")) {
                    timing.put("next_bus_load", json.getString("next_bus_load"));
                }

                if (!json.getString("subseq_bus").equalsIgnoreCase("N/A")) {
                    timing.put("subseq_bus_load", json.getString("subseq_bus_load"));
                }

                if (!json.getString("subseq_bus3").equalsIgnoreCase("N/A")) {
                    timing.put("subseq_bus3_load", json.getString("subseq_bus3_load"));
                }

                BusRouteAdapter.this.data = new ArrayList();

                // Storing under the row's key makes the following rebind take the cached-timing
                // branch of getView for that row.
                timingData.put(timingHeaderId, timing);
                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
                notifyDataSetChanged();
            }

        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(BusRouteAdapter.this.context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

}
