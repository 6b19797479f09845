/*
 * Loads and caches the app's transit reference data and answers lookups over it. loadData fills
 * bus stops and bus routes in an AsyncTask, through BusStopDataSource and BusRouteDataSource with
 * a busstops.json fallback for stops, while a separate thread fills bus services and train
 * stations, the latter parsed from stations.json by UpdateStationArray. The lookup methods scan
 * the static lists one element at a time, match on stop ids, service numbers, station codes or
 * names, and sort results with the private comparators at the end of the class. The refresh
 * methods reload a single list on the caller's thread.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obteza.smrtconnect.Helpers.AlphanumComparator;
import com.obteza.smrtconnect.Helpers.Helpers;
import com.obteza.smrtconnect.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Process-wide cache of transit reference data in static lists. Each list stays null until
 * loadData or a refresh method fills it. Only getBusesAtBusStopForDuplicateFiltered and
 * getTrainStationByName check for null before iterating.
 */
public class DataManager
{
    public static final String NEXT_BUS_ARR = "next_bus";
    public static final String NEXT_BUS_ACC = "next_bus_accessibility";
    public static final String NEXT_BUS_LOAD = "next_bus_load";

    public static final String SUBSEQ_BUS_ARR = "subseq_bus";
    public static final String SUBSEQ_BUS_ACC = "subseq_bus_accessibility";
    public static final String SUBSEQ_BUS_LOAD = "subseq_bus_load";

    public static final String SUBSEQ_BUS_3_ARR = "subseq_bus3";
    public static final String SUBSEQ_BUS_3_ACC = "subseq_bus3_accessibility";
    public static final String SUBSEQ_BUS_3_LOAD = "subseq_bus3_load";

    public static final String NEXT_TRAIN_ARR = "next_train_arr";
    public static final String SUBSEQ_TRAIN_ARR = "subseq_train_arr";

    /**
     * loadData writes these from two threads: stops and routes in its AsyncTask, stations and
     * services in its plain thread. The refresh methods and UpdateStationArray replace a whole
     * list at once, so readers see whichever list object was assigned last.
     */
    public static ArrayList<TrainStation> trainStationList;
    public static ArrayList<BusRoute> busRouteList;
    public static ArrayList<BusService> busServiceList;
    public static ArrayList<BusStop> busStopList;

