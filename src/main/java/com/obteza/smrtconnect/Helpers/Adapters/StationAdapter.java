/*
 * Binds a list of train stations to an expandable list. Each station is a group header with its
 * line code, crowd icon, lift icon, favourite toggle and a menu, and each child row is one
 * platform direction with its next-train arrival text. Child rows parse the station's direction
 * JSON on every call and look up arrivals in mapTrainArr by platform, or by destination plus
 * platform for two terminus names. The host pushes data in through changedata, setIsDataReceived,
 * updateCrowdData and updateLiftData, and each of these redraws the list. Taps on rows, crowd
 * icons or lift icons start web requests whose listeners write into the same maps and redraw
 * again.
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

import com.google.common.base.Strings;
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
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class StationAdapter extends BaseExpandableListAdapter {

    /**
     * Elements are expected to be TrainStation; getGroup callers and getChildrenCount cast without
     * checks, so any other element type throws ClassCastException.
     */
    private ArrayList StationList;
    Context context;
    Activity activity;
    /**
     * Values are TrainArrival, keyed by platform ID, or by "Marina South Pier,<platform>" or
     * "Marina Bay,<platform>" for those destinations. changedata replaces the whole map and
     * TrainArrivalListener fills it in place.
     */
    HashMap mapTrainArr;
    /**
     * Crowd status keyed by the code from Helpers.getStationCode; each value is appended to
     * "crowd_status" to name a mipmap resource.
     */
    private HashMap mapCrowd;
    /**
     * Lift details keyed by station code; a station counts as having lift info when either its raw
     * code or its derived code maps to a non-empty string.
     */
    private HashMap mapLift;
    /**
     * Line code such as "CC" or "EW"; "BP" in any case hides children, the group indicator and the
     * crowd icon.
     */
    String type;
    /**
     * While false, rows of the group whose index matches the "position" preference show a spinner
     * instead of arrival text, and row taps start no refresh.
     */
    boolean isDataReceived = false;
    /**
     * One listener serves every crowd and lift request, so any header's response lands in the
     * adapter-wide mapCrowd and mapLift.
     */
    private CrowdLiftStatusListener crowdLiftStatusListener;
    SharedPreferences pref;

    /**
     * mapCrowd and mapLift are kept by reference and later written into by
     * CrowdLiftStatusListener, so the caller's map objects change too. mapTrainArr starts as an
     * empty map rather than null, so child views take their arrival branch from the first draw.
     */
    public StationAdapter(Activity activity, ArrayList trainList, String type, HashMap mapCrowd, HashMap mapLift) {
        this.activity = activity;
        this.StationList = trainList;
        this.context = activity.getApplicationContext();
        this.type = type;
		mapTrainArr = new HashMap();
        crowdLiftStatusListener = new CrowdLiftStatusListener(context);
        this.mapCrowd = mapCrowd;
        this.mapLift = mapLift;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

	/**
	 * Replaces the arrival map and redraws; with null, child views skip every arrival and spinner
	 * update.
	 */
	public void changedata(HashMap mapTrainArr) {

		this.mapTrainArr = mapTrainArr;
		notifyDataSetChanged();
	}

    @Override
    public String[] getChild(int groupPosition, int childPosition) {

        String direction[] = null;
        try {
            JSONArray jsonArray = new JSONArray(((TrainStation)StationList.get(groupPosition)).getDirection());

            direction = new String[]{jsonArray.getJSONObject(childPosition).getString("platform"), jsonArray.getJSONObject(childPosition).getString("to")};
            Timber.e("Platform --> " + direction[0] + "," + direction[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return direction;
    }

    /**
     * Resolves the stored arrival for one row from the key scheme TrainArrivalListener writes. A
     * destination containing "Marina South Pier" or "Marina Bay" uses "<name>,<platform>", so
     * trains on one platform bound for different termini stay apart; any other destination uses
     * the bare platform. Example: platform "P1" to "Marina Bay" looks up "Marina Bay,P1". Returns
     * null when the map, the direction or the key is missing.
     */
    public Object getChildArrival(int groupPosition, int childPosition) {

        TrainStation station = (TrainStation)getGroup(groupPosition);
        String[] direction = getChild(groupPosition, childPosition);
        Object object = null;

        if (mapTrainArr != null && direction != null) {

            Timber.e("Arrival List --> " + mapTrainArr.toString());

            if (direction[1].contains("Marina South Pier")) {

                object = mapTrainArr.get("Marina South Pier," + direction[0]);
            } else if (direction[1].contains("Marina Bay")) {

                object = mapTrainArr.get("Marina Bay," + direction[0]);
            } else {

                object = mapTrainArr.get(direction[0]);
            }
        }

        return object;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's index within its group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The holder is final so the click listener below can show the spinner on this row
        // directly.
        final ChildViewHolder holder;

        final String[] direction = getChild(groupPosition, childPosition);

        // On first use, inflates the row and caches its widgets as the view's tag; recycled rows
        // reuse that holder, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ChildViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.station_layout, null);

            holder.indicator_line = (ImageView) convertView.findViewById(R.id.indicator_line);
            holder.last_stop = (TextView) convertView.findViewById(R.id.last_stop);
            holder.arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
            holder.progressBarArrivalTime = (ProgressBar) convertView.findViewById(R.id.progressBarArrivalTime);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        if (direction != null) {

            holder.last_stop.setText(direction[1]);
        }

        if (direction != null) {
            holder.last_stop.setText(direction[1]);
        }

        // Every branch below sets both the text and the spinner. A recycled row therefore never
        // keeps another station's time: with no stored arrival it shows blank text and no spinner.
        if (mapTrainArr != null) {
            TrainArrival trainArrival = (TrainArrival) getChildArrival(groupPosition, childPosition);

            // The preference is compared as a string against the group index. Only that group
            // waits for isDataReceived. The empty default never equals an index, so with no saved
            // position every group shows whatever arrival is stored.
            if (pref.getString("position", "").equals(String.valueOf(groupPosition))) {

                if (!isDataReceived) {
                    holder.arrival_time.setVisibility(View.GONE);
                    holder.progressBarArrivalTime.setVisibility(View.VISIBLE);
                } else {
                    if (trainArrival != null) {

                        Timber.e("Arrival Time --> " + trainArrival.toString());

                        holder.arrival_time.setVisibility(View.VISIBLE);

                        // "N/A" is shown as blank text. Any other value is parsed as HTML, so
                        // markup in the arrival string is styled rather than shown literally.
                        if (trainArrival.getArrivalTime().equals("N/A")) {
                            holder.arrival_time.setText("");
                        } else {
                            holder.arrival_time.setText(Html.fromHtml(trainArrival.getArrivalTime()));
                        }

                        holder.progressBarArrivalTime.setVisibility(View.GONE);
                    } else {

                        if (trainArrival == null) {
                            holder.arrival_time.setVisibility(View.VISIBLE);
                            holder.arrival_time.setText(Html.fromHtml(""));
                            holder.progressBarArrivalTime.setVisibility(View.GONE);
                        }
                    }
                }
            } else {

                if (trainArrival != null) {

                    Timber.e("Arrival Time --> " + trainArrival.toString());

                    holder.arrival_time.setVisibility(View.VISIBLE);

                    if (trainArrival.getArrivalTime().equals("N/A")) {
                        holder.arrival_time.setText("");
                    } else {
                        holder.arrival_time.setText(Html.fromHtml(trainArrival.getArrivalTime()));
                    }

                    holder.progressBarArrivalTime.setVisibility(View.GONE);
                } else {

                    if (trainArrival == null) {
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(""));
                        holder.progressBarArrivalTime.setVisibility(View.GONE);
                    }
                }
            }
        }

        // The listener is replaced on each bind, so it always uses the current positions. A tap
        // logs an analytics event with platform and station. Only when data has been received and
        // an arrival is already stored does it show the spinner and refetch the whole station's
        // timings; TrainArrivalListener then keeps only this row's platform.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainStation station = (TrainStation)getGroup(groupPosition);
                TrainArrival trainArrival = (TrainArrival) getChildArrival(groupPosition, childPosition);

                String[] direction = getChild(groupPosition, childPosition);

                Map<String, String> data = new HashMap<>();
                // String concatenation turns a null platform into the text "null" rather than a
                // null map value.
                data.put("platform", (direction != null ? direction[0] : null) + "");
                data.put("station", station.getName() + "");

                FlurryHelper.logEvent("Arrival Times MRT timing click", data, false);

                if (isDataReceived) {
                    if (trainArrival != null) {

                        holder.arrival_time.setVisibility(View.GONE);
                        holder.progressBarArrivalTime.setVisibility(View.VISIBLE);

                        WSHelper wsHelper = new WSHelper("Train Arrival");
                        wsHelper.getTrainTiming(station.getName(), new TrainArrivalListener(context, direction[0], holder));
                    }
                }
            }
        });

        // Rows whose platform is the literal text "null" or "143" always end with blank text and
        // no spinner. This check runs after the arrival branches, so it overrides them.
        if (direction != null && (direction[0].equals("null") || direction[0].equals("143"))) {
            holder.arrival_time.setVisibility(View.VISIBLE);
            holder.arrival_time.setText("");
            holder.progressBarArrivalTime.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Widgets of one child row, stored as the row view's tag.
     */
    private static class ChildViewHolder {
        ImageView indicator_line;
        TextView last_stop, arrival_time;
        ProgressBar progressBarArrivalTime;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // BP lines have no children. For other lines the count is the size of the station's
        // direction list, which must match the entries getChild reads by index.
        if (type.equalsIgnoreCase("BP")) {
            return 0;
        } else {
            return ((TrainStation)StationList.get(groupPosition)).getDirection().size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return StationList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return StationList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Header views are recycled, so every widget state below is set on each bind rather than
        // only on inflation.
        final TrainStation station = (TrainStation)getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.station_header_layout, null);
        }

        TextView stationName = (TextView) convertView.findViewById(R.id.station_name);
        stationName.setText(station.getName());

        final ProgressBar prgBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
        // Hidden on every bind. A crowd refresh shows it, and the redraw after the response comes
        // back here and hides it again.
        prgBar.setVisibility(View.GONE);

        // Get Crowd Status Icon; cleared first, so a recycled header never keeps another station's icon.
        stationName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Scans mapCrowd for the entry whose key equals the station's derived code and uses its
        // value in a mipmap name; for example, value "2" looks up "crowd_status2". getIdentifier
        // returns 0 when no such resource exists, and 0 shows no icon.
        if (mapCrowd != null && !type.equalsIgnoreCase("BP")) {
            for (Map.Entry entry : (Set<Map.Entry>) mapCrowd.entrySet()) {
                if (Helpers.getStationCode(((TrainStation)StationList.get(groupPosition)).getCode(), type).equals(entry.getKey())) {
                    int drawable = context.getResources().getIdentifier("crowd_status" + entry.getValue(), "mipmap", context.getPackageName());
                    stationName.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);

                    break;
                }
            }

            // Refresh the crowd status when the status icon is tapped
            stationName.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(stationName) {
                @Override
                public boolean onDrawableClick() {
                    // Return true to denote the action has been handled
                    // or false to pass the action to the next handler
                    Log.e(StationAdapter.class.getSimpleName(), "Drawable Right is Clicked");
                    WSHelper wsHelper = new WSHelper("EachCrowdStatus");
                    wsHelper.getEachStationCodeCrowdStatus(crowdLiftStatusListener, Helpers.getStationCode(((TrainStation)StationList.get(groupPosition)).getCode(), type), false);

                    prgBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }

        TextView stationCode = (TextView) convertView
                .findViewById(R.id.station_code);
        TextView stationCode2 = (TextView) convertView
                .findViewById(R.id.station_code2);
        TextView stationCode3 = (TextView) convertView
                .findViewById(R.id.station_code3);

        // The code string may hold several comma-separated codes; the loop keeps the last one that
        // contains this line's type. CC also accepts "CE" and EW also accepts "CG". Example:
        // "EW12,DT14" with type "DT" gives "DT14". With no match, finalStationCode stays null and
        // the label shows no text.
        String stationCodeTemp[] = station.getCode().split(",");
        String finalStationCode = null;

        for (int i = 0; i < stationCodeTemp.length; i++) {

            switch (type) {
                case "CC":
                    if (stationCodeTemp[i].contains(type) || stationCodeTemp[i].contains("CE")) {
                        finalStationCode = stationCodeTemp[i];
                    }
                    break;
                case "EW":
                    if (stationCodeTemp[i].contains(type) || stationCodeTemp[i].contains("CG")) {
                        finalStationCode = stationCodeTemp[i];
                    }
                    break;
                default:
                    if (stationCodeTemp[i].contains(type)) {
                        finalStationCode = stationCodeTemp[i];
                    }
                    break;
            }
        }

        stationCode.setText(finalStationCode);
        stationCode.setBackgroundResource(Helpers.getBackgroundImageForLine(finalStationCode));

        // Only the first code label is used; the other two are hidden on every bind.
        stationCode2.setVisibility(View.GONE);
        stationCode3.setVisibility(View.GONE);

        ImageView btnFavourite = (ImageView) convertView.findViewById(R.id.fav_btn);
        btnFavourite.setVisibility(View.VISIBLE);

        // Toggles favourite membership by station name and swaps the icon. It then redraws and
        // publishes "favourite_event" on RxBus for other subscribers; only adding a favourite logs
        // an analytics event.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FavouriteHelper.getInstance(context).checkMrtStation(station.getName())) {
                    FavouriteHelper.getInstance(context).deleteMrtStation(station.getName());
                    btnFavourite.setImageResource(R.mipmap.ic_save_ro);
                } else {
                    Map<String, String> data = new HashMap<>();
                    data.put("station", station.getName() + "");

                    FlurryHelper.logEvent("favourite button Clicked", data, false);
                    FavouriteHelper.getInstance(context).saveMrtStations(station.getName());
                    btnFavourite.setImageResource(R.mipmap.ic_save);
                }

                notifyDataSetChanged();
                RxBus.publish("favourite_event");
            }
        });

        // The initial icon uses the same mapping the click handler leaves after a toggle:
        // ic_save_ro for a favourite, ic_save otherwise.
        btnFavourite.setImageResource(FavouriteHelper.getInstance(context).checkMrtStation(station.getName())
                ? R.mipmap.ic_save_ro : R.mipmap.ic_save);

        ImageView ivMore = (ImageView) convertView.findViewById(R.id.btn_more);

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                // The test uses startsWith on the whole code string, so a multi-code value like
                // "EW12,DT14" picks popup_menu. Bugis is excluded by name even when its code
                // starts with a listed prefix.
                if ((station.getCode().startsWith("DT") || station.getCode().startsWith("NE") || station.getCode().startsWith("SE") || station.getCode().startsWith("SW") || station.getCode().startsWith("PE")) && !station.getName().equals("Bugis")){
                    popup.getMenuInflater().inflate(R.menu.popup_menu2, popup.getMenu());
                } else{
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = null;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Dispatch is on the item's visible title text. A menu title that no
                        // longer matches these cases falls to default, which consumes the tap and
                        // opens nothing.
                        switch (item.getTitle().toString()) {
                            case "Set as START":
                                Map<String, String> data = new HashMap<>();
                                data.put("value", "Set as START");
                                FlurryHelper.logEvent("more button clicked", data, false);

                                data = new HashMap<>();
                                data.put("origin", station.getName() + "");
                                FlurryHelper.logEvent("Dialog Go button Clicked", data, false);

                                // Saves this station as the route origin and blanks every
                                // destination field, so no stale destination survives. commit
                                // writes synchronously before RouteActivity is started.
                                editor.putString("origin", station.getName());
                                editor.putString("originLat", String.valueOf(station.getLat()));
                                editor.putString("originLng", String.valueOf(station.getLng()));
                                editor.putString("originType", "mrt");
                                editor.putString("destination", "");
                                editor.putString("destinationLat", "");
                                editor.putString("destinationLng", "");
                                editor.putString("destinationType", "");
                                editor.commit();

                                intent = new Intent(activity, RouteActivity.class);
                                break;
                            case "Set as END":
                                data = new HashMap<>();
                                data.put("value", "Set as END");
                                FlurryHelper.logEvent("more button clicked", data, false);

                                data = new HashMap<>();
                                data.put("destination", station.getName() + "");
                                FlurryHelper.logEvent("Dialog Go button Clicked", data, false);

                                // Mirror of START: origin fields are blanked and this station
                                // becomes the destination.
                                editor.putString("origin", "");
                                editor.putString("originLat", "");
                                editor.putString("originLng", "");
                                editor.putString("originType", "");
                                editor.putString("destination", station.getName());
                                editor.putString("destinationLat", String.valueOf(station.getLat()));
                                editor.putString("destinationLng", String.valueOf(station.getLng()));
                                editor.putString("destinationType", "mrt");
                                editor.commit();

                                intent = new Intent(activity, RouteActivity.class);
                                break;
                            case "Station Info":
                                data = new HashMap<>();
                                data.put("value", "Station Info");
                                FlurryHelper.logEvent("more button clicked", data, false);

                                intent = new Intent(activity, MRTStationInfoDetailActivity.class);
                                intent.putExtra("Title", station.getName());

                                // Tries the raw station code first, then the derived code.
                                // lift_status stays "" when the map is null or empty, or when
                                // neither key gives a non-empty value.
                                String lift_status = "";
                                if(mapLift != null && mapLift.size() > 0){
                                    if(mapLift.get(station.getCode()) == null){
                                        if(!Strings.isNullOrEmpty((String) mapLift.get(Helpers.getStationCode(station.getCode(), type)))){
                                            lift_status = (String) mapLift.get(Helpers.getStationCode(station.getCode(), type));
                                        }
                                    } else{
                                        lift_status = (String) mapLift.get(station.getCode());
                                    }
                                }

                                intent.putExtra("lift_status", lift_status);
                                intent.putExtra("code",Helpers.getStationCode(station.getCode(), type));
                                Timber.d(String.format("Station Info: %s\n%s", station.getName(), lift_status));
                                break;
                            default:
                                // Unknown titles return before startActivity, so a null intent is
                                // never launched.
                                return true;
                        }

                        activity.startActivity(intent);

                        return true;
                    }
                });
            }
        });

        ImageView groupIndicator = (ImageView) convertView
                .findViewById(R.id.ivGroupIndicator);
        // The indicator's selected state follows expansion, and it is hidden for BP lines, which
        // have no children.
        groupIndicator.setSelected(isExpanded);
        groupIndicator.setVisibility(type.equalsIgnoreCase("BP") ? View.GONE : View.VISIBLE);

        ImageView ivLiftStatus = (ImageView) convertView.findViewById(R.id.ic_lift_status);
        ivLiftStatus.setVisibility(View.GONE);
        // The lift icon is hidden unless the raw or derived code has non-empty details. Its click
        // listener is attached whenever the map is non-empty, even when the icon stays hidden.
        if(mapLift != null && mapLift.size() > 0) {

            Timber.d("Lift Status: " + station.getName() + " " + station.getCode() + "- " + mapLift.get(station.getCode()));
            if(Strings.isNullOrEmpty((String) mapLift.get(station.getCode())) && Strings.isNullOrEmpty((String) mapLift.get(Helpers.getStationCode(station.getCode(), type)))){
                ivLiftStatus.setVisibility(View.GONE);
            } else{
                ivLiftStatus.setVisibility(View.VISIBLE);
            }

            ivLiftStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WSHelper wsHelper = new WSHelper("LiftStatusOfStations");
                    // Sends the first two characters of the code as the line prefix, so a code
                    // shorter than two characters makes substring throw. The response goes through
                    // the shared listener into mapLift.
                    wsHelper.getLiftStatusOfStationCode(station.getName(), station.getCode().substring(0, 2), crowdLiftStatusListener);
                }
            });
        }

        View v = convertView.findViewById(R.id.station_divider);

        // Only the last station's header hides the divider.
        if (groupPosition == StationList.size() - 1) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are group positions and child ids are child positions within their group.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Flips the loading state used by the "position" group and redraws, so its spinners turn into
     * arrival text.
     */
    public void setIsDataReceived(boolean isDataReceived) {
        this.isDataReceived = isDataReceived;
        notifyDataSetChanged();
    }

    /**
     * Handles the timing response for one tapped row. It keeps the row's platform and holder, so
     * the result can be filtered and the spinner hidden.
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
        public void onTrainTimingReceived(JSONObject trainTiming) {
            Timber.e(trainTiming.toString());
            JSONArray array;

            try {
                array = trainTiming.getJSONArray("results");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    if (object.getString("platform_ID").equals(platform)) {
                        TrainArrival trainArrival = new TrainArrival(object.getString("code"),
                                object.getString("platform_ID"),
                                object.getString("next_train_arr"),
                                object.getString("mrt"),
                                object.getString("subseq_train_arr"),
                                object.getString("next_train_destination"),
                                object.getString("subseq_train_destination"));

                        if (mapTrainArr != null) {
                            String nextTrainDest = object.getString("next_train_destination");
                            String subseqTrainDest = object.getString("subseq_train_destination");

                            if (nextTrainDest.equals("Marina South Pier") && subseqTrainDest.equals("Marina South Pier")) {

                                mapTrainArr.put("Marina South Pier," + object.getString("platform_ID"), trainArrival);

                            } else if (nextTrainDest.equals("Marina Bay") && subseqTrainDest.equals("Marina Bay")) {

                                mapTrainArr.put("Marina Bay," + object.getString("platform_ID"), trainArrival);

                            } else if (nextTrainDest.equals("Marina South Pier") && subseqTrainDest.equals("")) {

                                mapTrainArr.put("Marina South Pier," + object.getString("platform_ID"), trainArrival);

                            } else if (nextTrainDest.equals("Marina Bay") && subseqTrainDest.equals("")) {

                                mapTrainArr.put("Marina Bay," + object.getString("platform_ID"), trainArrival);

                            } else {
                                mapTrainArr.put(object.getString("platform_ID"), trainArrival);
                            }
                        }
                    }
                }

                // The redraw rebinds every row from the updated map; the holder reset that follows
                // undoes the spinner the tap showed directly.
                notifyDataSetChanged();

                holder.progressBarArrivalTime.setVisibility(View.GONE);
                holder.arrival_time.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {

            Toast.makeText(StationAdapter.this.context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }


    /**
     * Later crowd responses write into this new map, not the one passed to the constructor.
     */
    public void updateCrowdData(HashMap mapCrowd) {
        this.mapCrowd = mapCrowd;
        notifyDataSetChanged();
    }

    /**
     * Later lift responses write into this new map, not the one passed to the constructor.
     */
    public void updateLiftData(HashMap mapLift) {
        this.mapLift = mapLift;
        notifyDataSetChanged();
    }

    private class CrowdLiftStatusListener extends WSListener {

        public CrowdLiftStatusListener(Context context){
            super(context);
        }

        @Override
        public void onEachStationCrowdStatusReceived(JSONObject stationCrowdStatus, String stationCode) {
            super.onEachStationCrowdStatusReceived(stationCrowdStatus, stationCode);
            Timber.e(stationCrowdStatus.toString());

            Log.e("Crowd" , stationCode + " >> " + stationCrowdStatus.toString());
            try {
                JSONArray array = stationCrowdStatus.getJSONArray("results");
                for(int i=0; i<array.length(); i++){
                    JSONObject data = array.getJSONObject(i);

                    String code = data.getString("code");
                    String status = data.getString("status");

                    Log.e("Crowd" , code + " , " + status);
                    mapCrowd.put(code, status);
                }

                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onLiftStatusReceived(JSONObject liftStatus) {
            super.onLiftStatusReceived(liftStatus);
            try {
                JSONArray array = liftStatus.getJSONArray("results");
                for(int i = 0; i<array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);

                    String code = data.getString("code");
                    String details = data.getString("details");

                    mapLift.put(code, details);
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(StationAdapter.this.context, "Error getting crowd status, please make sure you have internet connection.", Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }
}
