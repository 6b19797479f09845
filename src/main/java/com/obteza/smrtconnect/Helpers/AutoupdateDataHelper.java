/*
 * Keeps a local copy of remote data files in step with a server-side list of files and timestamps.
 * startAutoupdateDataForURL loads a bundled timestamp list once, then resets the shared thread
 * pool and handler list and fetches the remote list. processItem compares each remote timestamp
 * with the local file's time and queues a download for each newer file on that pool. Each
 * downloaded file is written to the data directory and stamped with the server's Last-Modified
 * time. After the pool drains, the caller's handler hears back on the UI thread, and a fresh pool
 * is made for the next run.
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
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

@SuppressWarnings("ALL")
public class AutoupdateDataHelper {

    private static final String[] ALLOWABLE_CONTENT_TYPES = new String[]{"application/json", "text/json;charset=utf-8", "text/json"};
    /**
     * Replaced with a new empty list by every resetQueue, so each run holds only its own response
     * handlers.
     */
    private ArrayList handlers = null;
    ExecutorService backgroundExecutor = null;
    /**
     * Filename-to-timestamp map read from the app's bundled assets; it stays null if that read
     * fails, so each run tries again.
     */
    private Map defaultMetadata = null;

    public static AutoupdateDataHelper getInstance() {
        return SingletonHelper.instance;
    }

    /**
     * Lazy holder: the JVM builds the instance once, on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static abstract class SingletonHelper {
        private static final AutoupdateDataHelper instance = new AutoupdateDataHelper();
    }

    /**
     * A new client is built for each request, with the Referer header, user agent and timeout set
     * the same way every time.
     */
    private AsyncHttpClient getAsyncHttpClient() {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.addHeader("Referer", AppProperties.getWSHelperServerPrefix());

        mHttpClient.setUserAgent(WSHelper.getUserAgent());
        mHttpClient.setTimeout(15);
        return mHttpClient;
    }

    /**
     * Returns true only when a download was queued. Example: local file time 1000 ms and remote
     * timestamp parsing to 2000 ms queues baseURL + filename + token, e.g. "B/" + "stations.json"
     * + "T" gives "B/stations.jsonT".
     */
    final boolean processItem(String filename, String destinationTimestamp, String baseURL, String token) {
        File destinationFile = new File(getAutoupdateDataDirectory(), filename);
        if (!isInsideDirectory(getAutoupdateDataDirectory(), destinationFile)) {
            Log.w(AutoupdateDataHelper.class.getName(),
                    "Ignoring entry outside data directory: " + filename);
            return false;
        }
        long destinationTimestampInterval = destinationFile.lastModified();
        long destinationInterval = 0;
        // lastModified() is 0 when the file does not exist yet; the bundled metadata, if it loaded,
        // then supplies the timestamp of the asset that ships with the app.
        if (destinationTimestampInterval == 0 && defaultMetadata != null) {
            String s = (String) defaultMetadata.get(filename);
            if (s != null) {
                try {
                    destinationTimestampInterval = Helpers.DATEFORMAT_WS.parse(s).getTime();
                } catch (Exception e) {
                    Log.w(AutoupdateDataHelper.class.getName(),
                            "Error getting default metadata timestamp for " + filename, e);
                }
            }
        }
        try {
            // If parsing fails, destinationInterval stays 0, so no file with a non-negative local
            // time is queued.
            destinationInterval = Helpers.DATEFORMAT_WS.parse(destinationTimestamp).getTime();
        } catch (Exception e) {
            Log.w(AutoupdateDataHelper.class.getName(),
                    "Error parsing remote timestamp for " + filename, e);
        }

        // Strict comparison: equal times count as up to date and are skipped.
        if (destinationTimestampInterval < destinationInterval) {
            queueDownloadOperationFromURL(String.format("%s%s%s", baseURL, filename, token), filename);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adding the separator stops a sibling such as "autoupdate_data2/x" from passing the prefix
     * test. The base directory itself also fails, and any IOException is treated as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * path is relative to the data directory and was already checked by processItem. If creating
     * the parent directories fails, that is ignored; the later write then fails and is logged.
     */
    private void queueDownloadOperationFromURL(String url, final String path) {
        final File downloadPath = new File(getAutoupdateDataDirectory(), path);
        try {
            Files.createParentDirs(downloadPath);
        } catch (IOException e) {
        }
        AsyncHttpClient httpService = this.getAsyncHttpClient();
        // Downloads run on this run's pool, so awaiting that pool's termination waits for them.
        httpService.setThreadPool((ThreadPoolExecutor) backgroundExecutor);
        // Only the listed content types are accepted; loopj sends a response with any other
        // Content-Type to onFailure.
        BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(ALLOWABLE_CONTENT_TYPES) {
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    Files.write(binaryData, downloadPath);
                } catch (IOException e) {
                    Log.w(AutoupdateDataHelper.class.getName(),
                            "Error saving downloaded file to " + downloadPath, e);
                }
                // The station list is reloaded only after the write, and only when the full path
                // contains that name.
                if (String.valueOf(downloadPath).contains("stations.json")) {
                    DataManager.UpdateStationArray(Application.getInstance());
                }
                // Check for the Last-Modified header
                long modified = 0;
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Last-Modified")) {
                        try {
                            modified = Helpers.DATEFORMAT_HTTP.parse(header.getValue()).getTime();
                        } catch (ParseException e) {
                            Log.w(AutoupdateDataHelper.class.getName(),
                                    "Error parsing HTTP timestamp for " + downloadPath, e);
                        }
                        break;
                    }
                }
                // The server's time becomes the file's mtime, so the next comparison in
                // processItem uses it. With no header or an unparsable one this is 0, which reads
                // back like a missing file, so the bundled timestamp applies next time.
                downloadPath.setLastModified(modified);
            }

            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.w(AutoupdateDataHelper.class.getName(),
                        "Error downloading " + path, error);
            }
        };
        handlers.add(responseHandler);
        httpService.get(url, responseHandler);
    }

    private void readDefaultMetadata() {
        try {
            // Any IOException here, including Jackson's parse and mapping errors, leaves
            // defaultMetadata null.
            InputStream is = Application.getInstance().getAssets().open("autoupdate_data/metadata.json");
            TypeReference<Map<String, String>> t = new TypeReference<Map<String, String>>() {
            };
            defaultMetadata = Helpers.getJacksonMapper().readValue(is, t);
        } catch (IOException e) {

        }
    }

    /**
     * Builds the path under the app's internal files directory each time without creating it;
     * directories are created per file before download.
     */
    public File getAutoupdateDataDirectory() {
        return new File(Application.getInstance().getFilesDir(), "autoupdate_data");
    }

    /**
     * shutdownNow interrupts any downloads still running from an earlier run before the new pool
     * of 4 daemon, lowest-priority threads takes over.
     */
    public synchronized void resetQueue() {
        if (this.backgroundExecutor != null) {
            this.backgroundExecutor.shutdownNow();
        }
        this.backgroundExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Autoupdate downloader thread");
                t.setPriority(Thread.MIN_PRIORITY);
                t.setDaemon(true);
                return t;
            }
        });
        this.handlers = new ArrayList();
    }

    /**
     * The metadata request itself uses loopj's default pool; only the file downloads use the run's
     * pool.
     */
    public synchronized void startAutoupdateDataForURL(final String url, final String token, final AutoupdateDataHandler handler) {
        if (this.defaultMetadata == null) {
            this.readDefaultMetadata();
        }

        this.resetQueue();
        // Kept as a local so this run waits on its own pool, even if a later run replaces the
        // field.
        final ExecutorService pool = this.backgroundExecutor;
        // The list is fetched from url + "metadata.json" + token, so url must end where a filename
        // can follow and token is appended as is.
        String metadata = String.format("%smetadata.json%s", url, token);
        AsyncHttpClient httpService = getAsyncHttpClient();
        httpService.get(metadata, new TextHttpResponseHandler() {
            { handlers.add(this); }  // held for the run like the download handlers: loopj keeps only a weak reference

            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Map result = null;
                try {
                    TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
                    };
                    result = Helpers.getJacksonMapper().readValue(responseString, typeReference);
                } catch (JsonParseException e) {
                    Log.w(AutoupdateDataHelper.class.getName(),
                            "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }

                    return;
                } catch (JsonMappingException e) {
                    Log.w(AutoupdateDataHelper.class.getName(),
                            "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }

                    return;
                } catch (IOException e) {
                    Log.w(AutoupdateDataHelper.class.getName(),
                            "Error deserialising JSON", e);
                    if (handler != null) {
                        handler.onFailure(url, e.getMessage());
                    }

                    return;
                }

                boolean changeFound = false;

                for (Object o : result.keySet()) {
                    String key = (String) o;
                    (new StringBuilder()).append(result.toString()).append(" ").append(((String) result.get(key)).toString());
                    // The non-short-circuit |= calls processItem for every key and keeps
                    // changeFound true once any download has been queued.
                    changeFound |= AutoupdateDataHelper.this.processItem(key, (String) result.get(key), url, token);
                }

                // shutdown lets the downloads already queued finish but accepts no new ones, which
                // lets awaitTermination return once they are done.
                pool.shutdown();
                final boolean hasChangesFinal = changeFound;
                // Waiting is moved off the callback thread; the handler result is then posted back
                // to the UI thread.
                Application.getInstance().runInBackground(new Runnable() {
                    public void run() {
                        try {
                            // The boolean result is ignored, so onSuccess fires even after the
                            // 10-minute limit. The changed flag reports queued downloads, not
                            // completed ones.
                            pool.awaitTermination(10L, TimeUnit.MINUTES);
                            Application.getInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (handler != null) {
                                        handler.onSuccess(url, hasChangesFinal);
                                    }

                                }
                            });
                        } catch (InterruptedException e) {
                            // An interrupted wait is also reported as success with the same flag.
                            Application.getInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (handler != null) {
                                        handler.onSuccess(url, hasChangesFinal);
                                    }

                                }
                            });
                        }

                        // Gives the next run a fresh pool, since this one has been shut down, unless
                        // a newer run has already replaced it with its own.
                        synchronized (AutoupdateDataHelper.this) {
                            if (AutoupdateDataHelper.this.backgroundExecutor == pool) {
                                AutoupdateDataHelper.this.resetQueue();
                            }
                        }
                    }
                });
            }

            public void onFailure(String responseString, Throwable throwable) {
                Log.i("mLog", "startAutoUpdate  fail");
                Log.w(AutoupdateDataHelper.class.getName(),
                        "Error getting metadata from " + url, throwable);
                if (handler != null) {
                    handler.onFailure(url, throwable.getMessage());
                }

            }
        });
    }

    /**
     * onSuccess is delivered on the UI thread with the base url as path. onFailure is called
     * directly from the metadata response callback.
     */
    public static abstract class AutoupdateDataHandler {
        public abstract void onSuccess(String path, boolean changed);

        public abstract void onFailure(String path, String errorMessage);
    }

}
