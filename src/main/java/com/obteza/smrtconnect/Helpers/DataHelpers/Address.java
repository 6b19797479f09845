/*
 * Holds one address record as plain fields, with a getter and setter for each. AddressDataSource
 * fills every field from one ZADDRESS row in cursorToAddress. getAddress sets only full road,
 * latitude, longitude and building, so the other fields keep their defaults.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

/**
 * This uses getter and setter methods to store data.
 * Setter: to set the value
 * Getter: To get the value
 */
public class Address {
    /**
     * Taken from the Z_PK column; like ent, opt and addressId it stays 0 until set, since int
     * fields default to zero.
     */
    private int pk;
    /**
     * Latitude and longitude are read with getDouble; getDataFromAddresses turns them into text
     * with String.valueOf, so 1.3 becomes "1.3".
     */
    private double lat;
    private int addressId;
    private int ent;
    private String block;
    private int opt;
    private String postalCode;
    private double lng;
    private String road;
    private String building;
    /**
     * Street text that getAddress and getDataFromAddresses join to the building with one space to
     * form the shown address.
     */
    private String fullRoad;
    private String index;

    public int getAddressId() {
        return addressId;
    }


    public String getBlock() {
        return block;
    }

    public String getBuilding() {
        return building;
    }

    public int getEnt() {
        return ent;
    }

    public String getFullRoad() {
        return fullRoad;
    }

    public String getIndex() {
        return index;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getOpt() {
        return opt;
    }

    public int getPk() {
        return pk;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getRoad() {
        return road;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }


    public void setBlock(String block) {
        this.block = block;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setEnt(int ent) {
        this.ent = ent;
    }

    public void setFullRoad(String fullRoad) {
        this.fullRoad = fullRoad;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setOpt(int opt) {
        this.opt = opt;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setRoad(String road) {
        this.road = road;
    }
}
