/*
 * Holds one walking leg of a journey as strings, optionally with a JSONArray path shape. Fields
 * are set only by the constructors, and just three of them have getters.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import org.json.JSONArray;

public class Walk {
    private String distance;
    private String destination_stop_name;
    private String from;
    private String exit_station;
    private String time;
    private String service_type;
    private String destination_type;
    private String destination;
    private String type;
    private String step;
    private JSONArray shape;

    /**
     * Arguments are stored as given; distance and time stay strings and are not parsed into
     * numbers.
     */
    public Walk(String distance, String destination_stop_name, String from, String exit_station, String time, String service_type, String destination_type, String destination, String type, String step) {
        this.distance = distance;
        this.destination_stop_name = destination_stop_name;
        this.from = from;
        this.exit_station = exit_station;
        this.time = time;
        this.service_type = service_type;
        this.destination_type = destination_type;
        this.destination = destination;
        this.type = type;
        this.step = step;
    }

    /**
     * Same as the ten-argument constructor but also stores shape. With the other constructor shape
     * stays null, so getShape must be checked for null.
     */
    public Walk(String distance, String destination_stop_name, String from, String exit_station, String time, String service_type, String destination_type, String destination, String type, String step, JSONArray shape) {
        this.distance = distance;
        this.destination_stop_name = destination_stop_name;
        this.from = from;
        this.exit_station = exit_station;
        this.time = time;
        this.service_type = service_type;
        this.destination_type = destination_type;
        this.destination = destination;
        this.type = type;
        this.step = step;
        this.shape = shape;
    }

    public String getService_type() { return this.service_type; }
    public JSONArray getShape() { return this.shape; }
    public String getStep() { return step; }
}
