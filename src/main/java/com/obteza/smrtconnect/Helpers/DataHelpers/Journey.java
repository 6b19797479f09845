/*
 * Holds one journey's total time, fare, Routes list and Walk list exactly as passed in. The
 * getters return those same list objects, so changes made through them affect the Journey, and the
 * empty constructor leaves every field null.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import java.util.ArrayList;

public class Journey
{
    private String total_time;
    private String fare;
    private ArrayList<Routes> routes;
    private ArrayList<Walk> walkingRoutes;

    public Journey() {}

    public Journey(String total_time, String fare, ArrayList<Routes> routes, ArrayList<Walk> walkingRoutes)
    {
        this.total_time = total_time;
        this.fare = fare;
        this.routes = routes;
        this.walkingRoutes = walkingRoutes;
    }

    public ArrayList<Routes> getRoutes() {
        return this.routes;
    }

    public String getTotal_time() {
        return this.total_time;
    }

    public ArrayList<Walk> getWalkingRoutes() {
        return walkingRoutes;
    }
}
