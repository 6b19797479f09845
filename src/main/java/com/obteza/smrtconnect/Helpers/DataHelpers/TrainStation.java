/*
 * Holds a station's identity, position, status and detail lists (directions, exits, shops,
 * amenities and train times), each in its own field with plain getters and setters. The class
 * extends HashMap<String,String> and defines KEY_ constants, but none of its own methods stores
 * anything in the map or reads those constants. Each constructor fills only some fields, so the
 * rest stay null, or 0 for lat, lng and status, until a setter runs. getFavTrainArrivalList builds
 * a fixed list rather than reading station state.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainStation extends HashMap<String, String> {
    private String name;
    private String code;
    private double lat;
    private double lng;
    private int status;
    /**
     * Each direction entry is a string-to-string map; the list is stored and returned by
     * reference, not copied.
     */
    private ArrayList<HashMap<String,String>> direction;
    private ArrayList<HashMap<String,String>> exit;

    private String closure;
    /**
     * Values are typed Object, so a reader must cast each amenity to its actual type; train times
     * work the same way.
     */
    private HashMap<String,Object> amenities;
    private ArrayList<HashMap<String,String>> shop;
    private String firstTrainWeekday;
    private String lastTrainWeekday;
    private ArrayList<HashMap<String,Object>> trainTimes;
    private String lift_status_detail;

    public final static String KEY_NAME = "name";
    public final static String KEY_CODE = "code";
    public final static String KEY_LAT = "lat";
    public final static String KEY_LNG = "lng";

    public final static String KEY_DIRECTION = "direction";
    public final static String KEY_EXIT = "exit";
    public final static String KEY_CLOSURE = "closure";
    public final static String KEY_AMENITIES = "amenities";
    public final static String KEY_SHOP = "shop";
    public final static String KEY_TRAIN_TIMES = "train_times";

    public TrainStation() {
    }

    /**
     * Argument order differs between constructors: this one and the three-argument one take code
     * first, while the five-argument one takes name first. Both are Strings, so swapping them
     * still compiles.
     */
    public TrainStation(String _code, String _name) {
        code = _code;
        name = _name;
    }

    /**
     * A station built by any other constructor reports coordinates 0.0, 0.0 and status 0 until
     * setLat, setLng and setStatus run.
     */
    public TrainStation(String _name, String _code, double _lat, double _lng, int _status) {
        name = _name;
        code = _code;
        lat = _lat;
        lng = _lng;
        status = _status;
    }

    public TrainStation(String _code, String _name, ArrayList<HashMap<String,String>> _direction) {
        code = _code;
        name = _name;
        direction = _direction;
    }

    public HashMap<String,Object> getAmenities() {
        return this.amenities;
    }

    public String getClosure() {
        return this.closure;
    }

    public String getCode() {
        return this.code;
    }

    public ArrayList<HashMap<String,String>> getDirection() {
        return this.direction;
    }

    public ArrayList<HashMap<String,String>> getExit() {
        return this.exit;
    }

    /**
     * Returns a new list on each call with two fixed entries built by the three-argument
     * TrainArrival constructor. For example, next "1" and following "2" render through
     * getArrivalTime as "1 , 2" plus the min label. mrt and code on these entries stay null.
     */
    public ArrayList<TrainArrival> getFavTrainArrivalList() {
        ArrayList<TrainArrival> arrList = new ArrayList<>();
        arrList.add(new TrainArrival("To Pasir Ris","1","2"));
        arrList.add(new TrainArrival("To Tuas Link","2","4"));
        return arrList;
    }

    public double getLat() {
        return this.lat;
    }

    public String getLift_status_detail() {
        return this.lift_status_detail;
    }

    public double getLng() {
        return this.lng;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<HashMap<String,String>> getShop() {
        return this.shop;
    }

    public int getStatus() {
        return this.status;
    }

    public ArrayList<HashMap<String,Object>> getTrainTimes() {
        return this.trainTimes;
    }

    public void setAmenities(HashMap<String,Object> _amenities) {
        this.amenities = _amenities;
    }

    public void setClosure(String _closure) {
        this.closure = _closure;
    }

    public void setCode(String _code) {
        this.code = _code;
    }

    public void setDirection(ArrayList<HashMap<String,String>> _direction) {
        this.direction = _direction;
    }

    public void setExit(ArrayList<HashMap<String,String>> _exit) {
        this.exit = _exit;
    }

    public void setLat(double _lat) {
        this.lat = _lat;
    }

    public void setLift_status_detail(String _lift_status_detail) {
        this.lift_status_detail = _lift_status_detail;
    }

    public void setLng(double _lng) {
        this.lng = _lng;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public void setShop(ArrayList<HashMap<String,String>> _shop) {
        this.shop = _shop;
    }

    public void setStatus(int _status) {
        this.status = _status;
    }

    public void setTrainTimes(ArrayList<HashMap<String,Object>> _trainTimes) {
        this.trainTimes = _trainTimes;
    }
}
