/*
 * Bootstraps the process-wide application object. onCreate loads the database key, opens the
 * "MyPrefs" preferences, starts Flurry, sets up the image loader and fonts, then begins
 * certificate pinning and registers a lifecycle observer. Pinning runs on an AsyncTask. The task
 * downloads a certificate, hashes its public key into an OkHttp pin, builds the shared client and
 * test-calls the API host, then reports the result as EventBus string events.
 * updateDatabaseWithChanges applies a JSON change set to the route, service and stop tables,
 * refreshes the lists in DataManager and stores the server timestamp. The DB_UPDATING preference
 * is set while that work runs.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obteza.smrtconnect.Helpers.AppLifecycleObserver;
import com.obteza.smrtconnect.Helpers.AppProperties;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRouteDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusServiceDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStopDataSource;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.fonts.FontsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Application extends MultiDexApplication {

    /**
     * Filled from AppProperties.getNdkDBKey() in onCreate, so code that reads it must run after
     * onCreate.
     */
    public static String DBPSW = "";

    /**
     * Built in the constructor without a Looper argument, so it binds to the Looper of the thread
     * that runs the constructor; runOnUiThread posts through it.
     */
    private Handler handler;

    /**
     * Assigned by initFont during onCreate and passed to FontsManager; both are null before then.
     */
    static Typeface REGULAR, MEDIUM;
    /**
     * The single worker behind runInBackground, so submitted tasks run one at a time in submission
     * order.
     */
    private final ExecutorService backgroundExecutor;
    /**
     * Set by the constructor, so the instance the framework creates is the one getInstance
     * returns.
     */
    private static Application instance;
    private SharedPreferences prefs;

    /**
     * Becomes true only when the pinned test call gets a successful response; nothing here sets it
     * back to false.
     */
    public static Boolean isValidCertificate = false;
    /**
     * The public key of the certificate fetched from here becomes the pin for both hosts below.
     */
    static String crtUrl = "https://static.busapp.example/public/busapp.example.cer";
    static String hostname = "api.busapp.example";
    static String hostname_dev = "staging.busapp.example";

    /**
     * Null until ReadFileTask.onPostExecute builds it, and replaced on every run of
     * certificatePinning.
     */
    static OkHttpClient client;

    public Application() {
        super();
        instance = this;

        handler = new Handler();
        backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r, "Background executor service");
                // Minimum priority keeps background work from competing with the UI thread, and
                // daemon status keeps the worker from holding the JVM open.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });

        Timber.plant(new Timber.HollowTree());
    }

    /**
     * Returns at once, and the outcome arrives later as an EventBus string event. It must be
     * called on the main thread, as AsyncTask.execute requires.
     */
    public static void certificatePinning() {
        new ReadFileTask().execute(crtUrl);
    }

    private static class ReadFileTask extends AsyncTask<String, Void, String> {
        /**
         * Builds "sha256/" plus the Base64 of the SHA-256 digest of the certificate's encoded
         * public key, which is the pin syntax CertificatePinner accepts. A 32-byte digest becomes
         * 44 Base64 characters. It returns the empty string when the download or any parsing step
         * fails.
         */
        private String getSHAKeyFromURL(String strURL) {
            URL url = null;
            String result = "";
            try {
                url = new URL(strURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            InputStream inputStream;
            try {
                inputStream = url.openConnection().getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed connection returns the empty string, and onPostExecute then substitutes
                // its fallback pin.
                return result;
            }
            try {
                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                final byte[] publicKeyBytes = x509Certificate.getPublicKey().getEncoded();
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                final byte[] publicKeyDigest = messageDigest.digest(publicKeyBytes);
                byte[] digest;
                // java.util.Base64 exists only from API 26, so older devices use
                // android.util.Base64, where flag 0 is DEFAULT.
                if (Build.VERSION.SDK_INT >= 26) {
                    digest = Base64.getEncoder().encode(publicKeyDigest);
                } else {
                    digest = android.util.Base64.encode(publicKeyDigest, 0);
                }
                result = "sha256/" + new String(digest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            String crtUrl = params[0];
            return getSHAKeyFromURL(crtUrl);
        }

        @Override
        protected void onPostExecute(String fileContents) {
            String shaKey = fileContents;
            // The empty string marks that no pin could be derived, and a fixed fallback in pin
            // syntax is used so the pinner still gets built.
            if (shaKey.length() == 0) {
                shaKey = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
            }
            // One pin covers both the production and the staging host; assigning the static field
            // swaps in this client for every later user.
            client = new OkHttpClient.Builder()
                    .certificatePinner(new CertificatePinner.Builder()
                        .add(Application.hostname, shaKey)
                        .add(Application.hostname_dev, shaKey)
                        .build())
                    .build();

            // A plain GET to the host root serves as the check, because OkHttp fails the call when
            // the server chain holds no key matching the pin.
            String url = "https://" + hostname;

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            //Asynchronous
            client.newCall(request).enqueue(new Callback() {
                // Runs on an OkHttp dispatcher thread, not the main thread; a pin mismatch or any
                // network error ends up here and posts the failure event.
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Timber.e("Call Failed for " + hostname, e.getLocalizedMessage());
                    EventBus.getDefault().post("CERTIFICATE_VERIFICATION_FAILED");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Timber.e("Call Successful for " + hostname);
                        isValidCertificate = true;
                        EventBus.getDefault().post("CERTIFICATE_VERIFICATION_SUCCESS");
                    }
                    if (!response.isSuccessful()) {
                        Timber.e("Call NOT Successful for " + hostname);
                        EventBus.getDefault().post("CERTIFICATE_VERIFICATION_FAILED");
                        throw new IOException("Unexpected code " + response);
                    }
                }

            });
        }
    }

    /**
     * Normally returns the instance the constructor recorded; a new one is created only if this is
     * called before the framework has constructed the application.
     */
    public static Application getInstance() {

        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Loaded first, so DBPSW is set before anything else in startup runs.
        DBPSW = AppProperties.getNdkDBKey();

        // Must be assigned before updateDatabaseWithChanges runs, because that method writes
        // through prefs with no null check.
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Turns on verbose logging, capture of uncaught exceptions and location reporting, and
        // uses a 10 ms continue-session window.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder().
                withLogEnabled(true).
                withCaptureUncaughtExceptions(true).
                withContinueSessionMillis(10).
                withLogLevel(Log.VERBOSE).
                withReportLocation(true);

        // Flurry starts only at this build call, using the key from AppProperties.
        flurryBuilder.build(this, AppProperties.getNdkFlurryApiKey());


        // UNIVERSAL IMAGE LOADER SETUP
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The disk cache limit is 50 × 1024 × 1024 = 52,428,800 bytes, and every display defaults
        // to both memory and disk caching.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // The ImageLoader singleton must be initialized here before any screen asks it to load an
        // image.
        ImageLoader.getInstance().init(config);

        // END - UNIVERSAL IMAGE LOADER SETUP

        initFont();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Started after the image loader and fonts are ready. The pinned client stays null until
        // the task finishes, so users of client depend on the CERTIFICATE_VERIFICATION events.
        certificatePinning();

        // Hands process-wide foreground and background lifecycle events to AppLifecycleObserver,
        // which gets this application as its context.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(this));
    }

    /**
     * Both typefaces load from bundled assets, so a missing font file makes onCreate throw.
     */
    private void initFont() {
        MEDIUM = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        REGULAR = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        FontsManager.init(REGULAR, MEDIUM);
    }

    /**
     * Queues r on the single worker. The Future that submit returns is discarded, so without this
     * wrapper any Exception from r would go unseen; here it is logged instead.
     */
    public void runInBackground(final Runnable r) {
        backgroundExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    Log.e(Application.class.getName(), "Error running background thread.", e);
                }
            }
        });
    }

    /**
     * Always posts to the handler's queue behind pending messages, so r never runs inline, even
     * when the caller is already on that thread.
     */
    public void runOnUiThread(Runnable r) {
        handler.post(r);
    }


    /**
     * A null message returns before any logging or flag change. Otherwise the method writes the
     * three tables in order (routes, services, stops), refreshes the lists that changed, and posts
     * BUS_DATABASE_UPDATED.
     */
    public void updateDatabaseWithChanges(String message) {

        if (message == null) return;

        Log.e("Info Result = ", message);

        Log.e("jdoe", "Info update start working ......####");

// do the database magic in the message
        prefs.edit().putBoolean("DB_UPDATING", true).commit();

        // The DB_UPDATING flag set just above is cleared both at the normal end and in the outer
        // JSONException handler.
        String timestamp = "";

        try {
            // A message that is not valid JSON throws here, so no table is touched.
            JSONObject jsonObject = new JSONObject(message);

            JSONArray bus_routes;
            JSONArray bus_services;
            JSONArray bus_stops;
            boolean isServiceChange = false;
            boolean isRoutesChanges = false;
            boolean isBusStopChanges = false;
            timestamp = "";


            for (int j = 0; j < jsonObject.length(); j++) {
                // getJSONObject, getJSONArray and getString throw if "results", any of its three
                // arrays or the timestamp is missing, which sends the whole update to the outer
                // catch.
                JSONObject results = jsonObject.getJSONObject("results");
                bus_routes = results.getJSONArray("bus_routes");
                bus_services = results.getJSONArray("bus_services");
                bus_stops = results.getJSONArray("bus_stops");
                timestamp = results.getString("timestamp");


                // getJSONArray throws instead of returning null, so an empty array is what skips
                // this section and leaves its change flag false.
                if (bus_routes != null && bus_routes.length() > 0) {
                    isRoutesChanges = true;
                    BusRouteDataSource routesDataSource = new BusRouteDataSource(this);
                    // The data source stays open for the whole loop and is closed after it,
                    // whether the loop completes or a JSONException ends it.
                    routesDataSource.open();
                    // a malformed entry ends this section; entries before it stay applied
                    try {
                        for (int i = 0; i < bus_routes.length(); i++) {
                            JSONObject busRoute = bus_routes.getJSONObject(i);
                            // Every field below must be present, because getString throws on a
                            // missing key and that ends the section at this entry.
                            String id = busRoute.getString("id");
                            String action = busRoute.getString("action");
                            String bus_service_num = busRoute.getString("bus_service_num");
                            String bus_dir = busRoute.getString("bus_dir");
                            String route_seq = busRoute.getString("route_seq");
                            String stop_distance = busRoute.getString("stop_distance");
                            String first_wd = busRoute.getString("first_wd");
                            String last_wd = busRoute.getString("last_wd");
                            String first_sat = busRoute.getString("first_sat");
                            String last_sat = busRoute.getString("last_sat");
                            String first_sun = busRoute.getString("first_sun");
                            String last_sun = busRoute.getString("last_sun");
                            String bus_stop_id = busRoute.getString("bus_stop_id");
                            String bus_type = busRoute.getString("bus_type");
                            // org.json getBoolean also accepts the strings "true" and "false". The
                            // value is stored as 1 or 0.
                            boolean show_bus_stop_timings = busRoute.getBoolean("show_bus_stop_timings");
                            int show_bus_stop_timings_value = 0;
                            if (show_bus_stop_timings) {
                                show_bus_stop_timings_value = 1;
                            }


                            // Errors from the database calls or from Integer.valueOf skip only
                            // this entry. For example, a bus_dir of "A" throws
                            // NumberFormatException and the loop moves on to the next route.
                            try {
                                // "update" works as an upsert keyed on direction, service number
                                // and route sequence. The action is compared case-insensitively,
                                // and any value other than update or delete is ignored.
                                if (action.equalsIgnoreCase("update")) {

                                    if (routesDataSource.CheckIfExist(bus_dir, bus_service_num, route_seq)) {
                                        routesDataSource.updateBusRoute(Integer.valueOf(bus_dir), bus_service_num, bus_stop_id,
                                                bus_type, first_sat, first_sun, first_wd, last_sat,
                                                last_sun, last_wd, Integer.valueOf(route_seq), stop_distance, show_bus_stop_timings_value);
                                    } else {
                                        routesDataSource.createBusRoute(Integer.valueOf(bus_dir), bus_service_num, bus_stop_id,
                                                bus_type, first_sat, first_sun, first_wd, last_sat,
                                                last_sun, last_wd, Integer.valueOf(route_seq), stop_distance, show_bus_stop_timings_value);
                                    }
                                }

                                if (action.equalsIgnoreCase("delete")) {
                                    // Deletion uses the same three-part key that the existence
                                    // check uses.
                                    routesDataSource.deleteBusRoute2(bus_service_num, bus_dir, route_seq);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    routesDataSource.close();
                }

                if (bus_services != null && bus_services.length() > 0) {
                    // Services are keyed by service number alone, and only bus_type, wab and
                    // hide_show are passed to the data source.
                    isServiceChange = true;

                    BusServiceDataSource serviceDataSource = new BusServiceDataSource(this);
                    serviceDataSource.open();
                    // a malformed entry ends this section; entries before it stay applied
                    try {
                        for (int i = 0; i < bus_services.length(); i++) {
                            JSONObject busService = bus_services.getJSONObject(i);
                            String id = busService.getString("id");
                            String action = busService.getString("action");
                            String bus_service_num = busService.getString("bus_service_num");
                            String bus_dir = busService.getString("bus_dir");
                            String stop_start = busService.getString("stop_start");
                            String stop_end = busService.getString("stop_end");
                            String freq_am_pk = busService.getString("freq_am_pk");
                            String freq_am_off = busService.getString("freq_am_off");
                            String freq_pm_pk = busService.getString("freq_pm_pk");
                            String freq_pm_off = busService.getString("freq_pm_off");
                            String bus_type = busService.getString("bus_type");
                            String wab = busService.getString("wab");
                            String hide_show = busService.getString("hide_show");


                            try {
                                if (action.equalsIgnoreCase("update")) {
                                    // If the service number already exists the row is updated,
                                    // otherwise a new one is created, so a repeated "update" entry
                                    // never adds a duplicate.
                                    if (serviceDataSource.CheckIfExist(bus_service_num))
                                        serviceDataSource.updateBusService(bus_service_num, bus_type, wab, hide_show);
                                    else
                                        serviceDataSource.createBusService(bus_service_num, bus_type, wab, hide_show);
                                }

                                if (action.equalsIgnoreCase("delete")) {
                                    serviceDataSource.deleteBusService2(bus_service_num);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    serviceDataSource.close();
                }

                if (bus_stops != null && bus_stops.length() > 0) {
                    isBusStopChanges = true;

                    BusStopDataSource stopDataSource = new BusStopDataSource(this);
                    stopDataSource.open();
                    // a malformed entry ends this section; entries before it stay applied
                    try {
                        for (int i = 0; i < bus_stops.length(); i++) {
                            JSONObject busStop = bus_stops.getJSONObject(i);
                            String id = busStop.getString("id");
                            String action = busStop.getString("action");
                            String bus_stop_id = busStop.getString("bus_stop_id");
                            String description = busStop.getString("description");
                            String road = busStop.getString("road");

                            // Both coordinates start at 0.0 and keep that value when the fields
                            // are missing or cannot be parsed.
                            Double latitude = 0.0;
                            Double longitude = 0.0;
                            // missing or unparsable coordinates fall back to 0
                            try {
                                // A missing key throws before either value is parsed, so both stay
                                // 0.0. For example, lat "1.3" with no lng gives 0.0 and 0.0. An
                                // unparsable lat such as "abc" resets only the latitude, and lng
                                // is still parsed.
                                String lat = busStop.getString("lat");
                                String lng = busStop.getString("lng");
                                if (lat != null) {
                                    try {
                                        latitude = Double.parseDouble(lat);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (lng != null) {
                                    try {
                                        longitude = Double.parseDouble(lng);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Keeps just the first character; "Opp Station" gives "O", and an
                            // empty description gives "".
                            String short_description = "";
                            if (description.length() > 0)
                                short_description = description.substring(0, 1);


                            try {
                                if (action.equalsIgnoreCase("update")) {
                                    // This is an upsert keyed on bus_stop_id, so a stop already
                                    // stored is updated instead of inserted again.
                                    if (stopDataSource.CheckIfExist(bus_stop_id))
                                        stopDataSource.updateBusStop(bus_stop_id, description, short_description, road, latitude, longitude);
                                    else
                                        stopDataSource.createBusStop(bus_stop_id, description, short_description, road, latitude, longitude);
                                }
                                if (action.equalsIgnoreCase("delete")) {
                                    stopDataSource.deleteBusStop2(bus_stop_id);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    stopDataSource.close();
                }
            }

                Log.e("jdoe", "Info update ......... done ....");


            // Each refresh runs only after every table has been written and closed, and only for
            // the kinds of data that actually had entries.
            if (isRoutesChanges) {
                DataManager.refreshBusRouteList(Application.this);
            }

            if (isServiceChange) {
                DataManager.refreshBusServiceList(Application.this);
            } else
                Log.e("jdoe", "no need to refresh services db ...");

            if (isBusStopChanges) {
                DataManager.refreshBusStopList(Application.this);
            } else
                Log.e("jdoe", "no need to refresh bus stop db ...");

            // Posted even when all three arrays were empty, as long as the message parsed.
            EventBus.getDefault().post("BUS_DATABASE_UPDATED");

            prefs.edit().putBoolean("DB_UPDATING", false).commit();

            // The timestamp is saved only when it is non-empty, so an empty value keeps the
            // previous date as the last change.
            if (timestamp != null && !timestamp.equalsIgnoreCase(""))
                prefs.edit().putString("DEFAULT_DB_CHANGE_LAST_DATE", timestamp).commit();

        } catch (JSONException e) {
            // Reached when the message does not parse or lacks a required results field. No list
            // refresh, event or timestamp save follows, and only the updating flag is cleared.
            prefs.edit().putBoolean("DB_UPDATING", false).commit();
            e.printStackTrace();
        }
    }
}
