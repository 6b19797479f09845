/*
 * Shows train stations as an expandable list. Each group is a station, and each child is one
 * platform direction read from that station's direction list. Child rows show a track graphic
 * picked by line type and row position, the last stop, and an arrival time looked up in
 * mapTrainArr. Callers replace that map through changedata, and TrainArrivalListener adds to it
 * after a row is tapped. Group rows show station-code badges, a crowd icon from mapCrowd, a lift
 * button from mapLift, a favourite toggle, and a popup menu that writes route endpoints to default
 * shared preferences before opening another screen. Replies from the network arrive through two
 * inner WSListener subclasses, which write into the shared maps and call notifyDataSetChanged so
 * visible rows rebind.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class SearchMrtAdapter extends BaseExpandableListAdapter {
    /**
     * Default preferences, read on each child bind for the "position" key that picks which group
     * may show a loading spinner.
     */
    SharedPreferences pref;
    Context context;
    Activity activity;
    /**
     * Keys are platform IDs, or "Marina South Pier,<platform>" and "Marina Bay,<platform>" for
     * trains ending at those stops; values are TrainArrival objects. changedata replaces it as a
     * whole, while TrainArrivalListener adds single entries.
     */
    HashMap mapTrainArr;
    /**
     * Holds TrainStation objects; every group lookup casts from it by index. The caller's list is
     * stored by reference, so changes the caller makes show after the next notifyDataSetChanged.
     */
    private ArrayList StationList;
    /**
     * Line type such as "NS", "EW", "DT", "CC", "NE", "BP" or "all". It picks the track images,
     * turns off crowd icons for "BP", and is passed to Helpers.getStationCode.
     */
    String type;
    /**
     * mapCrowd is keyed by the code from Helpers.getStationCode, and its value is appended to
     * "crowd_status" to find a mipmap. mapLift is keyed by the full station code, and its value is
     * the details text. The views check both for null, but the listener callbacks write into them
     * directly, so they must exist before a reply arrives.
     */
    private HashMap mapCrowd, mapLift;
    /**
     * One listener is shared by every group for crowd and lift requests, so each reply redraws the
     * whole list.
     */
    private CrowdLiftStatusListener crowdLiftStatusListener;
    /**
     * Stays false until the caller passes true to setIsDataReceived. While false, the group whose
     * index matches the "position" preference shows a spinner or blank times, and tapping a child
     * sends no request.
     */
    boolean isDataReceived = false;

    /**
     * The application context is used for inflating, resources and preferences. The activity is
     * kept for starting screens and for the network check. mapTrainArr starts empty, so every
     * arrival lookup returns null until data arrives.
     */
    public SearchMrtAdapter(Activity activity, ArrayList StationList, String type, HashMap mapCrowd, HashMap mapLift) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.StationList = StationList;
        this.type = type;
        mapTrainArr = new HashMap();
        crowdLiftStatusListener = new CrowdLiftStatusListener(context);
        this.mapCrowd = mapCrowd;
        this.mapLift = mapLift;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Swaps the map reference instead of merging into it. Passing null makes getChildView skip the
     * arrival-time block for every row.
     */
    public void changedata(HashMap trainArrival) {
        mapTrainArr = trainArrival;
        notifyDataSetChanged();
    }

    @Override
    public String[] getChild(int groupPosition, int childPosition) {
        // Returns {platform, to} for the child, or null when the entry lacks either key and a
        // JSONException is caught. Callers must handle the null.
        String[] array = null;
        try {
            // getDirection gives a list of string maps, which the JSONArray collection constructor
            // wraps. Each map becomes an object read by the "platform" and "to" keys. The list is
            // parsed again on every call.
            JSONArray jsonArray = new JSONArray(((TrainStation) StationList.get(groupPosition)).getDirection());
            array = new String[]{jsonArray.getJSONObject(childPosition).getString("platform"), jsonArray.getJSONObject(childPosition).getString("to")};
            Timber.e("Platform --> " + array[0] + "," + array[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Turns a child's direction into the key TrainArrivalListener uses when storing arrivals. It
     * returns null when the map is null, when parsing the direction failed, or when no entry has
     * that key.
     */
    public Object getChildArrival(int groupPosition, int childPosition) {
        final TrainStation mrtStation = (TrainStation) getGroup(groupPosition);

        String[] direction = getChild(groupPosition, childPosition);
        // The destination text is tested with contains, "Marina South Pier" before "Marina Bay".
        // For example, {"X", "Marina Bay"} looks up "Marina Bay,X", and {"X", "Jurong East"} looks
        // up "X".
        if (mapTrainArr != null && direction != null) {
            Timber.e("Arrival List --> " + mapTrainArr.toString());
            // Trains ending at Marina South Pier or Marina Bay are keyed by destination and platform
            return direction[1].contains("Marina South Pier") ? mapTrainArr.get("Marina South Pier," + direction[0]) : direction[1].contains("Marina Bay") ? mapTrainArr.get("Marina Bay," + direction[0]) : mapTrainArr.get(direction[0]);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one platform direction row: the track graphic, the last stop, then the arrival time or
     * a spinner. The block for platforms "null" and "143" runs last so it overrides the
     * arrival-time states.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String[] children = getChild(groupPosition, childPosition);
        final ChildViewHolder holder;

        // The row is inflated without a parent, and its holder is stored in the tag so recycled
        // rows skip the findViewById calls.
        if (convertView == null) {
            holder = new ChildViewHolder();
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.station_layout, null);
            holder.indicator_line = (ImageView) convertView.findViewById(R.id.indicator_line);
            holder.last_stop = (TextView) convertView
                    .findViewById(R.id.last_stop);
            holder.arrival_time = (TextView) convertView
                    .findViewById(R.id.arrival_time);
            holder.progressBarArrivalTime = (ProgressBar) convertView
                    .findViewById(R.id.progressBarArrivalTime);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Restored on every bind so that only the switch below decides whether the line is hidden.
        holder.indicator_line.setVisibility(View.VISIBLE);

        // Only the last child of the last group gets the image ending in 3; every other row gets
        // the image ending in 2. For example, with 4 groups whose last group has 2 children, only
        // group 3, child 1 gets the 3 image.
        if (getGroupCount() - 1 == groupPosition) {
            if (getChildrenCount(groupPosition) - 1 == childPosition) {
                switch (type) {
                    case "NS":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ns3);
                        break;
                    case "EW":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ew3);
                        break;
                    case "DT":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_dw3);
                        break;
                    case "CC":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_cc3);
                        break;
                    case "NE":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ne3);
                        break;
                    case "all":
                        holder.indicator_line.setVisibility(View.GONE);
                        break;
                    // Any other type, "BP" included, uses the lrt image.
                    default:
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_lrt3);
                        break;
                }
            } else {
                switch (type) {
                    case "NS":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ns2);
                        break;
                    case "EW":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ew2);
                        break;
                    case "DT":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_dw2);
                        break;
                    case "CC":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_cc2);
                        break;
                    case "NE":
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_ne2);
                        break;
                    case "all":
                        holder.indicator_line.setVisibility(View.GONE);
                        break;
                    default:
                        holder.indicator_line.setBackgroundResource(R.mipmap.track_lrt2);
                        break;
                }
            }

        } else {
            switch (type) {
                case "NS":
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_ns2);
                    break;
                case "EW":
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_ew2);
                    break;
                case "DT":
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_dw2);
                    break;
                case "CC":
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_cc2);
                    break;
                case "NE":
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_ne2);
                    break;
                case "all":
                    holder.indicator_line.setVisibility(View.GONE);
                    break;
                default:
                    holder.indicator_line.setBackgroundResource(R.mipmap.track_lrt2);
                    break;
            }
        }

        // With a null result from getChild, the last-stop text is left as it was.
        if (children != null) {
            holder.last_stop.setText(children[1]);
        }

        // Arrival times are resolved per row on each bind from the current map contents.
        if (mapTrainArr != null) {
            final TrainArrival arrival = (TrainArrival) getChildArrival(groupPosition, childPosition);
            // The preference stores a group index as a string. Its default of "" never equals a
            // number, so with nothing stored every group goes through the else branch.
            String position = pref.getString("position", "");
            if (position.equals(String.valueOf(groupPosition))) {

                // Before data has been received, the selected group shows a spinner when the
                // network is up and blank text when it is down.
                if (isDataReceived == false) {

                    if (Helpers.isNetworkAvailable(activity)) {
                        holder.arrival_time.setVisibility(View.GONE);
                        holder.progressBarArrivalTime.setVisibility(View.VISIBLE);

                    } else {
                        holder.progressBarArrivalTime.setVisibility(View.GONE);
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(""));

                    }

                } else {
                    if (arrival == null) {
                        if (arrival == null) {
                            holder.arrival_time.setVisibility(View.VISIBLE);
                            holder.arrival_time.setText(Html.fromHtml(""));
                            holder.progressBarArrivalTime.setVisibility(View.GONE);
                        }
                    } else {
                        Timber.e("Arrival Time --> " + arrival.toString());
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        // The string "N/A" is shown as empty text; any other value is rendered as
                        // HTML.
                        if (arrival.getArrivalTime().equals("N/A"))
                            holder.arrival_time.setText("");
                        else
                            holder.arrival_time.setText(Html.fromHtml(arrival.getArrivalTime()));
                        holder.progressBarArrivalTime.setVisibility(View.GONE);
                    }
                }
            } else {
                if (arrival == null) {
                    if (arrival == null) {
                        holder.arrival_time.setVisibility(View.VISIBLE);
                        holder.arrival_time.setText(Html.fromHtml(""));
                        holder.progressBarArrivalTime.setVisibility(View.GONE);
                    }
                } else {
                    Timber.e("Arrival Time --> " + arrival.toString());
                    holder.arrival_time.setVisibility(View.VISIBLE);
                    if (arrival.getArrivalTime().equals("N/A"))
                        holder.arrival_time.setText("");
                    else
                        holder.arrival_time.setText(Html.fromHtml(arrival.getArrivalTime()));
                    holder.progressBarArrivalTime.setVisibility(View.GONE);
                }
            }
        }

        // Set again on every bind because rows are recycled. The listener captures this bind's
        // positions and holder.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TrainStation mrtStation = (TrainStation) getGroup(groupPosition);

                final TrainArrival arrival = (TrainArrival) getChildArrival(groupPosition, childPosition);

                String[] direction = getChild(groupPosition, childPosition);
                HashMap<String, String> params = new HashMap<>();
                // The platform is logged as the string "null" when getChild failed.
                params.put("platform", "" + (direction != null ? direction[0] : null));
                params.put("station", "" + mrtStation.getName());
                FlurryHelper.logEvent("Arrival Times MRT timing click", params, false);
                // A refresh is requested only after data has been received and only for rows that
                // already have an arrival. The call asks for the whole station's timings, and
                // TrainArrivalListener keeps only results whose platform_ID equals direction[0].
                if (isDataReceived != false) {
                    if (arrival != null) {
                        holder.arrival_time.setVisibility(View.GONE);
                        holder.progressBarArrivalTime.setVisibility(View.VISIBLE);
                        WSHelper helper = new WSHelper("Train Arrival");
                        helper.getTrainTiming(mrtStation.getName(), new TrainArrivalListener(context, direction[0], holder));
                    }
                }
            }
        });

        // Rows whose platform is the string "null" or "143" always end with blank time text and no
        // spinner, whatever the arrival state above set.
        if (children != null && (children[0].equals("null") || children[0].equals("143"))) {
            holder.arrival_time.setVisibility(View.VISIBLE);
            holder.arrival_time.setText("");
            holder.progressBarArrivalTime.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A code that starts with "BP" and is at most four characters long, such as "BP10", has no
     * children. A longer BP code falls through to the size of the direction list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Timber.e("Children Count of " + ((TrainStation) StationList.get(groupPosition)).getName() + ((TrainStation) StationList.get(groupPosition)).getDirection());
        ArrayList<HashMap<String, String>> array = ((TrainStation) StationList.get(groupPosition)).getDirection();
        if (((TrainStation) StationList.get(groupPosition)).getCode().startsWith("BP") && ((TrainStation) StationList.get(groupPosition)).getCode().length() <= 4)
            return 0;
        else
            return array.size();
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

    /**
     * Group rows use no holder, so views are looked up on each bind.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final TrainStation trainStation = (TrainStation) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.station_header_layout, null);
        }
        final TextView txtTitle = (TextView) convertView.findViewById(R.id.station_name);
        txtTitle.setText(trainStation.getName());

        final ProgressBar prgBar = (ProgressBar) convertView.findViewById(R.id.prgBar);
        // Hidden on every bind. It is shown after the crowd icon is tapped, and the redraw
        // triggered by the crowd reply or its error hides it again.
        prgBar.setVisibility(View.GONE);

        // Walks the crowd map until the key matches this station's code. On a match, the right
        // drawable comes from the mipmap named "crowd_status" plus the value, for example
        // "crowd_status2", and the loop stops. Each non-matching entry before that clears the
        // drawable. getIdentifier returns 0 for an unknown name, which sets no drawable.
        if (mapCrowd != null && !type.equalsIgnoreCase("BP")) {
            for (Object o : mapCrowd.entrySet()) {
                Map.Entry pairs = (Map.Entry) o;
                if (Helpers.getStationCode(((TrainStation) StationList.get(groupPosition)).getCode(), type).equals(pairs.getKey())) {
                    Timber.d("Crowd status: Name >> " + pairs.getKey() + " Status >> " + pairs.getValue());
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, context.getResources().
                            getIdentifier("crowd_status" + pairs.getValue(), "mipmap",
                                    context.getPackageName()), 0);
                    break;
                } else {
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            // Only touches on the right drawable area count. The request goes out for this
            // station's code, and the reply lands in CrowdLiftStatusListener, which updates
            // mapCrowd and redraws.
            txtTitle.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(txtTitle) {
                @Override
                public boolean onDrawableClick() {
                    Log.e("StationAdapter", "Drawable Right is Clicked");
                    WSHelper helper = new WSHelper("EachCrowdStatus");
                    helper.getEachStationCodeCrowdStatus(crowdLiftStatusListener,
                            Helpers.getStationCode(((TrainStation) StationList.get(groupPosition)).getCode(), type), false);
                    prgBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }

        TextView stationCode1 = (TextView) convertView
                .findViewById(R.id.station_code);
        TextView stationCode2 = (TextView) convertView
                .findViewById(R.id.station_code2);
        TextView stationCode3 = (TextView) convertView
                .findViewById(R.id.station_code3);

        // A code may hold up to three comma-separated codes, each drawn as a badge with its own
        // line background. For example, "NS1,EW24" shows two badges and hides the third. Four or
        // more codes match no case, so the badges keep their earlier state.
        final String code = trainStation.getCode();
        final String[] strings = code.split(",");
        switch (strings.length) {
            case 1:
                stationCode1.setText(strings[0]);
                stationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[0]));
                stationCode2.setVisibility(View.GONE);
                stationCode3.setVisibility(View.GONE);
                break;
            case 2:
                stationCode1.setText(strings[0]);
                stationCode2.setText(strings[1]);
                stationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[0]));
                stationCode2.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[1]));
                stationCode2.setVisibility(View.VISIBLE);
                stationCode3.setVisibility(View.GONE);
                break;
            case 3:
                stationCode1.setText(strings[0]);
                stationCode2.setText(strings[1]);
                stationCode3.setText(strings[2]);
                stationCode1.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[0]));
                stationCode2.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[1]));
                stationCode3.setBackgroundResource(Helpers.getBackgroundImageForLine(strings[2]));
                stationCode2.setVisibility(View.VISIBLE);
                stationCode3.setVisibility(View.VISIBLE);
                break;
        }

        final ImageView btnFavourite = (ImageView) convertView
                .findViewById(R.id.fav_btn);
        btnFavourite.setVisibility(View.VISIBLE);

        // Toggles the station in FavouriteHelper by name. notifyDataSetChanged then rebinds this
        // row, and the check below sets the final icon. RxBus.publish sends "favourite_event" so
        // other subscribers can refresh.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FavouriteHelper.getInstance(context).checkMrtStation(trainStation.getName())) {
                    FavouriteHelper.getInstance(context).deleteMrtStation(trainStation.getName());
                    btnFavourite.setImageResource(R.mipmap.ic_save_ro);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("station", "" + trainStation.getName());
                    FlurryHelper.logEvent("favourite button Clicked", params, false);
                    FavouriteHelper.getInstance(context).saveMrtStations(trainStation.getName());
                    btnFavourite.setImageResource(R.mipmap.ic_save);
                }
                notifyDataSetChanged();
                RxBus.publish("favourite_event");
            }
        });

        // Saved stations show ic_save_ro, and others show ic_save. This runs on every bind, so the
        // icon follows the stored favourites.
        if (FavouriteHelper.getInstance(context).checkMrtStation(trainStation.getName())) {
            btnFavourite.setImageResource(R.mipmap.ic_save_ro);
        } else {
            btnFavourite.setImageResource(R.mipmap.ic_save);
        }

        final ImageView btnMore = (ImageView) convertView.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(context, v);

                // Only the start of the whole code string is tested. "DT14,EW12" gets popup_menu2
                // and "EW12,DT14" gets popup_menu, and the station named "Bugis" always gets
                // popup_menu.
                if ((trainStation.getCode().startsWith("DT")
                        || trainStation.getCode().startsWith("NE") ||
                        trainStation.getCode().
                                startsWith("SE") || trainStation.getCode().startsWith("SW") || trainStation.getCode().startsWith("PE")) &&
                        !trainStation.getName().equals("Bugis")) {
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu2, popupMenu.getMenu());
                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                }
                // The item listener is attached right after show; menu clicks are handled after
                // this onClick returns, so the listener is in place in time.
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        // Items are matched by their title text, so the titles in the menu
                        // resources must equal these strings exactly. Any other title is consumed
                        // without starting a screen.
                        switch (item.getTitle().toString()) {
                            case "Set as START":
                                HashMap<String, String> params = new HashMap<>();
                                params.put("value", "Set as START");
                                FlurryHelper.logEvent("more button clicked", params, false);

                                // Writes this station as the origin and clears the destination
                                // fields. commit writes synchronously, so RouteActivity can read
                                // the values when it starts.
                                editor.putString("origin", trainStation.getName());
                                editor.putString("originLat", String.valueOf(trainStation.getLat()));
                                editor.putString("originLng", String.valueOf(trainStation.getLng()));
                                editor.putString("originType", "mrt");

                                editor.putString("destination", "");
                                editor.putString("destinationLat", "");
                                editor.putString("destinationLng", "");
                                editor.putString("destinationType", "");
                                editor.commit();

                                HashMap<String, String> params1 = new HashMap<>();
                                params1.put("origin", "" + trainStation.getName());
                                FlurryHelper.logEvent("Dialog Go button Clicked", params1, false);

                                intent = new Intent(activity, RouteActivity.class);

                                break;
                            case "Set as END":
                                HashMap<String, String> params2 = new HashMap<>();
                                params2.put("value", "Set as END");
                                FlurryHelper.logEvent("more button clicked", params2, false);

                                // Mirror of the START case: clears the origin fields and stores
                                // this station as the destination.
                                editor.putString("origin", "");
                                editor.putString("originLat", "");
                                editor.putString("originLng", "");
                                editor.putString("originType", "");

                                editor.putString("destination", trainStation.getName());
                                editor.putString("destinationLat", String.valueOf(trainStation.getLat()));
                                editor.putString("destinationLng", String.valueOf(trainStation.getLng()));
                                editor.putString("destinationType", "mrt");
                                editor.commit();

                                HashMap<String, String> params3 = new HashMap<>();
                                params3.put("destination", "" + trainStation.getName());
                                FlurryHelper.logEvent("Dialog Go button Clicked", params3, false);

                                intent = new Intent(activity, RouteActivity.class);
                                break;

                            case "Station Info":
                                HashMap<String, String> params4 = new HashMap<>();
                                params4.put("value", "Station Info");
                                FlurryHelper.logEvent("more button clicked", params4, false);

                                intent = new Intent(activity, MRTStationInfoDetailActivity.class);
                                intent.putExtra("Title", trainStation.getName());
                                String status = "";

                                // The lift text for the full station code goes along as an extra.
                                // It stays empty when the map is missing, empty, or has no text
                                // for that code.
                                if (mapLift != null && mapLift.size() > 0) {
                                    if (!Strings.isNullOrEmpty((String) mapLift.get(trainStation.getCode()))) {
                                        status = (String) mapLift.get(trainStation.getCode());
                                    }
                                }
                                intent.putExtra("lift_status", status);
                                intent.putExtra("code", trainStation.getCode());

                                Timber.d(String.format("Station Info: %s\n%s", trainStation.getName(), status));
                                break;
                            // Returns here so that the startActivity call below always has an
                            // assigned intent.
                            default:
                                return true;
                        }

                        activity.startActivity(intent);
                        return true;
                    }
                });
            }
        });

        ImageView imgIndicator = (ImageView) convertView
                .findViewById(R.id.ivGroupIndicator);

        // The indicator's selected state follows expansion, so a selector drawable can show the
        // open or closed arrow.
        imgIndicator.setSelected(isExpanded);

        final ImageView btnLiftStatus = (ImageView) convertView.findViewById(R.id.ic_lift_status);
        btnLiftStatus.setVisibility(View.GONE);

        // The button is shown only when mapLift has non-empty text for the full station code. When
        // the map is null or empty, the button stays hidden and no click listener is set on this
        // bind.
        if (mapLift != null && mapLift.size() > 0) {
            if (Strings.isNullOrEmpty((String) mapLift.get(trainStation.getCode()))) {
                btnLiftStatus.setVisibility(View.GONE);
            } else {
                btnLiftStatus.setVisibility(View.VISIBLE);
            }
            btnLiftStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WSHelper helper = new WSHelper("LiftStatusOfStations");
                    // The request sends the station name and the first two characters of the code,
                    // for example "NS" from "NS1,EW24". The reply fills mapLift through the shared
                    // listener.
                    helper.getLiftStatusOfStationCode(trainStation.getName(),
                            trainStation.getCode().substring(0, 2), crowdLiftStatusListener);
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Replaces the reference, so later crowd replies write into the new map.
     */
    public void updateCrowdData(HashMap data) {
        mapCrowd = data;
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference, so later lift replies write into the new map.
     */
    public void updateLiftData(HashMap data) {
        mapLift = data;
        notifyDataSetChanged();
    }

    /**
     * Redraws so the selected group switches from its spinner or blank state to the arrival times.
     */
    public void setIsDataReceived(boolean isDataReceived) {
        this.isDataReceived = isDataReceived;
        notifyDataSetChanged();
    }

    /**
     * Cached child row views, stored in the row's tag. TrainArrivalListener keeps one so it can
     * end that row's spinner after a reply.
     */
    private static class ChildViewHolder {
        TextView last_stop;
        TextView arrival_time;
        ProgressBar progressBarArrivalTime;
        ImageView indicator_line;
    }

    /**
     * Receives crowd and lift replies for every group and merges them into mapCrowd and mapLift.
     */
    private class CrowdLiftStatusListener extends WSListener {
        public CrowdLiftStatusListener(Context context) {
            super(context);
        }

        /**
         * Each element of "results" puts its "code" and "status" into mapCrowd, replacing any
         * earlier value for that code. The redraw re-runs the icon loop and hides the group
         * spinner.
         */
        @Override
        public void onEachStationCrowdStatusReceived(JSONObject response, String code) {
            super.onEachStationCrowdStatusReceived(response, code);
            Timber.e(response.toString());
            Log.e("Crowd", code + " >> " + response.toString());
            try {
                JSONArray jsonArray = response.getJSONArray("results");
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject obj = jsonArray.getJSONObject(k);
                    String name = obj.getString("code");
                    String status = obj.getString("status");

                    Log.e("Crowd", name + " , " + status);

                    mapCrowd.put(name, status);
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onLiftStatusReceived(JSONObject response) {
            super.onLiftStatusReceived(response);
            try {
                JSONArray jsonArray = response.getJSONArray("results");
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject obj = jsonArray.getJSONObject(k);
                    String code = obj.getString("code");
                    String status = obj.getString("details");

                    mapLift.put(code, status);
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(SearchMrtAdapter.this.context, "Error getting crowd status, please make sure you have internet connection.", Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

    /**
     * Tied to one platform and one row holder, both captured when the child was tapped.
     */
    private class TrainArrivalListener extends WSListener {
        String platform;
        ChildViewHolder holder;

        public TrainArrivalListener(Context context, String platform, ChildViewHolder holder) {
            super(context);
            this.platform = platform;
            this.holder = holder;
        }

        /**
         * Keeps only results whose platform_ID matches and builds a TrainArrival from them. The
         * key follows the destinations: if the next train goes to "Marina South Pier" and the
         * following one goes there too or is "", the key is "Marina South Pier,<id>", and "Marina
         * Bay" works the same way. Anything else is stored under the plain platform ID. For
         * example, next "Marina Bay" with following "" gives "Marina Bay,X", and next "Marina Bay"
         * with a different following stop gives "X".
         */
        @Override
        public void onTrainTimingReceived(JSONObject response) {
            Timber.e(response.toString());
            try {
                JSONArray jsonArray = response.getJSONArray("results");

                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject obj = jsonArray.getJSONObject(j);
                    if (obj.getString("platform_ID").equals(platform)) {
                        TrainArrival arrival = new TrainArrival(obj.getString("code"),
                                obj.getString("platform_ID"),
                                obj.getString("next_train_arr"),
                                obj.getString("mrt"),
                                obj.getString("subseq_train_arr")
                                , obj.getString("next_train_destination")
                                , obj.getString("subseq_train_destination"));
                        if (mapTrainArr != null) {
                            String nextTrain = obj.getString("next_train_destination");
                            String subSeqTrain = obj.getString("subseq_train_destination");

                            if (nextTrain.equals("Marina South Pier") && subSeqTrain.equals("Marina South Pier"))
                                mapTrainArr.put("Marina South Pier," + obj.getString("platform_ID"), arrival);
                            else if (nextTrain.equals("Marina Bay") && subSeqTrain.equals("Marina Bay"))
                                mapTrainArr.put("Marina Bay," + obj.getString("platform_ID"), arrival);
                            else if (nextTrain.equals("Marina South Pier") && subSeqTrain.equals(""))
                                mapTrainArr.put("Marina South Pier," + obj.getString("platform_ID"), arrival);
                            else if (nextTrain.equals("Marina Bay") && subSeqTrain.equals(""))
                                mapTrainArr.put("Marina Bay," + obj.getString("platform_ID"), arrival);
                            else
                                mapTrainArr.put(obj.getString("platform_ID"), arrival);
                        }
                    }
                }


                // The redraw makes getChildView read the new entry; then the captured holder's
                // spinner is swapped back for the time text.
                notifyDataSetChanged();
                holder.progressBarArrivalTime.setVisibility(View.GONE);
                holder.arrival_time.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The toast uses the timing error string. The redraw lets getChildView reset the row's
         * spinner and text from the current state.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(SearchMrtAdapter.this.context, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }
}
