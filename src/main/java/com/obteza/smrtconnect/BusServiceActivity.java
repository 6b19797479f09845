/*
 * Runs a bus search screen with two tabs, one to search by bus number and one by bus stop. Bus
 * services from DataManager are split into an SMRT list and a list of all other types on a worker
 * thread. The selected list is filtered by the search text one second after typing stops, and
 * tapping a service shows its route in direction 1 or 2. A bus stop search of two or more
 * characters queries BusStopDataSource in an AsyncTask, and expanding a stop fetches arrival times
 * through WSHelper into the shared mapBusArr that the stop adapter reads. While the "DB_UPDATING"
 * preference is set, a full-screen spinner stays up until a "BUS_DATABASE_UPDATED" EventBus
 * message reloads the lists.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.Adapters.BusRouteAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.SearchBusServiceAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.SearchBusStopAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusService;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStopDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.SegmentedGroup;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class BusServiceActivity extends AppCompatActivity
{
	private Button clear_search_bus_btn;
	private Button clear_search_bus_stop_btn;
	private ImageButton btnBack;
	private ImageButton btnSwap;
	private LinearLayout linBusRoute;
	private StickyListHeadersListView lstRoute;
	private ListView lstBusService;
	private TextView lblBusNo;
	private TextView lblTo;
	private TextView lblFrom;
	private EditText txtSearchBusService;
	/**
	 * Map of the tapped service found in smrtBusData, or an empty map when it is not there;
	 * setBusRoute passes it to BusRouteAdapter.
	 */
	private HashMap busData;
	/**
	 * Route of currentBusService in currentDirection, as returned by DataManager; null leaves the
	 * route list without an adapter.
	 */
	private ArrayList currentBusRoute;
	private  ArrayList sbsBusData;
	private ArrayList smrtBusData;

	private SegmentedGroup smgGroup;
	private LinearLayout linBusService;
	private LinearLayout linBusStop;

	private ExpandableListView lstBusStop;
	private EditText txtSearchBusStop;

	/**
	 * Set to "" here and never changed in the shown code.
	 */
	public String selectedBusNo = "";
	/**
	 * Reset to -1 whenever the route view is left.
	 */
	int nearestPos = -1;
	/**
	 * When true, the swap button does nothing; the shown code only ever sets it false.
	 */
	boolean oneDirection = false;

	/**
	 * Bus stop id to the list of buses from DataManager at that stop, rebuilt for each bus stop
	 * search.
	 */
	HashMap mapBuses;
	private ProgressBar progressBar;
	private ProgressBar wholeScreenProgressbar;

	SearchBusStopAdapter searchBusStopAdapter;

	private LinearLayout lstBusStopLayout;
	private TextView lblSearchResult;

	/**
	 * Keys are the stop id and service number joined by a comma, for example "01012,7", mapped to
	 * that service's BusArrival; AlarmListener fills it and SearchBusStopAdapter reads it.
	 */
	HashMap mapBusArr;

	SharedPreferences pref;
	/**
	 * One list reused by every bus number search: it is cleared and refilled, then handed to a new
	 * adapter each time.
	 */
	ArrayList busSearchData = new ArrayList();
	SharedPreferences myPref;

	private LinearLayout legendCrowdLayout;
	private ImageView imgCrowdStatus1;
	private ImageView imgCrowdStatus2;
	private ImageView imgCrowdStatus3;
	private TextView tvCrowdStatus1;
	private TextView tvCrowdStatus2;
	private TextView tvCrowdStatus3;

	/**
	 * 1 means the SMRT list is shown and searched; 2 means the list of other bus types.
	 */
	private int selected = 1;
	/**
	 * Route direction, 1 or 2; a tap on a service resets it to 1 and the swap button toggles it.
	 */
	private int currentDirection = 1;
	private String currentBusService = "";

	private TabLayout mTabLayout;

	/**
	 * Matching is a case-insensitive substring test on "bus_service" after trimming, so "1"
	 * matches both "10" and "961". An empty text matches every entry, which lists the whole
	 * selected segment.
	 */
	private void doBusSearch(String textToSearch)
	{
		textToSearch = textToSearch.trim();
		busSearchData.clear();


		ArrayList data = new ArrayList();
		// Reads the list fields at call time, so a search that runs before loadJSONData has posted
		// its lists searches empty lists.
		if (selected == 1)
		{
			data = smrtBusData;
		}
		else
		{
			data = sbsBusData;
		}
		try
		{
			for (HashMap hm : (ArrayList<HashMap>) data)
			{
				// Only the "bus_service" key is tested; the break stops the key loop once the map
				// is added, so a map is added at most once.
				Set keys = hm.keySet();
				for (Object key : keys)
				{
					if (key.equals("bus_service"))
					{
						if (hm.get(key).toString().toLowerCase(Locale.getDefault()).contains(textToSearch.toLowerCase(Locale.getDefault())))
						{
							busSearchData.add(hm);
							break;
						}
						else
						{
							continue;
						}
					}
				}

			}
			// A fresh adapter is set so the list shows the refilled busSearchData.
			SearchBusServiceAdapter adapter = new SearchBusServiceAdapter(busSearchData, BusServiceActivity.this);

			lstBusService.setAdapter(adapter);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Null or zero-length bus numbers count as invalid; whitespace-only numbers pass.
	 */
	private boolean isValidBusService(String bus_service)
	{
		if(bus_service == null || bus_service.length() == 0)
		{
			return false;
		}
		return true;
	}

	private void loadJSONData()
	{
		// Builds both lists off the UI thread, then replaces the fields with them on the UI thread,
		// where they are read. Entries with a null or empty bus number are dropped. Only a bus type
		// of "SMRT", in any case, goes to smrtBusData; every other type goes to sbsBusData.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				final ArrayList sbsList = new ArrayList();
				final ArrayList smrtList = new ArrayList();

				for(int i = 0; i < DataManager.busServiceList.size(); i++)
				{
					BusService busService = DataManager.busServiceList.get(i);
					HashMap<String, Object> busServiceMap = new HashMap<>();

					String busNo = busService.getBusServiceNum();
					busServiceMap.put("bus_service", busNo);
					busServiceMap.put("bus_type",busService.getBusType());
					busServiceMap.put("wab",busService.getWab());
					busServiceMap.put("hide_show", busService.getHideShow());

					if(isValidBusService(busNo))
					{
						// The test calls getBusType() and so expects a non-null bus type for every
						// valid service.
						if (busService.getBusType().equalsIgnoreCase("SMRT"))
						{
							smrtList.add(busServiceMap);
						} else
						{
							sbsList.add(busServiceMap);
						}
					}
				}
				// Sorting by text puts "10" before "2", since '1' is less than '2'.
				sortHashMaplist(smrtList);
				sortHashMaplist(sbsList);
				// The lists are posted to the UI thread because views can only be touched there.
				// The selected segment's list is shown, filtered by the search text.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						smrtBusData = smrtList;
						sbsBusData = sbsList;
						doBusSearch(txtSearchBusService.getText().toString());
					}
				});
			}
		}).start();
	}

	/**
	 * Position 0 shows the bus number search and position 1 the bus stop search; any other
	 * position only hides the keyboard. Both cases hide the route view and crowd legend.
	 */
	private void performTabSelected(int pos) {
		switch (pos) {
			case 0:
				HashMap<String, String> searchBusEvent = new HashMap<>();
				searchBusEvent.put("value", "Bus no.");
				FlurryHelper.logEvent("Search tab click", searchBusEvent, false);
				linBusRoute.setVisibility(View.GONE);
				linBusService.setVisibility(View.VISIBLE);
				linBusStop.setVisibility(View.GONE);
				legendCrowdLayout.setVisibility(View.GONE);
				break;
			case 1:
				HashMap<String, String> searchBusStopEvent = new HashMap<>();
				searchBusStopEvent.put("value", "Bus stop");
				FlurryHelper.logEvent("Search tab click", searchBusStopEvent, false);
				linBusRoute.setVisibility(View.GONE);
				linBusService.setVisibility(View.GONE);
				linBusStop.setVisibility(View.VISIBLE);
				// The old result label is hidden on entering the stop tab; it shows again when the
				// next stop search completes.
				lblSearchResult.setVisibility(View.GONE);
				legendCrowdLayout.setVisibility(View.GONE);
				break;
		}
		hideKeyboard();
	}

	private void setupTabLayout()
	{
		// Index i of this array is the icon of tab i, so its order sets the tab order.
		int[] tabIcons = {
				R.drawable.btn_bus_no,
				R.drawable.btn_bus_stop
		};

		for (int i = 0; i < 2; i++) {
			// The inflated layout's root view is cast to ImageView, so search_tab_layout must have
			// an ImageView as its root.
			View tabView = LayoutInflater.from(this)
					.inflate(R.layout.search_tab_layout, mTabLayout, false);
			ImageView tabIcon = (ImageView) tabView;
			tabIcon.setImageResource(tabIcons[i]);
			mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabIcon));
		}

		// The listener is added after the tabs, so the automatic selection of the first tab does
		// not reach it; onCreate applies tab 0 itself.
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				performTabSelected(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	/**
	 * Sorts in place by the "bus_service" text, using plain String.compareTo, and returns the same
	 * list. Equal numbers compare as 0 and keep their order, because Collections.sort is stable.
	 */
	public static ArrayList sortHashMaplist(ArrayList sortlist) {
		Collections.sort(sortlist, new Comparator() {

			public int compare(Object first, Object second) {
				if(!((HashMap)first).get("bus_service").toString().equals(((HashMap)second).get("bus_service").toString())){
					return ((HashMap)first).get("bus_service").toString().compareTo(((HashMap)second).get("bus_service").toString());
				}else{
					return 0;
				}
			}
		});
		return sortlist;
	}

	public void hideKeyboard()
	{
		// Without a focused view there is no window token to pass, so nothing is done.
		if (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed()
	{
		// With a route open, Back returns to the bus number list instead of leaving the activity.
		if (linBusRoute.getVisibility() == View.VISIBLE)
		{
			linBusRoute.setVisibility(View.GONE);
			linBusService.setVisibility(View.VISIBLE);
			legendCrowdLayout.setVisibility(View.GONE);
			nearestPos = -1;
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_bus_service);
		EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
		FlurryHelper.logPageViews(this.getClass().getName());
		// pref is the app-wide default store that the stop group click writes "position" into;
		// myPref holds the "DB_UPDATING" flag.
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		myPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		Helpers.CustomActionBar(this, getSupportActionBar(), "Bus");

		// Empty lists are set first so that a search or segment change before the worker finishes
		// sees empty lists, not null.
		sbsBusData = new ArrayList();
		smrtBusData = new ArrayList();
		wholeScreenProgressbar = findViewById(R.id.fullScreenprogressBar);
		if(myPref.getBoolean("DB_UPDATING", false))
		{
			wholeScreenProgressbar.setVisibility(View.VISIBLE);
		}

		// The worker's result is posted to the main thread, which cannot run it until onCreate
		// returns. By then txtSearchBusService, which the posted code reads, has been bound.
		loadJSONData();

		btnSwap = (ImageButton) findViewById(R.id.btnSwap);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		linBusService = (LinearLayout) findViewById(R.id.linBusService);
		linBusRoute = (LinearLayout) findViewById(R.id.linBusRoute);
		linBusStop = (LinearLayout) findViewById(R.id.linBusStop);
		lstBusStopLayout = (LinearLayout) findViewById(R.id.lstBusStopLayout);
		lstRoute = (StickyListHeadersListView) findViewById(R.id.lstBusRoute);
		lstBusService = (ListView) findViewById(R.id.lstBusService);
		lstBusStop = (ExpandableListView) findViewById(R.id.lstBusStop);
		lblBusNo = (TextView) findViewById(R.id.lblBusNo);
		lblTo = (TextView) findViewById(R.id.lblTo);
		lblFrom = (TextView) findViewById(R.id.lblFrom);
		lblSearchResult = (TextView) findViewById(R.id.lblSearchResult);
		smgGroup = (SegmentedGroup) findViewById(R.id.smgGroup);
		txtSearchBusService = (EditText) findViewById(R.id.txtSearchBusService);
		txtSearchBusStop = (EditText) findViewById(R.id.txtSearchBusStop);
		clear_search_bus_btn = findViewById(R.id.clear_search_bus_btn);
		clear_search_bus_stop_btn = findViewById(R.id.clear_search_bus_stop_btn);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		legendCrowdLayout = (LinearLayout)findViewById(R.id.crowdLegend);
		imgCrowdStatus1 = (ImageView)findViewById(R.id.imgCrowdStatus1);
		imgCrowdStatus2 = (ImageView)findViewById(R.id.imgCrowdStatus2);
		imgCrowdStatus3 = (ImageView)findViewById(R.id.imgCrowdStatus3);
		tvCrowdStatus1 = (TextView)findViewById(R.id.tvCrowdStatus1);
		tvCrowdStatus2 = (TextView)findViewById(R.id.tvCrowdStatus2);
		tvCrowdStatus3 = (TextView)findViewById(R.id.tvCrowdStatus3);

		mTabLayout = (TabLayout) findViewById(R.id.mTabLayout);
		setupTabLayout();

		// Every listener is attached before the initial check and tab selection below, so those
		// calls go through the handlers.
		btnSwap.setOnClickListener(new SwapButtonClicked());
		btnBack.setOnClickListener(new BusRouteBackClickListener());
		clear_search_bus_btn.setOnClickListener(new onClearSearchBusClicked());
		clear_search_bus_stop_btn.setOnClickListener(new onClearSearchBusStopClicked());

		smgGroup.setOnCheckedChangeListener(new SegmentChangedListener());
		txtSearchBusStop.addTextChangedListener(new SearchBusStopWatcher());
		txtSearchBusService.addTextChangedListener(new SearchBusWatcher());

		lstBusService.setOnItemClickListener(new BusServiceClickedListener());

		txtSearchBusStop.setOnKeyListener(new View.OnKeyListener()
		{
			// Enter is consumed on key-down so it starts no other action; an empty field only
			// shows a toast, and the search itself is left to SearchBusStopWatcher.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// Perform action on key press
					if (txtSearchBusStop.getText().toString().isEmpty())
					{
						Toast.makeText(getApplicationContext(), "Please provide bus stop location or number.", Toast.LENGTH_SHORT).show();
					}


					return true;
				}
				return false;
			}
		});

		// Checking the SMRT segment fires SegmentChangedListener, which sets selected to 1, shows
		// smrtBusData and clears the bus search text.
		smgGroup.check(R.id.rdoSMRT);
		linBusRoute.setVisibility(View.GONE);
		linBusService.setVisibility(View.VISIBLE);
		legendCrowdLayout.setVisibility(View.GONE);
		hideKeyboard();
		// TabLayout has already auto-selected the first tab it was given, so selecting it again
		// only fires onTabReselected, which does nothing here. performTabSelected(0) therefore
		// applies the tab 0 layout directly.
		mTabLayout.getTabAt(0).select();
		performTabSelected(0);
	}

	/**
	 * The event is received only between onStart and onStop. An update posted while the activity
	 * is stopped is not seen here; onStart reloads for it.
	 */
	@Subscribe
	public void onEvent(String message)
	{
		// Any other String posted on the bus is ignored; the match ignores case.
		if(message.equalsIgnoreCase("BUS_DATABASE_UPDATED"))
		{
			// The delivery thread is the posting thread under EventBus's default mode, so view
			// work is moved to the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					loadJSONData();
					wholeScreenProgressbar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
		// An update that ended while the activity was stopped still has its spinner up.
		if (wholeScreenProgressbar.getVisibility() == View.VISIBLE && !myPref.getBoolean("DB_UPDATING", false))
		{
			// Reuses the event path, so the lists are reloaded and the spinner is hidden the same
			// way as for a live update.
			onEvent("BUS_DATABASE_UPDATED");
		}
	}

	@Override
	protected void onStop()
	{
		// Unregisters in the callback matching onStart's register, so each start has exactly one
		// registration.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Clearing the text goes through SearchBusWatcher, which hides this button and, after the
	 * delay, lists every service in the segment.
	 */
	private class onClearSearchBusClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			txtSearchBusService.setText("");
		}
	}

	/**
	 * Clearing the text goes through SearchBusStopWatcher, which cancels any pending search and
	 * hides the results.
	 */
	private class onClearSearchBusStopClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			txtSearchBusStop.setText("");
		}
	}

	private class SegmentChangedListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Each segment gets a new adapter on its unfiltered list. The search text is then
			// cleared, so the debounced search filters the newly selected list.
			SearchBusServiceAdapter adapter;
			switch (checkedId)
			{
				case R.id.rdoSBS:
					FlurryHelper.logEvent("SMRT tab Clicked", null, false);
					adapter = new SearchBusServiceAdapter(sbsBusData, BusServiceActivity.this);
					lstBusService.setAdapter(adapter);
					selected = 2;
					break;

				case R.id.rdoSMRT:
					FlurryHelper.logEvent("Others tab Clicked", null, false);
					adapter = new SearchBusServiceAdapter(smrtBusData, BusServiceActivity.this);
					lstBusService.setAdapter(adapter);
					selected = 1;
					break;
			}
			txtSearchBusService.setText("");

		}
	}

	private class SwapButtonClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			HashMap<String, String> searchBusStopClicked = new HashMap<>();
			FlurryHelper.logEvent("Swap Button Clicked", null, false);
			// Toggles direction 1 to 2 or 2 to 1 and redraws the route; any other direction value
			// is left alone.
			if (!oneDirection)
			{
				switch (currentDirection)
				{
					case 1:
						currentDirection = 2;
						setBusRoute();
						break;

					case 2:
						currentDirection = 1;
						setBusRoute();
						break;
				}
			}
		}
	}

	private class BusRouteBackClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Same return to the service list as onBackPressed, driven by the on-screen back
			// button.
			linBusRoute.setVisibility(View.GONE);
			linBusService.setVisibility(View.VISIBLE);
			legendCrowdLayout.setVisibility(View.GONE);
			nearestPos = -1;
		}
	}

	private class SearchBusWatcher implements TextWatcher
	{
		/**
		 * One Timer per watcher, replaced on every change. Cancelling the old one drops its
		 * pending search, so only the last change within DELAY runs.
		 */
		private Timer timer = new Timer();
		private final long DELAY = 1000; // milliseconds
		boolean isTyping = false;

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {
			if(s.length() > 0) {
				clear_search_bus_btn.setVisibility(View.VISIBLE);
			}
			else {
				clear_search_bus_btn.setVisibility(View.GONE);
			}
			// isTyping is set true here and false when the timer fires; nothing in the shown code
			// reads it.
			if (!isTyping) {
				isTyping = true;
			}
			timer.cancel();
			timer = new Timer();
			// The search runs on the timer thread's schedule but is posted to the main thread,
			// because doBusSearch replaces the list adapter. Example: typing "9", "96", "961"
			// within a second runs one search, for "961".
			timer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							isTyping=false;
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									doBusSearch(s.toString());
									HashMap<String, String> searchBusClicked = new HashMap<>();
									searchBusClicked.put("value", s.toString());
									FlurryHelper.logEvent("Search bus no.", searchBusClicked, false);
								}
							});
						}
					},
					DELAY
			);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}



	/**
	 * Works like SearchBusWatcher, but starts a database search only once the text has at least
	 * two characters.
	 */
	private class SearchBusStopWatcher implements TextWatcher
	{
		private Timer timer = new Timer();
		private final long DELAY = 1000; // milliseconds
		boolean isTyping = false;

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count)
		{
			if(s.length() > 0) {
				clear_search_bus_stop_btn.setVisibility(View.VISIBLE);
			}
			else {
				clear_search_bus_stop_btn.setVisibility(View.GONE);
			}
			if(s.length() > 1)
			{
				if (!isTyping)
				{
					isTyping = true;
				}
				timer.cancel();
				timer = new Timer();
				timer.schedule(
						new TimerTask()
						{
							@Override
							public void run()
							{
								isTyping = false;
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										new SearchBusStopAsync(s.toString()).execute();
										HashMap<String, String> searchBusStopClicked = new HashMap<>();
										searchBusStopClicked.put("value", s.toString());
										FlurryHelper.logEvent("Search bus stop location or no.", searchBusStopClicked, false);
									}
								});
							}
						},
						DELAY
				);
			}
			// Below two characters, a pending search is cancelled and the result label, list and
			// spinner are hidden. Example: deleting back to "1" leaves nothing to run.
			if(s.length() < 2)
			{
				timer.cancel();
				lblSearchResult.setVisibility(View.GONE);
				lstBusStopLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}


		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}

	private class BusServiceClickedListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, String> searchBusClicked = new HashMap<>();
			// The item's text is logged and shown as the bus number; the same item is cast to
			// String below, so the adapter must return bus number strings.
			searchBusClicked.put("Bus No", lstBusService.getAdapter().getItem(position).toString());
			FlurryHelper.logEvent("Service No Clicked", searchBusClicked, false);

			lblBusNo.setText("BUS " + lstBusService.getAdapter().getItem(position) + " ROUTE");
			linBusRoute.setVisibility(View.VISIBLE);
			linBusService.setVisibility(View.GONE);

			imgCrowdStatus1.setImageResource(R.drawable.crowd_color1);
			imgCrowdStatus2.setImageResource(R.drawable.crowd_color2);
			imgCrowdStatus3.setImageResource(R.drawable.crowd_color3);
			tvCrowdStatus1.setText(R.string.bus_crowd_status1);
			tvCrowdStatus2.setText(R.string.bus_crowd_status2);
			tvCrowdStatus3.setText(R.string.bus_crowd_status3);

			// A new service always opens in direction 1.
			currentDirection = 1;
			currentBusService = (String)lstBusService.getAdapter().getItem(position);
			busData = new HashMap();
			// Only smrtBusData is searched, so busData is filled, and the crowd legend shown, only
			// for services in the SMRT list.
			for(HashMap hashMap:(ArrayList<HashMap>)smrtBusData){
				if(((String)hashMap.get("bus_service")).equals(currentBusService)){
					busData = hashMap;
					break;
				}
			}

			try {
				if(busData!=null && busData.size() > 0)
					legendCrowdLayout.setVisibility(View.VISIBLE);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Called after currentBusService, currentDirection and busData are set, since
			// setBusRoute reads all three.
			setBusRoute();
			InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearchBusService.getWindowToken(), 0);
		}
	}

	public void setBusRoute()
	{
		currentBusRoute = DataManager.getBusRoutesFromBusService(currentBusService, currentDirection);
		// The swap button shows only when direction 2 has stops. INVISIBLE keeps the button's
		// space in the layout.
		if (!(DataManager.getBusRoutesFromBusServiceCount(currentBusService, 2) == 0))
		{
			btnSwap.setVisibility(View.VISIBLE);
		}
		else
		{
			btnSwap.setVisibility(View.INVISIBLE);
		}

		if (currentBusRoute != null)
		{
			// The adapter gets busData, the service's map from the SMRT list or an empty map.
			BusRouteAdapter adapter = new BusRouteAdapter(BusServiceActivity.this,null,lstRoute,busData);
			adapter.updateData(currentBusRoute);
			lstRoute.setAdapter(adapter);
			// The route's last entry gives the "To" stop and its first entry the "From" stop; a
			// stop id that DataManager cannot resolve leaves that label as it was.
			BusStop lastBusStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(currentBusRoute.size() - 1)).getBusStopId());
			BusStop firstBusStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(0)).getBusStopId());
			if (lastBusStop != null)
			{
				lblTo.setText("To: " + lastBusStop.getDescription());
			}

			if (firstBusStop != null)
			{
				lblFrom.setText("From: " + firstBusStop.getDescription());
			}

		}
		else
		{
			try
			{
				// With no route for this service and direction, the list is emptied.
				lstRoute.setAdapter(null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}


	@SuppressWarnings("rawtypes")
	private class SearchBusStopAsync extends AsyncTask<String, Void, ArrayList>
	{

		String query;

		public SearchBusStopAsync(String query)
		{
			this.query = query;
		}

		@Override
		protected ArrayList doInBackground(String... arg0)
		{
			ArrayList<BusStop> lstData = new ArrayList<>();
			try
			{
				BusStopDataSource busStopDataSource = new BusStopDataSource(BusServiceActivity.this);
				busStopDataSource.open();

				lstData = (ArrayList<BusStop>) busStopDataSource.getBusStopByQuery(query);
				busStopDataSource.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return lstData;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final ArrayList busStopArrayList)
		{
			super.onPostExecute(busStopArrayList);
			lblSearchResult.setVisibility(View.VISIBLE);
			if (busStopArrayList.isEmpty())
			{
				lblSearchResult.setText("No results found.");
				lstBusStopLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			else
			{
				// Fresh maps per search, so buses and arrival times from an earlier search are
				// dropped. The adapter is given the same mapBusArr that AlarmListener later fills.
				mapBuses = new HashMap<>();
				mapBusArr = new HashMap<>();

				final ArrayList busStopList = new ArrayList<>();
				for (BusStop busStop : (ArrayList<BusStop>) busStopArrayList)
				{

					// Each stop's bus list is loaded here, on the main thread, one DataManager
					// call per result.
					ArrayList buses = DataManager.getBusesAtBusStopForDuplicateFiltered(busStop.getBusStopId());
					mapBuses.put(busStop.getBusStopId(), buses);
					busStopList.add(busStop);
				}

				lblSearchResult.setText("Showing results of \"" + query + "\"");
				lstBusStopLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				searchBusStopAdapter = new SearchBusStopAdapter(BusServiceActivity.this, busStopArrayList, mapBuses, mapBusArr);
				lstBusStop.setAdapter(searchBusStopAdapter);

				// The click listener is replaced with each new result set, so groupPosition
				// indexes this search's busStopList.
				lstBusStop.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
						pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor edit = pref.edit();
						// The tapped group's index is saved as a string under "position" in the
						// default preferences.
						edit.putString("position", String.valueOf(groupPosition));
						edit.commit();

						// The group is not yet expanded when this check runs, so arrivals are
						// fetched only when it is about to open, not when it closes.
						boolean isExpanded = parent.isGroupExpanded(groupPosition);

						// Fetch arrival timings only when the group is being expanded
						if (isExpanded == false) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideKeyboard();
									final String busStopID = ((BusStop) busStopList.get(groupPosition)).getBusStopId();
									// Marks the adapter as waiting; AlarmListener sets it back to
									// true only after a response parses fully.
									searchBusStopAdapter.setIsDataReceived(false);

									new WSHelper("Bus Arrival").getBusTiming(busStopID, new AlarmListener(getApplicationContext(), busStopID));
								}
							});
						}

						// Returning false lets the list expand or collapse the group as usual.
						return false;
					}
				});

			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Receives the arrival response for one bus stop, whose id is kept in id to build the
	 * mapBusArr keys.
	 */
	private class AlarmListener extends WSListener {
		private Context ctx;
		String id;

		public AlarmListener(Context context, String busStopID) {
			super(context);
			this.ctx = context;
			this.id = busStopID;

		}


		@Override
		public void onBusTimingReceived(JSONObject results) {
			// The full response is logged at error level through Timber.
			Timber.e(results.toString());
			ArrayList buses = new ArrayList();
			buses.clear();
			try {
				JSONArray array = results.getJSONArray("results");

				for (int i = 0; i < array.length(); i++) {

					BusArrival busArrival = null;
					JSONObject eachObject = array.getJSONObject(i);

					// An accessibility value of "False" replaces that bus's load and accessibility
					// with "NA". If both are "False", both buses get "NA"; otherwise only the
					// flagged bus does.
					if (eachObject.getString("next_bus_accessibility").equals("False") && eachObject.getString("subseq_bus_accessibility").equals("False")) {

						busArrival = new BusArrival(eachObject.getString("service_num"), eachObject.getString("terminatingStop"), eachObject.getString("operator"), eachObject.getString("next_bus"), eachObject.getString("subseq_bus"), "NA", "NA", "NA", "NA");
					}
					else if (eachObject.getString("next_bus_accessibility").equals("False")) {

						busArrival = new BusArrival(eachObject.getString("service_num"), eachObject.getString("terminatingStop"), eachObject.getString("operator"), eachObject.getString("next_bus"), eachObject.getString("subseq_bus"), "NA", eachObject.getString("subseq_bus_load"), "NA", eachObject.getString("subseq_bus_accessibility"));
					}
					else if (eachObject.getString("subseq_bus_accessibility").equals("False")) {

						busArrival = new BusArrival(eachObject.getString("service_num"), eachObject.getString("terminatingStop"), eachObject.getString("operator"), eachObject.getString("next_bus"), eachObject.getString("subseq_bus"), eachObject.getString("next_bus_load"), "NA", eachObject.getString("next_bus_accessibility"), "NA");
					}


					else {

						busArrival = new BusArrival(eachObject.getString("service_num"), eachObject.getString("terminatingStop"), eachObject.getString("operator"), eachObject.getString("next_bus"), eachObject.getString("subseq_bus"), eachObject.getString("next_bus_load"), eachObject.getString("subseq_bus_load"), eachObject.getString("next_bus_accessibility"), eachObject.getString("subseq_bus_accessibility"));
					}

					// Writes into whatever map the latest stop search created, so a response
					// arriving after a newer search lands in the newer map.
					if (mapBusArr != null)
					{
						mapBusArr.put(id + "," + eachObject.getString("service_num"), busArrival);
					}

				}
				// The adapter is refreshed only after every entry is parsed; a JSONException skips
				// the refresh and leaves isDataReceived false, though entries parsed before the
				// failure stay in mapBusArr.
				if (searchBusStopAdapter != null)
				{
					searchBusStopAdapter.changedata(mapBusArr);
					searchBusStopAdapter.setIsDataReceived(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWSError(String message, String url, String methodName, String tag ) {

			// Only a toast is shown; the adapter stays marked as waiting for data.
			Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
		}
	}
}
