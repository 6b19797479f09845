/*
 * Builds an expandable list of nearby bus stops and train stations. Each group is a Data item from
 * NearbyList, and its children are either the stop's bus services from mapBuses or the station's
 * platforms from mapPlatforms. Arrival rows read cached entries from mapBusArr and mapTrainArr.
 * Taps fire WSHelper requests whose listeners write fresh entries back into those same maps and
 * call notifyDataSetChanged so the rows are rebuilt. The "position" preference and the
 * isDataReceived flag together decide whether one group shows a spinner instead of times, and the
 * owner swaps data in through the update methods.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obteza.smrtconnect.BusRouteActivity;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.Data;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DrawableClickListener;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;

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
 * Header rows are recycled through GroupViewHolder, while child rows are inflated anew on each
 * bind. Because of that, state that must survive a rebind is kept in the shared maps and
 * preferences rather than in views.
 */
public class NearbyAdapter extends BaseExpandableListAdapter{
	
	/**
	 * Application context of the activity, used to inflate views, show toasts, read favourites and
	 * start BusRouteActivity. It stays null when the constructor gets a null activity.
	 */
	Context context;
	/**
	 * Default shared preferences. They are read for "position" and written for "service_num" and
	 * the journey fields set by the go button.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	private Activity activity;

	/**
	 * Bus stop ID to that stop's routes; a child position indexes straight into the list.
	 */
	HashMap<String, ArrayList<BusRoute>> mapBuses;
	/**
	 * Station title, not ID, to a list of platform maps that each carry a "platform" and a "to"
	 * value.
	 */
	HashMap<String, ArrayList<HashMap<String, String>>> mapPlatforms;
	/**
	 * Keyed by "stopId,serviceNum", the same string built in getChildView and in
	 * BusArrivalListener.
	 */
	HashMap<String, BusArrival> mapBusArr;
	/**
	 * Keyed by the bare platform ID, or by "Marina South Pier,<platform>" or "Marina
	 * Bay,<platform>" for trains bound for those termini, matching the keys TrainArrivalListener
	 * writes.
	 */
	HashMap<String, TrainArrival> mapTrainArr;
	/**
	 * Raw map from station code to a status value; the value is appended to "crowd_status" to look
	 * up a mipmap icon by name.
	 */
	private HashMap mapCrowd;
	/**
	 * One listener instance shared by every crowd request made from header rows.
	 */
	private CrowdStatusListener crowdStatusListener;

	/**
	 * Stays false until the owner calls setIsDataReceived(true). While false, the selected group
	 * shows a spinner and taps on arrival rows do nothing.
	 */
	boolean isDataReceived = false;
	
	/**
	 * Raw list whose elements are cast to Data in getGroup callers.
	 */
	private ArrayList NearbyList;

