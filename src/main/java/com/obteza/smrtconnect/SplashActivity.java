/*
 * Runs the launch screen: it sets up the layout, starts a background CDN token refresh, prepares
 * the local database, and then checks the device for root. The token refresh runs through
 * CDNHelperHandlerImpl, whose success callback starts both app and data auto-update against the
 * first CDN URL. A rooted device gets a dialog that can only end the process. Otherwise, when the
 * "first_install" preference is still true (its default when unset), the tutorial starts after two
 * seconds. Between onStart and onStop the activity receives String events from the default
 * EventBus. Certificate failure shows a retry dialog, and success loads data and attaches a
 * process lifecycle observer.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.scottyab.rootbeer.RootBeer;
import com.obteza.smrtconnect.Helpers.AppLifecycleObserver;
import com.obteza.smrtconnect.Helpers.AppProperties;
import com.obteza.smrtconnect.Helpers.AutoupdateDataHelper;
import com.obteza.smrtconnect.Helpers.AutoupdateHelper;
import com.obteza.smrtconnect.Helpers.CDNHelper;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.DatabaseHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import sg.com.smrt.smrtconnect.R;

public class SplashActivity extends FragmentActivity {

	private final String TAG = "SPLASH_ACTIVITY";
	private static final String DEFAULT_DB_CHANGE_LAST_DATE = AppProperties.getWSHelperDefaultDBChangeLastDate();
	private static String DB_PATH = "";
	private static String DB_NAME = "SMRTConnect_2024_1_01_x.sqlite";
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Holds the most recently built certificate dialog; each failure event builds and shows a new
	 * one.
	 */
	AlertDialog certificateAlert;
	private final long DAY_IN_SECONDS = 10;

	/**
	 * Built at field initialisation with this activity as context; it is queried only in onCreate,
	 * after the activity is attached.
	 */
	RootBeer rootBeer = new RootBeer(this);

	/**
	 * Cancel only dismisses, leaving the splash on screen. Retry dismisses and then calls
	 * Application.certificatePinning().
	 */
	private void showCertificateErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.certificate_error_msg);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Application.certificatePinning();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		certificateAlert = builder.create();
		certificateAlert.show();
	}

	/**
	 * The dialog is not cancellable, so touching outside does not close it. Exit finishes the
	 * activity and then ends the whole process with System.exit(0).
	 */
	private void showRootedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Device Non-Compliant");
		builder.setMessage("Rooted devices are not premitted to access SMRTConnect app. Please restore your device to a non-root state.");
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
				finish();
				System.exit(0);
		    }
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					finish();
				}
		    	// Any key event delivered to the dialog reaches this exit, whatever its key code.
		    	// A released back key also finishes the activity first.
		    	System.exit(0);
		        return false;
		    }
		});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_splash);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

		FlurryHelper.logPageViews(getClass().getName());

		// The application context, kept so callbacks never hold this activity through it.
		context = getApplicationContext();
		// TutorialActivity uses the same "MyPrefs" file and sets first_install to false there.
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		// Refresh CDN tokens in the background
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread because of the AsyncTask. The handler's onSuccess
				// continues the chain into the auto-update helpers.
				CDNHelper.getInstance().refreshTokens(new CDNHelperHandlerImpl());
				return null;
			}
		};
		task.execute();

		DatabaseHelper myDbHelper = new DatabaseHelper(this);

		// The database is created, opened and closed synchronously before the root check. An
		// IOException is only printed, and start-up continues.
		try {
			myDbHelper.createDataBase();
			myDbHelper.openDataBase();
			myDbHelper.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (rootBeer.isRooted()) {
			//we found indication of root
			showRootedDialog();
		} else {
			//we didn't find indication of root
			if(prefs.getBoolean("first_install", true)){
				// After a 2000 ms delay the tutorial starts. finish() removes the splash, so back
				// navigation cannot return to it.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						// Start TutorialActivity.
						Intent i = new Intent(SplashActivity.this, TutorialActivity.class);
						startActivity(i);
						finish();
					}
				}, 2000L);
			}
		}
	}

	/**
	 * Compares events case-insensitively and ignores any other string. The posting thread is not
	 * fixed, so dialog and lifecycle work are moved onto the UI thread.
	 */
	@Subscribe
	public void onEvent(String status) {
		if(status.equalsIgnoreCase("CERTIFICATE_VERIFICATION_FAILED")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCertificateErrorDialog();
				}
			});

		}

		if (status.equalsIgnoreCase("CERTIFICATE_VERIFICATION_SUCCESS")){
			// Runs on whichever thread delivered the event, before the observer is added.
			DataManager.loadData(this, getApplicationContext(), true);
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// addObserver must run on the main thread, so it sits inside
						// runOnUiThread.
						ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(getApplicationContext()));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means status events posted while the
		// activity is stopped do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	/**
	 * Both callbacks are empty, so the outcome of the data auto-update is ignored.
	 */
	private class AutoupdateDataHandlerImpl extends
			AutoupdateDataHelper.AutoupdateDataHandler {

		@Override
		public void onSuccess(String baseURL, boolean hasDBUpdates) {
		}

		@Override
		public void onFailure(String baseURL, String message) {
		}
	}

	private class CDNHelperHandlerImpl extends CDNHelper.CDNHelperHandler {

		@Override
		public void onSuccess() {
			// Takes the first URL the set's iterator yields; an empty set would throw
			// NoSuchElementException. Each path is appended by plain concatenation, so a base of
			// "B/" gives "B/autoupdate/" and "B/autoupdate_data/". Both calls use the same token.
			CDNHelper cdn = CDNHelper.getInstance();
			String baseURL = cdn.getURLs().iterator().next();
			String autoUpdateURL = String.format("%s%s", baseURL, "autoupdate/");
			String comUpdateURL = String.format("%s%s", baseURL, "autoupdate_data/");
			String token = cdn.getCurrentTokenForURL(baseURL);
			AutoupdateHelper autoupdate = AutoupdateHelper.getInstance();
			autoupdate.startAutoupdateForURL(autoUpdateURL, token,
					new AutoupdateHelper.AutoupdateHelperHandler() {
						@Override
						public void onSuccess(String baseURL) {

						}

						@Override
						public void onFailure(String baseURL, String message) {

						}
					});
			AutoupdateDataHelper.getInstance().startAutoupdateDataForURL(comUpdateURL,token,new AutoupdateDataHandlerImpl());
		}

		/**
		 * A failed token refresh is ignored, so no auto-update starts.
		 */
		@Override
		public void onFailure(String message) {
		}
	}

}
