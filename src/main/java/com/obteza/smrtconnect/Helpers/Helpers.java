/*
 * Static helpers for screens and platform checks. They build a custom action bar, map line and
 * service codes to drawables and colors, and return either a downloaded copy of an HTML or JSON
 * file from the app's files directory or the bundled asset of the same name. They also check Play
 * Services, network, GPS and nav-bar state, and send links to an installed app, the store or a
 * browser. The code lookups test substrings in a fixed order, so the first code that matches wins.
 */
package com.obteza.smrtconnect.Helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obteza.smrtconnect.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public abstract class Helpers
{
    /**
     * The 'T' and 'Z' are quoted literals, so no offset is read from the text and parsed values
     * use this formatter's own time zone. SimpleDateFormat is not synchronized, so threads sharing
     * this static instance must not use it at the same time.
     */
    public static final SimpleDateFormat DATEFORMAT_WS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.ENGLISH);  //c# WebService
    /**
     * The English locale keeps weekday and month names the same whatever the device language is.
     */
    public static final SimpleDateFormat DATEFORMAT_HTTP = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);    //HTTP format

    /**
     * One mapper is shared by every caller through getJacksonMapper, so any configuration change
     * affects all of them and should be done before first use.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Custom ActionBar View
     * @param backTitle title shown in the action bar
     * @return the inflated custom action bar view
     */
    public static View CustomActionBar(final Activity activity, ActionBar actionBar, String backTitle)
    {
        // Turns off the home, up and title areas so that only the custom view fills the bar.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        // It is inflated without a parent, so the layout_* attributes on the layout's root are
        // ignored and the bar applies its default custom-view params.
        View customActionBarView = inflater.inflate(R.layout.custom_actionbar, null);
        actionBar.setCustomView(customActionBarView);

        TextView lblBackTitle = (TextView) customActionBarView.findViewById(R.id.lblActionBarTitle);
        lblBackTitle.setText(backTitle);

        LinearLayout buttonHome = (LinearLayout) customActionBarView.findViewById(R.id.layoutBack);
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the back area runs the activity's normal back handling, so it behaves
                // like the system back key.
                activity.onBackPressed();
            }
        });
        // The view is returned so callers can reach its other children.
        return customActionBarView;
    }

    public static boolean checkPlayServices(Context context) {

        // Only SUCCESS returns true; every other code returns false, whether or not the user could
        // recover from it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            GooglePlayServicesUtil.isUserRecoverableError(resultCode);
            return false;
        }
        return true;
    }

    /**
     * Turn on all the other web content settings
     * @param setting
     * @return the same settings object
     */
    public static final WebSettings enableMore(WebSettings setting)
    {
        // Turns on file, content and geolocation access on the given object and returns it for
        // chaining.
        setting.setAllowFileAccess(true);
        setting.setGeolocationEnabled(true);
        setting.setAllowContentAccess(true);

        return setting;
    }

    /**
     * Encode URL to UTF-8.
     * Escape from charset like %2A
     * @param url
     * @return the encoded URL, or an empty string on failure
     */
    public static String encodedURL(String url)
    {
        // Stays empty if the charset is rejected, so callers get "" rather than null.
        String encodedUrl = "";

        try
        {
            // URLEncoder uses form encoding, which turns a space into '+' and '/' into %2F. The
            // next line rewrites '+' as %20, so "a b/c" becomes "a%20b%2Fc". A literal '+' in the
            // input was already encoded as %2B, so it is not affected.
            encodedUrl = URLEncoder.encode(url, "UTF-8");
            encodedUrl = encodedUrl.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedUrl;
    }

    /**
     * return background image for Train Line
     * @param trainLine
     * @return background drawable resource id
     */
    public static int getBackgroundImageForLine(String trainLine)
    {
        // Yellow is the result when no branch matches. Null or empty input gets red instead.
        int bgImage = R.drawable.px_yellow;

        // Codes are tested with contains, in order, and the first match wins. "EW12" hits EW
        // before the digit test, while a route such as "190" matches none of the codes and falls
        // to the digit branch (orange). "Bus" and "walk" are case-sensitive, and any text with a
        // digit is caught before "walk" is tested.
        if (trainLine == null || trainLine.length() == 0)  bgImage = R.drawable.px_red;
        else if (trainLine.contains("CC"))  bgImage = R.drawable.rounded_cc_bg;
        else if (trainLine.contains("CE"))  bgImage = R.drawable.rounded_cc_bg;
        else if (trainLine.contains("EW"))  bgImage = R.drawable.rounded_ew_bg;
        else if (trainLine.contains("CG"))  bgImage = R.drawable.rounded_ew_bg;
        else if (trainLine.contains("NS"))  bgImage = R.drawable.rounded_ns_bg;
        else if (trainLine.contains("BP"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("PE"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("PG"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("SW"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("SE"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("SK"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("PT"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("ST"))  bgImage = R.drawable.rounded_bp_lrt_bg;
        else if (trainLine.contains("NE"))  bgImage = R.drawable.rounded_ne_bg;
        else if (trainLine.contains("DT"))  bgImage = R.drawable.rounded_dt_bg;
        else if (trainLine.contains("TE"))  bgImage = R.drawable.rounded_te_bg;
        else if (trainLine.matches(".*\\d+.*") || trainLine.contains("Bus"))  bgImage = R.drawable.px_orange;
        else if (trainLine.contains("walk"))  bgImage = R.drawable.px_trans;
        else
        {
            // Unknown text is logged and keeps the yellow default.
            Timber.e("Invalid Line");
        }

        return bgImage;
    }

    /**
     * Return text color for bus crowd level
     * @param crowdLevel
     * @return color int
     */
    public static int getBusCrowdTextColor(String crowdLevel)
    {
        // Black is returned for null and for any level other than "1", "2" or "3".
        int color = Color.parseColor("#000000");

        // A switch on a null String throws NullPointerException, so null is handled before the
        // switch.
        if (crowdLevel != null) {
            String strColor = "#000000";
            switch (crowdLevel) {
                case "1": {
                    strColor = "#49c33d";
                    break;
                }
                case "2": {
                    strColor = "#fdbf3d";
                    break;
                }
                case "3": {
                    strColor = "#cf111e";
                    break;
                }

                default:
                    // Returns black directly for unlisted values, for example "0", "4" or "".
                    return Color.parseColor("#000000");
            }

            color = Color.parseColor(strColor);
        }

        return color;
    }

    /**
     * return color for Train Line
     * @param trainLine
     * @return resource id of the line color
     */
    public static int getColorForLine(String trainLine)
    {
        // trainLine must not be null, because the contains calls below would throw. The chain
        // follows getBackgroundImageForLine but returns color resource ids, which callers must
        // resolve rather than use as ARGB values.
        int color= R.drawable.px_yellow;

        if  (trainLine.contains("CC"))  color = R.color.CC_bg_color;
        else if (trainLine.contains("CE"))  color = R.color.CC_bg_color;
        else if (trainLine.contains("EW"))  color = R.color.EW_bg_color;
        else if (trainLine.contains("CG"))  color = R.color.EW_bg_color;
        else if (trainLine.contains("NS"))  color = R.color.NS_bg_color;
        else if (trainLine.contains("BP"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("PE"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("PG"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("SW"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("SE"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("SK"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("PT"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("ST"))  color = R.color.BP_LRT_bg_color;
        else if (trainLine.contains("NE"))  color = R.color.NE_bg_color;
        else if (trainLine.contains("DT"))  color = R.color.DT_bg_color;
        else if (trainLine.contains("TE"))  color = R.color.TE_bg_color;
        else if (trainLine.matches(".*\\d+.*") || trainLine.contains("Bus"))  color = R.color.bus_stop2;
        else if (trainLine.contains("walk"))  color = R.drawable.px_trans;
        else
        {
            Timber.e("Invalid Line");
        }

        return color;
    }

    /**
     * Get the app's version name
     * @return version name, or "Version not found"
     */
    public static String getCurrentDeviceVersionName(Context context)
    {
        // Kept if the app cannot look up its own package.
        String versionName = "Version not found";
        try {
            // Flags 0 asks only for basic package info, which includes versionName.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Return html file path for auto-updated files only
     * @param assetFileName The HTML filename without extension like "ChoaChuKang"
     * @return HTML path for auto-updated file if the file is exists.
     *          Otherwise, return the asset html path.
     */
    public static String getHTMLForAutoupdatedFile(String assetFileName){
        // A downloaded "<name>.html" in the app's files directory takes precedence over the
        // bundled asset.
        File autoupdatedFile = new File(Application.getInstance().getFilesDir(),  assetFileName + ".html");

        if (autoupdatedFile.exists()) {
            return "file://" + autoupdatedFile.getAbsolutePath();
        } else {
            // android_asset is the WebView URL prefix for files bundled in assets/.
            return "file:///android_asset/" + assetFileName + ".html";
        }
    }

    private static InputStream getInputStreamForAutoupdatedFile(String autoupdatedFilePath, Context applicationContext) {
        InputStream inputStream = null;

        // The path is taken relative to the files directory, so it may include subfolders.
        File autoupdatedFile = new File(Application.getInstance().getFilesDir(),  autoupdatedFilePath);

        if (autoupdatedFile.exists()) {
            try {
                // The caller owns the returned stream and must close it.
                inputStream = new FileInputStream(autoupdatedFile);
                return inputStream;
            } catch (FileNotFoundException e) {
            }
        }

        // Fall back to the bundled asset
        try {
            // The same relative path is tried under assets. File.getPath normalizes it, for
            // example by dropping duplicate or trailing slashes.
            inputStream = Application.getInstance().getAssets().open(new File(autoupdatedFilePath).getPath());
            return inputStream;
        } catch (IOException e) {
            // Returns null when neither the downloaded file nor the asset can be opened.
            return null;
        }
    }

    /**
     * Get the singleton Jackson Mapper
     * @return Jackson ObjectMapper
     */
    public static ObjectMapper getJacksonMapper(){
        // Returns the same shared instance on every call.
        return mapper;
    }
    /**
     * return logo image for a service type
     * @param serviceType Service type of a train line. Like "MRT", "Bus"
     * @return Logo Image resource id in R.drawable.xxx format
     */
    public static int getLogoImageForServiceType(String serviceType, String trainLine)
    {
        // NS circle is the fallback for an empty service, an unknown line and an unknown service.
        int logoImage = R.drawable.i_nscircle;

        if (serviceType == null || serviceType.length() == 0)  logoImage = R.drawable.i_nscircle;
        else
        {
            // A known line code returns at once. An unknown one is logged and falls through to the
            // Bus and walk checks. For example, "MRT" with "TE1" fails every line test, then fails
            // Bus and walk, and returns the NS circle.
            if (serviceType.contains("MRT") || serviceType.contains("LRT")){
                if (trainLine == null || trainLine.length() == 0)  return R.drawable.i_nscircle;
                else if (trainLine.contains("CC"))  return R.drawable.i_cccircle;
                else if (trainLine.contains("CE"))  return R.drawable.i_cccircle;
                else if (trainLine.contains("EW"))  return R.drawable.i_ewcircle;
                else if (trainLine.contains("CG"))  return R.drawable.i_ewcircle;
                else if (trainLine.contains("NS"))  return R.drawable.i_nscircle;
                else if (trainLine.contains("BP"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("PE"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("PG"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("SW"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("SE"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("SK"))  return R.drawable.i_bpcircle;
                else if (trainLine.contains("NE"))  return R.drawable.i_necircle;
                else if (trainLine.contains("DT"))  return R.drawable.i_dtcircle;
                else {
                    Log.e("GetLogoImage", "Invalid Line");
                }
            }

            // Also reached for non-rail services such as "Bus", which gets the bus icon, and for
            // "walk", which gets a mipmap.
            if (serviceType.contains("Bus"))  logoImage = R.drawable.i_buscircle;
            else if (serviceType.contains("walk"))  logoImage = R.mipmap.ic_walk;
            else
            {
                Timber.e("GetLogoImage", "Invalid Service");
            }
        }

        return logoImage;
    }

    /**
     * Get station Code on route item for Train Line
     * @param stationCodes comma separated station codes
     * @param trainLine
     * @return the matching station code, or all codes if none matches
     */
    public static String getStationCode(String stationCodes, String trainLine)
    {
        // Both arguments must be non-null. The match on "all" is exact and case-sensitive.
        if (trainLine.equals("all")) {

            return stationCodes;
        } else {

            // Items are not trimmed, so " NE6" keeps its leading space.
            String[] trainLineStationCodes = stationCodes.split(",");

            // Returns the first item that contains the line code. With "NS24,NE6,CC1" and "NE",
            // item 0 fails and item 1 returns "NE6".
            for (int i= 0; i < trainLineStationCodes.length; i++)
            {
                // EW also accepts CG codes, just as CC below also accepts CE codes.
                if (trainLine.equals("EW"))
                {
                    if (trainLineStationCodes[i].contains(trainLine) || trainLineStationCodes[i].contains("CG") )
                    {
                        return trainLineStationCodes[i];
                    }
                }
                else if (trainLine.equals("CC"))
                {

                    if (trainLineStationCodes[i].contains(trainLine) || trainLineStationCodes[i].contains("CE") )
                    {
                        return trainLineStationCodes[i];
                    }
                }
                else  //Other trainline
                {
                    if (trainLineStationCodes[i].contains(trainLine) )
                    {

                        return trainLineStationCodes[i];
                    }
                }
            }
        }

        // If no item matches, the full comma-separated string is returned unchanged.
        return stationCodes;
    }

    /**
     * Get Singapore Today Date
     * @return calendar in GMT+8
     */
    public static Calendar getTodaySGT()
    {
        // Current time in a fixed +8 hour offset with no daylight saving, whatever the device zone
        // is.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    }


    /**
     * check soft navigation bar
     *
     * @return true if the device shows a navigation bar
     */
    public static boolean hasNavBar(Resources resources) {
        // Looks up the framework's boolean resource by name. An id of 0 means the resource is
        // missing, which gives false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Check is location service on
     * @param activity
     * @return true if the GPS provider is enabled
     */
    public static boolean isLocationServiceOn(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so a network-only location setting counts as off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
    }

    /**
     * Checks if a network is available
     * @return true if connected
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, for example in airplane mode, which gives
        // false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Loads JSON Data from the auto-updated file or asset
     * @param json
     * @return file contents, or null on failure
     */
    public static String loadJSONFromAsset(String json, Context applicationContext) {
        String returnStatement = null;

        // If neither source exists the stream is null. The available() call then throws, and the
        // catch returns null.
        InputStream is = null;
        try {
            is = getInputStreamForAutoupdatedFile(json, applicationContext);
            // The buffer is sized from available() and filled by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            // The bytes are decoded as UTF-8.
            returnStatement = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, so callers must check before parsing.
            return returnStatement;
        }

        return returnStatement;
    }

    /**
     * Launch other apps
     * @param programmaticAPPURL
     * @param webURL
     * @return true if something was launched
     */
    public static boolean openExternalApp(Context context, String programmaticAPPURL, String webURL) {
        // Both URLs must be non-null, because trim is called on each. A blank value skips that
        // step.
        boolean return_statement;
        //Try the programmatic app URL first
        if (!programmaticAPPURL.trim().equals("")) {
            PackageManager packageManager = context.getPackageManager();

            Intent queryAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(programmaticAPPURL));

            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
            // the ones startActivity would pick for an implicit intent.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(queryAppIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) {
                // No NEW_TASK flag is added here, so a non-Activity context makes startActivity
                // throw on Android.
                context.startActivity(queryAppIntent);
                return_statement = true;
                return return_statement;
            }
        }
        // Reached when the app URL is blank or has no handler.
        if (!webURL.trim().equals("")) {
            Uri webURI = Uri.parse(webURL);
            String appID;

            // If the web URL wraps another URL in a "url" query parameter, the inner URL is parsed
            // instead, so its "id" is the one used. getQueryParameter returns the value already
            // decoded.
            String encodedUrl = webURI.getQueryParameter( "url" );
            if( encodedUrl != null )
                webURI = Uri.parse( encodedUrl );

            // The id is treated as a package name. Without one, the original web URL opens in a
            // browser.
            appID = webURI.getQueryParameter("id");
            if( appID != null )
            {
                // Check if installed
                Intent intent;
                PackageManager manager = context.getPackageManager();
                // A non-null launch intent means the package is installed and has a launcher
                // activity.
                intent = manager.getLaunchIntentForPackage(appID);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return_statement = true;
                    return return_statement;
                }
                else if (appID.equalsIgnoreCase("smrt.media.wink"))
                {
                    final Intent startWeb_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                    context.startActivity(startWeb_Intent);
                    return_statement = true;
                    return return_statement;
                }

                else // Go to Google Play To Install
                {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The market scheme opens the package's page in whatever store app handles
                        // it.
                        intent.setData(Uri.parse("market://details?id=" + appID));
                        context.startActivity(intent);
                        return_statement = true;
                        return return_statement;
                    }
                    catch (ActivityNotFoundException anf){
                        // With no store app installed, falls back to the original, unwrapped web
                        // URL.
                        final Intent startWeb_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                        context.startActivity(startWeb_Intent);
                        return_statement = true;
                        return return_statement;
                    }
                }
            }
            else
            {
                final Intent startWeb_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                context.startActivity(startWeb_Intent);
                return_statement = true;
            }
        }
        else return_statement = false;

        return return_statement;
    }
}
