/*
 * Plain holder for one stop on a bus service route, as read from the bus_routes table by
 * BusRouteDataSource, with a getter and setter per field. The KEY_ constants are string names kept
 * beside it. The column names BusRouteDataSource uses are spelled differently, such as
 * bus_service_num for the service.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

public class BusRoute {

  public static final String KEY_BUS_TYPE = "bus_type";
  public static final String KEY_DIRECTION = "direction";
  public static final String KEY_SERVICE_NO = "bus_service";
  public static final String KEY_SEQUENCE = "route_seq";
  public static final String KEY_STOP_DISTANCE = "stop_distance";
  public static final String KEY_STOP_ID = "bus_stop_id";
  private String bus_service;
  private int busDirection;
  private String bus_stop_id;
  private String firstBusSat;
  private String firstBusSun;
  private String firstBusWeekday;
  /**
   * Set from the table's rowid in BusRouteDataSource. deleteBusRoute uses it to pick the row, so
   * it must come from a row read back from the table.
   */
  private long id;
  private String lastBusSat;
  private String lastBusSun;
  private String lastBusWeekday;
  private String busType;
  /**
   * Position of the stop along the service in one direction. Together with the service number and
   * direction, it picks a row in CheckIfExist, deleteBusRoute2 and updateBusRoute.
   */
  private int routeSeq;
  private String stopDistance;
  /**
   * Kept as an int, matching the getInt read in cursorToBusRoute.
   */
  private int show_bus_stop_timings;

  public BusRoute() {
  }

  /**
   * Leaves id, showBusStopTimings and the six first and last bus times unset, so they stay 0 or
   * null. A route built here has id 0 until setId is called.
   */
  public BusRoute(String bus_service, int busDirection, int routeSeq, String stopDistance, String bus_stop_id, String busType) {
    this.bus_service = bus_service;
    this.busDirection = busDirection;
    this.bus_stop_id = bus_stop_id;
    this.routeSeq = routeSeq;
    this.stopDistance = stopDistance;

    this.busType = busType;
  }
  public int getBusDirection() {
    return busDirection;
  }

  public String getBusServiceNum() {
    return bus_service;
  }

  public String getBusStopId() {
    return bus_stop_id;
  }

  public String getBusType() {
    return busType;
  }

  public String getFirstBusSat() {
    return firstBusSat;
  }

  public String getFirstBusSun() {
    return firstBusSun;
  }

  public String getFirstBusWeekday() {
    return firstBusWeekday;
  }

  public long getId() {
    return id;
  }

  public String getLastBusSat() {
    return lastBusSat;
  }

  public String getLastBusSun() {
    return lastBusSun;
  }

  public String getLastBusWeekday() {
    return lastBusWeekday;
  }

  public int getRouteSeq() {
    return routeSeq;
  }

  public int getShowBusStopTimings() {
    return show_bus_stop_timings;
  }

  public String getStopDistance() {
    return stopDistance;
  }

  public void setBusDirection(int busDirection) {
    this.busDirection = busDirection;
  }

  public void setBusServiceNum(String bus_service) {
    this.bus_service = bus_service;
  }

  public void setBusStopId(String bus_stop_id) {
    this.bus_stop_id = bus_stop_id;
  }

  public void setBusType(String busType) {
    this.busType = busType;
  }

  public void setFirstBusSat(String firstBusSat) {
    this.firstBusSat = firstBusSat;
  }

  public void setFirstBusSun(String firstBusSun) {
    this.firstBusSun = firstBusSun;
  }

  public void setFirstBusWeekday(String firstBusWeekday) {
    this.firstBusWeekday = firstBusWeekday;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setLastBusSat(String lastBusSat) {
    this.lastBusSat = lastBusSat;
  }

  public void setLastBusSun(String lastBusSun) {
    this.lastBusSun = lastBusSun;
  }

  public void setLastBusWeekday(String lastBusWeekday) {
    this.lastBusWeekday = lastBusWeekday;
  }

  public void setRouteSeq(int routeSeq) {
    this.routeSeq = routeSeq;
  }

  public void setShowBusStopTimings(int show_bus_stop_timings) {
    this.show_bus_stop_timings = show_bus_stop_timings;
  }

  public void setStopDistance(String stopDistance) {
    this.stopDistance = stopDistance;
  }
}
