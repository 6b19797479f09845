/*
 * On every ON_START of the observed lifecycle, reads the stored date of the last database change
 * and asks WSHelper for the changes since then. The inner callback passes the JSON result as a
 * string to Application.updateDatabaseWithChanges in a background AsyncTask. The Context passed in
 * must be the Application object, because the callback casts it.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obteza.smrtconnect.Application;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppLifecycleObserver implements LifecycleEventObserver {

    /**
     * Fallback read from app.properties; it is empty when that key is absent.
     */
    private static final String DEFAULT_DB_CHANGE_LAST_DATE = AppProperties.getWSHelperDefaultDBChangeLastDate();
    private Context context;
    private SharedPreferences prefs;
    private String timestamp;
    private ExecutorService executorService = Executors
            .newSingleThreadExecutor();

    public AppLifecycleObserver(Context context) {
        this.context = context;
        // Opened once here and reused on each start event.
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // The preference key is the literal text shown, not this constant's value, which only
            // serves as the default.
            timestamp = prefs.getString("DEFAULT_DB_CHANGE_LAST_DATE", DEFAULT_DB_CHANGE_LAST_DATE);

            // A null result is turned into "" so the web-service call always gets a non-null
            // timestamp.
            if (timestamp == null || timestamp.equalsIgnoreCase("")) {
                timestamp = "";
            }

            // Any failure building or starting the request is printed and dropped, so startup goes
            // on without an update.
            try {
                WSHelper wSHelper = new WSHelper("wsDatabaseChanges");
                // Binding to this observer gives the callback the outer context field.
                wSHelper.getDatabaseChanges(timestamp, this.new DatabaseChangesCallback(context));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public class DatabaseChangesCallback extends WSListener {

        public DatabaseChangesCallback(Context context) {
            super(context);
        }

        @Override
        public void onDatabaseChangesReceived(final JSONObject result) {
            super.onDatabaseChangesReceived(result);
            // Converted to a string before the hand-off, so the background task gets only that
            // text.
            final String res = result.toString();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Both a failed cast and a failed update are caught here and printed.
                        try {
                            ((Application) AppLifecycleObserver.this.context).updateDatabaseWithChanges(res);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            super.onWSError(message, url, methodName, tag);
        }
    }

}