	/**
	 * The maps are stored by reference, so puts from the listeners below change the caller's maps
	 * too. The activity must not be null, because the preferences are loaded from it without a
	 * check.
	 */
	public NearbyAdapter(Activity act, ArrayList NearbyList, HashMap<String, ArrayList<BusRoute>> mapBuses, HashMap<String, ArrayList<HashMap<String, String>>> mapPlatform, HashMap<String, BusArrival> mapBusArr, HashMap<String, TrainArrival> mapTrainArr, HashMap mapCrowd)
	{
		this.activity = act;
		if(act != null) {
			this.context = act.getApplicationContext();
		}
		this.NearbyList = NearbyList;
		this.mapBuses = mapBuses;
		this.mapPlatforms = mapPlatform;
		this.mapBusArr = mapBusArr;
		this.mapTrainArr = mapTrainArr;
		this.mapCrowd = mapCrowd;
		this.crowdStatusListener = new CrowdStatusListener(context);
		pref = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());

	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {

		// Child data is not looked up here; getChildView reads the maps directly by group and
		// child position.
		return new Object();

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,final boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder = new ChildViewHolder();

		final Data nearby = (Data) getGroup(groupPosition);

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(nearby.getType().equals("BUS")) {
			convertView = li.inflate(R.layout.bus_arrival_time_layout, null);
			holder.bus_no = (TextView)convertView.findViewById(R.id.bus_no);
			holder.last_stop = (TextView)convertView.findViewById(R.id.last_stop);
			holder.arrival_time_progress_bar=(ProgressBar)convertView.findViewById(R.id.arrival_time_progress_bar);
			holder.arrival_layout=(LinearLayout)convertView.findViewById(R.id.arrival_time_layout);
			holder.arrival_time=(TextView)convertView.findViewById(R.id.arrival_time);
			holder.sub_arrival_time=(TextView)convertView.findViewById(R.id.sub_arrival_time);
			holder.llBusNo=(LinearLayout)convertView.findViewById(R.id.llBusNo);
		} else {
			convertView = li.inflate(R.layout.train_arrival_time_layout, null);
			holder.last_station=(TextView)convertView.findViewById(R.id.last_station);
			holder.arrival_time_progress_bar=(ProgressBar)convertView.findViewById(R.id.arrival_time_progress_bar);
			holder.arrival_time=(TextView)convertView.findViewById(R.id.arrival_time);
		}


		convertView.setTag(holder);


		if(nearby.getType().equals("BUS")) {
			String bus_stop = nearby.getID();
			// Assumes the stop has a route list. getChildrenCount reports zero children when the
			// list is missing, so no child of such a stop is requested.
			BusRoute bus = mapBuses.get(bus_stop).get(childPosition);

			BusArrival ba=null;
			if(bus != null) {
				holder.bus_no.setText(bus.getBusServiceNum());
				// For example, stop "01012" with service "7" looks up "01012,7". If the route is
				// null, ba stays null and the row falls to the "N/A" branch.
				ba = mapBusArr.get(bus_stop + "," + bus.getBusServiceNum());
			}

			// "position" holds a group index as text. The group whose index matches is the one
			// waiting for data, e.g. "2" with groupPosition 2. The empty default never matches, so
			// all groups then use the else branch.
			if(pref.getString("position", "").equals(String.valueOf(groupPosition))) {

				// Until the owner reports data, the spinner replaces the whole arrival block of
				// the selected group.
				if(!isDataReceived) {

					holder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
					holder.arrival_layout.setVisibility(View.GONE);

				} else if(ba!=null) {
					holder.bus_no.setText(ba.getBusNo());
					holder.last_stop.setText(ba.getLastStop());
					String next_bus = ba.getNextBus();
					String subseq_bus = ba.getSubSeqBus();
					String arrival_time = "";
					switch (next_bus){
						case "Ar":
						case "Arr":
						case "N/A":
						case "":
							break;
						default:
							break;
					}

					// The load text picks a crowd colour level from "1" to "4". Any other text,
					// including the "NA" that BusArrivalListener stores when accessibility is
					// "False", falls through to level "4".
					if (ba.getNextBusLoad().equals("Seats Available")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + next_bus + "</font>";
					} else if (ba.getNextBusLoad().equals("Standing Available")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + next_bus + "</font>";
					} else if (ba.getNextBusLoad().equals("Limited Standing")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + next_bus + "</font>";
					} else {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + next_bus + "</font>";
					}

					// Only the subsequent time gets a unit: "5" becomes "5 min", while "Ar",
					// "Arr", "N/A" and "" are left as they are. The next-bus text is shown without
					// a suffix.
					switch (subseq_bus){
						case "Ar":
						case "Arr":
						case "N/A":
						case "":
							break;
						default:
							subseq_bus = subseq_bus +" min";
							break;
					}
					String sub_arrival_time = "";
					if (ba.getSubSeqBusLoad().equals("Seats Available")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + subseq_bus + "</font>";
					} else if (ba.getSubSeqBusLoad().equals("Standing Available")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + subseq_bus + "</font>";
					} else if (ba.getSubSeqBusLoad().equals("Limited Standing")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") +  "'>" + subseq_bus + "</font>";
					} else {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + subseq_bus + "</font>";
					}

					holder.arrival_time_progress_bar.setVisibility(View.GONE);
					holder.arrival_layout.setVisibility(View.VISIBLE);
					// Html.fromHtml turns the font tag into coloured text.
					holder.arrival_time.setText(Html.fromHtml(arrival_time));
					// The accessibility icon appears only when the text is exactly "true", so
					// values such as "True" or "NA" clear it.
					if(ba.getNextBusAcc().equals("true"))
						holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
					else
						holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

					// The leading " , " makes the subsequent time read as the second item after
					// the next-bus time.
					holder.sub_arrival_time.setText(Html.fromHtml( " , " +sub_arrival_time));

					if(ba.getSubSeqBusAcc().equals("true"))
						holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
					else
						holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {

					holder.arrival_time_progress_bar.setVisibility(View.GONE);
					holder.arrival_layout.setVisibility(View.VISIBLE);
					holder.arrival_time.setVisibility(View.GONE);
					holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
					holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} else {
				if(ba!=null) {
					holder.bus_no.setText(ba.getBusNo());
					holder.last_stop.setText(ba.getLastStop());
					String next_bus = ba.getNextBus();
					String subseq_bus = ba.getSubSeqBus();
					String arrival_time = "";
					switch (next_bus) {
						case "Ar":
						case "Arr":
						case "N/A":
						case "":
							break;
						default:
							break;
					}

					if (ba.getNextBusLoad().equals("Seats Available")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + next_bus + "</font>";
					} else if (ba.getNextBusLoad().equals("Standing Available")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + next_bus + "</font>";
					} else if (ba.getNextBusLoad().equals("Limited Standing")) {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + next_bus + "</font>";
					} else {
						arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + next_bus + "</font>";
					}

					switch (subseq_bus) {
						case "Ar":
						case "Arr":
						case "N/A":
						case "":
							break;
						default:
							subseq_bus = subseq_bus + " min";
							break;
					}
					String sub_arrival_time = "";
					if (ba.getSubSeqBusLoad().equals("Seats Available")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("1") + "'>" + subseq_bus + "</font>";
					} else if (ba.getSubSeqBusLoad().equals("Standing Available")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("2") + "'>" + subseq_bus + "</font>";
					} else if (ba.getSubSeqBusLoad().equals("Limited Standing")) {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("3") + "'>" + subseq_bus + "</font>";
					} else {
						sub_arrival_time = "<font color='" + Helpers.getBusCrowdTextColor("4") + "'>" + subseq_bus + "</font>";
					}

					holder.arrival_time_progress_bar.setVisibility(View.GONE);
					holder.arrival_time.setVisibility(View.VISIBLE);
					holder.arrival_time.setText(Html.fromHtml(arrival_time));

					if (ba.getNextBusAcc().equals("true"))
						holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
					else
						holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.sub_arrival_time.setText(Html.fromHtml( " , " + sub_arrival_time));

					if (ba.getSubSeqBusAcc().equals("true"))
						holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_bus_accessible, 0);
					else
						holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else{

					holder.arrival_time_progress_bar.setVisibility(View.GONE);
					holder.arrival_layout.setVisibility(View.VISIBLE);
					holder.arrival_time.setVisibility(View.GONE);
					holder.sub_arrival_time.setText(Html.fromHtml("N/A"));
					holder.arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.sub_arrival_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

			}

			// A final copy is kept so the click listeners below can update this row's views.
			final ChildViewHolder finalHolder = holder;

			// Saves the shown service number under "service_num" for BusRouteActivity to read.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context, not an Activity.
			holder.llBusNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editor = pref.edit();
					editor.putString("service_num", finalHolder.bus_no.getText().toString());
					editor.commit();
					Intent mIntent = new Intent(context, BusRouteActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}
			});

			// Re-reads the route at click time and only refreshes when the first load is done and
			// a cached entry already exists for "stop,service". It shows the spinner, logs the tap
			// and asks for this single service.
			holder.arrival_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BusRoute bus_new = mapBuses.get(bus_stop).get(childPosition);
					String bus_id = bus_new.getBusServiceNum();

					if (isDataReceived && mapBusArr.containsKey(bus_stop + "," + bus_id)) {
						finalHolder.arrival_layout.setVisibility(View.GONE);
						finalHolder.arrival_time_progress_bar.setVisibility(View.VISIBLE);
						HashMap<String,String> sharedParams = new HashMap<>();
						sharedParams.put("bus_no", ""+bus_id);
						sharedParams.put("bus_stop", ""+bus_stop);
						FlurryHelper.logEvent("Arrival Times bus timing click", sharedParams,  false);
						// The listener gets the holder so it can hide the spinner again once the
						// reply arrives.
						new WSHelper("Bus Arrival").getBusTimingForEachBus(bus_stop, bus_id, new BusArrivalListener(context, bus_stop, bus_id, finalHolder));
					}
				}
			});

		} else {
			String title = nearby.getTitle();
			// Platforms are looked up by the group's title; a title with no entry makes the next
			// line throw.
			ArrayList<HashMap<String, String>> train_map = mapPlatforms.get(title);
			String platform_id = train_map.get(childPosition).get("platform");
			String platform_to = train_map.get(childPosition).get("to");
			TrainArrival train=null;
			// When no train map has been supplied yet, none of the time or destination texts are
			// set, and the row keeps its inflated state.
			if(mapTrainArr != null)
			{
				Timber.e("Arrival List --> " + mapTrainArr.toString());
				// Picks the arrival key from the platform's destination. A "to" containing "Marina
				// South Pier" or "Marina Bay" gets that prefix, and any other destination uses the
				// bare platform ID.
				if(platform_to != null && platform_to.contains("Marina South Pier")){
					train=mapTrainArr.get("Marina South Pier,"+platform_id);
				} else if(platform_to != null && platform_to.contains("Marina Bay")){
					train=mapTrainArr.get("Marina Bay,"+platform_id);
				} else {
					train=mapTrainArr.get(platform_id);
				}
				holder.last_station.setText(train_map.get(childPosition).get("to"));

				// For the selected group nothing is set while isDataReceived is false, so the row
				// stays as inflated until the flag flips and the list rebinds.
				if(pref.getString("position", "").equals(String.valueOf(groupPosition))) {

					if(isDataReceived && train!=null)
					{
						holder.arrival_time.setVisibility(View.VISIBLE);
						holder.arrival_time_progress_bar.setVisibility(View.GONE);
						// An arrival time of "N/A" is shown as blank text rather than printed.
						if (!train.getArrivalTime().equals("N/A")) {
							holder.arrival_time.setText(Html.fromHtml(train.getArrivalTime()));
						} else {
							holder.arrival_time.setText("");
						}
					}

					if(isDataReceived && train==null)
					{
						holder.arrival_time_progress_bar.setVisibility(View.GONE);
						holder.arrival_time.setVisibility(View.VISIBLE);
						holder.arrival_time.setText(Html.fromHtml(""));
					}

				} else {
					// Other groups always show the cached time, or a blank when there is none.
					if(train!=null)
					{
						holder.arrival_time.setVisibility(View.VISIBLE);
						holder.arrival_time_progress_bar.setVisibility(View.GONE);
						if (!train.getArrivalTime().equals("N/A")) {
							holder.arrival_time.setText(Html.fromHtml(train.getArrivalTime()));
						} else {
							holder.arrival_time.setText("");
						}
					}

					if(train==null)
					{
						holder.arrival_time_progress_bar.setVisibility(View.GONE);
						holder.arrival_time.setVisibility(View.VISIBLE);
						holder.arrival_time.setText(Html.fromHtml(""));
					}
				}


				// A platform value of the text "null" or "143" always ends with a blank time,
				// overriding whichever branch ran above.
				if("null".equals(platform_id)||"143".equals(platform_id)) {
					holder.arrival_time_progress_bar.setVisibility(View.GONE);
					holder.arrival_time.setVisibility(View.VISIBLE);
					holder.arrival_time.setText(Html.fromHtml(""));
				}
			}

			final ChildViewHolder finalHolder = holder;

			// The whole train row is tappable. It recomputes the key the same way as the bind code
			// and refreshes only when the first load is done and a cached entry exists for it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Data nearby = (Data) getGroup(groupPosition);

					String mrt_station = nearby.getTitle();

					String platform_id = train_map.get(childPosition).get("platform");
					String platform_to = train_map.get(childPosition).get("to");
					HashMap<String,String> sharedParams = new HashMap<>();
					sharedParams.put("platform", ""+platform_id);
					sharedParams.put("station", ""+mrt_station);
					FlurryHelper.logEvent("Arrival Times MRT timing click", sharedParams,  false);
					TrainArrival train_new = null;
					if (platform_to != null && platform_to.contains("Marina South Pier")) {
						train_new = mapTrainArr.get("Marina South Pier," + platform_id);
					} else if (platform_to != null && platform_to.contains("Marina Bay")) {
						train_new = mapTrainArr.get("Marina Bay," + platform_id);
					} else {
						train_new = mapTrainArr.get(platform_id);
					}


					if (isDataReceived && train_new != null) {
						finalHolder.arrival_time.setVisibility(View.GONE);
						finalHolder.arrival_time_progress_bar.setVisibility(View.VISIBLE);

						// Fetches timings for the whole station by title; TrainArrivalListener
						// keeps only the results for this platform_id.
						new WSHelper("Train Arrival").getTrainTiming(nearby.getTitle(), new TrainArrivalListener(context, platform_id, finalHolder));
					}

				}
			});
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Data nearby = (Data) getGroup(groupPosition);
		if(nearby.getType().equals("BUS")) {
			if(mapBuses != null) {
				ArrayList<BusRoute> routes = mapBuses.get(nearby.getID());
				if (routes != null)
					return routes.size();
			}
		}else {
			return mapPlatforms.get(nearby.getTitle()).size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return NearbyList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return NearbyList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group and child IDs are plain positions, even though hasStableIds reports true.
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {

		// Get the data item for this position
		final Data nearby = (Data) getGroup(groupPosition);

		GroupViewHolder holder;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			holder = new GroupViewHolder();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.nearby_header_layout, null);
			holder.icon_bg=(RelativeLayout)convertView.findViewById(R.id.icon_bg);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.imgLiftStatus = (ImageView) convertView.findViewById(R.id.imgLiftStatus);
			holder.bus_info=(RelativeLayout)convertView.findViewById(R.id.bus_info);
			holder.id=(TextView)convertView.findViewById(R.id.id);
			holder.road_name=(TextView)convertView.findViewById(R.id.road_name);
			holder.station_id=(LinearLayout)convertView.findViewById(R.id.station_id);
			holder.station_code=(TextView)convertView.findViewById(R.id.station_code);
			holder.station_code2=(TextView)convertView.findViewById(R.id.station_code2);
			holder.station_code3=(TextView)convertView.findViewById(R.id.station_code3);
			holder.btnFavourite=(ImageView)convertView.findViewById(R.id.fav_btn);
			holder.fav_divider=convertView.findViewById(R.id.fav_divider);
			holder.top_divider=convertView.findViewById(R.id.top_divider);
			holder.go_btn=(ImageView)convertView.findViewById(R.id.go_btn);
			holder.prgBar=(ProgressBar)convertView.findViewById(R.id.prgBar);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		 holder.title.setText(nearby.getTitle());
		 // Clears any crowd icon and hides the crowd spinner left from a recycled view or from an
		 // earlier drawable tap. Station groups then put the icon back from mapCrowd.
		 holder.title.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		 holder.prgBar.setVisibility(View.GONE);



		// Only the first group hides its top divider.
		if(groupPosition == 0) {
			holder.top_divider.setVisibility(View.GONE);
		} else {
			holder.top_divider.setVisibility(View.VISIBLE);
		}


		// Bus headers show the stop ID and its road name from DataManager and never show the lift
		// icon.
		if(nearby.getType().equals("BUS")) {
			holder.icon.setImageResource(R.mipmap.ic_bus_white);
			holder.icon_bg.setBackgroundResource(R.drawable.rounded_bus2);
			holder.bus_info.setVisibility(View.VISIBLE);
			holder.station_id.setVisibility(View.GONE);
			holder.id.setText(nearby.getID());
			holder.road_name.setText(DataManager.getBusStopRoad(nearby.getID()));
			holder.imgLiftStatus.setVisibility(View.GONE);
		} else {
			holder.icon.setImageResource(R.mipmap.ic_train_white);
			holder.icon_bg.setBackgroundResource(R.drawable.rounded_ns_bg);
			holder.bus_info.setVisibility(View.GONE);

			// Finds the crowd entry whose key equals the station code from
			// Helpers.getStationCode(ID, "all") and turns its value into a resource name, e.g.
			// value 2 gives "crowd_status2". getIdentifier returns 0 for an unknown name, which
			// leaves no drawable.
			if(mapCrowd != null) {
				Iterator it = mapCrowd.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();

					if(Helpers.getStationCode(nearby.getID(),"all").equals(pair.getKey())) {
						Resources resources = context.getResources();
						final int resourceId = resources.getIdentifier("crowd_status" + pair.getValue(), "mipmap", context.getPackageName());

						holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
						break;
					}
				}
			}

			final GroupViewHolder finalHolder1 = holder;
			// A lift-status request is sent on every bind of a station header, passing the title
			// and the first two characters of the ID, so the ID needs at least two characters. The
			// callback's loop overwrites the lift icon on each result, so the last entry's
			// "details" decides; an empty result array leaves the icon as it was.
			new WSHelper("LiftStatusOfStations").getLiftStatusOfStationCode(nearby.getTitle(), nearby.getID().substring(0, 2), new WSListener(activity.getApplicationContext()) {

				@Override
				public void onLiftStatusReceived(JSONObject result) {
					super.onLiftStatusReceived(result);
					try {
						JSONArray jsonArray = result.getJSONArray("results");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object1 = jsonArray.getJSONObject(i);
							String noticeDetail = object1.getString("details");
							if(noticeDetail.equalsIgnoreCase("")){
								finalHolder1.imgLiftStatus.setVisibility(View.GONE);
							}else {
								finalHolder1.imgLiftStatus.setVisibility(View.VISIBLE);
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


			final GroupViewHolder finalHolder = holder;
			// Tapping the title's right-hand crowd icon asks for that station's crowd status, then
			// shows the spinner and clears the icon. CrowdStatusListener then calls
			// notifyDataSetChanged, and the rebind hides the spinner and restores the icon from
			// the updated mapCrowd.
			holder.title.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(holder.title) {
				@Override
				public boolean onDrawableClick() {
					// here handle right drawable click event
					Log.e("StationAdapter","Drawable Right is Clicked");
					new WSHelper("EachCrowdStatus").getEachStationCodeCrowdStatus(crowdStatusListener, Helpers.getStationCode(nearby.getID(),"all"), false);
					finalHolder.prgBar.setVisibility(View.VISIBLE);
					finalHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					return true;
				}
			});
			holder.station_id.setVisibility(View.VISIBLE);

			// The ID is a comma-separated list of station codes, e.g. "NS1,EW24" fills two badges,
			// each coloured by Helpers.getBackgroundImageForLine. With more than three codes no
			// case runs, and the badges keep whatever they showed before.
			String[] station_code = nearby.getID().split(",");

			switch (station_code.length){
				case 1:
					holder.station_code.setText(station_code[0]);
					holder.station_code.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[0]));

					holder.station_code2.setVisibility(View.GONE);
					holder.station_code3.setVisibility(View.GONE);
					break;

				case 2:
					holder.station_code.setText(station_code[0]);
					holder.station_code2.setText(station_code[1]);

					holder.station_code.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[0]));
					holder.station_code2.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[1]));

					holder.station_code2.setVisibility(View.VISIBLE);
					holder.station_code3.setVisibility(View.GONE);
					break;

				case 3:
					holder.station_code.setText(station_code[0]);
					holder.station_code2.setText(station_code[1]);
					holder.station_code3.setText(station_code[2]);

					holder.station_code.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[0]));
					holder.station_code2.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[1]));
					holder.station_code3.setBackgroundResource(Helpers.getBackgroundImageForLine(station_code[2]));

					holder.station_code2.setVisibility(View.VISIBLE);
					holder.station_code3.setVisibility(View.VISIBLE);
					break;
			}

		}

		// Stores a journey from "Current location" to this group and opens RouteActivity.
		// destinationType is "mrt" only for the exact type "MRT"; every other type, not just
		// "BUS", is saved as "bus". The commit happens before the start, so the values are written
		// when RouteActivity opens.
		holder.go_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putString("origin", "Current location");
				if(nearby.getType().equals("MRT"))
				{
					editor.putString("destination", nearby.getTitle());
					editor.putString("destinationType", "mrt");
				} else {
					editor.putString("destination", nearby.getTitle());
					editor.putString("destinationType", "bus");
				}
				editor.putString("destinationLat", nearby.getLat());
				editor.putString("destinationLng", nearby.getLng());
				HashMap<String,String> sharedParams = new HashMap<>();
				sharedParams.put("destination", ""+nearby.getTitle());
				FlurryHelper.logEvent("Dialog Go button Clicked", sharedParams,  false);
				editor.commit();

				Intent mIntent = new Intent(activity, RouteActivity.class);
				activity.startActivity(mIntent);
			}
		});


		// Bus stops are checked as favourites by ID and stations by title, matching the keys used
		// by the toggle below.
		if(nearby.getType().equals("BUS")) {
			holder.fav_divider.setVisibility(View.GONE);
			if (!FavouriteHelper.getInstance(context).checkBusStop(nearby.getID())) {
				holder.btnFavourite.setImageResource(R.mipmap.ic_save);
			} else {
				holder.btnFavourite.setImageResource(R.mipmap.ic_save_ro);
			}
		} else {
			holder.fav_divider.setVisibility(View.GONE);
			if (!FavouriteHelper.getInstance(context).checkMrtStation(nearby.getTitle())) {
				holder.btnFavourite.setImageResource(R.mipmap.ic_save);
			} else {
				holder.btnFavourite.setImageResource(R.mipmap.ic_save_ro);
			}
		}

		final GroupViewHolder finalHolder2 = holder;
		// Toggles the favourite: an unsaved item is logged and saved, and a saved one is deleted.
		// The list is then rebound, which redraws the icon from the check above, and
		// "reload_journeyfragment_event" is published on RxBus for any subscribers.
		holder.btnFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(nearby.getType().equals("BUS")) {
					if (!FavouriteHelper.getInstance(context).checkBusStop(nearby.getID())) {
						HashMap<String,String> sharedParams = new HashMap<>();
						sharedParams.put("bus_stop", ""+nearby.getID());
						FlurryHelper.logEvent("favourite button Clicked", sharedParams,  false);
						FavouriteHelper.getInstance(context).saveBusStop(nearby.getID());
						finalHolder2.btnFavourite.setImageResource(R.mipmap.ic_save);
					} else {
						FavouriteHelper.getInstance(context).deleteBusStop(nearby.getID());
						finalHolder2.btnFavourite.setImageResource(R.mipmap.ic_save_ro);
					}
				} else {
					if (!FavouriteHelper.getInstance(context).checkMrtStation(nearby.getTitle())) {

						HashMap<String,String> sharedParams = new HashMap<>();
						sharedParams.put("station", ""+nearby.getTitle());
						FlurryHelper.logEvent("favourite button Clicked", sharedParams,  false);

						FavouriteHelper.getInstance(context).saveMrtStations(nearby.getTitle());
						finalHolder2.btnFavourite.setImageResource(R.mipmap.ic_save);
					} else {
						FavouriteHelper.getInstance(context).deleteMrtStation(nearby.getTitle());
						finalHolder2.btnFavourite.setImageResource(R.mipmap.ic_save_ro);
					}
				}
				notifyDataSetChanged();
				RxBus.publish("reload_journeyfragment_event");
			}
		});

		return convertView;

	}
	
	/**
	 * Merges each code/status pair from the reply into mapCrowd, which is shared with the caller,
	 * then rebinds so header icons and spinners update. mapCrowd must not be null here, or the put
	 * throws. On a network error it shows a toast and rebinds, which also hides the crowd spinner.
	 */
	private class CrowdStatusListener extends WSListener {
		public CrowdStatusListener(Context context) {
			super(context);
		}
		@Override
		public void onEachStationCrowdStatusReceived(JSONObject result, String stationCode) {
			super.onEachStationCrowdStatusReceived(result, stationCode);
			Timber.e(result.toString());
			Log.e("Crowd", stationCode + " >> " + result.toString());
			try {
				JSONArray cStatus = result.getJSONArray("results");
				for (int i = 0; i < cStatus.length(); i++) {
					JSONObject object = cStatus.getJSONObject(i);
					String name = object.getString("code");
					String cStatusCode = object.getString("status");
					Log.e("Crowd", name + " , " + cStatusCode);

					mapCrowd.put(name, cStatusCode);
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyDataSetChanged();
		}

		@Override
		public void onWSError(String message, String url, String methodName, String tag) {
			Toast.makeText(context, "Error getting crowd status, please make sure you have internet connection.", Toast.LENGTH_SHORT).show();
			notifyDataSetChanged();
		}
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
	 * Handles a whole-station timing reply for one platform. Only results whose platform_ID equals
	 * platform are turned into TrainArrival entries and stored under the key that getChildView
	 * looks up. Afterward it rebinds and resets the spinner on the holder captured at tap time.
	 */
	private class TrainArrivalListener extends WSListener {
		
		String platform;
		ChildViewHolder holder;

		public TrainArrivalListener(Context context, String platform, ChildViewHolder holder) {
			super(context);
			this.platform=platform;
			this.holder=holder;
		}

		@Override
		public void onTrainTimingReceived(JSONObject result) {
			
			Timber.e(result.toString());
			try {
				JSONArray timing = result.getJSONArray("results");
				for (int i = 0; i < timing.length(); i++) {
					JSONObject temp_object = timing.getJSONObject(i);
					String platform_id=temp_object.getString("platform_ID");
					if(platform_id.equals(platform)) {
						TrainArrival train = new TrainArrival(temp_object.getString("code"), temp_object.getString("platform_ID"), temp_object.getString("next_train_arr"),
								temp_object.getString("mrt"), temp_object.getString("subseq_train_arr"), temp_object.getString("next_train_destination"), temp_object.getString("subseq_train_destination"));
							
								if(mapTrainArr!=null) {
									// A prefixed key is used only when both trains go to the same
									// terminus, or when the next one does and the subsequent
									// destination is empty. For example, next "Marina Bay" with
									// subsequent "" gives "Marina Bay,<platform>", but next
									// "Marina Bay" with subsequent "Marina South Pier" falls to
									// the bare platform ID.
									if (temp_object.getString("next_train_destination").equals("Marina South Pier")&& temp_object.getString("subseq_train_destination").equals("Marina South Pier")) {
										mapTrainArr.put("Marina South Pier," + temp_object.getString("platform_ID"), train);
										continue;
									} else if (temp_object.getString("next_train_destination").equals("Marina Bay")&& temp_object.getString("subseq_train_destination").equals("Marina Bay")) {
										mapTrainArr.put("Marina Bay," + temp_object.getString("platform_ID"), train);
										continue;
									} else if (temp_object.getString("next_train_destination").equals("Marina South Pier") && temp_object.getString("subseq_train_destination").equals("")) {
										mapTrainArr.put("Marina South Pier," + temp_object.getString("platform_ID"), train);
										continue;
									} else if (temp_object.getString("next_train_destination").equals("Marina Bay") && temp_object.getString("subseq_train_destination").equals("")) {
										mapTrainArr.put("Marina Bay," + temp_object.getString("platform_ID"), train);
										continue;
									}else {
										mapTrainArr.put(temp_object.getString("platform_ID"), train);
										continue;
									}
								
								}
						
					}
				}
				notifyDataSetChanged();
				// Because getChildView inflates a new row on each rebind, these calls act on the
				// views captured when the row was tapped.
				holder.arrival_time_progress_bar.setVisibility(View.GONE);
				holder.arrival_time.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWSError(String message, String url, String methodName, String tag) {
			Toast.makeText(context, context.getString(R.string.timing_error_msg),Toast.LENGTH_SHORT).show();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles a reply for one service at one stop and stores it under "stop,service" in mapBusArr,
	 * then rebinds the list.
	 */
	private class BusArrivalListener extends WSListener {
		
		String id, service_num;
		ChildViewHolder holder;
		public BusArrivalListener(Context context, String id, String service_num, ChildViewHolder holder) {
			super(context);
			this.id=id;
			this.holder=holder;
			this.service_num=service_num;
		}

		@Override
		public void onBusTimingReceived(JSONObject result) {
			Timber.e(result.toString());
			
			try {
				JSONArray timing = result.getJSONArray("results");
				BusArrival arrival=null;
				// Each result replaces arrival, so the last one in the array is the one stored. An
				// empty array stores null, which getChildView shows as "N/A".
				for (int i = 0; i < timing.length(); i++) {
					JSONObject temp_object = timing.getJSONObject(i);
					
					// When a bus's accessibility is "False", its load and accessibility are both
					// stored as "NA". For example, next "False" with subsequent "True" keeps only
					// the subsequent bus's load and icon, and the next time gets crowd colour
					// level "4".
					if(temp_object.getString("next_bus_accessibility").equals("False") && temp_object.getString("subseq_bus_accessibility").equals("False")) {
						arrival = new BusArrival(temp_object.getString("service_num"), temp_object.getString("terminatingStop"),temp_object.getString("next_bus"), temp_object.getString("subseq_bus"), "NA", "NA", "NA", "NA");
					} else if(temp_object.getString("next_bus_accessibility").equals("False")) {
						arrival = new BusArrival(temp_object.getString("service_num"), temp_object.getString("terminatingStop"),temp_object.getString("next_bus"), temp_object.getString("subseq_bus"), "NA", temp_object.getString("subseq_bus_load"), "NA", temp_object.getString("subseq_bus_accessibility"));
					} else if(temp_object.getString("subseq_bus_accessibility").equals("False")) {
						arrival = new BusArrival(temp_object.getString("service_num"), temp_object.getString("terminatingStop"),temp_object.getString("next_bus"), temp_object.getString("subseq_bus"), temp_object.getString("next_bus_load"), "NA", temp_object.getString("next_bus_accessibility"), "NA");
					} else {
						arrival = new BusArrival(temp_object.getString("service_num"), temp_object.getString("terminatingStop"),temp_object.getString("next_bus"), temp_object.getString("subseq_bus"), temp_object.getString("next_bus_load"), temp_object.getString("subseq_bus_load"), temp_object.getString("next_bus_accessibility"), temp_object.getString("subseq_bus_accessibility"));
					}
				}
				mapBusArr.put(id+","+service_num, arrival);
				notifyDataSetChanged();
				holder.arrival_time_progress_bar.setVisibility(View.GONE);
				holder.arrival_time.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onWSError(String message, String url, String methodName, String tag) {
			Toast.makeText(context, context.getString(R.string.timing_error_msg), Toast.LENGTH_SHORT).show();
			notifyDataSetChanged();
		}
	}

	/**
	 * Called by the owner once arrivals have loaded. The rebind swaps the selected group's spinner
	 * for times and enables tap-to-refresh.
	 */
	public void setIsDataReceived(boolean isDataReceived)
	{
		this.isDataReceived=isDataReceived;
		notifyDataSetChanged();
	}

	/**
	 * Each update method replaces the whole reference and rebinds. Later listener writes then go
	 * into the newly supplied map.
	 */
	public void updateData(ArrayList NearbyList)
	{
		this.NearbyList=NearbyList;
		notifyDataSetChanged();
	}
	
	public void updateBusArrival(HashMap<String, BusArrival> mapBusArr)
	{
		this.mapBusArr=mapBusArr;
		notifyDataSetChanged();
	}
	
	public void updateTrainArrival(HashMap<String, TrainArrival> mapTrainArr)
	{
		this.mapTrainArr=mapTrainArr;
		notifyDataSetChanged();
	}
	
	public void updateCrowd(HashMap mapCrowd)
	{
		this.mapCrowd=mapCrowd;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Caches a header's views on its tag so a recycled header skips the findViewById lookups; bus
	 * and station headers share one holder type.
	 */
	private static class GroupViewHolder {
		ImageView icon,btnFavourite,go_btn, imgLiftStatus;
		TextView title;
		View fav_divider, top_divider;
		RelativeLayout bus_info,icon_bg;
		TextView id, road_name;
		LinearLayout  station_id;

		TextView station_code,station_code2,station_code3;

		ProgressBar prgBar;

	}

	/**
	 * Built fresh for each child row; train rows fill only last_station, arrival_time and the
	 * progress bar.
	 */
	private static class ChildViewHolder {
		TextView bus_no, last_stop, arrival_time, last_station, sub_arrival_time;
		ProgressBar arrival_time_progress_bar;
		LinearLayout arrival_layout,llBusNo;
	}

}