    /**
     * Rebuilds trainStationList from the bundled stations.json asset. The new list is filled aside
     * and replaces the old one once parsing ends, so a JSONException ends the loop and keeps only
     * the stations parsed before the bad entry. Each station needs name, code, lat, lng,
     * direction, exit, shop, train_times and amenities, and any missing key throws.
     */
    public static void UpdateStationArray(Context context) {
        ArrayList<TrainStation> stations = new ArrayList<>();
        String json = null;
        json = Helpers.loadJSONFromAsset("autoupdate_data/stations.json", context);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                TrainStation station = new TrainStation();
                station.setName(obj.getString("name"));
                station.setCode(obj.getString("code"));
                station.setLat(obj.getDouble("lat"));
                station.setLng(obj.getDouble("lng"));

                JSONArray directionArray = obj.getJSONArray("direction");
                // Each direction entry becomes a map with exactly the keys "to" and "platform".
                ArrayList<HashMap<String, String>> dir = new ArrayList<HashMap<String, String>>();

                for (int j = 0; j < directionArray.length(); j++) {
                    JSONObject direction = (JSONObject) directionArray.get(j);
                    HashMap<String, String> direcHashMap = new HashMap<>();
                    if (direction.getString("platform") != "null") {
                        direcHashMap.put("to", direction.getString("to"));
                        direcHashMap.put("platform", direction.getString("platform"));
                    }
                    else {
                        direcHashMap.put("to", direction.getString("to"));
                        direcHashMap.put("platform", "null");
                        }
                    dir.add(direcHashMap);
                }
                station.setDirection(dir);

                // set exit facilities
                JSONArray exitArray = obj.getJSONArray("exit");
                // Exit and shop entries are copied as two-key string maps; a missing key in any
                // entry throws and ends the whole parse.
                ArrayList<HashMap<String, String>> exit = new ArrayList<HashMap<String, String>>();

                for (int j = 0; j < exitArray.length(); j++) {
                    JSONObject ext = (JSONObject) exitArray.get(j);
                    HashMap<String, String> exitHashMap = new HashMap<>();

                    exitHashMap.put("description", ext.getString("description"));
                    exitHashMap.put("station_exit", ext.getString("station_exit"));

                    exit.add(exitHashMap);
                }
                station.setExit(exit);

                JSONArray shopArray = obj.getJSONArray("shop");
                ArrayList<HashMap<String, String>> shop = new ArrayList<HashMap<String, String>>();

                for (int j = 0; j < shopArray.length(); j++) {
                    JSONObject ext = (JSONObject) shopArray.get(j);
                    HashMap<String, String> shopHashMap = new HashMap<>();
                    shopHashMap.put("shop", ext.getString("shop"));
                    shopHashMap.put("unit", ext.getString("unit"));
                    shop.add(shopHashMap);
                }
                station.setShop(shop);

                JSONArray trainTimes = obj.getJSONArray("train_times");
                ArrayList<HashMap<String, Object>> timings = new ArrayList<HashMap<String, Object>>();

                for (int j = 0; j < trainTimes.length(); j++) {
                    JSONObject timing = (JSONObject) trainTimes.get(j);

                    // The timing map mixes value types, three strings plus a nested String map
                    // under "first_trains", so its values are typed Object.
                    HashMap<String, Object> tTimesHashMap = new HashMap<>();
                    tTimesHashMap.put("last_trains", timing.getString("last_trains"));
                    tTimesHashMap.put("station_line", timing.getString("station_line"));
                    tTimesHashMap.put("description", timing.getString("description"));
                    JSONObject firstTrains = timing.getJSONObject("first_trains");
                    // The first_trains keys are not fixed: every key present is copied, with its
                    // value read as a string.
                    Iterator<String> keys = firstTrains.keys();
                    HashMap<String, String> firstHashMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = firstTrains.getString(key);
                        firstHashMap.put(key, value);
                    }
                    tTimesHashMap.put("first_trains", firstHashMap);
                    timings.add(tTimesHashMap);
                }
                station.setTrainTimes(timings);

