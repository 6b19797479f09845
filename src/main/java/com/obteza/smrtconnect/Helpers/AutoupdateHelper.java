/*
 * Keeps local copies of server-hosted files under the app's autoupdate directory in step with a
 * remote metadata.json. startAutoupdateForURL fetches that metadata, and processItem compares each
 * entry's remote last_modified with the local file's time, or the bundled metadata's time, and
 * queues a download when the remote is newer. Downloads run on a four-thread pool that resetQueue
 * replaces. Each run shuts its own pool down once every download is queued and reports onSuccess
 * after the pool drains. The handlers list keeps every response handler of the run strongly
 * reachable until the next reset.
 */
package com.obteza.smrtconnect.Helpers;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.io.Files;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.obteza.smrtconnect.Application;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

public class AutoupdateHelper {
    /**
     * Strong references to this run's response handlers; resetQueue replaces the list rather than
     * clearing it.
     */
    private ArrayList handlers = null;
    /**
     * Pool for this run's downloads, read by queueDownloadOperationFromURL, so resetQueue must run
     * before any download is queued.
     */
    ExecutorService backgroundExecutor = null;
    /**
     * Bundled asset metadata, keyed like the remote metadata; null until read, or when the asset
     * could not be read.
     */
    private Map defaultMetadata = null;

    /**
     * Passed to BinaryHttpResponseHandler, which sends a response whose Content-Type is not listed
     * to onFailure, so nothing is written for it.
     */
    private static final String[] ALLOWABLE_CONTENT_TYPES = new String[]{
        "image/jpeg",
        "image/png",
        "text/html",
        "text/html; charset=utf-8",
        "text/css",
        "text/js",
        "text/json;charset=utf-8",
        "text/json"
    };

