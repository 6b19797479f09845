/*
 * Shows the ordered stops of one bus service, chosen by the "service_num" preference, and lets the
 * user flip between direction 1 and direction 2. onCreate turns DataManager.busServiceList into
 * HashMaps, splits them into SMRT and other lists, and sorts each one by service number. It then
 * looks for the selected service among the SMRT entries; a match becomes busData, which reveals
 * the crowd legend and is handed to the route adapter. setBusRoute reloads everything from
 * currentBusService and currentDirection, so the swap listener only has to change currentDirection
 * and call it again.
 */
package com.obteza.smrtconnect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Adapters.BusRouteAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusService;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import sg.com.smrt.smrtconnect.R;

public class BusRouteActivity extends AppCompatActivity {

    /**
     * Holds services whose bus_type is not "SMRT" (compared ignoring case); smrtBusData holds the
     * rest.
     */
    private ArrayList sbsBusData;
    private ArrayList smrtBusData;
    /**
     * The SMRT service map matching the selected service, or an empty map when none matches;
     * passed to every BusRouteAdapter this activity creates.
     */
    private HashMap busData;
    private LinearLayout linBusRoute;
    private StickyListHeadersListView lstRoute;
    private TextView lblBusNo;
    private TextView lblTo;
    private TextView lblFrom;
    private ImageButton btnSwap;
    private ProgressBar progressBar;

    SharedPreferences pref;

    private ArrayList currentBusRoute;
    public String selectedBusNo;

    /**
     * Any non-null, non-empty string passes, including one made only of spaces.
     */
    private boolean isValidBusService(String busService) {

        if (busService == null || busService.length() == 0)
            return false;
        else
            return true;

    }

    // Crowd Status Image
    private ImageView imgCrowdStatus1;
    private ImageView imgCrowdStatus2;
    private ImageView imgCrowdStatus3;
    private TextView tvCrowdStatus1;
    private TextView tvCrowdStatus2;
    private TextView tvCrowdStatus3;
    private LinearLayout legendCrowdLayout;
    int nearestPos = -1;

    /**
     * While true, the swap listener ignores clicks.
     */
    boolean oneDirection = false;

    /**
     * Only 1 and 2 are acted on by the swap listener; onCreate resets it to 1.
     */
    private int currentDirection = 1;

    private String currentBusService = "";

