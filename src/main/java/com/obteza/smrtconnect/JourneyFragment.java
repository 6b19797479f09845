/*
 * Builds the journey screen: saved home and work shortcuts, a route-planning button, and three
 * favourite lists for bus stops, train stations and single bus services, each with live arrival
 * times. onCreateView reads the favourite ids from FavouriteHelper, then the three add…List
 * builders turn them into adapters over HashMaps. The web-service listeners later fill those maps
 * and push them back into the adapters. The shortcuts and the plan button leave origin and
 * destination keys in the default SharedPreferences before they start another activity. An RxBus
 * subscription rebuilds the lists, refreshes the address labels, or resizes the scroll area when
 * the sliding panel moves.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obteza.smrtconnect.Helpers.Adapters.FavouriteBusAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.FavouriteBusStopAdapter;
import com.obteza.smrtconnect.Helpers.Adapters.FavouriteStationAdapter;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusRoute;
import com.obteza.smrtconnect.Helpers.DataHelpers.BusStop;
import com.obteza.smrtconnect.Helpers.DataHelpers.DataManager;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainArrival;
import com.obteza.smrtconnect.Helpers.DataHelpers.TrainStation;
import com.obteza.smrtconnect.Helpers.ExpandableListInScrollHelper;
import com.obteza.smrtconnect.Helpers.FavouriteHelper;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.fonts.FontsManager;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;
import com.obteza.smrtconnect.JourneyPlanning.RouteActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.smrt.smrtconnect.R;

import timber.log.Timber;

/**
 * The fields below are shared between onCreateView, the list builders and the inner listener
 * classes. The builders replace the maps and adapters on each rebuild, and the listeners then
 * write into whichever map and adapter the fields hold at that moment.
 */
public class JourneyFragment extends Fragment {

    /**
     * Outer scroll container for the whole screen. Its height is set in code: a third of the
     * display at first and when the panel is anchored, or wrap-content when the panel is expanded
     * or dragging.
     */
    ScrollView scroll;

    /**
     * Favourite bus stop ids from FavouriteHelper. addBusStopList matches each one against
     * DataManager.busStopList by getBusStopId().
     */
    ArrayList bus_stop_id_list;
    /**
     * Expandable list of favourite bus stops. Expanding a group fetches arrivals for that stop.
     */
    ExpandableListView bus_stop_list;
    /**
     * Rebuilt on every addBusStopList call. The edit button and AlarmListener both reach the
     * adapter through this field.
     */
    FavouriteBusStopAdapter favouriteBusStopAdapter;
    /**
     * Bus stop id → list of BusRoute serving that stop, filled once per rebuild from DataManager.
     */
    HashMap mapBuses;
    /**
     * Arrivals per favourite stop, keyed "<stop id>,<service_num>". It starts empty on each
     * rebuild and AlarmListener fills it.
     */
    HashMap mapBusArr;

    /**
     * Favourite station names. addStationList matches them against TrainStation.getName(), not
     * against codes.
     */
    ArrayList station_id_list;
    ExpandableListView station_list;
    /**
     * One entry per station code. A station whose code holds several comma-separated codes appears
     * once per code.
     */
    ArrayList stationList;
    /**
     * Train arrivals keyed by platform_ID, or by "<destination>,<platform_ID>" for the cases
     * AlarmListener singles out.
     */
    HashMap mapTrainArr;
    /**
     * Rebuilt on every addStationList call. The crowd and train listeners push their data into
     * whatever adapter this field holds.
     */
    FavouriteStationAdapter favouriteStationAdapter;
    /**
     * Station code → crowd status string from the crowd service. It stays null until the first
     * response arrives.
     */
    private HashMap mapCrowd;

    /**
     * Each element is a String[] whose index 0 is the bus stop code and index 1 is the service
     * number.
     */
    ArrayList busRoutes;
    ListView bus_list;
    /**
     * Rebuilt by addBusList. BusArrivalListener passes the updated mapBusArrForEach to it.
     */
    FavouriteBusAdapter favouriteBusAdapter;
    /**
     * Arrivals for favourite buses keyed "<bus stop>,<service number>".
     */
    HashMap mapBusArrForEach;

    /**
     * The text of each edit button, "Edit" or "Done", is the only record of whether its list is in
     * delete mode. The click handlers branch on that text.
     */
    Button btn_edit_mrt, btn_edit_bus_stop, btn_edit_bus;

    FrameLayout fragment_favourite_bus_stop, fragment_favourite_station, fragment_favourite_bus;

    LinearLayout default_message_busstop, default_message_station, default_message_bus;


    TextView tvHome;
    TextView tvWork;

    /**
     * Default SharedPreferences of the application context. It holds the origin, destination,
     * location, edit and position keys written on this screen.
     */
    SharedPreferences pref;
    /**
     * Shared editor field. Each handler assigns a fresh pref.edit() before writing and then
     * commits synchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Reused for the activities started from the plan button, the shortcuts and the popup menus.
     */
    Intent intent;
    /**
     * Subscription made in onStart and disposed only in onDestroy. Keeping it non-null stops
     * onStart from subscribing a second time.
     */
    private Disposable rxSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context so the preferences do not hold on to the activity. This
        // needs the fragment to be attached when onCreate runs.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    /**
     * Private class to populate station crowd data
     */
    private class StationCrowdStatusListener extends WSListener {

        /**
         * Forwards the context to WSListener. Only onStationCrowdStatusReceived is overridden
         * here.
         */
        public StationCrowdStatusListener(Context context) {
            super(context);
        }

