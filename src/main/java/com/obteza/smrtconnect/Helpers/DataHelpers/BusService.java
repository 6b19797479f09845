/*
 * Plain holder for one bus service record: a row id and four text fields, filled either by the
 * four-argument constructor or, as the data source does when reading a cursor, by setters.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

public class BusService {
    private long id;
    private String busServiceNum;
    private String busType;
    private String wab;
    private String hideShow;

    public BusService()
    {
    }

    /**
     * The id stays 0 here; only setId assigns it, which BusServiceDataSource does after reading a
     * stored row.
     */
    public BusService(String busServiceNum, String busType, String wab, String hideShow)
    {
        this.busServiceNum = busServiceNum;
        this.busType = busType;
        this.wab = wab;
        this.hideShow = hideShow;
    }

    public String getBusServiceNum()
    {
        return this.busServiceNum;
    }

    public String getBusType()
    {
        return this.busType;
    }

    public String getHideShow()
    {
        return this.hideShow;
    }

    public long getId()
    {
        return this.id;
    }

    public String getWab()
    {
        return this.wab;
    }

    public void setBusServiceNum(String value)
    {
        this.busServiceNum = value;
    }

    public void setBusType(String value)
    {
        this.busType = value;
    }

    public void setHideShow(String value)
    {
        this.hideShow = value;
    }

    public void setId(long value)
    {
        this.id = value;
    }

    public void setWab(String value)
    {
        this.wab = value;
    }

    @Override
    public String toString()
    {
        // Null fields print as the text null, so a number of 12 with no type gives "12 null".
        return this.busServiceNum + " " + this.busType;
    }
}
