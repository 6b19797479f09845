/*
 * Serves app settings from two places: values returned by native methods, and plain entries read
 * from the app.properties asset. The native methods are instance methods, so the static getters
 * reach them through a singleton that is created lazily. Parsed properties are cached in a static
 * field after the first successful load. Reading any property needs Application.getInstance() to
 * already exist.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.res.AssetManager;
import android.util.Log;

import com.obteza.smrtconnect.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
    private static Properties properties;
    private static AppProperties instance;

    static {
        // Runs when the class initialises, before any native call. If the library cannot be found,
        // loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("app-properties");
    }

    /**
     * The instance is created on first use and reused afterwards.
     */
    private static AppProperties getInstance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    /**
     * The body lives in the native library, and each getter below returns whatever it produces.
     */
    public native String getFlurryApiKey();

    public native String getDBKey();

    public native String getHawkKey();

    public native String getHawkKey2();

    public native String getHawkID();

    public native String getHawkID2();

    public static String getNdkFlurryApiKey() {
        return AppProperties.getInstance().getFlurryApiKey();
    }

    public static String getNdkDBKey() {
        return AppProperties.getInstance().getDBKey();
    }

    public static String getWSHelperServerPrefix() {
        // Each property getter returns "" when the key is missing or the file could not be read.
        return getProperties().getProperty("wshelper.server-prefix", "");
    }

    public static String getWSHelperServerPrefix2() {
        return getProperties().getProperty("wshelper.server-prefix2", "");
    }

    public static String getWSHelperDefaultDBChangeLastDate() {
        return getProperties().getProperty("wshelper.USERDEFAUTLS_DATABASE_CHANGES_LAST_RETRIEVED_DATE_2016_8_26", "");
    }

    public static String getWSHelperHawkKey() {
        return AppProperties.getInstance().getHawkKey();
    }

    public static String getWSHelperHawkKey2() {
        return AppProperties.getInstance().getHawkKey2();
    }

    public static String getWSHelperHawkID() {
        return AppProperties.getInstance().getHawkID();
    }

    public static String getWSHelperHawkID2() {
        return AppProperties.getInstance().getHawkID2();
    }

    public static String getSpecialTimingsJsonFile() {
        return getProperties().getProperty("SPECIAL_TIMINGS_JSON_FILE", "");
    }

    /**
     * A successful load is cached. On IOException the error is logged and a fresh empty Properties
     * is returned without caching, so the next call tries the file again.
     */
    private static Properties getProperties() {
        if (properties != null) {
            return properties;
        }

        AssetManager assetManager = Application.getInstance().getAssets();
        // Try-with-resources closes the asset stream after parsing, even on failure.
        try (InputStream inputStream = assetManager.open("app.properties")) {
            Properties props = new Properties();
            props.load(inputStream);
            properties = props;
            return properties;
        } catch (IOException e) {
            Log.e(AppProperties.class.getName(),
                    "Error loading app.properties.", e);
        }

        return new Properties();
    }
}
