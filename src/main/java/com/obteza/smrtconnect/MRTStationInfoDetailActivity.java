/*
 * Shows the details of one train station, whose name comes in as the "Title" intent extra and is
 * matched against DataManager.trainStationList. Six image buttons act as tabs. Each click handler
 * swaps the button images to mark its own tab and sets the visibility of the map image, lists,
 * headers and web views so that only that tab's content shows. The timing web views load once in
 * onCreate from auto-updated HTML, while the exit, amenity and shop lists are refilled from the
 * station object through their adapters on every click. onCreate must find the station, bind the
 * views and build the adapters before any handler runs, and it calls setupMap last so the map tab
 * starts selected.
 */
package com.obteza.smrtconnect;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Adapters.MRTStationAtmAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.MRTStationBicycleAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.MRTStationExitAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.MRTStationShopAdapter;
import com.obteza.smrtconnect.Helpers.AppProperties;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.view.CustomFontTextView;
import com.obteza.smrtconnect.view.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

/**
 * Fields are shared by onCreate, setupMap and the six inner click listeners, which all read the
 * same views and the looked-up station.
 */
public class MRTStationInfoDetailActivity extends AppCompatActivity {
    /**
     * Station name taken from the intent; it is used for the station lookup, the upper-cased
     * action-bar title and the lift status heading.
     */
    private String strTitle = "";
    /**
     * First entry in DataManager.trainStationList whose name equals strTitle exactly
     * (case-sensitive); every tab handler reads exits, amenities and shops from it.
     */
    TrainStation trainStation;

    /**
     * List holds exits, atmList and bicycleList together form the amenities tab, and shopList
     * holds shops.
     */
    private ListView List, atmList, bicycleList, shopList;
    private LinearLayout atmHeader, bicycleHeader;
    private TextView atmTitle, bicycleTitle;
    /**
     * Tab buttons; each handler resets all six to their plain image and gives only its own button
     * the "_selected" image.
     */
    private ImageButton btnStnMap, btnStnExit, btnStnTime, btnSpecialTiming, btnStnAmen, btnStnShop;
    private TouchImageView imgMap;
    private WebView webviewTiming;
    private WebView webviewSpecialTiming;

    /**
     * Built once in onCreate; each tab click reattaches its adapter and pushes fresh data with
     * updateData.
     */
    private MRTStationExitAdapter seAdapter;
    private MRTStationAtmAdapter saAdapter;
    private MRTStationBicycleAdapter sbAdapter;
    private MRTStationShopAdapter ssAdapter;
    private ScrollView liftStatusView;
    private CustomFontTextView liftStatusTitle, liftStatusDescription;
    /**
     * Raw "lift_status" extra; setupMap rewrites it in place into HTML, so after onCreate it holds
     * markup rather than the original text.
     */
    private String liftStatus;
    /**
     * Station code shown before the station name in the lift status title.
     */
    private String code;