    /**
     * Each call builds a new client with a 15 second timeout, so a thread pool set on it applies
     * to that one request only.
     */
    private AsyncHttpClient getAsyncHttpClient() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        //Referer
        asyncHttpClient.addHeader("Referer", AppProperties.getWSHelperServerPrefix());
        asyncHttpClient.setUserAgent(WSHelper.getUserAgent());
        asyncHttpClient.setTimeout(15);
        return asyncHttpClient;
    }

    public static abstract class AutoupdateHelperHandler {
        public abstract void onFailure(String url, String message);
        public abstract void onSuccess(String url);
    }

    private static abstract class SingletonHelper {
        private static final AutoupdateHelper instance = new AutoupdateHelper();
    }

    public static AutoupdateHelper getInstance() {
        return AutoupdateHelper.SingletonHelper.instance;
    }

    /**
     * The key is both the file path relative to the autoupdate directory and the suffix appended
     * to url. File.lastModified gives 0 for a missing file, so the bundled metadata then supplies
     * the local time. If that did not load or has no entry, local stays 0 and any parsable remote
     * time triggers a download.
     */
    final void processItem(String key, Map map, final String url, final String token) {
        File f = new File(getAutoupdateDirectory(), key);
        long local = f.lastModified();
        // If no file modification date, read from default metadata
        if (local == 0 && defaultMetadata != null) {
            Map defaultMap = (Map)defaultMetadata.get(key);
            if (defaultMap != null) {
                try {
                    local = Helpers.DATEFORMAT_WS.parse((String)defaultMap.get("last_modified")).getTime();
                } catch (Exception ex) {
                    Log.w(AutoupdateHelper.class.getName(), "Error getting default metadata timestamp for " + key, ex);
                }
            }
        }
        long remote = 0;
        try {
            remote = Helpers.DATEFORMAT_WS.parse((String)map.get("last_modified")).getTime();
        } catch (Exception ex) {
            Log.w(AutoupdateHelper.class.getName(), "Error parsing remote timestamp for " + key, ex);
        }

        if (local < remote) {
            // Example: url "U/", key "css/main.css" and token "?t" give "U/css/main.css?t".
            queueDownloadOperationFromURL(String.format("%s%s%s", url, key, token), key);
        }
    }

    private void queueDownloadOperationFromURL(String url, String key) {
        final File downloadPath = new File(getAutoupdateDirectory(), key);

        // Rejects keys that resolve outside the directory, such as "../x", before any directory is
        // created or request is sent.
        if (!isInsideDirectory(getAutoupdateDirectory(), downloadPath)) {
            Log.w(AutoupdateHelper.class.getName(), "Skipping download outside autoupdate directory for " + key);
            return;
        }

        Log.i("downloadPath", "DownloadPath = " + downloadPath);

        // A failure to create the parent directories is ignored here; Files.write below then fails
        // and logs the error.
        try {
            Files.createParentDirs(downloadPath);
        } catch (IOException ex) {}
        AsyncHttpClient asyncHttpClient = getAsyncHttpClient();
        // Routes this download through the run's pool, so shutdown and awaitTermination in
        // startAutoupdateForURL cover it; the cast holds because resetQueue builds the pool with
        // Executors.newFixedThreadPool.
        asyncHttpClient.setThreadPool((ThreadPoolExecutor)backgroundExecutor);
        BinaryHttpResponseHandler binaryHttpResponseHandler = new BinaryHttpResponseHandler(AutoupdateHelper.ALLOWABLE_CONTENT_TYPES) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    Files.write(binaryData, downloadPath);
                    Log.i("kLog", "File write successful for " + downloadPath);
                } catch (IOException ex) {
                    Log.w(AutoupdateHelper.class.getName(), "Error saving downloaded file to " + downloadPath, ex);
                }
                // The file time is taken from the Last-Modified header so the next run can compare
                // it with the remote last_modified. With no parsable header the time is 0, so
                // processItem falls back to the bundled metadata and, failing that, downloads the
                // file again.
                long remoteLastModifiedTime = 0;
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Last-Modified")) {
                        try {
                            remoteLastModifiedTime = Helpers.DATEFORMAT_HTTP.parse(header.getValue()).getTime();
                        } catch (ParseException ex) {
                            Log.w(AutoupdateHelper.class.getName(), "Error parsing HTTP timestamp for " + downloadPath, ex);
                        }
                        break;
                    }
                }
                downloadPath.setLastModified(remoteLastModifiedTime);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.w(AutoupdateHelper.class.getName(), "Error downloading " + key, error);

            }
        };
        // Kept until resetQueue replaces the list, for the same reason as the metadata handler.
        handlers.add(binaryHttpResponseHandler);
        asyncHttpClient.get(url, binaryHttpResponseHandler);
    }

    /**
     * The trailing separator stops a sibling such as "autoupdate2/x" from passing as inside
     * "autoupdate"; canonical paths resolve ".." and links. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File f) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Loads the bundled autoupdate/metadata.json asset. On failure defaultMetadata stays null, and
     * the next startAutoupdateForURL tries again.
     */
    private void readDefaultMetadata() {
        TypeReference<Map<String, Map<String, Object>>> typeRef = new TypeReference<Map<String, Map<String, Object>>>() {};
        try {
            defaultMetadata = Helpers.getJacksonMapper().readValue(Application.getInstance().getAssets().open("autoupdate/metadata.json"), typeRef);
        } catch (IOException ex) {
            // Do nothing, ignore
        }
    }

    public File getAutoupdateDirectory() {
        return new File(Application.getInstance().getFilesDir(), "autoupdate");
    }

    /**
     * shutdownNow interrupts the previous pool's running downloads. The new pool runs at most four
     * downloads at once, on daemon threads at the lowest priority.
     */
    public synchronized void resetQueue() {
        //Stop Current Operations.
        if (backgroundExecutor != null) {
            backgroundExecutor.shutdownNow();
        }

        backgroundExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Autoupdate downloader thread");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });
        handlers = new ArrayList();
    }

    /**
     * Only one run is active at a time, because resetQueue cancels an earlier run's downloads
     * before the metadata is fetched. The handler gets onFailure if the metadata cannot be fetched
     * or parsed; otherwise it gets onSuccess on the UI thread once the downloads end.
     */
    public synchronized void startAutoupdateForURL(final String url, final String token, final AutoupdateHelperHandler handler) {
        Log.i("kLog", "reach init");
        if (this.defaultMetadata == null) {
            this.readDefaultMetadata();
        }
        resetQueue();
        // Captured so the callbacks below act on this run's pool even after a later run replaces
        // backgroundExecutor.
        final ExecutorService pool = backgroundExecutor;

        String metadataURL = String.format("%smetadata.json%s", url, token);
        Log.i("kLog", "reach startAutoUpdateForURL and URL = " + metadataURL);

        // The metadata request uses a client without the run's pool, so it is not counted while
        // waiting for downloads.
        getAsyncHttpClient().get(metadataURL, new TextHttpResponseHandler() {
            { handlers.add(this); }  // held for the run like the download handlers: loopj keeps only a weak reference

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                TypeReference<Map<String, Map<String, Object>>> typeRef = new TypeReference<Map<String, Map<String, Object>>>() {};
                Map obj = null;
                try {
                    obj = Helpers.getJacksonMapper().readValue(responseString, typeRef);
                    // Every entry is compared, and its download queued, before the pool is shut
                    // down; each entry's value must itself be a JSON object, or readValue throws.
                    for (String key : (Set<String>) obj.keySet()) {
                        processItem(key, (Map) obj.get(key), url, token);
                    }

                    // shutdown refuses new tasks but lets queued downloads finish, which is what
                    // awaitTermination waits for.
                    pool.shutdown();
                    // The wait runs off the callback thread, so that thread is not held for up to
                    // ten minutes.
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The boolean result is not checked, so onSuccess is posted both
                                // when the downloads finish and when ten minutes pass.
                                pool.awaitTermination(10, TimeUnit.MINUTES);
                                Application.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.onSuccess(url);
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                // An interrupted wait is also reported as onSuccess.
                                Application.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.onSuccess(url);
                                        }
                                    }
                                });
                            }

                            // Leaves a fresh pool ready for the next run, unless a newer run has
                            // already replaced this run's pool with its own.
                            synchronized (AutoupdateHelper.this) {
                                if (backgroundExecutor == pool) {
                                    resetQueue();
                                }
                            }
                        }
                    });
                } catch (JsonParseException e) {
                    // Parsing failed before any entry was processed, so no download is queued and
                    // the pool from resetQueue stays in place.
                    Log.w(AutoupdateHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }
                } catch (JsonMappingException e) {
                    Log.w(AutoupdateHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }
                } catch (IOException e) {
                    Log.w(AutoupdateHelper.class.getName(), "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(String responseString, Throwable error) {
                Log.w(AutoupdateHelper.class.getName(), "Error getting metadata from " + url, error);
                if (handler != null) {
                    handler.onFailure(url, error.getMessage());
                }
            }

        });
    }
}