        @Override
        public void onStationCrowdStatusReceived(JSONObject jsonObject) {
            // The superclass handler runs first, then the crowd map is rebuilt from scratch.
            super.onStationCrowdStatusReceived(jsonObject);

            // A new map replaces the old one, so an adapter that still holds the previous map
            // keeps the old data unless updateCrowdData is called.
            mapCrowd = new HashMap();
            try {
                // Each row of "results" gives a station "code" and its "status". For example
                // {"code":"A1","status":"x"} stores A1 → x. A later row with the same code
                // overwrites the earlier one.
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject objLines = results.getJSONObject(i);
                    mapCrowd.put(objLines.getString("code"), objLines.getString("status"));
                }


                // If the station adapter already exists it gets the new map. If not, the request
                // is sent again with a fresh listener. mapCrowd is kept either way, so
                // addStationList can pass it into the adapter it builds.
                if (favouriteStationAdapter != null)
                    favouriteStationAdapter.updateCrowdData(mapCrowd);
                else
                    new WSHelper("StationCrowdStatus").getStationCrowdStatus(new StationCrowdStatusListener(getActivity().getApplicationContext()), false);

            } catch (JSONException e) {
                // A missing key or a badly formed row ends the loop. The rows parsed so far stay
                // in mapCrowd, but no adapter update happens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the home and work labels from FavouriteHelper. It is called at the end of view setup,
     * after a removal from a popup menu, and on "update_home_work_event".
     */
    private void prepareHomeAndWorkAddressShow() {
        // A label is shown only when a location is saved. The text is element 0 of the first
        // String[] that FavouriteHelper returns.
        if (FavouriteHelper.getInstance(getContext()).checkHome()) {
            tvHome.setVisibility(View.VISIBLE);
            List<String[]> list = FavouriteHelper.getInstance(getContext()).getHomeLocation();
            // list.get(0)[0] assumes checkHome() being true means the list has at least one entry
            // with at least one element.
            tvHome.setText(list.get(0)[0]);
        } else {
            tvHome.setVisibility(View.GONE);
        }
        if (FavouriteHelper.getInstance(getContext()).checkWork()) {
            tvWork.setVisibility(View.VISIBLE);
            List<String[]> list = FavouriteHelper.getInstance(getContext()).getWorkLocation();
            tvWork.setText(list.get(0)[0]);
        } else {
            tvWork.setVisibility(View.GONE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Logs a page view under the fragment's class name each time the view is created.
        FlurryHelper.logPageViews(getClass().getName());

        // Inflated with attachToRoot false. The fragment manager adds the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.fragment_journey, container, false);
        bus_stop_list = (ExpandableListView) view.findViewById(R.id.saved_bus_stop_listView);
        station_list = (ExpandableListView) view.findViewById(R.id.saved_station_listView);
        bus_list = (ListView) view.findViewById(R.id.saved_bus_listView);

        fragment_favourite_bus_stop = view.findViewById(R.id.fragment_favourite_bus_stop);
        default_message_busstop = view.findViewById(R.id.default_message_busstop);
        // The three empty-state messages start hidden. The add…List calls below show them again
        // when a list is empty.
        default_message_busstop.setVisibility(View.GONE);

        fragment_favourite_station = view.findViewById(R.id.fragment_favourite_station);
        default_message_station = view.findViewById(R.id.default_message_station);
        default_message_station.setVisibility(View.GONE);

        fragment_favourite_bus = view.findViewById(R.id.fragment_favourite_bus);
        default_message_bus = view.findViewById(R.id.default_message_bus);
        default_message_bus.setVisibility(View.GONE);

        btn_edit_bus_stop = view.findViewById(R.id.btn_edit_bus_stop);
        btn_edit_mrt = view.findViewById(R.id.btn_edit_mrt);
        btn_edit_bus = view.findViewById(R.id.btn_edit_bus);

        bus_stop_id_list = new ArrayList();
        // The empty list created above is replaced at once by FavouriteHelper's list.
        // addBusStopList must run after this assignment because it reads the field.
        bus_stop_id_list = FavouriteHelper.getInstance(view.getContext()).getBusStops();
        addBusStopList();

        station_id_list = new ArrayList();
        station_id_list = FavouriteHelper.getInstance(view.getContext()).getMrtStations();
        addStationList();

        // Route favourites come through the application context, unlike the two calls above. Each
        // element is read later as a String[] of stop code then service number.
        busRoutes = new ArrayList();
        busRoutes = FavouriteHelper.getInstance(getActivity().getApplicationContext()).getBusRoutes();
        addBusList();

        // The scroll view is looked up after the list builders have run. Its height is set in
        // onViewCreated and by panel events.
        scroll = (ScrollView)

                view.findViewById(R.id.scrollView);
        // Lets the scroll view take focus ahead of its children. The group click handlers rely on
        // this when they call requestChildFocus to bring a tapped list into view.
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);


        final LinearLayout btnGo = (LinearLayout) view.findViewById(R.id.btn_go);
        // Plan button: clears any destination, sets the origin to "Current location", commits,
        // then opens RouteActivity.
        btnGo.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         FlurryHelper.logEvent("Plan My Journey button Clicked", null, false);
                                         // commit() writes synchronously, so the values are stored
                                         // before startActivity runs.
                                         editor = pref.edit();
                                         editor.putString("origin", "Current location");
                                         editor.putString("destination", "");
                                         editor.commit();
                                         intent = new Intent(getActivity(), RouteActivity.class);
                                         startActivity(intent);
                                     }
                                 }

        );
        // The labels are found here but filled only by the prepareHomeAndWorkAddressShow call
        // further down, after all listeners are set.
        tvHome = (TextView)

                view.findViewById(R.id.tvHome);
        tvWork = (TextView)

