/*
 * Keeps the user's saved items in SharedPreferences file "JP", each collection stored as one JSON
 * array under its own key. Saved MRT stations, bus stops and recent searches are plain strings.
 * Bus routes are {stopCode, route, stopDescription} arrays. Home and work places are {name, lat,
 * lng, type} arrays. A single instance loads every list once, in its constructor, into static
 * fields. After that, each save or delete changes the in-memory list and rewrites that whole
 * list's JSON with apply(). Most of these calls also show a toast through the context passed to
 * getInstance.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavouriteHelper {

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static FavouriteHelper instance;
    /**
     * Replaced on every getInstance call, so toasts use the context from the most recent caller.
     */
    private static Context appContext;
    private SharedPreferences sp;
    /**
     * Raw lists shared by all callers. Each holds only String or only String[] elements, as noted
     * for each key, and the methods cast them to that element type.
     */
    private static ArrayList mrtStations, busStops, recentSearch, buses, busRoutes, homelocation, worklocation;

    /**
     * Each key is read only if present. A missing key starts that list empty. Stored data is not
     * read again after construction.
     */
    private FavouriteHelper(Context context){
        sp = context.getSharedPreferences("JP", Context.MODE_PRIVATE);

        if (sp.contains("favMrt")){
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>(){}.getType();
            mrtStations = gson.fromJson(sp.getString("favMrt", ""), type);
        }else {
            mrtStations = new ArrayList();
        }

        if (sp.contains("favBusStop")){
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>(){}.getType();
            busStops = gson.fromJson(sp.getString("favBusStop", ""), type);
        }else {
            busStops = new ArrayList();
        }

        if (sp.contains("favBus")){
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>(){}.getType();
            buses = gson.fromJson(sp.getString("favBus", ""), type);
        }else {
            buses = new ArrayList();
        }

        if (sp.contains("recent")){
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>(){}.getType();
            recentSearch = gson.fromJson(sp.getString("recent", ""), type);
        }else {
            recentSearch = new ArrayList();
        }

        // Only the home and work entries catch JSON parse errors, and they fall back to an empty
        // list when stored data can't be parsed.
        if (sp.contains("home")) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String[]>>() {
                }.getType();
                homelocation = gson.fromJson(sp.getString("home", ""), type);
            } catch (IllegalStateException | JsonSyntaxException exception) {
                homelocation = new ArrayList();
            }
        }else {
            homelocation = new ArrayList();
        }

        if (sp.contains("work")){
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String[]>>() {
                }.getType();
                worklocation = gson.fromJson(sp.getString("work", ""), type);
            }catch (IllegalStateException | JsonSyntaxException exception){
                worklocation = new ArrayList();
            }
        }else {
            worklocation = new ArrayList();
        }

        if (sp.contains("favBusRoute")){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String[]>>(){}.getType();
            busRoutes = gson.fromJson(sp.getString("favBusRoute", ""), type);
        }else {
            busRoutes = new ArrayList();
        }
    }

    /**
     * The SharedPreferences of the instance come from the context given on the first call. Later
     * calls only swap the context used for toasts.
     */
    public static FavouriteHelper getInstance(Context context){
        appContext = context;

        if (instance != null){
            return instance;
        }else {
            instance = new FavouriteHelper(context);
            return instance;
        }
    }

    /**
     * Route entries are {stopCode, route, stopDescription}, and only the first two fields are
     * matched.
     */
    public boolean checkBusRoute(String stopCode, String route) {
        for (String[] b: (ArrayList<String[]>)busRoutes){
            if (b[1].equals(route) && b[0].equals(stopCode)){
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string match against the saved stop codes.
     */
    public boolean checkBusStop(String stopCode){
        for (String b: (ArrayList<String>)busStops){
            if (b.equals(stopCode)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any home entry exists. saveHome appends, so more than one entry can be
     * present.
     */
    public boolean checkHome(){
        if (homelocation != null && homelocation.size() > 0){
            return true;
        }
        return false;
    }

    public boolean checkMrtStation(String mrtCode){
        for (String m: (ArrayList<String>)mrtStations){
            if (m.equals(mrtCode)){
                return true;
            }
        }
        return false;
    }

    public boolean checkRecentSearch(String s){
        for (String rs: (ArrayList<String>)recentSearch){
            if (rs.equals(s)){
                return true;
            }
        }
        return false;
    }

    public boolean checkWork(){
        if (worklocation != null && worklocation.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Removes every saved route matching both the stop code and the route, then writes the list
     * and shows a toast even if nothing matched.
     */
    public void deleteBusRoute(String stopCode, String route) {
        ArrayList<String[]> br = busRoutes;

        for (Iterator<String[]> iterator = br.iterator(); iterator.hasNext();){
            String[] b = iterator.next();
            if (b[1].equals(route) && b[0].equals(stopCode)){
                iterator.remove();
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(br);
        sp.edit().putString("favBusRoute", fav).apply();
        Toast.makeText(appContext,"Removed from favourites.",Toast.LENGTH_SHORT).show();
    }

    public void deleteBusStop(String stopCode) {
        ArrayList<String> bs = busStops;

        // The break right after remove stops the loop before the for-each iterator advances again.
        // Only the first matching entry is dropped.
        for (String b: bs){
            if (b.equals(stopCode)){
                bs.remove(b);
                break;
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(bs);
        sp.edit().putString("favBusStop", fav).apply();
        Toast.makeText(appContext,"Removed from Saved bus stops.",Toast.LENGTH_SHORT).show();
    }

    /**
     * All four fields must equal those given to saveHome, in order (name, lat, lng, type).
     * Every match is removed, and no toast is shown.
     */
    public void deleteHome(String name, String lat, String lng, String type) {
        ArrayList<String[]> hl = homelocation;

        for (Iterator<String[]> iterator = hl.iterator(); iterator.hasNext();){
            String[] h = iterator.next();
            if (h[0].equals(name) && h[1].equals(lat) && h[2].equals(lng) && h[3].equals(type)){
                iterator.remove();
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(hl);
        sp.edit().putString("home", fav).apply();
    }

    /**
     * Removes only the first entry equal to stationCode, using the list's own remove followed by
     * break. The toast is shown whether or not a match was found.
     */
    public void deleteMrtStation(String stationCode){
        ArrayList<String> ms = mrtStations;

        for (Iterator<String> iterator = ms.iterator(); iterator.hasNext();){
            String m = iterator.next();
            if (m.equals(stationCode)){
                ms.remove(m);
                break;
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(ms);
        sp.edit().putString("favMrt", fav).apply();
        Toast.makeText(appContext,"Removed from Saved stations.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the first matching search, writes the list back, and shows no toast.
     */
    public void deleteRecentSearch(String s) {
        ArrayList<String> rs = recentSearch;

        for (String r: rs){
            if (r.equals(s)){
                rs.remove(r);
                break;
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(rs);
        sp.edit().putString("recent", fav).apply();
    }

    /**
     * Matches all four fields in the same order as saveWork. Every matching entry is removed, and
     * no toast is shown.
     */
    public void deleteWork(String name, String lat, String lng, String type) {
        ArrayList<String[]> wl = worklocation;

        for (Iterator<String[]> iterator = wl.iterator(); iterator.hasNext();){
            String[] w = iterator.next();
            if (w[0].equals(name) && w[1].equals(lat) && w[2].equals(lng) && w[3].equals(type)){
                iterator.remove();
            }
        }

        Gson gson = new Gson();
        String fav = gson.toJson(wl);
        sp.edit().putString("work", fav).apply();
    }

    /**
     * The getters return the live static lists. Changes made by a caller reach later reads but are
     * not written to SharedPreferences until a save or delete method runs.
     */
    public ArrayList getBusRoutes(){
        return busRoutes;
    }
    public ArrayList getBusStops(){
        return busStops;
    }
    public ArrayList getHomeLocation(){
        return homelocation;
    }
    public ArrayList getMrtStations(){
        return mrtStations;
    }
    public ArrayList getRecentSearch(){
        return recentSearch;
    }
    public ArrayList getWorkLocation(){
        return worklocation;
    }

    /**
     * Appends without checking for an existing equal entry. Calling checkBusRoute first avoids
     * duplicates, and the whole route list is rewritten each time.
     */
    public void saveBusRoute(String stopCode, String route, String stopDescription) {
        String[] b = {stopCode, route, stopDescription};
        busRoutes.add(b);
        Gson gson = new Gson();
        String brs = gson.toJson(busRoutes);
        sp.edit().putString("favBusRoute", brs).apply();
        Toast.makeText(appContext,"Added to favourites.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the code even if it is already saved. deleteBusStop then removes one copy per call.
     */
    public void saveBusStop(String stopCode) {
        busStops.add(stopCode);
        Gson gson = new Gson();
        String bs = gson.toJson(busStops);
        sp.edit().putString("favBusStop", bs).apply();
        Toast.makeText(appContext,"Added to Saved bus stops.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds another home entry instead of replacing any existing one.
     */
    public void saveHome(String name, String lat, String lng, String type) {
        String[] h = {name, lat, lng, type};
        homelocation.add(h);
        Gson gson = new Gson();
        String hl = gson.toJson(homelocation);
        sp.edit().putString("home", hl).apply();
        Toast.makeText(appContext,"Home location is set",Toast.LENGTH_SHORT).show();
    }

    public void saveMrtStations(String station){
        mrtStations.add(station);
        Gson gson = new Gson();
        String ms = gson.toJson(mrtStations);
        sp.edit().putString("favMrt", ms).apply();
        Toast.makeText(appContext,"Added to Saved stations.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the search string, duplicates included, and persists it with no toast.
     */
    public void saveRecentSearch(String s) {
        recentSearch.add(s);
        Gson gson = new Gson();
        String rs = gson.toJson(recentSearch);
        sp.edit().putString("recent", rs).apply();
    }

    /**
     * Like saveHome, this appends a further work entry and rewrites the whole list.
     */
    public void saveWork(String name, String lat, String lng, String type) {
        String[] w = {name, lat, lng, type};
        worklocation.add(w);
        Gson gson = new Gson();
        String wl = gson.toJson(worklocation);
        sp.edit().putString("work", wl).apply();
        Toast.makeText(appContext,"Work location is set",Toast.LENGTH_SHORT).show();
    }
}
