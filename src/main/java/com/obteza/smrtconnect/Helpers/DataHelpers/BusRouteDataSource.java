/*
 * Reads and writes rows of the bus_routes table and turns them into BusRoute objects. Each method
 * goes through getDatabase and the column readers inherited from DataSource. Every query that maps
 * rows asks for allColumns, which cursorToBusRoute reads back by name. Rows are found two ways: by
 * SQLite rowid, used after an insert and by deleteBusRoute, and by service number, direction and
 * route sequence, used by CheckIfExist, deleteBusRoute2 and updateBusRoute.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BusRouteDataSource extends DataSource {
  private final String TAG = "BUS_ROUTE_DATASOURCE";
  /**
   * rowid is listed by name because SQLite returns its implicit row id only when a query asks for
   * it; cursorToBusRoute stores it as the BusRoute id.
   */
  private String[] allColumns = { "rowid",
      "bus_direction", "bus_service_num", "bus_stop_id", "bus_type", "first_bus_sat", "first_bus_sun", "first_bus_weekday", "last_bus_sat", "last_bus_sun", "last_bus_weekday", "route_seq", "STOP_DISTANCE", "show_bus_stop_timings" };

  public BusRouteDataSource(Context context) {
    super(context);
  }

  private BusRoute cursorToBusRoute(Cursor cursor) {
    BusRoute busRoute = new BusRoute();
    busRoute.setId(getInt(cursor, "rowid"));
    busRoute.setBusDirection(getInt(cursor, "bus_direction"));
    busRoute.setBusServiceNum(getString(cursor, "bus_service_num"));
    busRoute.setBusStopId(getString(cursor, "bus_stop_id"));
    busRoute.setBusType(getString(cursor, "bus_type"));
    busRoute.setFirstBusSat(getString(cursor, "first_bus_sat"));
    busRoute.setFirstBusSun(getString(cursor, "first_bus_sun"));
    busRoute.setFirstBusWeekday(getString(cursor, "first_bus_weekday"));
    busRoute.setLastBusSat(getString(cursor, "last_bus_sat"));
    busRoute.setLastBusSun(getString(cursor, "last_bus_sun"));
    busRoute.setLastBusWeekday(getString(cursor, "last_bus_weekday"));
    busRoute.setRouteSeq(getInt(cursor, "route_seq"));
    busRoute.setStopDistance(getString(cursor, "STOP_DISTANCE"));
    busRoute.setShowBusStopTimings(getInt(cursor, "show_bus_stop_timings"));
    return busRoute;
  }

  /**
   * Returns true only if the first matching row also matches all three values when compared as
   * text, ignoring case. The parameter order differs from the binding order, which is service,
   * direction, sequence. For example, CheckIfExist("1", "10", "3") looks for service 10, direction
   * 1, sequence 3.
   */
  public boolean CheckIfExist(String direction, String busServiceNum, String routeSequence) {
      String query = "SELECT bus_direction,bus_service_num,route_seq" + " FROM bus_routes WHERE bus_service_num = ? AND bus_direction = ? AND route_seq = ?";
      Cursor cursor = getDatabase().rawQuery(query, new String[]{ String.valueOf(busServiceNum), String.valueOf(direction), String.valueOf(routeSequence) });

      if (cursor.moveToFirst()) {

          // Direction and sequence are read with getString, so stored numbers are compared as
          // their text, such as "1".
          if (cursor.getString(0).equalsIgnoreCase(direction) && cursor.getString(1).equalsIgnoreCase(busServiceNum) && cursor.getString(2).equalsIgnoreCase(routeSequence)) {
              cursor.close();
              return true;
          }
          cursor.close();
          return false;

      } else {
          cursor.close();
          return false;
      }

  }

  public BusRoute createBusRoute(int busDirection, String busServiceNum, String busStopId, String busType, String firstBusSat, String firstBusSun, String firstBusWeekday, String lastBusSat, String lastBusSun, String lastBusWeekday, int routeSeq, String stopDistance, int showBusStopTimings) {
    ContentValues values = new ContentValues();
    values.put("bus_direction", busDirection);
    values.put("bus_service_num", busServiceNum);
    values.put("bus_stop_id", busStopId);
    values.put("bus_type", busType);
    values.put("first_bus_sat", firstBusSat);
    values.put("first_bus_sun", firstBusSun);
    values.put("first_bus_weekday", firstBusWeekday);
    values.put("last_bus_sat", lastBusSat);
    values.put("last_bus_sun", lastBusSun);
    values.put("last_bus_weekday", lastBusWeekday);
    values.put("route_seq", routeSeq);
    values.put("STOP_DISTANCE", stopDistance);
    values.put("show_bus_stop_timings", showBusStopTimings);
    // The new row is read back by the rowid that insert returns, so the returned object carries
    // its id. The finally block closes the cursor even if mapping throws.
    long busRouteId = getDatabase().insert("bus_routes", null, values);
    Cursor cursor = getDatabase().query("bus_routes",
        allColumns, "rowid" + " = " + busRouteId, null,
        null, null, null);

    try {
      cursor.moveToFirst();
      return cursorToBusRoute(cursor);
    } finally {
      cursor.close();
    }
  }

  public void deleteAllBusRoute() {
      // delete all row in a table
      getDatabase().delete("bus_routes", null, null);
  }

  /**
   * Deletes by the object's id, which is taken from rowid when the row was read; a BusRoute built
   * with a constructor has id 0.
   */
  public void deleteBusRoute(BusRoute busRoute) {
    long id = busRoute.getId();
    getDatabase().delete("bus_routes",
        "rowid" + " = " + id, null);
  }

  public void deleteBusRoute2(String busService, String busDirection, String routeSeq) {

      // delete the rows matching service, direction and sequence

      String whereClause = "bus_service_num" + " = ?";
      whereClause += " AND " + "bus_direction" + " = ?";
      whereClause += " AND " + "route_seq" + " = ?";

      getDatabase().delete("bus_routes", whereClause, new String[]{ String.valueOf(busService), String.valueOf(busDirection), String.valueOf(routeSeq) });
  }

  public List<BusRoute> getAllBusRoute() {
    List<BusRoute> busRouteList = new ArrayList<BusRoute>();

    Cursor cursor = getDatabase().query("bus_routes",
        allColumns, null, null, null, null, null);

    // On an empty result isAfterLast is true right after moveToFirst, so the loop is skipped and
    // an empty list is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      BusRoute busRoute = cursorToBusRoute(cursor);
      busRouteList.add(busRoute);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();

    return busRouteList;
  }

  /**
   * Returns the first row for the service and direction, whatever its route sequence, or null if
   * there is none. With no ORDER BY, which row comes first is left to the database.
   */
  public BusRoute getBusRoute(String busServiceNum, String busDirection) {
    String whereClause = "bus_service_num" + " = ?";
    whereClause += " AND " + "bus_direction" + " = ?";
    Cursor cursor = getDatabase().query("bus_routes",
        allColumns, whereClause, new String[]{ String.valueOf(busServiceNum), String.valueOf(busDirection) }, null, null, null);

    try {
      if (cursor.moveToFirst()) {
        return cursorToBusRoute(cursor);
      }
      return null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Runs the same lookup as getBusRoute and returns the same result.
   */
  public BusRoute getBusRoute2(String busServiceNum, String busDirection) {
      String whereClause = "bus_service_num" + " = ?";
      whereClause += " AND " + "bus_direction" + " = ?";

      Cursor cursor = getDatabase().query("bus_routes", allColumns, whereClause, new String[]{ String.valueOf(busServiceNum), String.valueOf(busDirection) }, null, null, null);

      try {
          if (cursor.moveToFirst()) {
              return cursorToBusRoute(cursor);
          }

          return null;
      } finally {
          cursor.close();
      }
  }

  /**
   * Rows are picked by service number, direction and route sequence, and every column is
   * rewritten, the three key columns included. Only the service number is bound; direction is
   * inlined as a number and routeSeq as quoted text. For example, busDirection 1 and routeSeq 3
   * give "bus_service_num = ? AND bus_direction = 1 AND route_seq = '3'", with the argument "10"
   * for service 10.
   */
  public void updateBusRoute(int busDirection, String busServiceNum, String busStopId, String busType, String firstBusSat, String firstBusSun, String firstBusWeekday, String lastBusSat, String lastBusSun, String lastBusWeekday, int routeSeq, String stopDistance, int showBusStopTimings) {
    String whereClause = "bus_service_num" + " = ?";
    whereClause += " AND " + "bus_direction" + " = " + busDirection;
    whereClause += " AND " + "route_seq" + " = '" + routeSeq + "'";

    ContentValues initialValues = new ContentValues();
    initialValues.put("bus_direction", busDirection);
    initialValues.put("bus_service_num", busServiceNum);
    initialValues.put("bus_stop_id", busStopId);
    initialValues.put("bus_type", busType);
    initialValues.put("first_bus_sat", firstBusSat);
    initialValues.put("first_bus_sun", firstBusSun);
    initialValues.put("first_bus_weekday", firstBusWeekday);
    initialValues.put("last_bus_sat", lastBusSat);
    initialValues.put("last_bus_sun", lastBusSun);
    initialValues.put("last_bus_weekday", lastBusWeekday);
    initialValues.put("route_seq", routeSeq);
    initialValues.put("STOP_DISTANCE", stopDistance);
    initialValues.put("show_bus_stop_timings", showBusStopTimings);

    try {
        // The count of changed rows is dropped and any exception is only printed, so the caller
        // cannot tell whether a row matched.
        getDatabase().update("bus_routes", initialValues, whereClause, new String[]{ String.valueOf(busServiceNum) });

    } catch (Exception e) {

        e.printStackTrace();
    }

  }
}
