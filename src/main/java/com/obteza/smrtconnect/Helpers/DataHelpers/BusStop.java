/*
 * Holds one bus stop: its stop id, description, index text, road, coordinates, an optional
 * distance and a database row id, set through constructors or setters. Although it extends
 * HashMap, none of its constructors or setters put map entries, so the values live only in fields.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;

import java.util.HashMap;

public class BusStop extends HashMap<String, String> {
    /**
     * Left at 0 unless the five-argument distance constructor or setDistance supplies it.
     */
    private double distance;
    private long id;
    private String busStopId;
    private String description;
    /**
     * Filled only by setDescIndex, which BusStopDataSource calls with the desc_index column.
     */
    private String descIndex;
    private String road;
    private double lat;
    private double lng;

    public static final String KEY_ID = "bus_stop_id";
    public static final String KEY_DESP = "description";
    public static final String KEY_ROAD = "road";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";

    /**
     * Every BusStop constructs its own WSHelper with this label, including each one built while
     * reading query results.
     */
    WSHelper busArrivalWS = new WSHelper("Near By");
    
    public BusStop()
    {
    }

    /**
     * Coordinates, distance and road keep their defaults of 0 or null with this constructor.
     */
    public BusStop(String description, String busStopId)
    {
        this.description = description;
        this.busStopId = busStopId;
    }

    public BusStop(String description, String busStopId, double lat, double lng)
    {
        this.description = description;
        this.busStopId = busStopId;
        this.lat = lat;
        this.lng = lng;
    }

    public BusStop(String description, String busStopId, double distance, double lat, double lng)
    {
        this.description = description;
        this.busStopId = busStopId;
        this.distance = distance;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Distance stays 0 here; this constructor adds only the coordinates and road to the id and
     * description.
     */
    public BusStop(String description, String busStopId, double lat, double lng, String road)
    {
        this.description = description;
        this.busStopId = busStopId;
        this.lat = lat;
        this.lng = lng;
        this.road = road;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public void setBusStopId(String id)
    {
        this.busStopId = id;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public void setRoad(String road) { this.road = road; }

    public void setDescIndex(String index)
    {
        this.descIndex = index;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getBusStopId()
    {
        return this.busStopId;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getRoad() { return this.road; }

    public double getLat()
    {
        return this.lat;
    }

    public double getLng()
    {
        return this.lng;
    }

    public String getDescIndex()
    {
        return this.descIndex;
    }

    public long getId()
    {
        return this.id;
    }
}
