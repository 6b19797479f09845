/*
 * Small value object for a named item with an optional id, type and text coordinates; although it
 * extends HashMap, it keeps everything in fields. Argument order differs between constructors: the
 * two- and three-argument forms take the name first, and the five-argument form takes the id
 * first.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import java.util.HashMap;

public class Data extends HashMap<String, String> {
    private String name;
    private String Id;
    private String type;
    private String lat;
    private String lng;

    public Data(String name)
    {
        this.name = name;
    }

    public Data(String name, String Id)
    {
        this.name = name;
        this.Id = Id;
    }

    public Data(String Id, String name, String lat, String lng, String type)
    {
        this.Id = Id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.type = type;
    }

    public Data(String title, String id, String type)
    {
       this.name = title;
       this.Id = id;
       this.type = type;
    }

    public String gettitle()
    {
       // Joins name and id, so Stop A and 12 give "Stop A - 12"; getTitle returns the name alone.
       return this.name + " - " + this.Id;
    }

    public String getID()
    {
        return this.Id;
    }

    public String getTitle()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

    public String getLat()
    {
        return this.lat;
    }

    public String getLng()
    {
        return this.lng;
    }
}