                JSONObject amenities = obj.getJSONObject("amenities");
                // Only these four amenity keys are copied and each is optional; any other key in
                // the object is dropped. "atm" becomes a list of maps holding "total" and "name".
                HashMap<String, Object> amenitiesHashMap = new HashMap<>();
                if(amenities.has("Bicycle Racks"))
                    amenitiesHashMap.put("Bicycle Racks", amenities.getString("Bicycle Racks"));
                if(amenities.has("bicycle"))
                    amenitiesHashMap.put("bicycle", amenities.getString("bicycle"));
                if(amenities.has("TransitLink Ticket Office: Operating Hours"))
                    amenitiesHashMap.put("TransitLink Ticket Office: Operating Hours", amenities.getString("TransitLink Ticket Office: Operating Hours"));
                if(amenities.has("atm")) {
                    JSONArray atmArray = amenities.getJSONArray("atm");
                    ArrayList<HashMap<String, String>> atmList = new ArrayList<>();
                    for (int j = 0; j < atmArray.length(); j++) {
                        JSONObject atmObj = atmArray.getJSONObject(j);
                        HashMap<String, String> atmInnerHashMap = new HashMap<>();
                        atmInnerHashMap.put("total", atmObj.getString("total"));
                        atmInnerHashMap.put("name", atmObj.getString("name"));
                        atmList.add(atmInnerHashMap);
                    }
                    amenitiesHashMap.put("atm", atmList);
                }
                station.setAmenities(amenitiesHashMap);
                stations.add(station);
            }
        } catch (JSONException e) {
            Timber.e(e.getMessage());
            e.printStackTrace();
        }
        trainStationList = stations;
    }

    /**
     * Returns the first route whose service number and stop id both equal the arguments, or null
     * if none does.
     */
    public static BusRoute getBusRouteByBus(String busService, String busStopId) {
        for(BusRoute br : busRouteList) {
            if(br.getBusServiceNum().equals(busService) && br.getBusStopId().equals(busStopId)) {
                return br;
            }
        }
        return null;
    }

    /**
     * Returns one route per service calling at the stop, ordered by AlphanumBRComparator on
     * service number, or null instead of an empty list.
     */
    public static ArrayList<BusRoute> getBusRoutesAtBusStop(String busStopId) {
        ArrayList<BusRoute> al = new ArrayList<>();
        for(BusRoute br : busRouteList) {
            if (busStopId.equals(br.getBusStopId())) {
                al.add(br);
            }
        }

        Set<String> set = new HashSet<>();
        for (Iterator<BusRoute> iterator = al.iterator(); iterator.hasNext(); ) {
            // HashSet.add returns false for a service number already seen, so only the first route
            // of each service survives: routes for services 5, 5, 7 become 5, 7, keeping the
            // earlier 5.
            if (!set.add(iterator.next().getBusServiceNum())) {
                iterator.remove();
            }
        }
        Collections.sort(al, new AlphanumBRComparator());
        if(al.size() > 0) return al;
        else return null;
    }

    /**
     * Gives the routes of one service in one direction, put in stop order by route sequence, or
     * null when the service has no route in that direction.
     */
    public static ArrayList<BusRoute> getBusRoutesFromBusService(String busServiceNum, int direction) {
        ArrayList<BusRoute> al = new ArrayList<>();
        for(BusRoute br : busRouteList) {
            if (busServiceNum.equals(br.getBusServiceNum()) && br.getBusDirection() == direction) {
                al.add(br);
            }
        }

        // RouteSeqComparator2 compares sequences as integers, so sequence 2 sorts before 10.
        Collections.sort(al, new RouteSeqComparator2());

        if(al.size() > 0) return al;
        else return null;
    }

    /**
     * Uses the same filter as getBusRoutesFromBusService but does no sorting, and gives 0 rather
     * than null when nothing matches.
     */
    public static int getBusRoutesFromBusServiceCount(String busServiceNum, int direction) {
        ArrayList<BusRoute> al = new ArrayList<>();
        for(BusRoute br : busRouteList) {
            if (busServiceNum.equals(br.getBusServiceNum()) && br.getBusDirection() == direction) {
                al.add(br);
            }
        }
        return al.size();
    }

    /**
     * This scan returns the first match or null. The argument is the receiver of equals, so a null
     * argument throws NullPointerException.
     */
    public static BusService getBusServiceByNum(String busServiceNum) {
        for(BusService bs : busServiceList) {
            if (busServiceNum.equals(bs.getBusServiceNum())) {
                return bs;
            }
        }

        return null;
    }

    /**
     * Same first-match scan by stop id. getBusStopRoad below returns only that stop's road, or
     * null when no stop matches.
     */
    public static BusStop getBusStopById(String busStopId) {
        for(BusStop bst : busStopList) {
            if (busStopId.equals(bst.getBusStopId())) {
                return bst;
            }
        }
        return null;
    }

    public static String getBusStopRoad(String busStopId) {
        for(BusStop bst : busStopList) {
            if (busStopId.equals(bst.getBusStopId())) {
                return bst.getRoad();
            }
        }
        return null;
    }

    /**
     * Maps every route at the stop to its BusService with no deduplication, so a service with two
     * routes at this stop appears twice. getBusesAtBusStopForDuplicateFiltered2 removes such
     * repeats.
     */
    public static ArrayList<BusService> getBusesAtBusStop(String busStopId) {
        ArrayList<BusService> al = new ArrayList<>();
        for(BusRoute br : busRouteList) {
            if (busStopId.equals(br.getBusStopId())) {
                al.add(getBusServiceByNum(br.getBusServiceNum()));
            }
        }

        Collections.sort(al, new AlphanumBSComparator());
        if(al.size() > 0) return al;
        else return null;
    }
    /**
     * Gives the same result as getBusRoutesAtBusStop. If busRouteList is not loaded, the empty
     * list skips the filter and the size check returns null instead of throwing.
     */
    public static ArrayList<BusRoute> getBusesAtBusStopForDuplicateFiltered(String busStopId) {
        ArrayList<BusRoute> al = new ArrayList<>();
        if(busRouteList != null){
            for (BusRoute br : busRouteList) {
                if (busStopId.equals(br.getBusStopId())) {
                    al.add(br);
                }
            }
            Set<String> set = new HashSet<>();
            for (Iterator<BusRoute> iterator = al.iterator(); iterator.hasNext(); ) {
                if (!set.add(iterator.next().getBusServiceNum())) {
                    iterator.remove();
                }
            }
        }


        Collections.sort(al, new AlphanumBRComparator());
        if(al.size() > 0) return al;
        else return null;
    }
    /**
     * Deduplicates after mapping to BusService, keeping the first service object per number, then
     * sorts by AlphanumBSComparator. Returns null when no route calls at the stop.
     */
    public static ArrayList<BusService> getBusesAtBusStopForDuplicateFiltered2(String busStopId) {
        ArrayList<BusService> al = new ArrayList<>();
        for(BusRoute br : busRouteList) {
            if (busStopId.equals(br.getBusStopId())) {
                al.add(getBusServiceByNum(br.getBusServiceNum()));
            }
        }

        Set<String> set = new HashSet<>();
        for (Iterator<BusService> iterator = al.iterator(); iterator.hasNext(); ) {
            if (!set.add(iterator.next().getBusServiceNum())) {
                iterator.remove();
            }
        }


        Collections.sort(al, new AlphanumBSComparator());
        if(al.size() > 0) return al;
        else return null;
    }

    /**
     * Matches by substring against the station's code string, which may hold several
     * comma-separated codes, and returns the first station in list order.
     * getTrainStationByCodeFixed and getTrainTimeByCode require an exact entry instead.
     */
    public static TrainStation getTrainStationByCode(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getCode().contains(trainStationCode)) {
                return ts;
            }
        }

        // default
        return null;
    }
    /**
     * The substring test narrows the candidates. The argument must then equal one of the
     * comma-split entries, spaces around commas trimmed, so "NS1" no longer matches "NS10".
     */
    public static TrainStation getTrainStationByCodeFixed(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getCode().contains(trainStationCode)) {
                List<String> items = Arrays.asList(ts.getCode().split("\\s*,\\s*"));
                Log.e("robinLog", "List >>>> "+items);
                    if(items.contains(trainStationCode)){
                        return ts;
                    }
            }
        }

        // default
        return null;
    }

    /**
     * Matches by substring on the station name and returns the first station in list order.
     * Returns null when nothing matches or the list is not loaded yet.
     */
    public static TrainStation getTrainStationByName(String trainStationName) {
        if(trainStationList != null){
            for(TrainStation ts : trainStationList) {
                if (ts.getName().contains(trainStationName)) {
                    return ts;
                }
            }
        }

        return null;
    }

    /**
     * For a multi-code station the argument must equal one split entry, ignoring case: "CD2"
     * against code "AB1, CD2" splits to [AB1, CD2] and returns that station's name. A single-code
     * station needs exact equality, and the contains check before both is case-sensitive.
     */
    public static String getTrainStationNameWithCode(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getCode().contains(trainStationCode)) {
                if (ts.getCode().contains(",")) {
                    List<String> items = Arrays.asList(ts.getCode().split("\\s*,\\s*"));
                    for (String ca : items ){
                        if (ca.equalsIgnoreCase(trainStationCode)){
                            return ts.getName();
                        }
                    }
                }else if (ts.getCode().equals(trainStationCode)){
                    return ts.getName();
                }
            }
        }
        return null;
    }
    /**
     * Returns the station's whole code string: "CD2" against code "AB1, CD2" matches a split entry
     * and gives "AB1, CD2". An argument that itself holds a comma skips the split and is returned
     * only when it equals the full code string at the check below.
     */
    public static String getTrainStationCodeWithCode(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getCode().contains(trainStationCode)) {
                if (ts.getCode().contains(",")) {
                    if(!trainStationCode.contains(",")){
                        List<String> items = Arrays.asList(ts.getCode().split("\\s*,\\s*"));
                        for (String ca : items ){
                            if (ca.equalsIgnoreCase(trainStationCode)){
                                return ts.getCode();
                            }
                        }
                    }
                }
                if (ts.getCode().equals(trainStationCode)){
                    return ts.getCode();
                }
            }
        }
        return null;
    }
    /**
     * Uses the same substring match and first-in-list result as getTrainStationByCode.
     */
    public static TrainStation getTrainStationWithCode(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getCode().contains(trainStationCode)) {
                return ts;
            }
        }
        return null;
    }

    /**
     * Searches the string form of the whole direction list, which contains each map's keys and
     * values, so the argument is found inside any "to" or "platform" value. Returns the first such
     * station.
     */
    public static TrainStation getTrainStationWithDirection(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (ts.getDirection().toString().contains(trainStationCode)) {
                return ts;
            }
        }
        return null;
    }

    /**
     * Makes an exact, case-sensitive match against each comma-split code, with no substring
     * pre-check, and returns the first matching station or null.
     */
    public static TrainStation getTrainTimeByCode(String trainStationCode) {
        for(TrainStation ts : trainStationList) {
            if (Arrays.asList(ts.getCode().split("\\s*,\\s*")).contains(trainStationCode)) {
                return ts;
            }
        }
        return null;
    }

    /**
     * Fills only the lists that are still null, so repeat calls reuse cached data. Stops and
     * routes load in an AsyncTask whose onPostExecute may open MainActivity. Services and stations
     * load on a separate thread that onPostExecute does not wait for, so MainActivity can start
     * before those two lists are set. activity must be non-null even when startMainActivity is
     * false.
     */
    public static void loadData(final Activity activity, final Context context, final boolean startMainActivity) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected String doInBackground(String... params) {
                if(busStopList == null) {
                    Timber.e("Alex: busStopList is null");
                    try {
                        BusStopDataSource bsds = new BusStopDataSource(context);
                        bsds.open();
                        // Any failure here, including a ClassCastException from the cast, is
                        // caught and leaves busStopList null, which lets the JSON fallback below
                        // run.
                        busStopList = (ArrayList<BusStop>) bsds.getAllBusStop();
                        bsds.close();
                    } catch (Exception e) {
                        Timber.e("Alex:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                Log.e("Bus Route List issue: ", "Bus Route List: "+busRouteList );
                if(busRouteList == null) {
                    Timber.e("Alex: busRouteList is null");
                    try {
                        BusRouteDataSource brds = new BusRouteDataSource(context);
                        brds.open();
                        busRouteList = (ArrayList<BusRoute>) brds.getAllBusRoute();
                        Log.e("Bus Route List issue: ", "Bus Route List Size: "+busRouteList.size() );
                        brds.close();
                    } catch (Exception e) {
                        Timber.e("Alex:" + e.getMessage());
                        Log.e("Bus Route List issue: ", "Bus Route List error: "+e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Falls back to busstops.json. The list is assigned before parsing, so a
                // JSONException leaves a partial, non-null list that later loadData calls will not
                // retry. Reading starts at index 51, so entries 0 to 50 are never used.
                if (busStopList == null) {
                    Timber.e("Alex: busStopList is null");
                    busStopList = new ArrayList<>();

                    String json = null;
                    json = Helpers.loadJSONFromAsset("autoupdate_data/busstops.json", context);
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        for(int i=51; i<jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String lat = obj.getString("lat");
                            String lng = obj.getString("lng");
                            // Skips an entry only when both coordinates read as "null". If just
                            // one does, getDouble throws and parsing stops with the stops read so
                            // far.
                            if(lat.equals("null") && lng.equals("null")) {
                                continue;
                            }
                            BusStop bs = new BusStop(obj.getString("description"), obj.getString("bus_stop_id"), obj.getDouble("lat"), obj.getDouble("lng"), obj.getString("road"));
                            busStopList.add(bs);
                        }
                    } catch (JSONException e) {
                        Timber.e("Alex:" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                Timber.e("ALEX: Data loaded");


                return "finished";
            }

            @Override
            protected void onPostExecute(String s) {

                // A missing first_install key counts as true, so navigation happens only once the
                // flag is stored as false and the caller asked for it.
                SharedPreferences pref = activity.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                Boolean firstInstall = pref.getBoolean("first_install", true);

                if(!firstInstall && startMainActivity) {
                    // start main activity
                    Intent i = new Intent(context, MainActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                }
            }
        }.execute();

        // Uses the application context for both the data source and the station parse.
        new Thread(new Runnable() {
            public void run() {

                if (busServiceList == null) {
                    try {
                        BusServiceDataSource bsds = new BusServiceDataSource(activity.getApplicationContext());
                        bsds.open();
                        busServiceList = (ArrayList<BusService>) bsds.getAllBusServices();
                        bsds.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (trainStationList == null) {
                    UpdateStationArray(activity.getApplicationContext());
                }
            }
        }).start();
    }

    /**
     * Unlike loadData, the refresh methods always reload, run on the caller's thread and let any
     * exception reach the caller; the list is replaced only if loading succeeds.
     */
    public static void refreshBusRouteList(Context context) {
        BusRouteDataSource brds = new BusRouteDataSource(context);
        brds.open();
        busRouteList = (ArrayList<BusRoute>) brds.getAllBusRoute();
        brds.close();
    }

    public static void refreshBusServiceList(Context context) {
        BusServiceDataSource bsds = new BusServiceDataSource(context);
        bsds.open();
        busServiceList = (ArrayList<BusService>) bsds.getAllBusServices();
        bsds.close();
    }

    public static void refreshBusStopList(Context context) {
        BusStopDataSource bsds = new BusStopDataSource(context);
        bsds.open();
        busStopList = (ArrayList<BusStop>) bsds.getAllBusStop();
        bsds.close();
    }

    /**
     * Does a case-sensitive prefix match on station names, then on bus stop descriptions, with
     * stations first and no sorting. Each hit becomes a Data tagged "mrt" or "bus", with
     * coordinates as strings. An empty search matches every entry, and no hit gives null.
     */
    public static ArrayList<Data> search(String search) {
        ArrayList<Data> al = new ArrayList<>();
        for(TrainStation ts : trainStationList) {
            if (ts.getName().startsWith(search)) al.add(new Data(ts.getCode(), ts.getName(), String.valueOf(ts.getLat()), String.valueOf(ts.getLng()), "mrt"));
        }

        for(BusStop bs : busStopList) {
            if (bs.getDescription().startsWith(search)) al.add(new Data(bs.getBusStopId(), bs.getDescription(), String.valueOf(bs.getLat()), String.valueOf(bs.getLng()), "bus"));
        }
        if(al.size() > 0) return al;
        else return null;
    }


    /**
     * Orders Data by title through AlphanumComparator.
     */
    private static class SearchComparator extends AlphanumComparator {
        public int compare( Object a, Object b ) {
            return super.compare( ( (Data) a ).getTitle(), ( (Data) b ).getTitle() );
        }
    }

    private static class RouteSeqComparator2
            implements Comparator<BusRoute> {
        public int compare( BusRoute o1, BusRoute o2 ) {
            return Integer.valueOf( o1.getRouteSeq() ).compareTo( Integer.valueOf( o2.getRouteSeq() ) );
        }
    }
    /**
     * Uses plain String.compareTo on service numbers, so "10" sorts before "2".
     */
    private static class AlphanumBRComparator2
            implements Comparator<BusRoute> {
        public int compare( BusRoute o1, BusRoute o2 ) {
            return ( o1.getBusServiceNum() ).compareTo( o2.getBusServiceNum() );
        }
    }

    /**
     * Parses service numbers with Integer.valueOf, so it works only when every number is all
     * digits; a value such as "10e" throws NumberFormatException.
     */
    private static class AlphanumBSComparator2
            implements Comparator<BusService> {
        public int compare( BusService o1, BusService o2 ) {
            return Integer.valueOf( o1.getBusServiceNum() ).compareTo( Integer.valueOf( o2.getBusServiceNum() ) );
        }
    }

    /**
     * Hands route-sequence comparison to AlphanumComparator's compare; RouteSeqComparator2 is the
     * integer version.
     */
    private static class RouteSeqComparator
            extends AlphanumComparator {
        public int compare( Object a, Object b ) {
            return super.compare( ( (BusRoute) a ).getRouteSeq(), ( (BusRoute) b ).getRouteSeq() );
        }
    }

    /**
     * Sort key for getBusesAtBusStop and getBusesAtBusStopForDuplicateFiltered2, comparing service
     * numbers with AlphanumComparator.
     */
    private static class AlphanumBSComparator
            extends AlphanumComparator {
        public int compare( Object a, Object b ) {
            return super.compare( ( (BusService) a ).getBusServiceNum(), ( (BusService) b ).getBusServiceNum() );
        }
    }
    /**
     * Sort key for getBusRoutesAtBusStop and getBusesAtBusStopForDuplicateFiltered, comparing the
     * routes' service numbers with AlphanumComparator.
     */
    private static class AlphanumBRComparator
            extends AlphanumComparator {
        public int compare( Object a, Object b ) {
            return super.compare( ( (BusRoute) a ).getBusServiceNum(), ( (BusRoute) b ).getBusServiceNum() );
        }
    }

}
