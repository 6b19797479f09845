/*
 * Shows the stations affected by a train disruption, read from a JSON string passed in the intent.
 * A worker thread parses the first element of "results" and its "affected_mrt_list" into string
 * maps. The list is then bound to the ListView on the UI thread. Tapping a station asks WSHelper
 * for alternative transport info. TrainDisruptionWSListener opens WebViewActivity with the first
 * returned entry's name and PDF URL. The home button closes the screen.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Adapters.TrainDisruptionAdapter;
import com.obteza.smrtconnect.Helpers.Constants;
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

public class TrainDisruptionActivity extends AppCompatActivity {

	String strResultJSON = "";
	private TrainDisruptionAdapter adapter;
	private ListView lstTrainDisruption;
	/**
	 * Holds HashMap<String, String> entries with keys mrt, value, lat, lng and line. The worker
	 * thread fills it and the UI thread reads it.
	 */
	private ArrayList trainList;

	private LinearLayout layoutTwitter;
	private ProgressBar progressBarTwitter;

	private String twitterAPI = "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=";
	private String screen_name = "example_transit_account";

	private void loadTrainDisruptionJSONData(final String jsonString) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject wholeObject = new JSONObject(jsonString);
					JSONArray resultsArray = wholeObject.getJSONArray("results");
					// Only the first result is used. An empty array throws JSONException, which is
					// caught below, so no adapter is set.
					JSONObject trainDisruptionObject = resultsArray.getJSONObject(0);
					// objects arrays of key value pairs
					JSONArray affectedMrtList = trainDisruptionObject.getJSONArray("affected_mrt_list");
					trainList = new ArrayList();

					for (int i = 0; i < affectedMrtList.length(); i++) {
						JSONObject jsonObject = affectedMrtList.getJSONObject(i);
						HashMap<String, String> stationMap = new HashMap<String, String>();
						// getString throws when any key is missing, which aborts the whole parse;
						// a partial list is never shown.
						stationMap.put("mrt", jsonObject.getString("mrt"));
						stationMap.put("value", jsonObject.getString("value"));
						stationMap.put("lat", jsonObject.getString("lat"));
						stationMap.put("lng", jsonObject.getString("lng"));
						stationMap.put("line", jsonObject.getString("line"));
						trainList.add(stationMap);
					}

					// Needs a "message" key, because get throws JSONException when it is absent
					// and that skips the adapter setup below.
					trainDisruptionObject.get("message").toString();

					// Views may only be touched on the UI thread, so binding moves there after
					// parsing.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter = new TrainDisruptionAdapter(TrainDisruptionActivity.this, trainList);
							lstTrainDisruption.setAdapter(adapter);
							lstTrainDisruption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
									// The position indexes trainList directly, which matches the
									// rows because the adapter was built from this same list.
									HashMap<String, String> stationMap = (HashMap<String, String>) trainList.get(position);
									new WSHelper("GetTrainAlternativeTransportInfo").getTrainAlternativeTransportInfo(new TrainDisruptionWSListener(getApplicationContext()), true, stationMap.get("mrt").toString());
								}
							});
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_train_disruption);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
		FlurryHelper.logPageViews(getClass().getName());
		Helpers.CustomActionBar(this, getSupportActionBar(), getResources().getString(R.string.TrainDisruption));

		// The extra may be null. In that case nothing is parsed and the list stays empty.
		strResultJSON = getIntent().getStringExtra(Constants.RESULT_TRAIN_DISRUPTION);

		lstTrainDisruption = (ListView) findViewById(R.id.lstTrainDisruption);

		if (strResultJSON != null) {
			loadTrainDisruptionJSONData(strResultJSON);
		}

		layoutTwitter = (LinearLayout) findViewById(R.id.layoutTwitter);
		progressBarTwitter = (ProgressBar) findViewById(R.id.progressBarTwitter);

	}

	/**
	 * Called back by WSHelper with the alternative-transport JSON, one map per element of
	 * "results".
	 */
	private class TrainDisruptionWSListener extends WSListener {
		public TrainDisruptionWSListener(Context context) {
			super(context);
		}

		@Override
		public void onTrainAlternativeTransportInfo(String json) {
			// Lets the base listener handle the response before it is parsed here.
			super.onTrainAlternativeTransportInfo(json);

			try {
				JSONObject wholeObject = new JSONObject(json);
				JSONArray resultsArray = wholeObject.getJSONArray("results");
				// objects arrays of key value pairs
				ArrayList mList = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < resultsArray.length(); i++) {
					JSONObject jsonObject = resultsArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("mrt", jsonObject.getString("mrt"));
					map.put("pdf_url", jsonObject.getString("pdf_url"));
					map.put("lat", jsonObject.getString("lat"));
					map.put("lng", jsonObject.getString("lng"));
					mList.add(map);
				}

				// Only the first result is opened. For example, results [{mrt:"A", pdf_url:"P",
				// ...}] start WebViewActivity with Title "A" and pdf_url "P"; an empty array opens
				// nothing.
				if (mList.size() > 0) {
					Intent newIntent = new Intent(TrainDisruptionActivity.this, WebViewActivity.class);
					newIntent.putExtra("Title", ((HashMap<String, String>) mList.get(0)).get("mrt"));
					newIntent.putExtra("pdf_url", ((HashMap<String, String>)mList.get(0)).get("pdf_url"));
					startActivity(newIntent);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("Event", String.valueOf(item.getItemId()));

		switch (item.getItemId()) {
		// The action bar's up/home button closes this screen. Any other item falls through to the
		// default handling.
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	};
}
