/*
 * Runs the home screen: a map under a sliding panel with two tabbed pages, a navigation drawer,
 * and floating buttons over the map. Location flows from the permission check, through onMapReady
 * or onRequestPermissionsResult, to buildGoogleApiClient and onConnected. From there a single fix
 * reaches onLocationChanged, whose getNearby reply in AlarmListener draws stop and station markers
 * and sends per-stop bus and per-station train arrival requests that fill the shared arrival maps.
 * Tapping a marker calls show(), which binds those maps to adapters inside a popup dialog. Panel
 * state decides which floating buttons are visible, RxBus strings carry reload and
 * current-location events in both directions, and receivers registered in onResume react to
 * connectivity and location-provider changes until onDestroy.
 */
package com.obteza.smrtconnect;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.obteza.smrtconnect.Helpers.Adapters.BusArrivalTimeAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.TrainArrivalTimeAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.ViewPagerAdapter;
import com.obteza.smrtconnect.Helpers.Constants;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper;
import com.obteza.smrtconnect.Helpers.FCMRegisterHelper;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.Helpers.ImageModalHelper;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.obteza.smrtconnect.MRT.MRTActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

public class MainActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Opened by menu_btn and closed by onBackPressed or selectItem.
     */
    DrawerLayout drawer;
    /**
     * Grab handle of the sliding panel; tapping it runs the same three-state cycle as the arrow
     * button.
     */
    LinearLayout dragView;
    /**
     * Caches the three child views of one drawer row, so getView looks them up once per inflated
     * row instead of on every bind.
     */
    private static class ViewHolderItem {
        ImageView imageViewItem;
        TextView textViewItem;
        View cellDividerView;
    }

    /**
     * One drawer entry, holding an icon resource id and a display title; addMenus builds the full
     * list.
     */
    private class DrawerMenu {
        private int icon;
        private String title;
        public DrawerMenu(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }
        public int getIcon() {
            return icon;
        }
        public String getTitle() {
            return title;
        }
    }

    /**
     * Binds DrawerMenu items to drawer_list_item rows. The list is a raw ArrayList, so each item
     * is cast back to DrawerMenu in getView.
     */
    private class DrawerMenuAdapter extends ArrayAdapter {
        private final Context context;
        private final ArrayList menusArrayList;
        public DrawerMenuAdapter(Context context, ArrayList menusArrayList) {
            super(context, R.layout.drawer_list_item, menusArrayList);
            this.context = context;
            this.menusArrayList = menusArrayList;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolderItem as its tag, so only a freshly
            // inflated row needs the findViewById calls.
            View row = convertView;
            final ViewHolderItem viewHolder;
            if (row == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The parent is passed so the row's layout params resolve against the ListView,
                // and attachToRoot stays false because the ListView adds the row itself.
                row = inflater.inflate(R.layout.drawer_list_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.imageViewItem = row.findViewById(R.id.imgIconLeft);
                viewHolder.textViewItem = row.findViewById(R.id.txtTitle);
                viewHolder.cellDividerView = row.findViewById(R.id.cellDividerView);
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) row.getTag();
            }
            DrawerMenu menu = (DrawerMenu) menusArrayList.get(position);
            viewHolder.imageViewItem.setImageResource(menu.getIcon());
            viewHolder.textViewItem.setText(menu.getTitle());
            // The divider is hidden on every row, whatever its position.
            viewHolder.cellDividerView.setVisibility(View.GONE);
            return row;
        }
    }

    /**
     * Floating map buttons. The panel state listener, the drag handle, the arrow and the tab
     * listener all change their visibility, each in its own branch.
     */
    private ImageButton menu_btn, search_btn, alert_btn, bot_btn;

    Context mContext = this;
    /**
     * Static, so it can be reached without a MainActivity reference; each onCreate assigns it
     * again.
     */
    public static SlidingUpPanelLayout slidingUpPanel;

    /**
     * Holds only the most recent train-arrival parse task; each onTrainTimingReceived call
     * overwrites it.
     */
    private MyBackgroundAsyncTask asyncTask;
    /**
     * Single RxBus subscription, created at most once, in onStart.
     */
    private Disposable rxSubscription;

    ListView listNavigation, listViewBus, listViewMrt;
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    Intent intent;
    /**
     * Default shared preferences. onLocationChanged writes Lat and Lng here, and the popup Go
     * buttons write the origin and destination keys after reassigning both fields.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;


    /**
     * Null until buildGoogleApiClient runs, so every reconnect path checks it first. A disconnect
     * followed by connect restarts the one-fix cycle: onConnected requests updates, and
     * onLocationChanged removes them after the first fix.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Replaced by a new helper on every getNearby call.
     */
    WSHelper nearbyWS;
    /**
     * Latest fix. onLocationChanged sets it before it calls getNearby, and onNearByReceived
     * centres its rings and the camera on it.
     */
    Location mLastLocation;
    LocationRequest mLocationRequest;
    View mapView;

    /**
     * Bus stop id mapped to the filtered BusRoute list for that stop; rebuilt on each nearby
     * response and handed to the bus popup adapter.
     */
    HashMap mapBuses;
    /**
     * Arrival rows keyed by stop id, a comma, and the service number. For stop 12345 and service
     * 10 the key is "12345,10". A nearby response empties it, and the per-stop timing replies
     * refill it.
     */
    HashMap mapBusArr;
    /**
     * Static because the static MyBackgroundAsyncTask writes into it. Keyed by platform_ID, and
     * replaced by an empty map on each nearby response.
     */
    static HashMap mapTrainArr;
    /**
     * Adapter of the bus popup shown most recently; each bus timing reply pushes the whole
     * mapBusArr into it.
     */
    BusArrivalTimeAdapter busArrivalTimeAdapter;
    /**
     * Static so that MyBackgroundAsyncTask.onPostExecute can refresh the train popup shown most
     * recently.
     */
    static TrainArrivalTimeAdapter trainArrivalTimeAdapter;

    private GoogleMap mMap;
    /**
     * Marker popup. Each show() call replaces it with a new Dialog, and menu_btn dismisses it
     * before opening the drawer.
     */
    private Dialog infoWindow;
    /**
     * Camera target that onMapReady uses before any location fix arrives.
     */
    private final LatLng mDefaultLocation = new LatLng(1.28405, 103.814346);

    /**
     * Drawer row chosen last. The delayed runnable in selectItem reads it when it runs, not when
     * the row was tapped.
     */
    int mCurrentSelectedPosition = 0;

    /**
     * Train disruption dialog. A dialog still showing is dismissed before a new one is built, so
     * at most one is visible.
     */
    private Dialog dialog;

    /**
     * Kept so the receivers can dismiss the alert once data or location returns. Each show call
     * creates a new dialog and overwrites the field, so only the latest dialog is reachable from
     * here.
     */
    private AlertDialog gpsAlert, internetAlert;
    /**
     * Each is created once, by checkInternetConnection or checkGPS, and unregistered in onDestroy.
     */
    private BroadcastReceiver brInternet, brGPS;
    /**
     * True from onPause until the next onResume; both receivers return early while it is set.
     */
    private boolean isPause;


    @BindView(R.id.btnMyLocation)
    ImageButton btnMyLocation;

    private Button arrow;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Set by onNearByReceived when a nearby station reports status 4. Every branch that shows the
     * floating buttons checks it before making alert_btn visible.
     */
    private boolean isNeedToShowAlertForTrain = false;


    // Notification permission request used from API 33 on; the result is picked up on the next onResume
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.activity_main);
        EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
        // ButterKnife.bind must follow setContentView, because it looks up btnMyLocation in the
        // inflated layout and wires onMyLocationClicked to it.
        ButterKnife.bind(this);

        FlurryHelper.logPageViews(getClass().getName());

        ImageModalHelper.showImageModal(this,
                R.drawable.survey_image,
                "https://imperial.eu.qualtrics.com/jfe/form/SV_9mlRFp49kYw7aDk");

        // Check Location Permission
        checkLocationPermission();

        // The editor has to exist before any fix reaches onLocationChanged, which writes through
        // it.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = pref.edit();


        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // The map arrives asynchronously in onMapReady. Until then mMap is null, which is why the
        // location button and the RxBus path check it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapView = mapFragment.getView();
        mapFragment.getMapAsync(this);

        drawer = findViewById(R.id.drawer_layout);
        menu_btn = findViewById(R.id.menu_btn);
        search_btn = findViewById(R.id.search_btn);
        // Opens SearchActivity on top of this screen.
        search_btn.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            startActivity(intent);
            FlurryHelper.logEvent("Search Button Clicked", null, false);
        });
        alert_btn = findViewById(R.id.alert_btn);
        // Asks for the current train disruption. ImplWSListener parses the reply and opens
        // showTrainDisruptionDialog with the first message.
        alert_btn.setOnClickListener(view -> {
            WSHelper wsHelper;
            wsHelper = new WSHelper("GetTrainDisruption");
            wsHelper.getTrainDisruption(new ImplWSListener(getApplicationContext()), true);
            FlurryHelper.logEvent("Menu Button Clicked", null, false);
        });

        // Dismisses any open marker popup before opening the drawer, so the popup does not stay on
        // screen over it.
        menu_btn.setOnClickListener(view -> {
            if (infoWindow != null) {
                infoWindow.dismiss();
            }
            drawer.openDrawer(Gravity.LEFT);
            FlurryHelper.logEvent("Menu Button Clicked", null, false);
        });


        listNavigation = findViewById(R.id.listNavigation);
        // listNavigation must be found first, because addMenus sets its adapter and click
        // listener.
        addMenus();

        viewPager = findViewById(R.id.viewPager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // setupWithViewPager below builds the tabs from this adapter, which lets getTabAt(0) and
        // getTabAt(1) return tabs for the custom views.
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabListener = new AddOnTabSelectedListener();
        tabLayout.addOnTabSelectedListener(tabListener);
        // Each tab gets a custom TextView with the page title, a selector background and an icon
        // above the text. AddOnTabSelectedListener inflates and sets the same two views again on
        // every tap.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        TextView view1 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
        view1.setText(viewPagerAdapter.getPageTitle(0));
        view1.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_tab_color_selector));
        view1.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_journey, 0, 0);
        view1.setLayoutParams(lp);
        tabLayout.getTabAt(0).setCustomView(view1);
        TextView view2 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
        view2.setText(viewPagerAdapter.getPageTitle(1));
        view2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_tab_color_selector2));
        view2.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_nearby, 0, 0);
        view2.setCompoundDrawablePadding(5);

        view2.setLayoutParams(lp);
        tabLayout.getTabAt(1).setCustomView(view2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // The panel starts anchored, at 0.4 of its slide range, which sits between the collapsed
        // and expanded states.
        slidingUpPanel = findViewById(R.id.sliding_layout);
        slidingUpPanel.setAnchorPoint(0.4f);
        slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        bot_btn = findViewById(R.id.bot_btn);
        // Keeps the floating buttons and the arrow icon in step with the panel, and publishes the
        // panel state on RxBus for EXPANDED, ANCHORED and DRAGGING.
        slidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.e("SlidingUpPanelLayout", "PanelState : " + newState);
                // EXPANDED hides all five buttons and then drops out of the chain to the
                // arrow-down icon and the EXPANDED publish at the end. Every other branch returns
                // before reaching those two lines.
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    menu_btn.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    btnMyLocation.setVisibility(View.GONE);
                    bot_btn.setVisibility(View.GONE);
                    alert_btn.setVisibility(View.GONE);
                } else if (newState.equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {

                    // ANCHORED shows the menu, search and location buttons, shows alert_btn only
                    // when a station alert is pending, and publishes ANCHORED.
                    menu_btn.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    btnMyLocation.setVisibility(View.VISIBLE);
                    if (isNeedToShowAlertForTrain) {
                        alert_btn.setVisibility(View.VISIBLE);
                    } else {
                        alert_btn.setVisibility(View.GONE);
                    }
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                    RxBus.publish(SlidingUpPanelLayout.PanelState.ANCHORED);
                    return;
                } else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    // COLLAPSED shows the same buttons as ANCHORED but sets the arrow-up icon and
                    // publishes nothing.
                    menu_btn.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    btnMyLocation.setVisibility(View.VISIBLE);
                    if (isNeedToShowAlertForTrain) {
                        alert_btn.setVisibility(View.VISIBLE);
                    } else {
                        alert_btn.setVisibility(View.GONE);
                    }
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_up);
                    return;
                } else {
                    // For the remaining states, DRAGGING publishes itself and hides the buttons.
                    // Any other state hides them only when it comes from COLLAPSED, for example
                    // COLLAPSED to HIDDEN.
                    if (newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING)) {
                        RxBus.publish(SlidingUpPanelLayout.PanelState.DRAGGING);
                    } else if (!previousState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                        return;
                    }
                    menu_btn.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    btnMyLocation.setVisibility(View.GONE);
                    bot_btn.setVisibility(View.GONE);
                    alert_btn.setVisibility(View.GONE);
                    return;
                }
                arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                RxBus.publish(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        dragView = findViewById(R.id.dragView);
        // Cycles the panel: ANCHORED goes to COLLAPSED, COLLAPSED to EXPANDED, and EXPANDED back
        // to ANCHORED. Any other state, such as DRAGGING, is left alone. The button changes here
        // happen at once, without waiting for the new state to settle.
        dragView.setOnClickListener(view -> {
            FlurryHelper.logEvent("DragView Clicked", null, false);
            if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                menu_btn.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);
                btnMyLocation.setVisibility(View.VISIBLE);
                if (isNeedToShowAlertForTrain) {
                    alert_btn.setVisibility(View.VISIBLE);
                } else {
                    alert_btn.setVisibility(View.GONE);
                }
            } else if (!slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                // Only COLLAPSED reaches the change inside. That branch keeps btnMyLocation
                // visible and returns early, so the arrow keeps its down icon.
                if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    menu_btn.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    btnMyLocation.setVisibility(View.VISIBLE);
                    bot_btn.setVisibility(View.GONE);
                    alert_btn.setVisibility(View.GONE);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                }
                return;
            } else {
                slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                menu_btn.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);
                btnMyLocation.setVisibility(View.VISIBLE);
                if (isNeedToShowAlertForTrain) {
                    alert_btn.setVisibility(View.VISIBLE);
                } else {
                    alert_btn.setVisibility(View.GONE);
                }
            }
            // Reached only from the ANCHORED and EXPANDED branches.
            arrow.setBackgroundResource(R.mipmap.ic_arrow_up);
        });
        arrow = findViewById(R.id.arrow);
        // Runs the same three-state cycle as the dragView handler above, with its own log event.
        arrow.setOnClickListener(view -> {
            FlurryHelper.logEvent("Arrow Clicked", null, false);
            if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                menu_btn.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);
                btnMyLocation.setVisibility(View.VISIBLE);
                if (isNeedToShowAlertForTrain) {
                    alert_btn.setVisibility(View.VISIBLE);
                } else {
                    alert_btn.setVisibility(View.GONE);
                }
            } else if (!slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    menu_btn.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    btnMyLocation.setVisibility(View.VISIBLE);
                    bot_btn.setVisibility(View.GONE);
                    alert_btn.setVisibility(View.GONE);
                    arrow.setBackgroundResource(R.mipmap.ic_arrow_down);
                }
                return;
            } else {
                slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                menu_btn.setVisibility(View.VISIBLE);
                search_btn.setVisibility(View.VISIBLE);
                btnMyLocation.setVisibility(View.VISIBLE);
                if (isNeedToShowAlertForTrain) {
                    alert_btn.setVisibility(View.VISIBLE);
                } else {
                    alert_btn.setVisibility(View.GONE);
                }
            }
            arrow.setBackgroundResource(R.mipmap.ic_arrow_up);
        });

        checkForUpdates();
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);

        TextView tvAppVersion = headerView.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText("v3.3.30");
    }

    /**
     * Refreshes the user's position. The network check comes first, then the location service
     * check, and a failure shows that check's settings dialog. Reconnecting the client makes
     * onConnected request updates again, and mMap.clear() removes the old markers and rings until
     * onNearByReceived draws them again. Nothing happens while the client or the map is still
     * null. The connectivity and GPS receivers also call this method when data or location comes
     * back.
     */
    @OnClick(R.id.btnMyLocation)
    void onMyLocationClicked() {
        FlurryHelper.logEvent("Current Location Button Clicked", null, false);
        if (!Helpers.isNetworkAvailable(MainActivity.this)) {
            showInternetErrorDialog();
        } else if (!Helpers.isLocationServiceOn(MainActivity.this)) {
            showGPSErrorDialog();
        } else {


            if (mGoogleApiClient != null) {
                if (mMap != null) {
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient.connect();
                    mMap.clear();
                }
            }
        }
    }

    /**
     * Any tab tap, first or repeated, expands the panel and hides the floating buttons. A repeated
     * tap also refreshes data.
     */
    private class AddOnTabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            int position = tab.getPosition();

            TextView view1 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            view1.setText(viewPagerAdapter.getPageTitle(0));
            view1.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.main_tab_color_selector));
            view1.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_journey, 0, 0);
            view1.setLayoutParams(lp);
            tabLayout.getTabAt(0).setCustomView(view1);

            TextView view2 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            view2.setText(viewPagerAdapter.getPageTitle(1));
            view2.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.main_tab_color_selector2));
            view2.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_nearby, 0, 0);
            view2.setLayoutParams(lp);
            tabLayout.getTabAt(1).setCustomView(view2);

            // A tap on either tab always expands the panel, whatever page it selects.
            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            menu_btn.setVisibility(View.GONE);
            bot_btn.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            btnMyLocation.setVisibility(View.GONE);

            // Position 0 logs the journey event, and any other position logs the nearby event.
            String page_name = "Journey Tab Clicked";
            if (position == 0) {
                page_name = "Journey Tab Clicked";
            } else {
                page_name = "Nearby Tab Clicked";
            }
            FlurryHelper.logEvent(page_name, null, false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Same view rebuild and panel expansion as onTabSelected. This path also sets compound
            // drawable padding on the second tab.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            int position = tab.getPosition();

            TextView view1 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            view1.setText(viewPagerAdapter.getPageTitle(0));
            view1.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.main_tab_color_selector));
            view1.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_journey, 0, 0);
            view1.setLayoutParams(lp);
            tabLayout.getTabAt(0).setCustomView(view1);

            TextView view2 = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab, null);
            view2.setText(viewPagerAdapter.getPageTitle(1));
            view2.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.main_tab_color_selector2));
            view2.setCompoundDrawablesWithIntrinsicBounds(0 , R.mipmap.ic_tab_nearby, 0, 0);
            view2.setCompoundDrawablePadding(5);
            view2.setLayoutParams(lp);
            tabLayout.getTabAt(1).setCustomView(view2);

            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            menu_btn.setVisibility(View.GONE);
            bot_btn.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            btnMyLocation.setVisibility(View.GONE);
            // A repeated tap refetches nearby results only when a fix exists, since getNearby's
            // reply is centred on mLastLocation.
            if (mLastLocation != null) {
                getNearby(String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()));
            }

            // Asks the selected page to reload: position 0 sends the journey event, any other
            // position the nearby event.
            if (position == 0) {
                RxBus.publish("reload_journeyfragment_event");
            } else {
                RxBus.publish("reload_nearbyfragment_event");
            }
        }
    }



    private TabLayout.OnTabSelectedListener tabListener;

    /**
     * The order of these eight entries has to match the cases in onNavigationDrawerItemSelected.
     * Position 1 opens MRTActivity, 2 BusServiceActivity, and so on up to 7 for AboutActivity.
     */
    private void addMenus() {
        ArrayList list = new ArrayList();
        list.add(new DrawerMenu(R.mipmap.ic_menu_home, getString(R.string.Home)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_mrt, getString(R.string.MRT)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_bus, getString(R.string.Bus)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_notifications, getString(R.string.Notifications)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_invite_friends, getString(R.string.InviteFriends)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_twitter, getString(R.string.twitter)));
        list.add(new DrawerMenu(R.mipmap.ic_tutorial, getString(R.string.Tutorials)));
        list.add(new DrawerMenu(R.mipmap.ic_menu_info, getString(R.string.About)));
        DrawerMenuAdapter adapter = new DrawerMenuAdapter(this, list);
        listNavigation.setAdapter(adapter);
        // Marks the first row as checked at start, since mCurrentSelectedPosition begins at 0.
        listNavigation.setItemChecked(mCurrentSelectedPosition, true);
        listNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // A tap reported at position 8 is dropped here; every other position goes through
                // selectItem.
                if (position == 8) {
                    return;
                }
                selectItem(position);
            }
        });
    }

    /**
     * Back closes the drawer first, then collapses an expanded panel, and only after that arms or
     * carries out the app exit.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            doExitApp();
        }
    }

    private long exitTime = 0;
    /**
     * Needs two presses within 2000 ms to exit. exitTime starts at 0, so the first press always
     * shows the toast and stores the time. A second press 1500 ms later finishes the activity,
     * while one 2500 ms later only shows the toast again and restarts the window.
     */
    private void doExitApp() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, R.string.press_again_exit_app, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            // System.exit(0) ends the whole process right after finish(), instead of leaving it to
            // the system.
            System.exit(0);
        }
    }


    /**
     * Builds the client with this activity for both connection callbacks and the location API,
     * then connects. onConnected follows on success, and onConnectionFailed otherwise. onMapReady
     * calls it when permission is already granted; onRequestPermissionsResult calls it after the
     * permission answer.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Returns true when fine location is granted. Otherwise it requests the permission with code
     * 99, which onRequestPermissionsResult matches, and returns false. Both rationale branches
     * make the same request.
     */
    public boolean checkLocationPermission() {
        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION};
            if (shouldShowRequestPermissionRationale) {
                ActivityCompat.requestPermissions(this, permissions, 99);

            } else {
                ActivityCompat.requestPermissions(this, permissions, 99);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap for use as a marker icon.
     * A 48 by 48 drawable gives a 48 by 48 bitmap of 4 bytes per pixel, 9216 bytes. A drawable
     * with no intrinsic size reports -1, and Bitmap.createBitmap throws IllegalArgumentException
     * for sizes that are not positive.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        final Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    /**
     * Parses a train timing reply off the main thread and puts one TrainArrival per result into
     * the static mapTrainArr, keyed by platform_ID. Two results with the same platform keep the
     * later one. The map this task returns stays empty; onPostExecute feeds the adapter from
     * mapTrainArr instead.
     */
    private static class MyBackgroundAsyncTask extends AsyncTask<JSONObject, HashMap, HashMap> {
        public MyBackgroundAsyncTask() {
        }

        @Override
        protected HashMap doInBackground(JSONObject... params) {
            HashMap trainArr = new HashMap();
            try {
                JSONArray list = params[0].getJSONArray("results");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonObject = list.getJSONObject(i);
                    TrainArrival trainArrival = new TrainArrival(jsonObject.getString("code"),
                            jsonObject.getString("platform_ID"), jsonObject.getString("next_train_arr"), jsonObject.getString("mrt"),
                            jsonObject.getString("subseq_train_arr"),
                            jsonObject.getString("next_train_destination"),
                            jsonObject.getString("subseq_train_destination"));
                    // mapTrainArr is null until the first nearby response creates it. Until then,
                    // parsed arrivals are not stored.
                    if (mapTrainArr != null) {
                        mapTrainArr.put(jsonObject.getString("platform_ID"), trainArrival);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop, and the arrivals stored before it stay in the
                // map.
                e.printStackTrace();
            }
            return trainArr;
        }

        @Override
        protected void onPostExecute(HashMap hashMap) {
            // onPostExecute runs on the main thread, so the open train popup's adapter can be
            // updated directly here.
            if (trainArrivalTimeAdapter != null) {
                trainArrivalTimeAdapter.setIsDataReceived(true);
                trainArrivalTimeAdapter.changedata(mapTrainArr);
            }
        }
    }


    private void registerFCM() {
        // Registration is skipped when Helpers.checkPlayServices reports that Play services are
        // unavailable.
        if (Helpers.checkPlayServices(getApplicationContext())) {
            FCMRegisterHelper fcmRegisterHelper = new FCMRegisterHelper(this);
            fcmRegisterHelper.registerFCM();
        }
    }

    /**
     * Sends the given id to the device registration service; registerDeviceCallback only logs the
     * reply.
     */
    public void registerDeviceToServer(String id) {
        WSHelper wsHelper = new WSHelper("wsRegisterDevice");
        wsHelper.registerDevice(id, new registerDeviceCallback(getApplicationContext()));
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Asks for an update every second at balanced power priority. onLocationChanged removes
        // the request after the first fix, so each connect delivers a single fix.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are requested only with fine location granted. Without it, the client stays
        // connected and no fix ever arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Without a connection, it moves the camera to the last known fix if there is one. In either
     * case it then zooms to level 15.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {


        if (mLastLocation != null) {
            LatLng currentLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));

        }

        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(MainActivity.this, R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Handles the single fix of a connect cycle: it stores the fix, logs it, moves the camera,
     * stops updates and asks for nearby stops.
     */
    @Override
    public void onLocationChanged(Location location) {

        mLastLocation = location;

        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());

        editor.putString("Lat", lat);
        editor.putString("Lng", lng);
        // commit() writes Lat and Lng synchronously, so other readers see the new values before
        // getNearby runs.
        editor.commit();




        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        FlurryHelper.logLocation(location.getLatitude(), location.getLongitude());

        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        if (mGoogleApiClient != null) {
            // Removing updates right after the first fix makes each reconnect a one-shot refresh
            // rather than continuous tracking.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        getNearby(lat, lng);
    }

    /**
     * Coordinates are sent as strings. The AlarmListener built here has an empty id, which only
     * matters for the bus arrival keys its bus timing replies would write.
     */
    public void getNearby(String lat, String lng) {
        nearbyWS = new WSHelper("Near By");
        nearbyWS.getNearBy(lat, lng, new AlarmListener(getApplicationContext()));
    }


    /**
     * Stores the map and, if permission is already granted, builds the client. Otherwise the
     * client waits for onRequestPermissionsResult. Zoom is limited to 12 through 19, and the
     * camera starts on mDefaultLocation at zoom 15 until a fix moves it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
        mMap.setMaxZoomPreference(19);
        mMap.setMinZoomPreference(12);

        LatLng latLng = new LatLng(mDefaultLocation.latitude, mDefaultLocation.longitude);

        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect();
                mMap.clear();
                return false;
            }
        });
        // The built-in location button is turned off; btnMyLocation from the layout calls
        // onMyLocationClicked instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
    }


    /**
     * Maps a drawer position to its action. It always logs a Menu Item Clicked event whose value
     * names the choice. Position 0 only logs, and a position outside 0 to 8 logs with no value in
     * the map.
     */
    public void onNavigationDrawerItemSelected(int pos) {
        Map<String, String> params = new HashMap<>();
        switch (pos) {
            case 0:
                params.put("value", "Home");

                break;
            case 1:
                intent = new Intent(MainActivity.this, MRTActivity.class);
                startActivity(intent);
                params.put("value", "MRT");
                break;
            case 2:


                intent = new Intent(MainActivity.this, BusServiceActivity.class);
                startActivity(intent);
                params.put("value", "BusService");
                break;
            case 3:
                intent = new Intent(MainActivity.this, NotificationActivity.class);
                startActivity(intent);
                params.put("value", "Notification");
                break;
            case 4:

                // Shares the invite text through any app that accepts plain-text ACTION_SEND.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_msg));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                params.put("value", "Invite Friends");
                break;
            case 5:
                // Opens the account link in whichever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_transit"));
                startActivity(browserIntent);
                params.put("value", "@example_transit");
                break;
            case 6:
                startActivity(new Intent(MainActivity.this, TutorialActivity.class));
                params.put("value", "How to use");
                break;
            case 7:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                params.put("value", "About");
                break;
            case 8:
                params.put("value", "btn_wink button");
                break;
        }
        FlurryHelper.logEvent("Menu Item Clicked", params, false);
    }

    public class registerDeviceCallback extends WSListener {
        public registerDeviceCallback(Context context) {
            super(context);
        }

        @Override
        public void onRegisterDeviceReceived(JSONObject response) {
            super.onRegisterDeviceReceived(response);

            // Logs the whole registration reply at error level; nothing else is done with it.
            Timber.e("Device Registration is done >>> " + response.toString());
        }
    }

    /**
     * Receives the nearby reply plus the per-stop and per-station timing replies. id holds the
     * stop id or station name the request was made for, and prefixes the bus arrival keys.
     */
    private class AlarmListener extends WSListener {
        private Context ctx;
        String id = "";

        public AlarmListener(Context context) {
            super(context);
            this.ctx = context;
        }

        public AlarmListener(Context context, String id) {
            super(context);
            this.ctx = context;
            this.id = id;
        }

        /**
         * Turns one stop's bus timing reply into BusArrival rows in mapBusArr.
         */
        @Override
        public void onBusTimingReceived(JSONObject jsonObject) {
            Timber.e(jsonObject.toString());
            try {
                JSONArray list;
                list = jsonObject.getJSONArray("results");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json;
                    json = list.getJSONObject(i);
                    BusArrival busArrival;
                    // When a bus reports accessibility "False", its load and accessibility values
                    // fall back to "NA". Both False gives four NA values; only the next bus False
                    // keeps the following bus's load and accessibility.
                    if (json.getString("next_bus_accessibility").equals("False") && json.getString("subseq_bus_accessibility").equals("False")) {

                        busArrival = new BusArrival(json.getString("service_num"), json.getString("terminatingStop"), json.getString("next_bus"), json.getString("subseq_bus"), "NA", "NA", "NA", "NA");
                    } else if (json.getString("next_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(json.getString("service_num"), json.getString("terminatingStop"), json.getString("next_bus"), json.getString("subseq_bus"), "NA", json.getString("subseq_bus_load"), "NA", json.getString("subseq_bus_accessibility"));
                    } else if (json.getString("subseq_bus_accessibility").equals("False")) {

                        busArrival = new BusArrival(json.getString("service_num"), json.getString("terminatingStop"), json.getString("next_bus"), json.getString("subseq_bus"), json.getString("next_bus_load"), "NA", json.getString("next_bus_accessibility"), "NA");
                    } else {

                        busArrival = new BusArrival(json.getString("service_num"), json.getString("terminatingStop"), json.getString("next_bus"), json.getString("subseq_bus"), json.getString("next_bus_load"), json.getString("subseq_bus_load"), json.getString("next_bus_accessibility"), json.getString("subseq_bus_accessibility"));
                    }
                    if (mapBusArr != null) {
                        // With id "12345" and service "10", the key is "12345,10";
                        // BusArrivalTimeAdapter is built with the stop id to match its own rows.
                        mapBusArr.put(id + "," + json.getString("service_num"), busArrival);
                    }
                }
                // The most recent bus adapter receives the whole shared map after each stop's
                // reply, so stops that answer later keep adding to it.
                if (busArrivalTimeAdapter != null) {
                    busArrivalTimeAdapter.setIsDataReceived(true);
                    busArrivalTimeAdapter.changedata(mapBusArr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTrainTimingReceived(JSONObject jsonObject) {
            Timber.e(jsonObject.toString());
            // Parsing is handed to a background task, and asyncTask keeps only the newest one.
            asyncTask = (MyBackgroundAsyncTask) new MyBackgroundAsyncTask().execute(jsonObject);
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // Shows the same timing error toast for any failed request made through this listener,
            // whether nearby or timing.
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Redraws the map for a nearby response. It clears the map, draws rings of 200 m and 1000
         * m around mLastLocation (CircleOptions radius is in metres), and tells the nearby page to
         * reload. Then it parses stops and stations, draws their markers, and sends one timing
         * request for each of them.
         */
        @Override
        public void onNearByReceived(JSONObject jsonObject) {

            mMap.clear();
            LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

            mMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(200)
                    .strokeWidth(4)
                    .strokeColor(ContextCompat.getColor(getContext(), R.color.header_text)));
            mMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(1000)
                    .strokeWidth(4)
                    .strokeColor(ContextCompat.getColor(getContext(), R.color.header_text)));

            RxBus.publish("reload_nearbyfragment_event");

            Timber.e(jsonObject.toString());
            JSONArray results;
            ArrayList<BusStop> busStops;
            ArrayList<TrainStation> trainStations;
            busStops = new ArrayList<>();
            trainStations = new ArrayList<>();
            try {
                // Each result is sorted by its type field: BUS rows become BusStop, MRT rows
                // become TrainStation, and any other type is skipped.
                results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject json;
                    json = results.getJSONObject(i);

                    if (json.getString("type").equals("BUS")) {
                        BusStop busStop;
                        busStop = new BusStop(json.getString("description"), json.getString("bus_stop_id"), Double.parseDouble(json.getString("lat")), Double.parseDouble(json.getString("lng")));
                        busStops.add(busStop);
                    }
                    if (json.getString("type").equals("MRT")) {
                        TrainStation trainStation;
                        trainStation = new TrainStation(json.getString("mrt"), json.getString("code"), Double.parseDouble(json.getString("lat")),
                                Double.parseDouble(json.getString("lng")), Integer.parseInt(json.getString("status")));
                        trainStations.add(trainStation);
                    }
                }
                // All three maps are replaced before this round's timing requests are sent, so
                // each reply writes into the fresh maps that the next popup will read.
                mapBusArr = new HashMap();

                mapBuses = new HashMap();
                ArrayList<BusRoute> busRoutes;
                for (int i = 0; i < busStops.size(); i++) {
                    Marker marker;
                    // The stop id goes into the snippet and "BUS" into the tag; show() reads both
                    // to pick and fill the bus popup.
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(busStops.get(i).getLat(), busStops.get(i).getLng()))
                            .title(busStops.get(i).getDescription())
                            .icon(bitmapDescriptorFromVector(getApplicationContext(), R.mipmap.bus_stop2))
                            .snippet(busStops.get(i).getBusStopId()));
                    marker.setTag("BUS");

                    String id = busStops.get(i).getBusStopId();

                    WSHelper wsHelper = new WSHelper("Bus Arrival");
                    // One timing request per stop, with a listener carrying that stop's id for the
                    // arrival keys.
                    wsHelper.getBusTiming(id, new AlarmListener(ctx, id));

                    busRoutes = DataManager.getBusesAtBusStopForDuplicateFiltered(marker.getSnippet());
                    mapBuses.put(marker.getSnippet(), busRoutes);
                    // GoogleMap holds only one marker click listener, so each assignment replaces
                    // the previous one. If any train station is present, the listener set in the
                    // station loop below, which also zooms to the marker, is the one left.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        public boolean onMarkerClick(Marker marker) {
                            show(marker);
                            return true;
                        }
                    });
                }
                mapTrainArr = new HashMap();
                for (int i = 0; i < trainStations.size(); i++) {
                    Marker marker;
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(trainStations.get(i).getLat(), trainStations.get(i).getLng()))
                            .title(trainStations.get(i).getName())
                            .icon(bitmapDescriptorFromVector(getApplicationContext(), R.mipmap.pin_train_ns))
                            .snippet(trainStations.get(i).getCode()));
                    marker.setTag("MRT");
                    // The station name is used both for the log entry and as the key of the timing
                    // request. The arrival-times event is logged for every station drawn here, not
                    // only when one is tapped.
                    String name = trainStations.get(i).getName();
                    Map<String, String> article = new HashMap<>();
                    article.put("station", "" + name);
                    FlurryHelper.logEvent("Arrival Times MRT timing click", article, false);
                    WSHelper wsHelper = new WSHelper("Train Arrival");
                    wsHelper.getTrainTiming(name, new AlarmListener(ctx, name));
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        public boolean onMarkerClick(Marker marker) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                            show(marker);
                            return true;
                        }
                    });
                }
                // The loop decides whether the alert button shows. Statuses 1, 4, 2 set it false,
                // then true at 4, and stop there. Statuses 1, 2 leave it false. An empty station
                // list leaves both the flag and the button as they were.
                for (TrainStation station : trainStations) {
                    int mrt_status = station.getStatus();
                    if (mrt_status == 4) {
                        isNeedToShowAlertForTrain = true;
                        alert_btn.setVisibility(View.VISIBLE);
                        break;
                    }
                    isNeedToShowAlertForTrain = false;
                    alert_btn.setVisibility(View.GONE);
                }

                LatLng lastLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                // Re-centres the camera on the fix once all markers are added.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            } catch (JSONException e) {
                // A JSONException raised while parsing the results comes before any marker is
                // added, so only the two rings stay on the map.
                Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the popup for a tapped marker, collapsing the panel first if it is expanded or
     * anchored. A tag equal to "BUS", ignoring case, builds the bus popup; any other tag builds
     * the train popup. Both then shift the camera by the map_dx and map_dy offsets and show the
     * dialog.
     */
    public void show(final Marker marker) {

        if (slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED) || slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        }
        int dx, dy;

        infoWindow = new Dialog(this);
        infoWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (marker.getTag().toString().equalsIgnoreCase("BUS")) {

            infoWindow.setContentView(R.layout.bus_popup_layout);
            infoWindow.getWindow().setBackgroundDrawableResource(R.drawable.popup_background);
            // A dim amount of 0 keeps the map behind the popup fully visible.
            infoWindow.getWindow().setDimAmount(0f);
            RelativeLayout icon_bg = infoWindow.findViewById(R.id.icon_bg);
            icon_bg.setBackgroundResource(R.drawable.rounded_bus2);
            TextView tvTitle = infoWindow.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            TextView txt_id = infoWindow.findViewById(R.id.id);
            txt_id.setText(marker.getSnippet());
            TextView txt_road_name = infoWindow.findViewById(R.id.road_name);
            txt_road_name.setText(DataManager.getBusStopRoad(marker.getSnippet()));
            final ImageView fav_btn = infoWindow.findViewById(R.id.fav_btn);
            // The favourite icon reflects FavouriteHelper when the popup opens, and each tap
            // toggles both the saved stop id and the icon.
            if (FavouriteHelper.getInstance(getApplicationContext()).checkBusStop(marker.getSnippet())) {
                fav_btn.setImageResource(R.mipmap.ic_save_ro);
            } else {
                fav_btn.setImageResource(R.mipmap.ic_save);
            }
            fav_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FavouriteHelper.getInstance(getApplicationContext()).checkBusStop(marker.getSnippet())) {
                        FavouriteHelper.getInstance(getApplicationContext()).deleteBusStop(marker.getSnippet());

                        fav_btn.setImageResource(R.mipmap.ic_save);
                    } else {
                        Map<String, String> article = new HashMap<>();
                        article.put("bus_stop", "" + marker.getSnippet());
                        FlurryHelper.logEvent("favourite button Clicked", article, false);
                        FavouriteHelper.getInstance(getApplicationContext()).saveBusStop(marker.getSnippet());

                        fav_btn.setImageResource(R.mipmap.ic_save_ro);
                    }

                    // Published after both add and remove, so subscribers refresh their favourite
                    // lists either way.
                    RxBus.publish("favourite_event");
                }
            });
            ImageView go_btn = infoWindow.findViewById(R.id.go_btn);
            go_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes "Current location" as the origin and the stop as the bus destination
                    // into default preferences, then opens RouteActivity. A stop id that
                    // DataManager does not know only dismisses the popup.
                    infoWindow.dismiss();
                    BusStop busStop = DataManager.getBusStopById(marker.getSnippet());
                    if (busStop != null) {
                        pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        editor = pref.edit();
                        editor.putString("origin", "Current location");
                        editor.putString("destination", busStop.getDescription());
                        editor.putString("destinationLat", String.valueOf(busStop.getLat()));
                        editor.putString("destinationLng", String.valueOf(busStop.getLng()));
                        editor.putString("destinationType", "bus");
                        editor.commit();

                        Map<String, String> article = new HashMap<>();
                        article.put("destination", "" + busStop.getDescription());
                        FlurryHelper.logEvent("Dialog Go button Clicked", article, false);

                        Intent intent = new Intent(MainActivity.this, RouteActivity.class);
                        startActivity(intent);
                    }
                }
            });
            listViewBus = infoWindow.findViewById(R.id.arrival_time_listView);
            // Until the first nearby response, mapBusArr is null and the list gets no adapter. The
            // previous adapter is marked not received before a new one, built for this stop id,
            // replaces it in the field that timing replies update.
            if (mapBusArr != null) {
                if (busArrivalTimeAdapter != null) {
                    busArrivalTimeAdapter.setIsDataReceived(false);
                }
                busArrivalTimeAdapter = new BusArrivalTimeAdapter(marker.getSnippet(), mapBusArr, mapBuses, getApplicationContext());
                listViewBus.setAdapter(busArrivalTimeAdapter);
            }

            Map<String, String> article = new HashMap<>();
            article.put("BusStopID", marker.getSnippet());
            article.put("BusStopName", marker.getTitle());

            FlurryHelper.logEvent("Show Bus Dialog", article, false);

        } else {
            infoWindow.setContentView(R.layout.train_popup_layout);
            infoWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            infoWindow.getWindow().setDimAmount(0f);
            LinearLayout station_name_layout = infoWindow.findViewById(R.id.station_name_layout);
            // Both the station name row and the station code row open MRTStationInfoDetailActivity
            // with the marker title.
            station_name_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent MRTStationInfoDetail = new Intent(MainActivity.this, MRTStationInfoDetailActivity.class);
                    MRTStationInfoDetail.putExtra("Title", marker.getTitle());
                    startActivity(MRTStationInfoDetail);

                }
            });
            LinearLayout station_code_layout = infoWindow.findViewById(R.id.station_code_layout);
            station_code_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent MRTStationInfoDetail = new Intent(MainActivity.this, MRTStationInfoDetailActivity.class);
                    MRTStationInfoDetail.putExtra("Title", marker.getTitle());
                    startActivity(MRTStationInfoDetail);

                }
            });
            TextView txt_station_code1 = infoWindow.findViewById(R.id.station_code);

            TextView txt_station_code2 = infoWindow.findViewById(R.id.station_code2);
            TextView txt_station_code3 = infoWindow.findViewById(R.id.station_code3);
            // The snippet holds one or more comma-separated station codes. "AB1,CD2" gives two
            // badges, each with the background Helpers returns for its code.
            String[] code_tmp = marker.getSnippet().split(",");
            // More than three codes match no case, so the second and third badges keep their
            // layout visibility and text.
            switch (code_tmp.length) {
                case 1:
                    txt_station_code1.setText(code_tmp[0]);
                    txt_station_code1.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[0]));
                    txt_station_code2.setVisibility(View.GONE);
                    txt_station_code3.setVisibility(View.GONE);
                    break;
                case 2:
                    txt_station_code1.setText(code_tmp[0]);
                    txt_station_code2.setText(code_tmp[1]);
                    txt_station_code1.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[0]));
                    txt_station_code2.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[1]));
                    txt_station_code2.setVisibility(View.VISIBLE);
                    txt_station_code3.setVisibility(View.GONE);
                    break;
                case 3:
                    txt_station_code1.setText(code_tmp[0]);
                    txt_station_code2.setText(code_tmp[1]);
                    txt_station_code3.setText(code_tmp[2]);
                    txt_station_code1.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[0]));
                    txt_station_code2.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[1]));
                    txt_station_code3.setBackgroundResource(Helpers.getBackgroundImageForLine(code_tmp[2]));
                    txt_station_code2.setVisibility(View.VISIBLE);
                    txt_station_code3.setVisibility(View.VISIBLE);
                    break;
            }


            TextView txt_station_name = infoWindow.findViewById(R.id.station_name);
            txt_station_name.setText(marker.getTitle());


            final ImageView fav_btn2 = infoWindow.findViewById(R.id.fav_btn);
            fav_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryHelper.logEvent("Dialog Save MRT button Clicked", null, false);

                    // MRT favourites are keyed by the station title, while bus favourites use the
                    // stop id from the snippet.
                    if (FavouriteHelper.getInstance(getApplicationContext()).checkMrtStation(marker.getTitle())) {
                        FavouriteHelper.getInstance(getApplicationContext()).deleteMrtStation(marker.getTitle());
                        fav_btn2.setImageResource(R.mipmap.ic_save);
                    } else {
                        Map<String, String> article = new HashMap<>();
                        article.put("station", "" + marker.getTitle());
                        FlurryHelper.logEvent("favourite button Clicked", article, false);

                        FavouriteHelper.getInstance(getApplicationContext()).saveMrtStations(marker.getTitle());
                        fav_btn2.setImageResource(R.mipmap.ic_save_ro);
                    }
                    RxBus.publish("favourite_event");

                }
            });
            // The starting icon is set after the listener is attached; both read the same
            // FavouriteHelper check.
            if (FavouriteHelper.getInstance(getApplicationContext()).checkMrtStation(marker.getTitle())) {
                fav_btn2.setImageResource(R.mipmap.ic_save_ro);
            } else {
                fav_btn2.setImageResource(R.mipmap.ic_save);
            }
            ImageView go_btn = infoWindow.findViewById(R.id.go_btn);
            go_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryHelper.logEvent("Dialog Go MRT button Clicked", null, false);
                    infoWindow.dismiss();
                    // The lookup uses the whole snippet, which for a station with several codes
                    // contains all of them separated by commas.
                    TrainStation trainStation = DataManager.getTrainStationByCode(marker.getSnippet());
                    if (trainStation != null) {
                        pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        editor = pref.edit();
                        editor.putString("origin", "Current location");
                        editor.putString("destination", trainStation.getName());
                        editor.putString("destinationLat", String.valueOf(trainStation.getLat()));
                        editor.putString("destinationLng", String.valueOf(trainStation.getLng()));
                        editor.putString("destinationType", "mrt");
                        editor.commit();

                        Map<String, String> article = new HashMap<>();
                        article.put("destination", "" + trainStation.getName());
                        FlurryHelper.logEvent("Dialog Go button Clicked", article, false);

                        Intent intent = new Intent(MainActivity.this, RouteActivity.class);
                        startActivity(intent);
                    }
                }
            });
            listViewMrt = infoWindow.findViewById(R.id.train_arrival_time_listView);
            // A new adapter is built over the shared map for this station title and starts as not
            // received. MyBackgroundAsyncTask marks it received when a parse finishes.
            if (mapTrainArr != null) {
                trainArrivalTimeAdapter = new TrainArrivalTimeAdapter(mapTrainArr, marker.getTitle(), getApplicationContext());
                trainArrivalTimeAdapter.setIsDataReceived(false);
                listViewMrt.setAdapter(trainArrivalTimeAdapter);
            }

            Map<String, String> article = new HashMap<>();
            article.put("station", marker.getTitle());
            FlurryHelper.logEvent("Show MRT Dialog", article, false);

            final ImageView imgCrowdStatus = infoWindow.findViewById(R.id.imgCrowdStatus);
            WSHelper wsHelper = new WSHelper("EachCrowdStatus");
            // Builds a mipmap name from each result's status; status "2" looks up crowd_status2.
            // Every result overwrites the image, so the last one decides what is shown.
            wsHelper.getEachStationCrowdStatus(new WSListener(getApplicationContext()) {
                @Override
                public void onEachStationCrowdStatusReceived(JSONObject response, String mrtStation) {
                    super.onEachStationCrowdStatusReceived(response, mrtStation);
                    Log.e("Crowd", mrtStation + " >> " + response.toString());
                    try {
                        JSONArray results = response.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject itemObj = results.getJSONObject(i);
                            String status = itemObj.getString("status");
                            int resourceId = getApplicationContext().getResources()
                                    .getIdentifier("crowd_status" + status, "mipmap", getApplicationContext().getPackageName());
                            imgCrowdStatus.setVisibility(View.VISIBLE);
                            imgCrowdStatus.setImageResource(resourceId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onWSError(String message, String url, String methodName, String tag) {
                    super.onWSError(message, url, methodName, tag);
                    Log.e("Crowd", "Error >> " + message);
                }
            }, marker.getTitle(), false);

            final ImageView imgLiftStatus = infoWindow.findViewById(R.id.imgLiftStatus);
            wsHelper = new WSHelper("LiftStatusOfStations");
            // The lift icon shows when a result has non-empty details. Each result overwrites the
            // visibility, so the last result decides it.
            wsHelper.getLiftStatusOfStation(marker.getTitle(), new WSListener(getApplicationContext()) {
                @Override
                public void onLiftStatusReceived(JSONObject response) {
                    super.onLiftStatusReceived(response);
                    try {
                        JSONArray results = response.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject itemObj = results.getJSONObject(i);
                            String details = itemObj.getString("details");
                            if (details.equalsIgnoreCase("")) {
                                imgLiftStatus.setVisibility(View.GONE);
                            } else {
                                imgLiftStatus.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onWSError(String message, String url, String methodName, String tag) {
                    super.onWSError(message, url, methodName, tag);
                    Log.e("Crowd", "Error >> " + message);
                }
            });

        }


        // Shifts the camera so the marker ends up offset from centre. With the marker at screen
        // point (500, 800), dx 0 and dy 200, the target is (500, 1000). Centring on that target
        // puts the marker 200 px above the middle of the screen.
        dx = getResources().getDimensionPixelSize(R.dimen.map_dx);
        dy = getResources().getDimensionPixelSize(R.dimen.map_dy);
        Projection proj = mMap.getProjection();
        Point markerPoint = proj.toScreenLocation(marker.getPosition());
        Point targetPoint = new Point(markerPoint.x + dx, markerPoint.y + dy);
        LatLng targetLatLng = proj.fromScreenLocation(targetPoint);
        mMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng));

        // The dialog is shown only after the camera animation has been started.
        infoWindow.show();

    }


    /**
     * Both receivers were registered in onResume and are removed only here. The arrivals task is
     * cancelled and the event subscription disposed, so neither reaches this activity after it
     * is gone.
     */
    @Override
    protected void onDestroy() {
        // Unregisters both receivers unconditionally, since onResume always runs before onDestroy
        // and registers them.
        unregisterReceiver(brInternet);
        unregisterReceiver(brGPS);

        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        if (rxSubscription != null) {
            rxSubscription.dispose();
        }
        super.onDestroy();
        // Asks the runtime for a garbage collection after teardown; the JVM may ignore the
        // request.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the camera and the last fix only once the map exists, so a save before onMapReady
        // stores neither.
        if (mMap != null) {
            outState.putParcelable("camera_position", mMap.getCameraPosition());
            outState.putParcelable("location", mLastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One subscription for the activity's life: it also hears screens opened over this one,
        // and is disposed in onDestroy.
        if (rxSubscription == null) rxSubscription = RxBus.subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // "current_location" from any publisher triggers the same reconnect-and-clear
                // refresh as the location button, but skips its network and location-service
                // checks.
                if (o instanceof String && ((String) o).equalsIgnoreCase("current_location")) {
                    if (mGoogleApiClient != null) {
                        if (mMap != null) {
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient.connect();
                            mMap.clear();
                        }
                    }
                }
            }
        });
    }
    /**
     * Registers the connectivity receiver once. The null check keeps repeated onResume calls from
     * registering a second receiver.
     */
    private void checkInternetConnection() {
        if (brInternet == null) {
            brInternet = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (isPause) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action.matches(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        Bundle extras = intent.getExtras();
                        // The receiver reads the NetworkInfo extra that comes with the
                        // CONNECTIVITY_ACTION broadcast.
                        NetworkInfo info = extras.getParcelable("networkInfo");
                        NetworkInfo.State state = info.getState();
                        // When connected, it refreshes location and the journey page and closes
                        // the internet alert. Any other state logs the event and opens a new
                        // internet alert.
                        if (state == NetworkInfo.State.CONNECTED) {
                            FlurryHelper.logEvent("Data turn on", null, false);
                            onMyLocationClicked();
                            RxBus.publish("reload_journeyfragment_event");
                            if (internetAlert != null) {
                                internetAlert.dismiss();
                            }
                        } else {
                            FlurryHelper.logEvent("Data turn off", null, false);
                            showInternetErrorDialog();
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(brInternet, intentFilter);
        }
    }

    /**
     * Registers the location-provider receiver once, with the same null guard as
     * checkInternetConnection.
     */
    private void checkGPS() {
        if (brGPS == null) {
            brGPS = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (isPause) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        // Helpers decides whether location is on. When it is off, the GPS dialog
                        // appears. When it is back on, location and the journey page refresh and
                        // the last GPS alert closes.
                        if (!Helpers.isLocationServiceOn(MainActivity.this)) {
                            showGPSErrorDialog();
                            FlurryHelper.logEvent("GPS turn off", null, false);
                        } else {
                            FlurryHelper.logEvent("GPS turn on", null, false);
                            onMyLocationClicked();
                            RxBus.publish("reload_journeyfragment_event");
                            if (gpsAlert != null) {
                                gpsAlert.dismiss();
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilterGPS = new IntentFilter();
            intentFilterGPS.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(brGPS, intentFilterGPS);
        }
    }


    private void checkForCrashes() {
    }

    private void checkForUpdates() {
    }

    /**
     * Checks the row, closes the drawer, and runs the action 300 ms later, after the close has
     * started. The runnable reads mCurrentSelectedPosition when it runs. So tapping row 1 and then
     * row 3 within 300 ms makes both runnables act on row 3.
     */
    public void selectItem(int position){
        mCurrentSelectedPosition = position;

        if (listNavigation != null) {
            listNavigation.setItemChecked(mCurrentSelectedPosition, true);
        }
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onNavigationDrawerItemSelected(mCurrentSelectedPosition);
            }
        }, 300);
    }

    /**
     * Builds and shows a new alert on each call. Ok opens the system settings screen, and Cancel
     * only dismisses the alert.
     */
    private void showInternetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Alert");
        builder.setMessage(R.string.internet_error_msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(settingsIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        internetAlert = builder.create();
        internetAlert.show();
    }

    /**
     * Same as the internet alert, but Ok opens the location source settings screen.
     */
    private void showGPSErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Alert");
        builder.setMessage(R.string.location_error_msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        gpsAlert = builder.create();
        gpsAlert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates only while connected, and marks the activity paused so the
        // receivers ignore broadcasts until onResume.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        isPause = true;
    }

    /**
     * Handles only request code 99, the location request from checkLocationPermission. When it is
     * granted, the client is built if it does not exist yet. When it is denied, the client is
     * still built and a toast is shown; onConnected then requests no updates, because the
     * permission check there fails.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 99) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && mGoogleApiClient == null) {
                Log.e("GoogleApiClient", "build");
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
            Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without loaded bus stop data go back to the splash screen
        if (DataManager.busStopList == null) {
            // finish() does not return from onResume, so the checks and receiver registration
            // below still run for this finishing instance.
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        // Cleared before the receivers are registered, so broadcasts from now on are handled.
        isPause = false;
        checkForCrashes();
        checkInternetConnection();
        checkGPS();
        askNotificationPermission();
    }

    /**
     * Called on every resume, so FCM registration repeats each time notifications are allowed. On
     * API 33 and above, the rationale case does nothing and the permission is not requested.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerFCM();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // FCM SDK (and your app) can post notifications.
            registerFCM();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

        } else {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Handles the disruption reply for alert_btn by opening the disruption dialog with the first
     * message.
     */
    private class ImplWSListener extends WSListener {
        public ImplWSListener(Context context) {
            super(context);
        }

        @Override
        public void onTrainDisruption(String response) {

            super.onTrainDisruption(response);
            if (response != null) {
                try {
                    JSONObject resultJson;
                    String message;
                    resultJson = new JSONObject(response);
                    // Only the first result's message is shown. An empty results array makes
                    // getJSONObject(0) throw JSONException, which is caught, so no dialog opens.
                    message = resultJson.getJSONArray("results").getJSONObject(0).getString("message");
                    showTrainDisruptionDialog(message, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            super.onWSError(message, url, methodName, tag);
            Log.e("MainActivity", "onWSError = " + tag);
        }
    }

    /**
     * Shows a full-width disruption dialog with the message. The raw reply goes to
     * TrainDisruptionActivity when more info is tapped. A dialog still showing is dismissed first.
     */
    private void showTrainDisruptionDialog(String message, final String result) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout;
        layout = inflater
                .inflate(R.layout.dialog_traindisruption, null, false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window;
        window = dialog.getWindow();
        // Copies the current window attributes so only the width and height change: full width,
        // content height.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(message);
        ImageView imgCross = dialog.findViewById(R.id.imgCross);
        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button moreInfoBtn;
        moreInfoBtn = dialog.findViewById(R.id.btnMoreInfo);
        // Passes the raw JSON reply, not just the message, under
        // Constants.RESULT_TRAIN_DISRUPTION.
        moreInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                intent = new Intent(MainActivity.this, TrainDisruptionActivity.class);
                intent.putExtra(Constants.RESULT_TRAIN_DISRUPTION, result);
                startActivity(intent);
            }
        });

        dialog.show();

    }
}
