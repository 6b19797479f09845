/*
 * Shows notifications from a web service in a sticky-header list, split into active and resolved
 * groups. onCreate first makes sure the local database exists. If Application.isValidCertificate
 * is already set, it loads data and requests notifications through WSHelper. Otherwise the request
 * waits for a "CERTIFICATE_VERIFICATION_SUCCESS" string event on EventBus, which this screen only
 * receives between onStart and onStop; a failure event shows a retry dialog instead. The inner
 * listener parses each response's "results" array into maps and installs a new
 * NotificationAdapter. A "message" extra in the launching intent is shown as a plain dialog.
 */
package com.obteza.smrtconnect;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Adapters.NotificationAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.DatabaseHelper;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class NotificationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private StickyListHeadersListView lstNotifications;
    /**
     * notifications receives every parsed item, while active and resolved split the same maps by
     * each item's boolean "active" field. All three are cleared before each response is parsed, so
     * a second response replaces the first rather than adding to it.
     */
    private ArrayList notifications = new ArrayList();
    private ArrayList resolved = new ArrayList();
    private ArrayList active = new ArrayList();
    private ArrayList sample = new ArrayList();

    /**
     * Reads the "message" extra of the launching intent; a missing bundle, a missing key or an
     * empty string shows no dialog.
     */
    private void handlePushNotification(){
        Bundle extra = getIntent().getExtras();
        if (extra != null){
            String message = extra.getString("message");
            if (message != null && !message.equalsIgnoreCase("")) showPushNotiDialog(message);
        }
    }
    /**
     * Holds the most recently created certificate dialog; it is reassigned each time the dialog is
     * built.
     */
    AlertDialog certificateAlert = null;
    /**
     * Retry dismisses the dialog and calls Application.certificatePinning again; Cancel only
     * dismisses it.
     */
    private void showCertificateErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.certificate_error_msg);
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
        builder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Application.certificatePinning();
            }});
        // AlertDialog.Builder keeps only the last negative button, so this listener is the one
        // Cancel uses; it also just dismisses.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        certificateAlert=builder.create();
        certificateAlert.show();
    }
    /**
     * Shows the pushed text with a single Ok button that only dismisses the dialog.
     */
    private void showPushNotiDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Checks whether the given activity is the base of any running task
    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the running-task list without a practical limit.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Matches by class name, ignoring case, against each task's base activity; the first
            // match returns true.
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_notification);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
        FlurryHelper.logPageViews(getClass().getName());
        View view = Helpers.CustomActionBar(this, getSupportActionBar(), "Notifications");
        lstNotifications = (StickyListHeadersListView) findViewById(R.id.lstNotifications);

        // Creates the database if needed, then opens and closes it at once, so only the creation
        // side effect is kept. An IOException is only printed, and the screen carries on without
        // it.
        DatabaseHelper myDbHelper = new DatabaseHelper(this);
        try {
            myDbHelper.createDataBase();
            myDbHelper.openDataBase();
            myDbHelper.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a valid certificate, nothing is requested here; onEvent makes the same request
        // once a success event arrives.
        if (Application.isValidCertificate) {
            DataManager.loadData(this, getApplicationContext(), false);
            try {
                // onCreate already runs on the main thread, so runOnUiThread runs this Runnable
                // immediately; the catch sees only exceptions thrown synchronously by that run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.e("Notification Called : ");
                        new WSHelper("Notif").getNotifications(new NotificationListener(getApplicationContext()), true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not the notification request was made, so a pushed message shows even
        // while certificate verification is pending.
        handlePushNotification();

        // Back button: if no task has MainActivity as its base, MainActivity is started first so
        // the user lands there after this screen closes. Example: opened from a push with no app
        // task running, pressing back starts MainActivity and then finishes this activity.
        view.findViewById(R.id.layoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityRunning(MainActivity.class))
                    startActivity(new Intent(NotificationActivity.this, MainActivity.class));
                onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
    }
    /**
     * Web-service callback bound to this activity; it fills the outer lists and the list view, so
     * it must outlive the request only while the activity exists.
     */
    private class NotificationListener extends WSListener {

        public NotificationListener(Context ctx){
            super(ctx);
        }
        @Override
        public void onNotificationsReceived(JSONObject data) {
            super.onNotificationsReceived(data);
            Log.e("devLog","Notification Received : " + data);
            notifications.clear();
            active.clear();
            resolved.clear();
            try {
                JSONArray results = data.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    HashMap map = new HashMap();
                    String timestamp = item.getString("timestamp");
                    map.put("message", item.getString("message"));
                    map.put("timestamp", timestamp);
                    map.put("active", item.getString("active"));
                    map.put("severity", item.getString("severity"));
                    map.put("photos", item.getString("photos"));

                    if(item.getBoolean("active")) {
                        Timber.e("Active");
                        active.add(map);
                    } else {
                        Timber.e("Beres");
                        resolved.add(map);
                    }
                    notifications.add(map);
                }
                // The adapter takes resolved first and active second; it gets a fresh adapter for
                // every response.
                NotificationAdapter adapter = new NotificationAdapter(resolved,active,getBaseContext());
                lstNotifications.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Log.e("devLog","Notification Not Received : ");
            Toast.makeText(getContext(), "Notification not received", Toast.LENGTH_SHORT).show();
        }
    }
    @Subscribe
    public void onEvent(String info){
        if (info.equalsIgnoreCase("CERTIFICATE_VERIFICATION_FAILED")){
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    showCertificateErrorDialog();
                }
            });
        }
        if (info.equalsIgnoreCase("CERTIFICATE_VERIFICATION_SUCCESS")){
            // Here this is the activity itself, so the call matches the one in onCreate; it runs
            // on whichever thread posted the event.
            DataManager.loadData(this, getApplicationContext(), false);
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.e("Notification Called : ");
                        new WSHelper("Notif").getNotifications(new NotificationListener(getApplicationContext()), true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registering in onStart and unregistering in onStop means a verification event posted while
     * the screen is stopped is never seen, and the notification request is not made for it.
     */
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