    /**
     * Reads the extras, finds the station, binds the views, loads both timing pages, applies the
     * special-timing flag, wires the tab listeners, builds the adapters and finally shows the map
     * tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is switched on before the layout is set, and the insets are applied
        // afterwards because they target the content view that setContentView fills.
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_mrt_info_detail);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(this.getClass().getName());

        Intent intent = getIntent();
        // When an intent exists, all three fields are overwritten by its extras, so the "" default
        // of strTitle is replaced even if "Title" is absent.
        if (intent != null) {
            strTitle = intent.getStringExtra("Title");
            liftStatus = intent.getStringExtra("lift_status");
            code = intent.getStringExtra("code");
        }
        Helpers.CustomActionBar(this, getSupportActionBar(), strTitle.toUpperCase());
        // Stops at the first name match, so if two stations share a name the earlier one in the
        // list is used.
        for (TrainStation station : DataManager.trainStationList) {
            if (station.getName().equals(strTitle)) {
                trainStation = station;
                break;
            }
        }

        HashMap<String, String> stationStringMap = new HashMap<String, String>();
        stationStringMap.put("station", trainStation.getName() + "");

        btnStnMap = (ImageButton) findViewById(R.id.btnStnMap);
        btnStnExit = (ImageButton) findViewById(R.id.btnStnExit);
        btnStnTime = (ImageButton) findViewById(R.id.btnStnTime);
        btnSpecialTiming = (ImageButton) findViewById(R.id.btnSpecialTiming);
        btnStnAmen = (ImageButton) findViewById(R.id.btnStnAmen);
        btnStnShop = (ImageButton) findViewById(R.id.btnStnShop);

        liftStatusView = (ScrollView) findViewById(R.id.lift_status_container_view);
        liftStatusTitle = (CustomFontTextView) findViewById(R.id.lift_status_title);
        liftStatusDescription = (CustomFontTextView) findViewById(R.id.lift_status_description);

        atmHeader = (LinearLayout) findViewById(R.id.atm_header);
        bicycleHeader = (LinearLayout) findViewById(R.id.bicycle_header);

        atmTitle = (TextView) findViewById(R.id.atm_title);
        bicycleTitle = (TextView) findViewById(R.id.bicycle_title);

        List = (ListView) findViewById(R.id.List);
        atmList = (ListView) findViewById(R.id.atmList);
        bicycleList = (ListView) findViewById(R.id.bicycleList);
        shopList = (ListView) findViewById(R.id.shopList);

        imgMap = (TouchImageView) findViewById(R.id.img_amid_map);
        webviewTiming = (WebView) findViewById(R.id.webviewTiming);
        webviewSpecialTiming = (WebView) findViewById(R.id.webviewSpecialTiming);

        // JavaScript and the extra settings from Helpers.enableMore are applied to both web views
        // before any page is loaded into them.
        WebSettings webSettings = webviewTiming.getSettings();
        WebSettings specialTimingsSettings = webviewSpecialTiming.getSettings();
        webSettings.setJavaScriptEnabled(true);
        specialTimingsSettings.setJavaScriptEnabled(true);
        Helpers.enableMore(webSettings);
        Helpers.enableMore(specialTimingsSettings);
        // The page path uses the lower-cased station name; for a station named "Bishan" the helper
        // receives "autoupdate/mrt-timing/bishan".
        webviewTiming.loadUrl(Helpers.getHTMLForAutoupdatedFile("autoupdate/mrt-timing/" + trainStation.getName().toLowerCase()));
        Log.e("Autoupdate Test", Helpers.getHTMLForAutoupdatedFile("autoupdate/mrt-timing/" + trainStation.getName().toLowerCase()));

        // Special timings use the same naming scheme under "autoupdate/mrt-special-timing/"; the
        // page loads even when its button is hidden below.
        webviewSpecialTiming.loadUrl(Helpers.getHTMLForAutoupdatedFile("autoupdate/mrt-special-timing/" + trainStation.getName().toLowerCase()));

        // The special-timings JSON decides whether the tab exists: show_special_timing equal to 1
        // shows the button and any other integer hides it. On a parse error or a missing key the
        // exception is swallowed and the button keeps its layout visibility.
        String specialTiming = Helpers.loadJSONFromAsset(AppProperties.getSpecialTimingsJsonFile(), this);
        try {
            JSONObject specialTimingJSON = new JSONObject(specialTiming);
            Log.e("Special Timing", specialTimingJSON.toString());
            if (specialTimingJSON.getInt("show_special_timing") == 1) {
                btnSpecialTiming.setVisibility(View.VISIBLE);
            } else {
                btnSpecialTiming.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            //do nothing
        }

        webviewTiming.setVerticalScrollBarEnabled(false);
        webviewSpecialTiming.setVerticalScrollBarEnabled(false);
        // Each button gets its own listener instance, which works on the activity's fields through
        // the inner class.
        btnStnMap.setOnClickListener(new OnMapClicked());
        btnStnExit.setOnClickListener(new OnExitClicked());
        btnStnTime.setOnClickListener(new OnTimeClicked());
        btnSpecialTiming.setOnClickListener(new OnSpecialTimingClicked());
        btnStnAmen.setOnClickListener(new OnAmenClicked());
        btnStnShop.setOnClickListener(new OnShopClicked());

        seAdapter = new MRTStationExitAdapter(this, getLayoutInflater());
        saAdapter = new MRTStationAtmAdapter(this, getLayoutInflater());
        sbAdapter = new MRTStationBicycleAdapter(this, getLayoutInflater());
        ssAdapter = new MRTStationShopAdapter(this, getLayoutInflater());

        // setupMap fills the lift panel and map image; only the map button image is then marked
        // selected, and the other tab views keep whatever visibility the layout gives them until a
        // tab is clicked.
        setupMap();
        btnStnMap.setImageResource(R.mipmap.btn_stn_info_map_selected);
    }

    /**
     * The toolbar home arrow closes this screen; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * The lift status panel stays hidden unless the lift status text is non-empty, and the
     * locality map image is loaded with a downloaded file taking precedence over the bundled
     * asset.
     */
    protected void setupMap() {

        liftStatusView.setVisibility(View.GONE);
        if (liftStatus != null && !liftStatus.isEmpty()) {
            liftStatusView.setVisibility(View.VISIBLE);
            liftStatusTitle.setText(code + " " + strTitle);
            // Newlines become <br> and every "out of service" is bolded before parsing. For
            // example, "Lift A\nout of service" turns into "Lift A<br><b>out of service</b>",
            // which compact mode renders as two lines with the second in bold.
            liftStatus = liftStatus.replace("\n", "<br>");
            liftStatus = liftStatus.replace("out of service", "<b>out of service</b>");
            liftStatusDescription.setText(Html.fromHtml(liftStatus, Html.FROM_HTML_MODE_COMPACT));

        }

        // locality_config.json maps each station name to an object whose "image" key names the map
        // picture. If parsing or the lookup fails, the stack trace is printed and imageName keeps
        // its initial value.
        String jsonString = Helpers.loadJSONFromAsset("autoupdate/data/locality_config.json", MRTStationInfoDetailActivity.this);

        String imageName = "";
        try {
            JSONObject config = new JSONObject(jsonString);
            JSONObject jsonCoordinates = config.getJSONObject(trainStation.getName());
            imageName = jsonCoordinates.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //Image reading from local file
            File imgFile = new File(Application.getInstance().getFilesDir(), "autoupdate/images/locality/" + imageName + ".jpg");
            final String path = Uri.fromFile(imgFile).toString();
            if (imgFile.exists()) {
                imgMap.setImageURI(Uri.fromFile(imgFile));
            } else {
                // Falls back to the bundled asset at the same relative path. An IOException, such
                // as a missing asset, is swallowed and leaves the image view unchanged. The stream
                // is closed only after the drawable has been decoded from it.
                InputStream ims = getAssets().open("autoupdate/images/locality/" + imageName + ".jpg");
                Drawable d = Drawable.createFromStream(ims, null);
                imgMap.setImageDrawable(d);
                ims.close();
            }
        } catch (IOException e) {
            //Do nothing
        }

    }