                view.findViewById(R.id.tvWork);
        LinearLayout btnHome = (LinearLayout) view.findViewById(R.id.llHome);
        // Home shortcut. With no home saved it opens SaveLocationActivity in add mode. Otherwise
        // it routes from the current location to the saved home.
        btnHome.setOnClickListener(new View.OnClickListener()

                                   {
                                       @Override
                                       public void onClick(View v) {
                                           FlurryHelper.logEvent("Home button Clicked", null, false);
                                           // "edit" is written as the string "false" rather than a
                                           // boolean, and the popup menu's edit entry writes
                                           // "true" under the same key.
                                           if (!FavouriteHelper.getInstance(getContext()).checkHome()) {

                                               editor = pref.edit();
                                               editor.putString("location", "Home");
                                               editor.putString("edit", "false");
                                               editor.commit();
                                               intent = new Intent(getActivity(), SaveLocationActivity.class);
                                               startActivity(intent);

                                           } else {
                                               // The first saved home entry is read as [name, lat,
                                               // lng, type], and indices 0–3 are copied into the
                                               // matching destination keys.
                                               List<String[]> list = FavouriteHelper.getInstance(getContext()).getHomeLocation();
                                               String[] str = list.get(0);

                                               editor = pref.edit();
                                               editor.putString("origin", "Current location");
                                               editor.putString("destination", str[0]);
                                               editor.putString("destinationLat", str[1]);
                                               editor.putString("destinationLng", str[2]);
                                               editor.putString("destinationType", str[3]);
                                               editor.commit();

                                               // Raw HashMap for the analytics parameters. The
                                               // destination is turned into a String by
                                               // concatenating it with "".
                                               HashMap event = new HashMap();
                                               event.put("destination", "" + str[0]);
                                               FlurryHelper.logEvent("Dialog Go button Clicked", event, false);

                                               // A local Intent hides the intent field here, and
                                               // the start goes through getActivity(), which must
                                               // be non-null when the click arrives.
                                               Intent intent = new Intent(getActivity(), RouteActivity.class);
                                               getActivity().startActivity(intent);
                                           }
                                       }
                                   }

        );
        // Edit icon for home. With a saved home it opens a popup to edit or remove it. Without one
        // it behaves like the add branch of the home shortcut.
        final ImageButton imgButtonHome = (ImageButton) view.findViewById(R.id.edit_home);
        imgButtonHome.setOnClickListener(new View.OnClickListener()

                                         {
                                             @Override
                                             public void onClick(View v) {
                                                 // The saved entry is read before the popup opens. A
                                                 // later "Remove Home" tap deletes exactly these four
                                                 // values.
                                                 if (FavouriteHelper.getInstance(getContext()).checkHome()) {
                                                     final List<String[]> list = FavouriteHelper.getInstance(getContext()).getHomeLocation();
                                                     final String[] str = list.get(0);

                                                     // The popup is anchored to the tapped icon, v.
                                                     PopupMenu popup = new PopupMenu(getContext(), v);
                                                     //Inflating the Popup using xml file
                                                     popup.getMenuInflater().inflate(R.menu.popup_menu_home, popup.getMenu());

                                                     // The popup is shown before its listener is set. No
                                                     // item can be tapped until this handler returns, so
                                                     // no tap is lost.
                                                     popup.show();
                                                     //registering popup with OnMenuItemClickListener
                                                     popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                                         public boolean onMenuItemClick(MenuItem item) {
                                                             String item_str = item.getTitle().toString();
                                                             String event = "";
                                                             // The menu item is chosen by its title text, so the
                                                             // titles in popup_menu_home must read exactly "Edit
                                                             // Home" and "Remove Home".
                                                             switch (item_str) {
                                                                 case "Edit Home":

                                                                     event = "Edit Home Clicked";
                                                                     editor = pref.edit();
                                                                     editor.putString("location", "Home");
                                                                     editor.putString("edit", "true");
                                                                     editor.commit();
                                                                     intent = new Intent(getActivity(), SaveLocationActivity.class);
                                                                     startActivity(intent);

                                                                     break;
                                                                 case "Remove Home":

                                                                     event = "Remove Home Clicked";
                                                                     // Deletes the entry that matches all four strings,
                                                                     // then refreshes the labels so the home label hides
                                                                     // once none is saved.
                                                                     FavouriteHelper.getInstance(getContext()).deleteHome(str[0], str[1], str[2], str[3]);
                                                                     Toast.makeText(getContext(), "Removed home location", Toast.LENGTH_SHORT).show();
                                                                     prepareHomeAndWorkAddressShow();

                                                                     break;
                                                                 // Any other title returns at once without logging an
                                                                 // event.
                                                                 default:
                                                                     return true;
                                                             }

                                                             // Reached only after a matched case has set event to
                                                             // a non-empty name.
                                                             FlurryHelper.logEvent(event, null, false);
                                                             return true;
                                                         }
                                                     });


                                                 } else {

                                                     editor = pref.edit();
                                                     editor.putString("location", "Home");
                                                     editor.putString("edit", "false");
                                                     editor.commit();
                                                     intent = new Intent(getActivity(), SaveLocationActivity.class);
                                                     startActivity(intent);

                                                 }
                                             }
                                         }

        );


        // Work shortcut. It follows the home shortcut above, using checkWork, getWorkLocation and
        // the "Work" location value.
        LinearLayout btnWork = (LinearLayout) view.findViewById(R.id.llWork);
        btnWork.setOnClickListener(new View.OnClickListener()

                                   {
                                       @Override
                                       public void onClick(View v) {
                                           FlurryHelper.logEvent("Work button Clicked", null, false);
                                           // With no saved work location, SaveLocationActivity
                                           // opens in add mode for "Work".
                                           if (!FavouriteHelper.getInstance(getContext()).checkWork()) {

                                               editor = pref.edit();
                                               editor.putString("location", "Work");
                                               editor.putString("edit", "false");
                                               editor.commit();
                                               intent = new Intent(getActivity(), SaveLocationActivity.class);
                                               startActivity(intent);

                                           } else {
                                               // The first saved work entry gives the destination
                                               // name, latitude, longitude and type at indices 0–3.
                                               List<String[]> list = FavouriteHelper.getInstance(getContext()).getWorkLocation();
                                               String[] str = list.get(0);

                                               editor = pref.edit();
                                               editor.putString("origin", "Current location");
                                               editor.putString("destination", str[0]);
                                               editor.putString("destinationLat", str[1]);
                                               editor.putString("destinationLng", str[2]);
                                               editor.putString("destinationType", str[3]);
                                               editor.commit();

                                               HashMap event = new HashMap();
                                               event.put("destination", "" + str[0]);
                                               FlurryHelper.logEvent("Dialog Go button Clicked", event, false);

                                               Intent intent = new Intent(getActivity(), RouteActivity.class);
                                               getActivity().startActivity(intent);

                                           }
                                       }
                                   }

        );
        final ImageButton imgButtonWork = (ImageButton) view.findViewById(R.id.edit_work);
        // Edit icon for work. It offers "Edit Work" and "Remove Work" through popup_menu_work, or
        // starts the add flow when nothing is saved.
        imgButtonWork.setOnClickListener(new View.OnClickListener()

                                         {
                                             @Override
                                             public void onClick(View v) {
                                                 // The work entry is captured before the popup
                                                 // appears, so removal deletes the entry that was
                                                 // current when the icon was tapped.
                                                 if (FavouriteHelper.getInstance(getContext()).checkWork()) {
                                                     final List<String[]> list = FavouriteHelper.getInstance(getContext()).getWorkLocation();
                                                     final String[] str = list.get(0);

                                                     // Uses the same ordering as the home popup: inflate,
                                                     // show, then attach the listener.
                                                     PopupMenu popup = new PopupMenu(getContext(), v);
                                                     //Inflating the Popup using xml file
                                                     popup.getMenuInflater().inflate(R.menu.popup_menu_work, popup.getMenu());

                                                     popup.show();
                                                     //registering popup with OnMenuItemClickListener
                                                     popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                                         public boolean onMenuItemClick(MenuItem item) {
                                                             String item_str = item.getTitle().toString();
                                                             String event = "";
                                                             // Matches exact title strings. A title that matches
                                                             // neither case returns true with no action.
                                                             switch (item_str) {
                                                                 case "Edit Work":

                                                                     event = "Edit Work Clicked";
                                                                     editor = pref.edit();
                                                                     editor.putString("location", "Work");
                                                                     editor.putString("edit", "true");
                                                                     editor.commit();
                                                                     intent = new Intent(getActivity(), SaveLocationActivity.class);
                                                                     startActivity(intent);

                                                                     break;
                                                                 case "Remove Work":

                                                                     event = "Remove Work Clicked";
                                                                     // Deletes the four captured strings, shows a toast,
                                                                     // and re-runs the label refresh.
                                                                     FavouriteHelper.getInstance(getContext()).deleteWork(str[0], str[1], str[2], str[3]);
                                                                     Toast.makeText(getContext(), "Removed work location", Toast.LENGTH_SHORT).show();
                                                                     prepareHomeAndWorkAddressShow();

                                                                     break;
                                                                 default:
                                                                     return true;
                                                             }

                                                             FlurryHelper.logEvent(event, null, false);

                                                             return true;
                                                         }
                                                     });


                                                 } else {
                                                     editor = pref.edit();
                                                     editor.putString("location", "Work");
                                                     editor.putString("edit", "false");
                                                     editor.commit();
                                                     intent = new Intent(getActivity(), SaveLocationActivity.class);
                                                     startActivity(intent);

                                                 }
                                             }
                                         }

        );

        // Runs after tvHome and tvWork are assigned above. Calling it earlier would dereference
        // null labels.
        prepareHomeAndWorkAddressShow();


        // Toggles delete mode for favourite bus stops. "Edit" turns delete buttons on; "Done"
        // re-reads the favourites and turns them off.
        btn_edit_bus_stop.setOnClickListener(new View.OnClickListener()

                                             {
                                                 @Override
                                                 public void onClick(View v) {

                                                     // The label is compared without regard to case, so
                                                     // the button's text is its state.
                                                     String btn_str = btn_edit_bus_stop.getText().toString();

                                                     if (btn_str.equalsIgnoreCase("Edit")) {
                                                         FlurryHelper.logEvent("Edit BusStop button Clicked", null, false);
                                                         // favouriteBusStopAdapter is non-null only if
                                                         // addBusStopList built it, which happens only when
                                                         // the favourite list was non-empty.
                                                         favouriteBusStopAdapter.show_delete_btn(Boolean.TRUE);
                                                         btn_edit_bus_stop.setText("Done");
                                                         btn_edit_bus_stop.setTextColor(getResources().getColor(R.color.action_Done));
                                                     } else {


                                                         // After deletions, FavouriteHelper is read again so
                                                         // an emptied list can switch to the empty message.
                                                         if (btn_edit_bus_stop.getText().toString().equalsIgnoreCase("Done")) {

                                                             // The field is replaced, but the adapter is not
                                                             // rebuilt here. Only the height and collapse state
                                                             // are refreshed.
                                                             bus_stop_id_list = FavouriteHelper.getInstance(view.getContext()).getBusStops();
                                                             // The && evaluates size() first, so the list must
                                                             // already be non-null when this runs.
                                                             if (bus_stop_id_list.size() > 0 && bus_stop_id_list != null) {
                                                                 // Recalculates the list height for all groups
                                                                 // collapsed, then collapses each index up to the new
                                                                 // favourite count.
                                                                 ExpandableListInScrollHelper.getCollapsedListViewSize(bus_stop_list);
                                                                 for (int i = 0; i < bus_stop_id_list.size(); i++) {
                                                                     bus_stop_list.collapseGroup(i);
                                                                 }
                                                             } else {
                                                                 // With no favourites left, the edit button is hidden
                                                                 // (GONE) and the empty message replaces the list.
                                                                 btn_edit_bus_stop.setVisibility(View.GONE);
                                                                 default_message_busstop.setVisibility(View.VISIBLE);
                                                                 bus_stop_list.setVisibility(View.GONE);
                                                             }

                                                             // The adapter is handed Boolean.FALSE to leave
                                                             // delete mode, and the button goes back to "Edit" in
                                                             // the normal action colour.
                                                             favouriteBusStopAdapter.hide_delete_btn(Boolean.FALSE);
                                                             btn_edit_bus_stop.setText("Edit");
                                                             btn_edit_bus_stop.setTextColor(getResources().getColor(R.color.action));
                                                         }
                                                     }


                                                 }
                                             }

        );

        // Delete-mode toggle for favourite stations, with the same Edit/Done flow as the bus stop
        // button.
        btn_edit_mrt.setOnClickListener(new View.OnClickListener()

                                        {
                                            @Override
                                            public void onClick(View v) {

                                                String btn_str = btn_edit_mrt.getText().toString();

                                                if (btn_str.equalsIgnoreCase("Edit")) {
                                                    FlurryHelper.logEvent("Edit MRT button Clicked", null, false);
                                                    favouriteStationAdapter.show_delete_btn(Boolean.TRUE);
                                                    btn_edit_mrt.setText("Done");
                                                    btn_edit_mrt.setTextColor(getResources().getColor(R.color.action_Done));
                                                } else {
                                                    if (btn_edit_mrt.getText().toString().equalsIgnoreCase("Done")) {

                                                        // The count used below is the number of favourite
                                                        // station names. A station split into several codes
                                                        // has more groups than names, so only the first
                                                        // groups by index are collapsed.
                                                        station_id_list = FavouriteHelper.getInstance(view.getContext()).getMrtStations();

                                                        // Zero favourites hides the button, the message
                                                        // appears, and the list is hidden.
                                                        if (station_id_list.size() > 0) {
                                                            ExpandableListInScrollHelper.getCollapsedListViewSize(station_list);
                                                            for (int i = 0; i < station_id_list.size(); i++) {
                                                                station_list.collapseGroup(i);
                                                            }
                                                        } else {
                                                            btn_edit_mrt.setVisibility(View.GONE);
                                                            default_message_station.setVisibility(View.VISIBLE);
                                                            station_list.setVisibility(View.GONE);
                                                        }

                                                        favouriteStationAdapter.hide_delete_btn(Boolean.FALSE);
                                                        btn_edit_mrt.setText("Edit");
                                                        btn_edit_mrt.setTextColor(getResources().getColor(R.color.action));
                                                    }
                                                }


                                            }
                                        }

        );

        // Delete-mode toggle for favourite bus services. This is a plain ListView, so "Done" sizes
        // it by measuring its items instead of collapsing groups.
        btn_edit_bus.setOnClickListener(new View.OnClickListener()

                                        {
                                            @Override
                                            public void onClick(View v) {

                                                String btn_str = btn_edit_bus.getText().toString();

                                                if (btn_str.equalsIgnoreCase("Edit")) {
                                                    FlurryHelper.logEvent("Edit Bus button Clicked", null, false);
                                                    favouriteBusAdapter.show_delete_btn(Boolean.TRUE);
                                                    btn_edit_bus.setText("Done");
                                                    btn_edit_bus.setTextColor(getResources().getColor(R.color.action_Done));
                                                } else {
                                                    if (btn_edit_bus.getText().toString().equalsIgnoreCase("Done")) {

                                                        // Re-reads the routes from FavouriteHelper to see
                                                        // whether any remain after the edits.
                                                        busRoutes = FavouriteHelper.getInstance(view.getContext()).getBusRoutes();

                                                        // When routes remain, the list height is recomputed
                                                        // from its rows through
                                                        // setListViewHeightBasedOnItems.
                                                        if (busRoutes.size() > 0) {
                                                            setListViewHeightBasedOnItems(bus_list);
                                                        } else {
                                                            btn_edit_bus.setVisibility(View.GONE);
                                                            default_message_bus.setVisibility(View.VISIBLE);
                                                            bus_list.setVisibility(View.GONE);
                                                        }

                                                        favouriteBusAdapter.hide_delete_btn(Boolean.FALSE);
                                                        btn_edit_bus.setText("Edit");
                                                        btn_edit_bus.setTextColor(getResources().getColor(R.color.action));
                                                    }
                                                }


                                            }
                                        }

        );


        return view;

    }

    /**
     * Subscribes to RxBus once. The subscription stays alive through onStop and onStart cycles
     * until onDestroy disposes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // One subscription for the fragment's life: events from screens opened over this one
        // still arrive, and onDestroy disposes it.
        if (rxSubscription == null) rxSubscription = RxBus.subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Two kinds of event are handled: String commands and
                // SlidingUpPanelLayout.PanelState values. Other objects are ignored.
                if (o instanceof String) {
                    final String event = (String) o;
                    // Both reload events rebuild the three lists from the id lists currently held
                    // in the fields, and reset each edit button to "Edit".
                    if (event.equalsIgnoreCase("favourite_event") || event.equalsIgnoreCase("reload_journeyfragment_event")) {
                        // A null activity means the fragment is detached. The builders call
                        // getActivity(), so they are skipped.
                        if (getActivity() != null) {
                            // The order is stations, routes, then stops. Each builder replaces its
                            // own adapter and maps.
                            addStationList();
                            addBusList();
                            addBusStopList();

                            // Rebuilding drops delete mode in the new adapters, so the button
                            // labels and colours are reset to match.
                            btn_edit_bus.setText("Edit");
                            btn_edit_bus_stop.setText("Edit");
                            btn_edit_mrt.setText("Edit");

                            btn_edit_bus.setTextColor(getResources().getColor(R.color.action));
                            btn_edit_bus_stop.setTextColor(getResources().getColor(R.color.action));
                            btn_edit_mrt.setTextColor(getResources().getColor(R.color.action));
                        }
                    } else if (event.equalsIgnoreCase("update_home_work_event")) {
                        prepareHomeAndWorkAddressShow();
                    }
                } else if (o instanceof SlidingUpPanelLayout.PanelState) {
                    // The state enum is compared with equals, which gives the same result as
                    // identity for enum constants.
                    if (o.equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                        Log.e("RxBus", "anchor");
                        if (getView() == null) {
                            return;
                        }
                        // Integer division. For example, a 2340-pixel display gives 780.
                        int height = getResources().getDisplayMetrics().heightPixels;
                        int thirdScreenHeight = height / 3;

                        // New FrameLayout params replace the old ones, so the scroll view's parent
                        // must be a FrameLayout for this height to apply.
                        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thirdScreenHeight));
                    } else if (o.equals(SlidingUpPanelLayout.PanelState.EXPANDED) || o.equals(SlidingUpPanelLayout.PanelState.DRAGGING)) {
                        // Without a view, scroll may point at a view that no longer exists, so the
                        // resize is skipped.
                        if (getView() == null) {
                            return;
                        }
                        // Wrap-content lets the scroll view grow to fit its content while the
                        // panel is fully open or moving.
                        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        });
    }

    /**
     * Disposes before the superclass teardown, so RxBus events stop reaching this fragment once it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onStart ever ran.
        if (rxSubscription != null) {
            rxSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Runs after onCreateView, so scroll and the other fields are already assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the app's fonts to every text view in the inflated tree.
        FontsManager.changeFonts(view);

        // Starts at the anchored size: one third of the display height in pixels, for example 1920
        // / 3 = 640.
        int height = getResources().getDisplayMetrics().heightPixels;
        int thirdScreenHeight = height / 3;

        // The same FrameLayout params as for the ANCHORED panel event, so the first layout matches
        // the anchored state.
        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thirdScreenHeight));
    }

    /**
     * Method to add bus list to the list view
     */
    public void addBusList() {
        // Builds the favourite bus list when busRoutes has entries; otherwise it shows the empty
        // message. busRoutes must be non-null.
        if (busRoutes.size() > 0) {
            default_message_bus.setVisibility(View.GONE);
            bus_list.setVisibility(View.VISIBLE);
            btn_edit_bus.setVisibility(View.VISIBLE);
            // A new empty arrivals map is shared with the new adapter. Every listener started
            // below writes into this same map.
            mapBusArrForEach = new HashMap();
            // The adapter gets the map reference, so rows show arrivals once BusArrivalListener
            // fills the map and calls changedata.
            favouriteBusAdapter = new FavouriteBusAdapter(busRoutes, mapBusArrForEach, getActivity().getApplicationContext());
            bus_list.setAdapter(favouriteBusAdapter);

            // Sends one arrival request per favourite route. Responses may come back in any order,
            // and each one writes its own key.
            for (int i = 0; i < busRoutes.size(); i++) {
                // Each favourite route is a String array of bus stop code then service number.
                String stopCode = ((String[]) busRoutes.get(i))[0];
                // serviceNo is index 1 of the route array.
                String serviceNo = ((String[]) busRoutes.get(i))[1];

                // The analytics parameters are stored under "bus_no" with the stop code and
                // "bus_stop" with the service number, as the code writes them.
                HashMap params = new HashMap<String, String>();
                params.put("bus_no", "" + stopCode);
                params.put("bus_stop", "" + serviceNo);
                FlurryHelper.logEvent("Arrival Times bus timing click", params, false);

                // The listener receives the stop code and service number in that order. It uses
                // them to build the map key "<stop>,<service>".
                new WSHelper("Bus Arrival").getBusTimingForEachBus(stopCode, serviceNo, new BusArrivalListener(getActivity().getApplicationContext(), stopCode, serviceNo));
            }

            // A Handler created on the calling thread's looper. It runs the height calculation
            // once, 500 ms after the adapter is set.
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    setListViewHeightBasedOnItems(bus_list);
                }
            };
            // The delay means the list keeps its layout height until the posted task runs. The
            // task does not depend on the arrival replies.
            handler.postDelayed(r, 500);

        } else {
            // Empty case: the message is shown, and the edit button is made INVISIBLE so it keeps
            // its layout space.
            default_message_bus.setVisibility(View.VISIBLE);
            bus_list.setVisibility(View.GONE);
            // INVISIBLE here, while the Done handlers use GONE for the same button.
            btn_edit_bus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Method to add bus stops to the expandable list view
     */
    public void addBusStopList() {
        // size() is called before the null test, so bus_stop_id_list must already be non-null
        // here.
        if (bus_stop_id_list.size() > 0 && bus_stop_id_list != null) {
            // Fresh maps for each rebuild. mapBusArr is shared with the new adapter and filled
            // later by AlarmListener.
            mapBuses = new HashMap();
            mapBusArr = new HashMap();
            default_message_busstop.setVisibility(View.GONE);
            bus_stop_list.setVisibility(View.VISIBLE);
            btn_edit_bus_stop.setVisibility(View.VISIBLE);

            // Local list of the matched BusStop objects. It is read inside the group click
            // listener, so it must not change after the adapter is built.
            ArrayList BusStopList = new ArrayList();

            // For each favourite id, the first BusStop with that id is added, in favourites order.
            // An id with no match is skipped silently.
            for (int i = 0; i < bus_stop_id_list.size(); i++) {
                // When DataManager.busStopList is null, no stops are added and the adapter starts
                // with zero groups.
                if (DataManager.busStopList != null) {
                    for (BusStop busStop : DataManager.busStopList) {
                        // Matching uses equals against the favourite list element.
                        if (busStop.getBusStopId().equals(bus_stop_id_list.get(i))) {
                            BusStopList.add(busStop);
                            // Routes at the stop, after DataManager's duplicate filtering, are
                            // stored under the stop id. A duplicated favourite id overwrites its
                            // own entry with the same value.
                            ArrayList<BusRoute> lst = DataManager.getBusesAtBusStopForDuplicateFiltered(busStop.getBusStopId());
                            mapBuses.put(busStop.getBusStopId(), lst);
                            break;
                        }
                    }
                }
            }

            // Built with the activity, not the application context, because it inflates row views.
            favouriteBusStopAdapter = new FavouriteBusStopAdapter(getActivity(), BusStopList, mapBuses, mapBusArr);
            bus_stop_list.setAdapter(favouriteBusStopAdapter);
            // Sets the list's height for all groups collapsed. The list sits inside a ScrollView,
            // so it needs an explicit height.
            ExpandableListInScrollHelper.getCollapsedListViewSize(bus_stop_list);

            // Group taps store the index, resize the list, and fetch arrivals only when the group
            // is about to expand.
            bus_stop_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                // Holds the most recent request helper for this listener. Each expansion replaces
                // it.
                WSHelper busArrivalWS = null;

                @Override
                public boolean onGroupClick(ExpandableListView parent, final View v, final int groupPosition, long id) {

                    // A local editor that hides the field. The tapped group index is stored as a
                    // String under "position".
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("position", String.valueOf(groupPosition));
                    editor.commit();
                    // Adjusts the list's height for this group before the default expand or
                    // collapse runs.
                    ExpandableListInScrollHelper.setListViewHeight(parent, groupPosition);

                    // This callback runs before the expand or collapse, so "not expanded" means
                    // the tap is opening the group.
                    if (!parent.isGroupExpanded(groupPosition)) {
                        // Clicks already arrive on the UI thread, so runOnUiThread runs this block
                        // at once instead of queueing it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // groupPosition indexes BusStopList in the same order the adapter
                                // was given, which fixes the stop to query.
                                String busStopId = ((BusStop) BusStopList.get(groupPosition)).getBusStopId();

                                // Marks the adapter as waiting before the request, and
                                // AlarmListener marks it received again when the reply arrives.
                                favouriteBusStopAdapter.setIsDataReceived(false);

                                // AlarmListener is given the stop id and keys each arrival as
                                // "<stop id>,<service_num>" in mapBusArr.
                                busArrivalWS = new WSHelper("Bus Arrival");
                                busArrivalWS.getBusTiming(busStopId, new JourneyFragment.AlarmListener(getActivity().getApplicationContext(), busStopId));
                            }
                        });
                    }

                    // Scrolls the outer ScrollView so the tapped list comes into view.
                    scroll.setSmoothScrollingEnabled(true);
                    scroll.requestChildFocus(parent, parent);

                    // Returning false lets ExpandableListView carry out its own expand or collapse
                    // after this handler.
                    return false;
                }
            });

            // Starts every group collapsed, so the collapsed height set earlier matches what is
            // shown.
            for (int i = 0; i < favouriteBusStopAdapter.getGroupCount(); i++) {
                bus_stop_list.collapseGroup(i);
            }
        } else {
            // No favourite stops: the message is shown, the list is hidden, and the edit button is
            // made invisible.
            default_message_busstop.setVisibility(View.VISIBLE);
            bus_stop_list.setVisibility(View.GONE);
            // INVISIBLE keeps the button's layout space. The Done handler uses GONE in the same
            // situation.
            btn_edit_bus_stop.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Method to add stations to the expandable list view
     */
    public void addStationList() {

        try {
            // Builds the station list from favourite names when there are any; otherwise it shows
            // the empty message.
            if (station_id_list.size() > 0) {
                default_message_station.setVisibility(View.GONE);
                station_list.setVisibility(View.VISIBLE);
                btn_edit_mrt.setVisibility(View.VISIBLE);

                // A new train map is shared with the new adapter, so arrivals written into an
                // earlier map do not reach this adapter.
                mapTrainArr = new HashMap();
                // Rebuilt from scratch. The group click listener indexes into this field, so a
                // later rebuild changes which station a position refers to.
                stationList = new ArrayList();
                btn_edit_mrt.setVisibility(View.VISIBLE);
                // If DataManager has no station list, the list is left visible with no new
                // adapter, and the older adapter, if any, stays attached.
                if (DataManager.trainStationList != null) {

                    // Favourites are scanned in order, and each name is compared with every
                    // station, so all stations with a matching name are added.
                    for (int i = 0; i < station_id_list.size(); i++) {
                        for (final TrainStation trainStation : DataManager.trainStationList) {
                            //filter for stations that are in the favourites list
                            if (trainStation.getName().equals(station_id_list.get(i))) {
                                // A code such as "A1,B2" becomes two clones with codes "A1" and
                                // "B2". Each clone is its own group, and both share the same name.
                                if (trainStation.getCode().contains(",")) {
                                    String[] list = trainStation.getCode().split(",");
                                    for (int j = 0; j < list.length; j++) {
                                        // clone() is called on TrainStation so each copy can hold
                                        // its own code without changing the shared object in
                                        // DataManager.
                                        TrainStation trainStationAdd = (TrainStation) trainStation.clone();
                                        trainStationAdd.setCode(list[j]);
                                        stationList.add(trainStationAdd);
                                    }
                                } else {
                                    // A single-code station is added as the DataManager instance
                                    // itself, not a copy.
                                    stationList.add(trainStation);
                                }
                            }
                        }
                    }

                    // Crowd data is requested only while none is held. The adapter below is built
                    // with the current mapCrowd, which may still be null.
                    if (mapCrowd == null
                            || mapCrowd.size() == 0) {
                        new WSHelper("StationCrowdStatus").getStationCrowdStatus(new StationCrowdStatusListener(getActivity().getApplicationContext()), false);
                    }

                    // The adapter receives the station entries, the shared train map and the crowd
                    // map. Crowd data arriving later reaches it through updateCrowdData.
                    favouriteStationAdapter = new FavouriteStationAdapter(getActivity(), stationList, mapTrainArr, mapCrowd);
                    station_list.setAdapter(favouriteStationAdapter);
                    // Sets the collapsed height so the list fits inside the outer ScrollView.
                    ExpandableListInScrollHelper.getCollapsedListViewSize(station_list);

                    // Same expand-then-fetch pattern as the bus stop list, with train timing
                    // requested by station name.
                    station_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        WSHelper trainArrivalWS = null;

                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                            // The group index is stored under "position", the same key the bus
                            // stop list uses, so the last tap in either list wins.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("position", String.valueOf(groupPosition));
                            editor.commit();
                            ExpandableListInScrollHelper.setListViewHeight(parent, groupPosition);

                            // Fetches only on the tap that opens the group. A tap on an open group
                            // only collapses it.
                            if (!parent.isGroupExpanded(groupPosition)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The waiting state is set before the request, and
                                        // onTrainTimingReceived sets it back to true.
                                        favouriteStationAdapter.setIsDataReceived(false);

                                        // The request uses the station name, so split entries of
                                        // one station all request the same name.
                                        String trainStationId = ((TrainStation) stationList.get(groupPosition)).getName();

                                        HashMap event = new HashMap();
                                        event.put("station", "" + trainStationId);
                                        FlurryHelper.logEvent("Arrival Times MRT timing click", event, false);

                                        // Each expansion creates a new helper and listener and
                                        // replaces the previous helper reference.
                                        trainArrivalWS = new WSHelper("Train Arrival");
                                        trainArrivalWS.getTrainTiming(trainStationId, new JourneyFragment.AlarmListener(getActivity().getApplicationContext(), trainStationId));
                                    }
                                });
                            }
                            // false keeps the default expand or collapse behaviour of
                            // ExpandableListView.
                            return false;
                        }
                    });

                    // Collapses every group of the new adapter, counting split entries as separate
                    // groups.
                    for (int i = 0; i < favouriteStationAdapter.getGroupCount(); i++) {
                        station_list.collapseGroup(i);
                    }
                }
            } else {
                // No favourite stations: the message is shown and the list hidden, with the edit
                // button kept in the layout but invisible.
                default_message_station.setVisibility(View.VISIBLE);
                station_list.setVisibility(View.GONE);
                btn_edit_mrt.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable t) {
            // Any Throwable, including a checked exception from clone(), leaves this method
            // unchanged and unwrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable (such as a checked exception from clone) without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception is thrown with no
        // wrapper. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Handles the reply for one favourite bus service at one stop. The reply goes into
     * mapBusArrForEach under "<stop>,<service>".
     */
    private class BusArrivalListener extends WSListener {
        /**
         * id is the stop code and service_num the service number, in the order addBusList passes
         * them.
         */
        String id, service_num;

        public BusArrivalListener(Context context, String id, String service_num) {
            super(context);
            this.id = id;
            this.service_num = service_num;
        }

        @Override
        public void onBusTimingReceived(JSONObject jsonObject) {
            // Logs the whole response at error level through Timber.
            Timber.e(jsonObject.toString());
            try {
                // Overwritten on each row, so only the last row's BusArrival is stored.
                BusArrival busArrivalAll = null;
                // A reply without "results" throws JSONException. No map update or adapter call
                // happens then.
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject objLines = results.getJSONObject(i);

                    // When both accessibility flags are "False", all load and accessibility fields
                    // become "NA". For example, flags "False"/"False" give loads "NA","NA" and
                    // accessibility "NA","NA".
                    if (objLines.getString("next_bus_accessibility").equals("False") && objLines.getString("subseq_bus_accessibility").equals("False")) {
                        busArrivalAll = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), "NA", "NA", "NA", "NA");
                    } else {
                        // Only the next bus lacks the flag: its load and accessibility become
                        // "NA", and the following bus keeps its own values.
                        if (objLines.getString("next_bus_accessibility").equals("False")) {
                            busArrivalAll = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), "NA", objLines.getString("subseq_bus_load"), "NA", objLines.getString("subseq_bus_accessibility"));
                        } else if (objLines.getString("subseq_bus_accessibility").equals("False")) {
                            // Only the following bus lacks the flag: its load and accessibility
                            // become "NA", and the next bus keeps its values.
                            busArrivalAll = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), objLines.getString("next_bus_load"), "NA", objLines.getString("next_bus_accessibility"), "NA");
                        } else {
                            // Both flags are something other than "False", so all eight fields
                            // come from the row. The comparison is case-sensitive, so "false"
                            // counts as not "False".
                            busArrivalAll = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), objLines.getString("next_bus_load"), objLines.getString("subseq_bus_load"), objLines.getString("next_bus_accessibility"), objLines.getString("subseq_bus_accessibility"));
                        }

                    }
                }


                // The constructor is called with the bus stop code first and the service number
                // second, so id holds the stop and service_num holds the service. The key is
                // therefore "<bus stop>,<service number>", for example "01012,12". busArrivalAll is
                // the last row of "results", or null when that array is empty, and null is stored
                // as well.
                mapBusArrForEach.put(id + "," + service_num, busArrivalAll);
                // The adapter may already be replaced by a later addBusList call. The listener
                // still writes into the map it sees through the field at reply time.
                if (favouriteBusAdapter != null) {
                    favouriteBusAdapter.changedata(mapBusArrForEach);
                }

            } catch (JSONException e) {
                // A parse failure after some rows skips the map write for this reply completely.
                e.printStackTrace();
            }
        }

        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            // The listener's own context: the fragment may be detached by the time the answer comes.
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles replies for an expanded group: bus arrivals for a whole stop, or train arrivals for
     * a station. id is the stop id or the station name.
     */
    private class AlarmListener extends WSListener {
        /**
         * Used as the key prefix for bus arrivals. Train replies do not use it.
         */
        String id;
        /**
         * Stored here but not read in the methods of this class.
         */
        private Context ctx;

        public AlarmListener(Context context, String id) {
            super(context);
            this.ctx = context;
            this.id = id;
        }

        @Override
        public void onBusTimingReceived(JSONObject jsonObject) {
            Timber.e(jsonObject.toString());

            try {
                // Rebuilt for every row and stored per row, unlike BusArrivalListener, which keeps
                // only the last row.
                BusArrival busArrival = null;
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject objLines = results.getJSONObject(i);

                    // Same "False" flag handling as in BusArrivalListener: a missing flag replaces
                    // that bus's load and accessibility with "NA".
                    if (objLines.getString("next_bus_accessibility").equals("False") && objLines.getString("subseq_bus_accessibility").equals("False")) {
                        busArrival = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), "NA", "NA", "NA", "NA");
                    } else {
                        if (objLines.getString("next_bus_accessibility").equals("False")) {
                            busArrival = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), "NA", objLines.getString("subseq_bus_load"), "NA", objLines.getString("subseq_bus_accessibility"));
                        } else if (objLines.getString("subseq_bus_accessibility").equals("False")) {
                            busArrival = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), objLines.getString("next_bus_load"), "NA", objLines.getString("next_bus_accessibility"), "NA");
                        } else {
                            busArrival = new BusArrival(objLines.getString("service_num"), objLines.getString("terminatingStop"), objLines.getString("next_bus"), objLines.getString("subseq_bus"), objLines.getString("next_bus_load"), objLines.getString("subseq_bus_load"), objLines.getString("next_bus_accessibility"), objLines.getString("subseq_bus_accessibility"));
                        }

                    }

                    // Each row is stored as "<stop id>,<service_num>", for example stop "01012"
                    // with service "12" gives "01012,12". A repeated service in one reply keeps
                    // the last row.
                    if (mapBusArr != null) {
                        mapBusArr.put(id + "," + objLines.getString("service_num"), busArrival);
                    }

                }

                // The current adapter gets the map the field now holds and is marked as having
                // data, which ends the waiting state set on expansion.
                if (favouriteBusStopAdapter != null) {
                    favouriteBusStopAdapter.changedata(mapBusArr);
                    // Runs only after a full parse. A JSONException leaves the adapter in the
                    // waiting state.
                    favouriteBusStopAdapter.setIsDataReceived(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTrainTimingReceived(JSONObject jsonObject) {
            Timber.e(jsonObject.toString());

            try {
                // One TrainArrival per row, built from seven fields in the constructor's order.
                TrainArrival trainArrival = null;
                JSONArray results = jsonObject.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {
                    JSONObject objLines = results.getJSONObject(i);


                    // Every key read here must be present. A missing one throws and stops the
                    // whole reply.
                    trainArrival = new TrainArrival(objLines.getString("code"), objLines.getString("platform_ID"), objLines.getString("next_train_arr"),
                            objLines.getString("mrt"), objLines.getString("subseq_train_arr"), objLines.getString("next_train_destination"), objLines.getString("subseq_train_destination"));


                    // The map field may belong to a newer adapter if the list was rebuilt while
                    // the request was pending.
                    if (mapTrainArr != null) {

                        // The destinations pick the key. Comparisons are exact and case-sensitive.
                        String nextDestination = objLines.getString("next_train_destination");
                        String subseqDestination = objLines.getString("subseq_train_destination");

                        // When both trains head to "Marina South Pier" on platform P, the key is
                        // "Marina South Pier,P". A lone next train with an empty following
                        // destination uses the same key.
                        if (nextDestination.equals("Marina South Pier") && subseqDestination.equals("Marina South Pier")) {
                            mapTrainArr.put("Marina South Pier" + "," + objLines.getString("platform_ID"), trainArrival);
                        } else if (nextDestination.equals("Marina Bay") && subseqDestination.equals("Marina Bay")) {
                            mapTrainArr.put("Marina Bay" + "," + objLines.getString("platform_ID"), trainArrival);
                        } else if (nextDestination.equals("Marina South Pier") && subseqDestination.equals("")) {
                            mapTrainArr.put("Marina South Pier" + "," + objLines.getString("platform_ID"), trainArrival);
                        } else if (nextDestination.equals("Marina Bay") && subseqDestination.equals("")) {
                            mapTrainArr.put("Marina Bay" + "," + objLines.getString("platform_ID"), trainArrival);
                        } else {
                            // All other rows are keyed by platform_ID alone, and a later row for
                            // the same platform overwrites an earlier one.
                            mapTrainArr.put(objLines.getString("platform_ID"), trainArrival);
                        }
                    }
                }

                // Pushes the map to the adapter and clears its waiting state, mirroring the bus
                // path.
                if (favouriteStationAdapter != null) {
                    favouriteStationAdapter.changedata(mapTrainArr);
                    favouriteStationAdapter.setIsDataReceived(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the same timing error toast for a failed bus or train request. getContext() here
         * is the fragment's context.
         */
        @Override
        public void onWSError(String message, String url, String methodName, String tag) {
            Toast.makeText(getContext(), R.string.timing_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sizes a ListView to fit all its rows so it needs no scrolling of its own inside the outer
     * ScrollView. It returns false only when no adapter is set.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {

        // Without an adapter, the height is left unchanged.
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            // Counts the adapter's items. Headers and footers in the ListView are not included in
            // this loop.
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // A new row view is made for each position, with no recycled view, just to measure
                // it.
                View item = listAdapter.getView(itemPos, null, listView);
                // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
                // height, not one constrained to the list's width.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (listView.getCount() - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Rows plus dividers. For example, 3 rows of 120 px with a 2 px divider give 360 + 2 ×
            // (3 − 1) = 364 px. With zero rows the divider term is negative, so the sum can fall
            // below zero.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // The new height takes effect on the next layout pass.
            listView.requestLayout();

            return true;

        } else {
            // Returned when there is no adapter. Callers here ignore the result.
            return false;
        }
    }
}
