/*
 * Shows one chosen public-transport journey as a map with start and end markers and one polyline
 * per leg, plus a sliding panel holding a summary row of leg icons and a list of step-by-step
 * detail cells. The journey and its data are read from static fields on RouteActivity
 * (selectedJourney, result, journey_list, mapLift), and coordinates, the journey position and the
 * start and end labels come from intent extras. onCreate sets up the panel and fills the summary
 * and details, then asks for the map; onMapReady later adds the markers, draws the legs in step
 * order and, only if fine location is already granted, starts a location client. The location
 * client takes a single fix and stops its updates, and onDestroy disconnects it.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Strings;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.Journey;
import com.obteza.smrtconnect.Helpers.DataHelpers.Routes;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class JourneyPlanningActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Assigned only in onMapReady; draw() uses it, so legs can be drawn only after the map is
     * ready.
     */
    private GoogleMap mMap;
    /**
     * Stays null unless fine location was already granted when onMapReady ran; onLocationChanged
     * and onDestroy check for null before using it.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Holds the single fix delivered before updates are removed in onLocationChanged.
     */
    Location mLastLocation;
    LocationRequest mLocationRequest;
    SlidingUpPanelLayout slidingUpPanel;
    LinearLayout dragView;
    private LinearLayout linJourneyDetail;
    private FlexboxLayout linJourneySummary;
    /**
     * Number of legs (transit plus walking) for the selected journey; also the highest step number
     * onMapReady looks for.
     */
    int route_size;
    Double startLat,startLng;
    Button arrow;
    ArrayList buslatLngList,mrtlatLngList;
    private int nextLine;
    /**
     * Replaced in onCreate by RouteActivity.result; each element is expected to hold a "steps"
     * array for one journey.
     */
    private JSONArray currentData = new JSONArray();
    /**
     * Shared reference to RouteActivity.mapLift, keyed by station id; a non-empty string value
     * makes a lift icon visible for that station.
     */
    private HashMap mapLift;
    /**
     * Journey position from the intent; picks the same entry from currentData and from
     * RouteActivity.journey_list, so both must be in the same order.
     */
    int index;
    View mapView;
    String Type;

    @BindView(R.id.btnBack)
    ImageButton btnBack;

    /**
     * Returns true only when fine location is already granted; otherwise it starts an asynchronous
     * permission request with request code 99 and returns false, so a grant that follows is not
     * reflected in this return value. Both branches of the rationale check make the same request.
     */
    public boolean checkLocationPermission() {
        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            // Request permission from the user
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // requestPermissions needs a String array, so the one-item list is converted here.
            String[] permissionArray = permissions.toArray(new String[permissions.size()]);

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,permissionArray, 99);

            } else {
                ActivityCompat.requestPermissions(this, permissionArray, 99);

            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds the start and end markers and draws every leg of the selected journey
     * once the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Zoom is clamped between 11 and 21. The zoomTo(13) below falls inside that range.
        mMap = googleMap;
        mMap.setMaxZoomPreference(21f);
        mMap.setMinZoomPreference(11f);

        // The blue location dot and the location client are set up only when permission is already
        // held at this point. A grant given later while this screen is open does not set them up,
        // because nothing here runs again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }

        // Read from a static field on RouteActivity, so it must be set before this screen opens;
        // if it is null, the getRoutes call below throws.
        Journey selectedJourney =RouteActivity.selectedJourney;

        // Coordinates arrive as strings; parseDouble throws NullPointerException for a missing
        // extra and NumberFormatException for text that is not a number.
        startLat = Double.parseDouble(getIntent().getExtras().getString("startLat"));
        startLng = Double.parseDouble(getIntent().getExtras().getString("startLng"));

        double endLat = Double.parseDouble(getIntent().getExtras().getString("endLat"));
        double endLng = Double.parseDouble(getIntent().getExtras().getString("endLng"));

        buslatLngList=new ArrayList();
        mrtlatLngList=new ArrayList();

        // Index 0 is the start marker and index 1 is the end marker; the loop below picks the icon
        // by that index.
        ArrayList<LatLng> markerpoints = new ArrayList<>();
        markerpoints.add(new LatLng(startLat,startLng));
        markerpoints.add(new LatLng(endLat,endLng));
        // Creating MarkerOptions
        MarkerOptions options;

        for (int i = 0; i < markerpoints.size(); i++) {
            options = new MarkerOptions();
            options.position(markerpoints.get(i));
            if (i==0){
                // Marker icons need a BitmapDescriptor, so the drawable resource is rendered into
                // a bitmap first.
                options.icon(bitmapDescriptorFromVector(getApplicationContext(),R.mipmap.ic_start));
            }else if (i==1){
                options.icon(bitmapDescriptorFromVector(getApplicationContext(),R.mipmap.ic_end));
            }

            mMap.addMarker(options);
        }

        // With exactly two points this branch always runs. The camera centres on the start point
        // and then zooms to 13.
        if(markerpoints.size() >= 2){

            Type = "Walk";

            LatLng origin = markerpoints.get(0);
            LatLng dest = markerpoints.get(1);

            // moveCamera jumps to the start at once, and animateCamera then changes only the zoom,
            // keeping that centre.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(origin));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(13));
        }


        // Steps are numbered 1..route_size across both lists. For example, 2 transit legs and 3
        // walking legs give steps 1 to 5. A leg's step string is compared with the decimal string
        // of i, so a step outside that range or written differently (such as "01") is never drawn.
        route_size = selectedJourney.getRoutes().size() + selectedJourney.getWalkingRoutes().size();

        // Legs are drawn in step order. For each step number, matching transit legs are drawn
        // first and then matching walking legs.
        for(int i=1;i<=route_size;i++){

            for (int j=0;j<selectedJourney.getRoutes().size();j++){
                if (selectedJourney.getRoutes().get(j).getStep().equals(String.valueOf(i))){
                    // MRT and LRT legs share the "mrt" style and are coloured by their board id.
                    // Bus legs pass the literal "null" as board id because their colour does not
                    // depend on it. Any other service type is not drawn.
                    if (selectedJourney.getRoutes().get(j).getService_type().equals("MRT")||
                            selectedJourney.getRoutes().get(j).getService_type().equals("LRT")){
                        draw(selectedJourney.getRoutes().get(j).getShape(),"mrt",selectedJourney.getRoutes().get(j).getBoard_id());
                    }else if (selectedJourney.getRoutes().get(j).getService_type().equals("Bus")){
                        draw(selectedJourney.getRoutes().get(j).getShape(),"bus","null");
                    }
                }
            }
            // Walking legs use the same step matching and always get the dotted "walk" style.
            for (int j=0;j<selectedJourney.getWalkingRoutes().size();j++){
                if (selectedJourney.getWalkingRoutes().get(j).getStep().equals(String.valueOf(i))){
                    draw(selectedJourney.getWalkingRoutes().get(j).getShape(),"walk","null");
                }
            }

        }


    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap; here it is used for
     * mipmap icons. The drawable must report a positive intrinsic width and height, or
     * createBitmap throws.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * ----Location Methods----
     */
    protected synchronized void buildGoogleApiClient() {
        // The activity registers for both connection success and failure. connect() returns at
        // once, and onConnected runs once the client is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for balanced-accuracy updates every second. Because onLocationChanged removes
        // updates after the first fix, the interval matters only until that first fix arrives.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Permission is checked again because requestLocationUpdates requires fine location to be
        // held at the moment of the call.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override

    public void onLocationChanged(Location location) {

        // Only the latest fix is kept. The LatLng built next is not passed anywhere.
        mLastLocation = location;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Removing updates after the first callback makes the request one-shot; the null check
        // guards against a client that was never built.
        if (mGoogleApiClient != null) {

            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The location client built in onMapReady is released with the screen.
     */
    @Override
    protected void onDestroy() {
        // The client exists only if onMapReady ran with permission granted, so it is disconnected
        // only when non-null.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }
    /**
     * ----End Location Methods----
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The edge-to-edge set-up is split around setContentView so that the insets can be applied
        // to the content view once it exists.
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_journey_planning);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
        // Binding must follow setContentView so that btnBack exists before the panel listener
        // below refers to it.
        ButterKnife.bind(this);
        FlurryHelper.logPageViews(this.getClass().getName());

        // The result is not used here; onMapReady and onConnected check the permission again
        // themselves.
        checkLocationPermission();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Kept so the repositioning block below can search the map fragment's view hierarchy.
        mapView = mapFragment.getView();

        // A child of the map view, found by a numeric id, gets the app's own my-location image. If
        // no view has that id, this line throws.
        ImageView myLocationButton = (ImageView) mapFragment.getView().findViewById(Integer.parseInt("2"));
        myLocationButton.setImageResource(R.mipmap.ic_map_my_location);

        // location button is inside of RelativeLayout
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Takes the parent of the view with id 1 and finds the view with id 2 inside it. Its
            // layout params are cast to RelativeLayout.LayoutParams, so the parent must be a
            // RelativeLayout or the cast throws.
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // move the my-location button to the top of the map
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // Adding the top rule and clearing the bottom rule (0 removes a rule) moves the
            // button's anchoring from the bottom edge to the top. The margins are in pixels: 630
            // from the top and 60 from the right.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.setMargins(0, 630, 60, 0);
        }

        // onMapReady is called later, when the map is ready, and that is where the markers and leg
        // polylines are added.
        mapFragment.getMapAsync(this);

        slidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // An anchor point of 0.5 means the ANCHORED state shows the panel at half height. The
        // panel starts there before the listener is added, so that first state change raises no
        // callback.
        slidingUpPanel.setAnchorPoint(0.5f);
        slidingUpPanel.setPanelState(PanelState.ANCHORED);
        // The listener keeps the back button and the arrow icon in step with the panel. EXPANDED
        // hides back and shows the down arrow; ANCHORED shows back with the down arrow; COLLAPSED
        // shows back with the up arrow; DRAGGING hides back and leaves the arrow as it is. The
        // listener uses arrow, which is assigned only further down, so it depends on no state
        // change reaching it before then.
        slidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

                if (newState.equals(PanelState.EXPANDED)){
                    btnBack.setVisibility(View.GONE);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                }else if (newState.equals(PanelState.ANCHORED)){
                    btnBack.setVisibility(View.VISIBLE);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                }else if (newState.equals(PanelState.COLLAPSED)){
                    btnBack.setVisibility(View.VISIBLE);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_up);
                }else if (newState.equals(PanelState.DRAGGING)){
                    btnBack.setVisibility(View.GONE);
                }
            }
        });

        // Besides taking clicks, dragView is the parent in which the start, end and duration texts
        // are looked up. Each branch of the click handler sets the state the panel already has, so
        // a tap does not move it.
        dragView = (LinearLayout) findViewById(R.id.dragView);
        dragView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingUpPanel.getPanelState().equals(PanelState.EXPANDED))
                    slidingUpPanel.setPanelState(PanelState.EXPANDED);

                if (slidingUpPanel.getPanelState().equals(PanelState.COLLAPSED))
                    slidingUpPanel.setPanelState(PanelState.COLLAPSED);

                if (slidingUpPanel.getPanelState().equals(PanelState.ANCHORED))
                    slidingUpPanel.setPanelState(PanelState.ANCHORED);
            }
        });

        arrow = (Button) findViewById(R.id.arrow);
        // The arrow collapses an expanded or anchored panel and expands a collapsed one, and it
        // sets the icon to match at the same time.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingUpPanel.getPanelState().equals(PanelState.EXPANDED)
                        || slidingUpPanel.getPanelState().equals(PanelState.ANCHORED)){
                    slidingUpPanel.setPanelState(PanelState.COLLAPSED);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_up);
                }

                if (slidingUpPanel.getPanelState().equals(PanelState.COLLAPSED)){
                    slidingUpPanel.setPanelState(PanelState.EXPANDED);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                }
            }
        });

        // These are plain reference assignments, so this screen sees the same map and array
        // objects that RouteActivity holds.
        mapLift = RouteActivity.mapLift;

        currentData = RouteActivity.result;

        // Bundle.getInt returns 0 when "position" is absent, so a missing extra silently selects
        // the first journey.
        index = getIntent().getExtras().getInt("position");
        ((TextView)dragView.findViewById(R.id.txt_start)).setText(getIntent().getExtras().getString("start"));
        ((TextView)dragView.findViewById(R.id.txt_end)).setText(getIntent().getExtras().getString("end"));
        // Both panels are built from the same journey position; the summary comes from
        // selectedJourney and the details from the JSON steps.
        addRouteSummary();
        addRouteDetails();


    }

    /**
     * Calls the superclass directly and so skips the collapse step in the overridden
     * onBackPressed; the on-screen back button always leaves the screen.
     */
    @OnClick(R.id.btnBack) void onBackClicked()
    {
        super.onBackPressed();
    }

    /**
     * The system back key first collapses an expanded panel, and only goes back when the panel is
     * anchored or collapsed.
     */
    @Override
    public void onBackPressed() {
        // collapse the panel if it is expanded, otherwise go back
        if (slidingUpPanel.getPanelState().equals(PanelState.EXPANDED)) {
            slidingUpPanel.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the flex row with one icon cell per leg, in step order, and writes the total duration
     * text.
     */
    private void addRouteSummary() {
        TextView mDurationForFullJourney = (TextView) dragView.findViewById(R.id.txt_duration);
        linJourneySummary = (FlexboxLayout) findViewById(R.id.linJourneySummary);
        Journey journey = RouteActivity.selectedJourney;
        if (journey != null) {
            String duration, time = journey.getTotal_time();
            // The total time is parsed as a double and truncated to whole minutes; for example
            // "75.8" gives 75.
            double d_time = Double.valueOf(time);
            int duration_time = Double.valueOf(d_time).intValue();

            // 0–59 shows "N min", exactly 60 shows "1 hr", and larger values split into hours and
            // minutes, for example 125 gives "2hr 5min" and 120 gives "2hr 0min". Negative values
            // fall into the first branch.
            if (duration_time <= 59) {
                duration = String.valueOf(duration_time) + " min";
                mDurationForFullJourney.setText(duration);
            } else if (duration_time == 60) {
                duration = "1 hr";
                mDurationForFullJourney.setText(duration);
            } else {
                int hr = (duration_time / 60);
                int min = (duration_time % 60);
                duration = hr + "hr " + min + "min";
                mDurationForFullJourney.setText(duration);
            }

            // For each step number, walking legs are checked first and then transit legs. Each
            // inner loop stops at its first match, so a step adds at most one walking cell and one
            // transit cell.
            int nRoutesCount = journey.getRoutes().size() + journey.getWalkingRoutes().size();
            String service_type, service_id;
            for (int i = 1; i <= nRoutesCount; i++) {
                for (int k = 0; k < journey.getWalkingRoutes().size(); k++) {
                    if (journey.getWalkingRoutes().get(k).getStep().equals(String.valueOf(i))) {
                        service_type = journey.getWalkingRoutes().get(k).getService_type();
                        // The walking leg's own service_type is passed on; getSummaryData only
                        // matches the exact lowercase "walk" for the walking icon.
                        View cell = getSummaryData(service_type, "null", i, nRoutesCount);
                        linJourneySummary.addView(cell);
                        break;
                    }
                }

                for (int j = 0; j < journey.getRoutes().size(); j++) {
                    if (journey.getRoutes().get(j).getStep().equals(String.valueOf(i))) {
                        if (journey.getRoutes().get(j).getService_type().equals("MRT") || journey.getRoutes().get(j).getService_type().equals("LRT")) {
                            service_type = journey.getRoutes().get(j).getService_type();
                            // Rail cells are labelled with the board id and bus cells with the
                            // service id. A transit leg with any other type stops the search for
                            // that step without adding a cell.
                            service_id = journey.getRoutes().get(j).getBoard_id();
                            View cell = getSummaryData(service_type, service_id, i, nRoutesCount);
                            linJourneySummary.addView(cell);
                            break;
                        } else if (journey.getRoutes().get(j).getService_type().equals("Bus")) {
                            service_type = journey.getRoutes().get(j).getService_type();
                            service_id = journey.getRoutes().get(j).getService_id();
                            View cell = getSummaryData(service_type, service_id, i, nRoutesCount);
                            linJourneySummary.addView(cell);
                            break;
                        } else {
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds the detail list from the "steps" array of the selected journey. If a JSONException
     * occurs, it is printed and the list stays empty.
     */
    private void addRouteDetails() {
        linJourneyDetail = (LinearLayout) findViewById(R.id.linJourneyDetail);
        try {
            JSONArray jArr = currentData.getJSONObject(index).getJSONArray("steps");
            fillDetail(jArr);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void fillDetail(JSONArray jDetailsArray){
        // Clearing first means that calling this again replaces the cells instead of adding a
        // second copy.
        linJourneyDetail.removeAllViews();

        for (int i = 0; i < jDetailsArray.length(); i++) {
            View cell = getData(i, jDetailsArray, jDetailsArray.length());
            linJourneyDetail.addView(cell);
        }
    }

    /**
     * Inflates and fills one detail cell for step i of arrLength. Which labels are shown depends
     * on whether the step is rail, bus or anything else, and anything else is treated as a walk. A
     * JSONException stops filling at the failing key, but the partly filled cell is still
     * returned.
     */
    private View getData(final int i, JSONArray jJourney, int arrLength) {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = mInflater.inflate(R.layout.cell_journey_details, null);

        TextView topBoardTime = (TextView) cell.findViewById(R.id.start_time);
        TextView bottomAlightTime = (TextView) cell.findViewById(R.id.end_time);

        ImageView ivWalkingPath1 = (ImageView) cell.findViewById(R.id.ivWalkingPath1);
        ImageView ivWalkingPath2 = (ImageView) cell.findViewById(R.id.ivWalkingPath2);

        View lineView = cell.findViewById(R.id.lineView);
        ImageView logo = (ImageView) cell.findViewById(R.id.imgLogo);
        final ImageView imgArrow = (ImageView) cell.findViewById(R.id.imgArrow);
        LinearLayout lblService_layout = (LinearLayout) cell.findViewById(R.id.lblService_layout);
        TextView lblService = (TextView) cell.findViewById(R.id.lblService);
        TextView lblService_No = (TextView) cell.findViewById(R.id.lblService_No);
        TextView lblService_towards = (TextView) cell.findViewById(R.id.lblService_towards);
        TextView lblServiceDetail = (TextView) cell.findViewById(R.id.lblServiceDetail);
        TextView lblTime = (TextView) cell.findViewById(R.id.lblTime);
        TextView lblWait = (TextView) cell.findViewById(R.id.lblWait);
        TextView lblStops = (TextView) cell.findViewById(R.id.lblStops);

        final LinearLayout linStopList = (LinearLayout) cell.findViewById(R.id.linStopList);
        LinearLayout linStops = (LinearLayout) cell.findViewById(R.id.linStops);

        ImageView line_Indicator_Start = (ImageView) cell.findViewById(R.id.startIndicatorLine);
        ImageView line_Indicator_End = (ImageView) cell.findViewById(R.id.endIndicatorLine);

        final TextView lblService_NoEnd = (TextView) cell.findViewById(R.id.lblService_NoEnd);

        final TextView lblService_towardsEnd = (TextView) cell.findViewById(R.id.lblService_towardsEnd);

        LinearLayout lblService_layoutEnd = (LinearLayout) cell.findViewById(R.id.lblService_layoutEnd);

        ImageView boardLiftImage = (ImageView) cell.findViewById(R.id.board_lift_image);
        ImageView alightLiftImage = (ImageView) cell.findViewById(R.id.alight_lift_image);

        // Lift icons start hidden and are shown only by the rail branch when mapLift has data for
        // the station.
        boardLiftImage.setVisibility(View.GONE);
        alightLiftImage.setVisibility(View.GONE);

        try {
            final JSONObject jStep = jJourney.getJSONObject(i);
            // "time" is required; if it is missing, getInt throws and the rest of the cell is left
            // as inflated.
            int dTime = jStep.getInt("time");

            // The clock times are worked out from the current time. The first cell shows now and
            // the last shows now plus the truncated total minutes. For example, at 09:50 with
            // total "35.6", that is 35 minutes and the last cell shows 10:25 AM. The pattern gives
            // 12-hour time with an AM/PM marker.
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");

            bottomAlightTime.setVisibility(View.GONE);
            topBoardTime.setVisibility(View.GONE);

            // When there is only one step, both the board and alight times appear on the same
            // cell.
            if(i == 0) {
                topBoardTime.setVisibility(View.VISIBLE);
                topBoardTime.setText(df.format(c.getTime()));
            }

            if(i == arrLength -1) {
                bottomAlightTime.setVisibility(View.VISIBLE);
                c.add(Calendar.MINUTE, Double.valueOf(RouteActivity.selectedJourney.getTotal_time()).intValue());
                bottomAlightTime.setText(df.format(c.getTime()));
            }

            lblTime.setText("~" + dTime + "m");
            Log.e("JSON Data",jStep.toString());


            String dServiceType = jStep.getString("service_type");
            // The colour resource is chosen first by service type; rail steps then replace it with
            // the colour for their line code.
            int nLineColor = Helpers.getColorForLine(dServiceType);

            if (dServiceType.equals("MRT") || dServiceType.equals("LRT")) {
                // train lines are coloured by their line code
                String dServiceID = jStep.getString("service_id");
                nLineColor = Helpers.getColorForLine(dServiceID);

                String lineId = jStep.getString("service_id");
                // The line code selects the start and end track images. Any code not listed, LRT
                // lines included, gets the LRT track images.
                switch (lineId) {
                    case "NS":
                        line_Indicator_Start.setImageResource(R.mipmap.track_ns1);
                        line_Indicator_End.setImageResource(R.mipmap.track_ns3);
                        break;
                    case "EW":
                        line_Indicator_Start.setImageResource(R.mipmap.track_ew1);
                        line_Indicator_End.setImageResource(R.mipmap.track_ew3);
                        break;
                    case "CC":
                        line_Indicator_Start.setImageResource(R.mipmap.track_cc1);
                        line_Indicator_End.setImageResource(R.mipmap.track_cc3);
                        break;
                    case "DT":
                        line_Indicator_Start.setImageResource(R.mipmap.track_dw1);
                        line_Indicator_End.setImageResource(R.mipmap.track_dw3);
                        break;
                    case "NE":
                        line_Indicator_Start.setImageResource(R.mipmap.track_ne1);
                        line_Indicator_End.setImageResource(R.mipmap.track_ne3);
                        break;
                    case "TE":
                        line_Indicator_Start.setImageResource(R.mipmap.track_te1);
                        line_Indicator_End.setImageResource(R.mipmap.track_te3);
                        break;
                    default:
                        line_Indicator_Start.setImageResource(R.mipmap.track_lrt1);
                        line_Indicator_End.setImageResource(R.mipmap.track_lrt3);
                }
            }


            // This check is case-sensitive, unlike the branches below, which treat any type other
            // than MRT, LRT or Bus as a walk. A walk cell hides the coloured line and track
            // indicators and shows the dotted path, plus the upper path image only on the first
            // step.
            if (dServiceType.equals("walk")) {
                ivWalkingPath1.setVisibility((i == 0) ? View.VISIBLE : View.GONE);
                line_Indicator_Start.setVisibility(View.GONE);
                line_Indicator_End.setVisibility(View.GONE);
                nextLine = 4284;
                lineView.setVisibility(View.GONE);

                ivWalkingPath2.setVisibility(View.VISIBLE);
            } else {
                nextLine = nLineColor;
                lineView.setBackgroundColor(getResources().getColor(nLineColor));
                lineView.setVisibility(View.VISIBLE);

                line_Indicator_Start.setVisibility(View.VISIBLE);
                line_Indicator_End.setVisibility(View.VISIBLE);

                ivWalkingPath2.setVisibility(View.GONE);
            }


            // Rail steps require board_name, towards, alight_name, wait, route, board_id and
            // alight_id. A missing key throws JSONException and ends the filling.
            if (dServiceType.equalsIgnoreCase("MRT") || dServiceType.equalsIgnoreCase("LRT")) {

                String sName = jStep.getString("board_name");
                String sEnd = jStep.getString("towards");
                String sEndName = jStep.getString("alight_name");
                int nWaitTime = jStep.getInt("wait");
                JSONArray jRoute = jStep.getJSONArray("route");

                String strBoardLift = "";
                String strAlightLift = "";
                logo.setVisibility(View.GONE);
                if (dServiceType.equalsIgnoreCase("MRT")) {
                    lblService.setText(sName + " MRT");
                }
                if (dServiceType.equalsIgnoreCase("LRT")) {
                    lblService.setText(sName + " LRT");
                }

                String nServiceNumber = jStep.getString("board_id");
                lblService_layout.setVisibility(View.VISIBLE);
                lblService_No.setText(nServiceNumber);
                lblService_No.setVisibility(View.VISIBLE);
                lblService_No.setBackgroundResource(Helpers.getBackgroundImageForLine(nServiceNumber));
                lblService_towards.setText("to " + jStep.getString("towards"));
                lblService_towards.setVisibility(View.VISIBLE);

                String alightId = jStep.getString("alight_id");
                lblService_layoutEnd.setVisibility(View.VISIBLE);
                lblService_NoEnd.setText(alightId);
                lblService_NoEnd.setVisibility(View.VISIBLE);
                lblService_NoEnd.setBackgroundResource(Helpers.getBackgroundImageForLine(alightId));
                lblService_towardsEnd.setText(sEndName);
                lblService_towardsEnd.setVisibility(View.VISIBLE);

                lblServiceDetail.setText("Board the train towards " + sEnd + " and alight at " + sEndName + " station.");

                // Takes the Journey at the same index used for currentData; the cast is needed
                // because journey_list is read as Object.
                Journey journey = (Journey)RouteActivity.journey_list.get(index);

                // show the lift icons for stations that have lift information
                for(int k = 0; k < journey.getRoutes().size(); k ++) {
                    Routes routeNode = journey.getRoutes().get(k);

                    if(routeNode.getAlight_name().equalsIgnoreCase(jStep.getString("alight_name")))
                    {
                        if(mapLift != null && mapLift.size() > 0)
                        {
                            if(!Strings.isNullOrEmpty((String) mapLift.get(jStep.getString("alight_id")))){
                                strAlightLift = (String) mapLift.get(jStep.getString("alight_id"));
                            }
                            if(strAlightLift != null && !strAlightLift.isEmpty())
                            {
                                alightLiftImage.setVisibility(View.VISIBLE);
                            }else{
                                alightLiftImage.setVisibility(View.GONE);
                            }
                        }
                    }

                    if(routeNode.getBoard_name().equalsIgnoreCase(jStep.getString("board_name")))
                    {
                        if(mapLift != null && mapLift.size() > 0)
                        {
                            if(!Strings.isNullOrEmpty((String) mapLift.get(jStep.getString("board_id")))){
                                strBoardLift = (String) mapLift.get(jStep.getString("board_id"));
                            }
                            if(strBoardLift != null && !strBoardLift.isEmpty())
                            {
                                boardLiftImage.setVisibility(View.VISIBLE);
                            }else{
                                boardLiftImage.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                lblWait.setText("with approx. " + nWaitTime + "min wait");

                linStops.setVisibility(View.VISIBLE);
                // The label counts every route entry, but the loop stops before the last one. For
                // example, 5 entries give the label "5 stop(s)" and 4 stop rows.
                lblStops.setText(jRoute.length() + " stop(s)");

                for (int s = 0; s < jRoute.length(); s++) {
                    if(s == jRoute.length() -1)
                        break;

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    RelativeLayout stopListcell = (RelativeLayout) inflater.inflate(R.layout.cell_routes,null);
                    TextView lblRoute = (TextView) stopListcell.findViewById(R.id.lblRoute);
                    lblRoute.setText(jRoute.getString(s));
                    View vDash = stopListcell.findViewById(R.id.vDash);
                    vDash.setBackgroundColor(getResources().getColor(nLineColor));
                    linStopList.addView(stopListcell);
                }

                // The stop list starts hidden. Tapping the stops row toggles it and switches the
                // arrow between down and right; the captured views are final so that the listener
                // can use them.
                linStopList.setVisibility(View.GONE);
                linStops.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(linStopList.getVisibility() == View.GONE) {
                            linStopList.setVisibility(View.VISIBLE);
                            imgArrow.setImageResource(R.mipmap.ic_arrow_down);
                        }
                        else {
                            linStopList.setVisibility(View.GONE);
                            imgArrow.setImageResource(R.mipmap.ic_arrow_right);
                        }

                    }
                });
            }else if(dServiceType.equalsIgnoreCase("Bus")) {
                // Bus steps require board_name, alight_name, service_id, wait and bus_route. Each
                // bus_route entry is a comma-separated string whose first part is shown as the
                // stop name.
                String sName = jStep.getString("board_name");
                String sEndName = jStep.getString("alight_name");
                String nServiceNumber = jStep.getString("service_id");
                int nWaitTime = jStep.getInt("wait");

                JSONArray jRoute = jStep.getJSONArray("bus_route");
                Helpers.getLogoImageForServiceType(dServiceType,"");

                logo.setVisibility(View.GONE);
                lblService.setText("Bus");
                lblService_No.setText(nServiceNumber);
                lblService_No.setBackgroundResource(R.color.bus_bg_color);
                lblService_No.setTextColor(getResources().getColor(R.color.text));

                lblService_layout.setVisibility(View.VISIBLE);
                lblService_No.setVisibility(View.VISIBLE);
                lblService_towards.setVisibility(View.GONE);

                lblService_layoutEnd.setVisibility(View.VISIBLE);
                lblService_NoEnd.setVisibility(View.GONE);
                lblService_towardsEnd.setVisibility(View.VISIBLE);
                // The end label is the name of the last bus_route entry. An empty array makes
                // getString(-1) throw JSONException, which stops the filling here.
                lblService_towardsEnd.setText(jRoute.getString(jRoute.length() - 1).split(",")[0]);

                lblServiceDetail.setText("Board the bus at " + sName + " and alight at " + sEndName + ".");
                lblWait.setText("with approx. " + nWaitTime + "min wait");

                linStops.setVisibility(View.VISIBLE);
                lblStops.setText(jRoute.length() + " stop(s)");


                // Same stop-row construction as the rail branch: all entries but the last, with
                // the dash drawn in the step's line colour.
                for (int s = 0; s < jRoute.length(); s++) {
                    if (s == jRoute.length() - 1)
                        break;

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    RelativeLayout stopListcell = (RelativeLayout) inflater.inflate(R.layout.cell_routes, null);
                    TextView lblRoute = (TextView) stopListcell.findViewById(R.id.lblRoute);

                    lblRoute.setText(jRoute.getString(s).split(",")[0]);
                    View vDash = stopListcell.findViewById(R.id.vDash);
                    vDash.setBackgroundColor(getResources().getColor(nLineColor));
                    linStopList.addView(stopListcell);

                }

                linStopList.setVisibility(View.GONE);
                linStops.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (linStopList.getVisibility() == View.GONE) {
                            linStopList.setVisibility(View.VISIBLE);
                            imgArrow.setImageResource(R.mipmap.ic_arrow_down);
                        } else {
                            linStopList.setVisibility(View.GONE);
                            imgArrow.setImageResource(R.mipmap.ic_arrow_right);
                        }

                    }
                });


            } else {

                RelativeLayout lblTime_layout = (RelativeLayout) cell.findViewById(R.id.relExit);

                // Walk steps require destination_stop_name, type, destination, destination_type
                // and distance; the walking distance is shown in metres in the title.
                String dAlightStationName = jStep.getString("destination_stop_name");
                String type = jStep.getString("type");

                String dDestination = jStep.getString("destination");
                String dDestinationType = jStep.getString("destination_type");
                int dWalkingDistance = jStep.getInt("distance");

                logo.setImageResource(Helpers.getLogoImageForServiceType(dServiceType,""));
                lblService.setText("Walk " + dWalkingDistance + "m");
                lblWait.setVisibility(View.INVISIBLE);
                lblService_layout.setVisibility(View.GONE);

                // Type "end" takes priority over the destination type. Otherwise the text depends
                // on the destination type, which can be a station, a bus stop looked up by id, or
                // a generic destination.
                if (type.equals("end")) {
                    lblServiceDetail.setText("Walk to destination.");
                } else if (dDestinationType.equals("MRT") || dDestinationType.equals("LRT")) {
                    lblServiceDetail.setText("Walk to " + dAlightStationName + " MRT station.");
                } else if (dDestinationType.equals("Bus")) {
                    BusStop busStop = DataManager.getBusStopById(dDestination);
                    // When no bus stop is found for the id, the detail text keeps whatever the
                    // layout had.
                    if(busStop != null) {
                        lblServiceDetail.setText("Walk to bus stop at " + busStop.getDescription() + ", " + busStop.getRoad() + ".");
                    }
                } else {
                    lblServiceDetail.setText("Walk to destination.");
                }
            }

        } catch (JSONException e) {
            // Any missing or mistyped key ends up here, and the cell keeps the fields set before
            // the failure.
            Timber.e("JSON ERROR ON JOURNEY DETAIL");
        }


        return cell;
    }

    /**
     * Builds one summary icon cell. pos is the 1-based step number and size is the leg count; rail
     * cells also show a lift icon when mapLift has a non-empty value keyed by strRoute.
     */
    private View getSummaryData(String strTransportType, String strRoute,final int pos, int size) {
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cell = layoutInflater.inflate(R.layout.route_layout, null);
        ImageView img_transport = cell.findViewById(R.id.icon_image);
        TextView txt_route = cell.findViewById(R.id.txt_route);
        ImageView img_arrow = cell.findViewById(R.id.next_arrow);
        ImageView imgLift = cell.findViewById(R.id.lift_iamge);
        imgLift.setVisibility(View.GONE);

        // A type not listed here keeps the default icon and route text from the layout.
        switch (strTransportType) {
            case "walk":
                img_transport.setBackgroundResource(R.mipmap.ic_walk);
                txt_route.setVisibility(View.GONE);
                break;
            case "MRT":
            case "LRT":
                img_transport.setBackgroundResource(R.mipmap.ic_train_dark);
                txt_route.setText(strRoute);
                txt_route.setBackgroundResource(Helpers.getBackgroundImageForLine(strRoute));
                String strLift = "";
                if(mapLift != null && mapLift.size() > 0)
                {
                    if(!Strings.isNullOrEmpty((String) mapLift.get(strRoute))){
                        strLift = (String) mapLift.get(strRoute);
                    }
                    if(strLift != null && !strLift.isEmpty())
                    {
                        imgLift.setVisibility(View.VISIBLE);
                    }else{
                        imgLift.setVisibility(View.GONE);
                    }
                }
                break;
            case "Bus":
                img_transport.setBackgroundResource(R.mipmap.ic_bus_dark);
                txt_route.setText(strRoute);
                txt_route.setTextColor(getResources().getColor(R.color.text));
                txt_route.setBackgroundResource(R.color.bus_bg_color);
                break;
            default:
                break;
        }
        // The last step hides its arrow; for example, with 4 legs, arrows appear after steps 1 to
        // 3 only.
        if (pos == size)
            img_arrow.setVisibility(View.GONE);
        else
            img_arrow.setVisibility(View.VISIBLE);

        return cell;
    }

    /**
     * Turns route entries into map points and adds one polyline styled by type, which can be
     * "bus", "walk" or "mrt"; any other type adds nothing. Each entry must be a "lat,lng" string.
     */
    public void draw(JSONArray route, final String type, final String boardID) {
        PolylineOptions lineOptions = new PolylineOptions();
        List<LatLng> points = new ArrayList<>();

        try {
            for (int i = 0; i < route.length(); i++) {
                // Only the first two comma parts are used. An entry with fewer parts throws
                // ArrayIndexOutOfBoundsException, and one that is not numeric throws
                // NumberFormatException; the catch below handles neither.
                String[] values = route.get(i).toString().split(",");

                Double lat = Double.parseDouble(values[0]);
                Double lng = Double.parseDouble(values[1]);

                points.add(new LatLng(lat, lng));
            }
            lineOptions.addAll(points);

            // Bus legs are solid lines in the bus colour at the default width. Walk legs are
            // dotted, with a 10-pixel gap between dots, at width 18. Rail legs are solid and
            // coloured by their board id.
            if(type.equals("bus")) {
                lineOptions.color(getResources().getColor(R.color.bus_route));

                mMap.addPolyline(lineOptions);
            } else if(type.equals("walk")){
                lineOptions.color(getResources().getColor(R.color.header_text));

                Polyline polyline = mMap.addPolyline(lineOptions);
                List<PatternItem> pattern = Arrays.<PatternItem>asList(new Gap(10), new Dot());
                polyline.setPattern(pattern);
                polyline.setWidth(18);
            } else if(type.equals("mrt")) {
                lineOptions.color(getResources().getColor(Helpers.getColorForLine(boardID)));
                mMap.addPolyline(lineOptions);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