    /**
     * Map tab: it shows the map image and hides every list, header and web view. It re-shows the
     * lift panel only when lift status text exists, restoring what the other tabs hide.
     */
    private class OnMapClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (liftStatus != null) {
                if (!liftStatus.isEmpty()) {
                    liftStatusView.setVisibility(View.VISIBLE);
                }

            }
            FlurryHelper.logEvent("Map Tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map_selected);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine);

            atmHeader.setVisibility(View.GONE);
            bicycleHeader.setVisibility(View.GONE);
            imgMap.setVisibility(View.VISIBLE);
            List.setVisibility(View.GONE);
            atmList.setVisibility(View.GONE);
            bicycleList.setVisibility(View.GONE);
            shopList.setVisibility(View.GONE);

            webviewTiming.setVisibility(View.GONE);
            webviewSpecialTiming.setVisibility(View.GONE);

        }
    }

    /**
     * Exits tab: it hides the lift panel and the other content, then attaches the exit adapter to
     * List and refreshes it with the station's exits on every click.
     */
    private class OnExitClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            liftStatusView.setVisibility(View.GONE);
            FlurryHelper.logEvent("Exit Tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits_selected);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine);

            atmHeader.setVisibility(View.GONE);
            bicycleHeader.setVisibility(View.GONE);
            imgMap.setVisibility(View.GONE);
            List.setVisibility(View.VISIBLE);
            atmList.setVisibility(View.GONE);
            bicycleList.setVisibility(View.GONE);
            shopList.setVisibility(View.GONE);
            webviewTiming.setVisibility(View.GONE);
            webviewSpecialTiming.setVisibility(View.GONE);

            List.setAdapter(seAdapter);
            seAdapter.updateData(trainStation.getName(), trainStation.getExit());
        }
    }

    /**
     * First and last train tab: it only switches visibility, because webviewTiming was loaded once
     * in onCreate.
     */
    private class OnTimeClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            liftStatusView.setVisibility(View.GONE);
            FlurryHelper.logEvent("Timing tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train_selected);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine);

            atmHeader.setVisibility(View.GONE);
            bicycleHeader.setVisibility(View.GONE);
            imgMap.setVisibility(View.GONE);
            atmList.setVisibility(View.GONE);
            bicycleList.setVisibility(View.GONE);
            shopList.setVisibility(View.GONE);
            List.setVisibility(View.GONE);
            webviewTiming.setVisibility(View.VISIBLE);
            webviewSpecialTiming.setVisibility(View.GONE);


        }
    }

    /**
     * Special timing tab: it works like the timing tab but shows webviewSpecialTiming, which was
     * also loaded in onCreate.
     */
    private class OnSpecialTimingClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            liftStatusView.setVisibility(View.GONE);
            FlurryHelper.logEvent("Timing tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing_selected);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine);

            atmHeader.setVisibility(View.GONE);
            bicycleHeader.setVisibility(View.GONE);
            imgMap.setVisibility(View.GONE);
            atmList.setVisibility(View.GONE);
            bicycleList.setVisibility(View.GONE);
            shopList.setVisibility(View.GONE);
            List.setVisibility(View.GONE);
            webviewTiming.setVisibility(View.GONE);
            webviewSpecialTiming.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Amenities tab: it shows both headers and lists first, then fills the ATM and bicycle
     * sections from the station's amenities map.
     */
    private class OnAmenClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            liftStatusView.setVisibility(View.GONE);
            FlurryHelper.logEvent("Amenities Tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities_selected);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine);

            atmHeader.setVisibility(View.VISIBLE);
            bicycleHeader.setVisibility(View.VISIBLE);
            imgMap.setVisibility(View.GONE);
            List.setVisibility(View.GONE);
            atmList.setVisibility(View.VISIBLE);
            bicycleList.setVisibility(View.VISIBLE);
            shopList.setVisibility(View.GONE);
            webviewTiming.setVisibility(View.GONE);
            webviewSpecialTiming.setVisibility(View.GONE);

            // Fresh lists are built on each click, so repeated clicks never pile up items from
            // earlier clicks.
            ArrayList<String> atmItems = new ArrayList<String>();
            ArrayList<String> bicycleItems = new ArrayList<String>();

            if ((trainStation.getAmenities().get("atm") != null)) {
                // The amenities map holds values of mixed types: "atm" is cast to a list of name
                // maps, while "Bicycle Racks" is read as a String below.
                ArrayList<HashMap<String, String>> atms = (ArrayList<HashMap<String, String>>) trainStation.getAmenities().get("atm");
                // An "atm" list with no entries hides the ATM header and list. A missing "atm" key
                // leaves them visible with an empty adapter and the layout's title text.
                if (atms.size() > 0) {
                    atmTitle.setText("Self-service Machines");
                    for (int i = 0; i < atms.size(); i++) {
                        atmItems.add(atms.get(i).get("name"));
                    }
                } else {
                    atmHeader.setVisibility(View.GONE);
                    atmList.setVisibility(View.GONE);
                }
            }

            atmList.setAdapter(saAdapter);
            saAdapter.updateData(trainStation.getName(), atmItems);

            bicycleTitle.setText("Bicycle Racks");
            // Only the exact, case-sensitive value "Yes" counts as racks available. A missing key
            // or any other value gives the "No bicycle racks" line, so bicycleItems always ends up
            // holding exactly one entry.
            if (trainStation.getAmenities().get("Bicycle Racks") != null && ((String) trainStation.getAmenities().get("Bicycle Racks")).equals("Yes")) {
                bicycleItems.add("Bicycle racks available at this station");
            } else {
                bicycleItems.add("No bicycle racks at this station");
            }

            bicycleList.setAdapter(sbAdapter);
            sbAdapter.updateData(trainStation.getName(), bicycleItems);
        }
    }

    /**
     * Shop tab: it shows only shopList, attaching the shop adapter and refreshing it with the
     * station's shops on every click.
     */
    private class OnShopClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            liftStatusView.setVisibility(View.GONE);
            FlurryHelper.logEvent("Shop Tab Clicked", null, false);


            btnStnMap.setImageResource(R.mipmap.btn_stn_info_map);
            btnStnExit.setImageResource(R.mipmap.btn_stn_info_exits);
            btnStnTime.setImageResource(R.mipmap.btn_stn_info_first_n_last_train);
            btnSpecialTiming.setImageResource(R.mipmap.btn_special_timing);
            btnStnAmen.setImageResource(R.mipmap.btn_stn_info_amenities);
            btnStnShop.setImageResource(R.mipmap.btn_stn_info_shop_n_dine_selected);


            atmHeader.setVisibility(View.GONE);
            bicycleHeader.setVisibility(View.GONE);
            imgMap.setVisibility(View.GONE);
            List.setVisibility(View.GONE);
            atmList.setVisibility(View.GONE);
            bicycleList.setVisibility(View.GONE);
            shopList.setVisibility(View.VISIBLE);
            webviewTiming.setVisibility(View.GONE);
            webviewSpecialTiming.setVisibility(View.GONE);

            shopList.setAdapter(ssAdapter);
            ssAdapter.updateData(trainStation.getName(), trainStation.getShop());
        }
    }


}
