/*
 * Reads, searches and writes rows of the bus stop table through the database handle inherited from
 * DataSource, and turns each row into a BusStop with cursorToBusStop. Creation inserts a row and
 * then reads it back by rowid. Updates and string-keyed deletes match on bus_stop_id, and
 * getBusStopByQuery runs a LIKE search ordered by description. Reads depend on column order,
 * because latitude and longitude are read by position.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BusStopDataSource extends DataSource{
    private final String TAG = "BUS_STOP_DATASOURCE";
    /**
     * The order is fixed: cursorToBusStop reads lat and lng at positions 5 and 6, and the select
     * list in getBusStopByQuery repeats this order.
     */
    private String[] allColumns = new String[]{DataHelper.COLUMN_ID, DataHelper.COLUMN_BUS_STOP_ID,
            DataHelper.COLUMN_DESCRIPTION, DataHelper.COLUMN_DESC_INDEX,
            DataHelper.COLUMN_ROAD, DataHelper.COLUMN_LAT, DataHelper.COLUMN_LNG};

    public BusStopDataSource(Context context)
    {
        super(context);
    }

    private BusStop cursorToBusStop(Cursor cursor)
    {
        BusStop busStop = new BusStop();
        busStop.setId(getInt(cursor, DataHelper.COLUMN_ID));
        busStop.setBusStopId(getString(cursor, DataHelper.COLUMN_BUS_STOP_ID));
        busStop.setDescription(getString(cursor, DataHelper.COLUMN_DESCRIPTION));
        busStop.setDescIndex(getString(cursor, DataHelper.COLUMN_DESC_INDEX));
        busStop.setRoad(getString(cursor, DataHelper.COLUMN_ROAD));
        // These are positional reads, so any cursor passed in must have lat and lng as its sixth
        // and seventh columns.
        busStop.setLat(cursor.getDouble(5));
        busStop.setLng(cursor.getDouble(6));

        return busStop;
    }

    //Check if bus stop already exist
    public boolean CheckIfExist(String stopID)
    {
        String Query = "SELECT * FROM " + DataHelper.TABLE_BUS_STOPS + " WHERE " + DataHelper.COLUMN_BUS_STOP_ID
                + " = ?";

        boolean result = false;

        Cursor cursor = getDatabase().rawQuery(Query, new String[]{String.valueOf(stopID)});

        if (cursor.moveToFirst())
        {
            // Only the first matching row is checked, and index 1 of SELECT * is taken as the stop
            // id, which relies on the table's column order.
            if (cursor.getString(1).equalsIgnoreCase(stopID))
            {
                result = true;
            }
        }

        cursor.close();

        return result;
    }

    public BusStop createBusStop(String stopId, String description, String descIndex, String road, Double lat, Double lng)
    {
        long insertID = -1;
        ContentValues values = new ContentValues();
        values.put(DataHelper.COLUMN_BUS_STOP_ID, stopId);
        values.put(DataHelper.COLUMN_DESCRIPTION, description);
        values.put(DataHelper.COLUMN_DESC_INDEX, descIndex);
        values.put(DataHelper.COLUMN_ROAD, road);
        // A null Double is stored as SQL NULL.
        values.put(DataHelper.COLUMN_LAT, lat);
        values.put(DataHelper.COLUMN_LNG, lng);
        insertID = getDatabase().insert(DataHelper.TABLE_BUS_STOPS, null, values);

        // The id returned by insert selects the new row, so the returned object carries its rowid.
        Cursor cursor = getDatabase().query(DataHelper.TABLE_BUS_STOPS, allColumns, "rowid" + " = " + insertID, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToBusStop(cursor);
        } finally {
            cursor.close();
        }
    }

    public void deleteAllBusStops() {
        getDatabase().delete(DataHelper.TABLE_BUS_STOPS, null, null);
    }

    public void deleteBusStop(BusStop busStop)
    {
        long id = busStop.getId();
        // Deletes by rowid, so a BusStop built by a constructor, whose id is 0, does not identify
        // its stored row.
        getDatabase().delete(DataHelper.TABLE_BUS_STOPS, "rowid" + " = " + id, null);
    }

    public void deleteBusStop2(String stopid)
    {
        String clause = "bus_stop_id" + " = ?";
        getDatabase().delete(DataHelper.TABLE_BUS_STOPS, clause, new String[]{String.valueOf(stopid)});
    }

    public List<BusStop> getAllBusStop() {
        List<BusStop> busStops = new ArrayList<BusStop>();
        Cursor cursor = getDatabase().query(DataHelper.TABLE_BUS_STOPS, allColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            BusStop busStop = cursorToBusStop(cursor);
            busStops.add(busStop);
            cursor.moveToNext();
        }

        cursor.close();

        return busStops;
    }
    
    public void updateBusStop(String stopId, String description, String descIndex, String road, Double lat, Double lng){
        // Matches and writes back the same stop id, so every row with that id gets the other five
        // values but the id itself never changes.
        String query = "bus_stop_id" + " = ?";

        ContentValues values = new ContentValues();
        values.put(DataHelper.COLUMN_BUS_STOP_ID, stopId);
        values.put(DataHelper.COLUMN_DESCRIPTION, description);
        values.put(DataHelper.COLUMN_DESC_INDEX, descIndex);
        values.put(DataHelper.COLUMN_ROAD, road);
        values.put(DataHelper.COLUMN_LAT, lat);
        values.put(DataHelper.COLUMN_LNG, lng);

        getDatabase().update(DataHelper.TABLE_BUS_STOPS, values, query, new String[]{String.valueOf(stopId)});
    }
    
    public List<BusStop> getBusStopByQuery(String query)
    {
        String selectQuery = "SELECT rowid, bus_stop_id, description, desc_index, road, lat, lng FROM " +
                DataHelper.TABLE_BUS_STOPS + " WHERE " + DataHelper.COLUMN_BUS_STOP_ID + " LIKE ? OR "
                + DataHelper.COLUMN_DESCRIPTION + " LIKE ? OR " + DataHelper.COLUMN_ROAD
                + " LIKE ? ORDER BY " + DataHelper.COLUMN_DESCRIPTION + " ASC";

        List<BusStop> busStops = new ArrayList<>();
        // The stop id is matched as a prefix, and description and road are matched anywhere in the
        // text. For a query of 12 the patterns are 12%, %12% and %12%, so a stop id of 012 matches
        // only through its description or road. Any % or _ in the query acts as a wildcard.
        String[] args = {query+"%","%"+query+"%", "%"+query+"%"};

        Cursor cursor = getDatabase().rawQuery(selectQuery, args);

        // Empty results leave isAfterLast true after moveToFirst, so an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            BusStop busStop = cursorToBusStop(cursor);
            busStops.add(busStop);
            cursor.moveToNext();
        }

        cursor.close();

        return busStops;
    }
}