    /**
     * Sorts the given list in place and returns that same list. The order is plain String order on
     * "bus_service", so "10" comes before "2" because '1' < '2'. Entries must have a non-null
     * String "bus_service", which the isValidBusService filter in onCreate ensures.
     */
    public static ArrayList sortHashMaplist(ArrayList arlst) {

        Collections.sort(arlst, new Comparator() {
            public int compare(Object a, Object b) {
                // The raw Comparator receives Objects, so this casts them and calls the HashMap
                // overload below.
                return compare((HashMap) a, (HashMap) b);
            }

            public int compare(HashMap a, HashMap b) {
                if (!((String) a.get("bus_service")).toString().equals(((String) b.get("bus_service")).toString())) {
                    return ((String) a.get("bus_service")).toString().compareTo(((String) b.get("bus_service")).toString());
                }

                return 0;
            }
        });

        return arlst;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_bus_route);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);

        FlurryHelper.logPageViews(getClass().getName());

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        btnSwap = (ImageButton) findViewById(R.id.btnSwap);
        linBusRoute = (LinearLayout) findViewById(R.id.linBusRoute);

        lstRoute = (StickyListHeadersListView) findViewById(R.id.lstBusRoute);
        lblBusNo = (TextView) findViewById(R.id.lblBusNo);
        lblTo = (TextView) findViewById(R.id.lblTo);
        lblFrom = (TextView) findViewById(R.id.lblFrom);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        legendCrowdLayout = (LinearLayout) findViewById(R.id.crowdLegend);
        imgCrowdStatus1 = (ImageView) findViewById(R.id.imgCrowdStatus1);
        imgCrowdStatus2 = (ImageView) findViewById(R.id.imgCrowdStatus2);
        imgCrowdStatus3 = (ImageView) findViewById(R.id.imgCrowdStatus3);
        tvCrowdStatus1 = (TextView) findViewById(R.id.tvCrowdStatus1);
        tvCrowdStatus2 = (TextView) findViewById(R.id.tvCrowdStatus2);
        tvCrowdStatus3 = (TextView) findViewById(R.id.tvCrowdStatus3);
        btnSwap.setOnClickListener(new SwapButtonClicked());

        sbsBusData = new ArrayList();
        smrtBusData = new ArrayList();

        // Each service becomes a map with four keys. Only entries with a valid service number are
        // kept, and they are routed by bus type.
        for (BusService b : DataManager.busServiceList) {
            HashMap m = new HashMap();
            String busServiceNum = b.getBusServiceNum();
            m.put("bus_service", busServiceNum);
            m.put("bus_type", b.getBusType());
            m.put("wab", b.getWab());
            m.put("hide_show", b.getHideShow());

            if (isValidBusService(busServiceNum)) {
                if (b.getBusType().equalsIgnoreCase("SMRT"))
                    smrtBusData.add(m);
                else
                    sbsBusData.add(m);
            }
        }

        smrtBusData = sortHashMaplist(smrtBusData);
        sbsBusData = sortHashMaplist(sbsBusData);

        // When nothing is saved this is "", which matches no SMRT entry because empty numbers were
        // filtered out, so busData stays empty.
        selectedBusNo = pref.getString("service_num", "");

        String titleBar = "Bus " + selectedBusNo + " route";
        Helpers.CustomActionBar(this, getSupportActionBar(), titleBar);

        // Initialize Crowd status legend image & text
        imgCrowdStatus1.setImageResource(R.drawable.crowd_color1);
        imgCrowdStatus2.setImageResource(R.drawable.crowd_color2);
        imgCrowdStatus3.setImageResource(R.drawable.crowd_color3);

        tvCrowdStatus1.setText(R.string.bus_crowd_status1);
        tvCrowdStatus2.setText(R.string.bus_crowd_status2);
        tvCrowdStatus3.setText(R.string.bus_crowd_status3);

        currentDirection = 1;
        currentBusService = selectedBusNo;

        // Only the SMRT list is searched, and the first entry with an equal number wins.
        busData = new HashMap();
        for (HashMap busMap : (ArrayList<HashMap>) smrtBusData) {
            if (busMap.get("bus_service").equals(currentBusService)) {
                busData = busMap;
                break;
            }
        }

        try {
            // The legend is made visible only when a matching SMRT entry was found; otherwise its
            // visibility stays as the layout sets it.
            if (busData != null) {
                if (busData.size() > 0) {
                    legendCrowdLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setBusRoute();
    }

    /**
     * Builds a new adapter on each call rather than updating the old one. The To/From labels come
     * from the last and first entries of the route for the current direction.
     */
    public void setBusRoute() {

        currentBusRoute = DataManager.getBusRoutesFromBusService(currentBusService, currentDirection);

        // Visibility depends on whether direction 2 has any routes, not on the current direction,
        // so the button stays visible while showing direction 2 and the user can switch back.
        if (DataManager.getBusRoutesFromBusServiceCount(currentBusService, 2) == 0)
            btnSwap.setVisibility(View.INVISIBLE);
        else
            btnSwap.setVisibility(View.VISIBLE);

        if (currentBusRoute != null) {

            BusRouteAdapter adapter = new BusRouteAdapter(this, null, lstRoute, busData);

            adapter.updateData(currentBusRoute);
            lstRoute.setAdapter(adapter);

            // The route's last stop is shown as the destination and its first stop as the origin;
            // a stop id with no BusStop leaves that label unchanged.
            BusStop toBusStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(currentBusRoute.size() - 1)).getBusStopId());
            BusStop fromBusStop = DataManager.getBusStopById(((BusRoute) currentBusRoute.get(0)).getBusStopId());

            if (toBusStop != null) {
                lblTo.setText("To: " + toBusStop.getDescription());
            }

            if (fromBusStop != null) {
                lblFrom.setText("From: " + fromBusStop.getDescription());
            }
        } else {
            // With no route the list is cleared, but lblTo and lblFrom keep whatever text they
            // showed before.
            try {
                lstRoute.setAdapter(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Toggles 1 to 2 and 2 to 1, reloading the route each time; any other direction value is left
     * alone.
     */
    private class SwapButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The event is logged before the oneDirection check, so clicks that change nothing are
            // still counted.
            FlurryHelper.logEvent("Swap Button Clicked", null, false);

            if (!oneDirection) {

                switch (currentDirection) {
                    case 1:
                        currentDirection = 2;
                        setBusRoute();
                        break;
                    case 2:
                        currentDirection = 1;
                        setBusRoute();
                        break;
                    default:
                }
            }
        }


    }
}
