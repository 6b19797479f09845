/*
 * Reads and writes rows of the bus service table through the database handle inherited from
 * DataSource. Every read path turns rows into BusService objects with cursorToBusService. Lookups,
 * updates and string-keyed deletes match on the service number, while deleteBusService matches on
 * rowid. Each method that opens a cursor closes it before returning.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BusServiceDataSource extends DataSource {
    private final String TAG = "BUS_SERVICE_DATASOURCE";
    /**
     * Projection used by createBusService and getAllBusServices, so read-back objects carry
     * exactly these five columns.
     */
    private String[] allColumns = {DataHelper.COLUMN_ID, DataHelper.COLUMN_BUS_SERVICE_NUM, DataHelper.COLUMN_BUS_TYPE, DataHelper.COLUMN_WAB, DataHelper.COLUMN_HIDE_SHOW};

    public BusServiceDataSource(Context context)
    {
        super(context);
    }

    private BusService cursorToBusService(Cursor cursor)
    {
        BusService busService = new BusService();
        busService.setId(getInt(cursor, DataHelper.COLUMN_ID));
        busService.setBusServiceNum(getString(cursor, DataHelper.COLUMN_BUS_SERVICE_NUM));
        busService.setBusType(getString(cursor, DataHelper.COLUMN_BUS_TYPE));
        busService.setWab(getString(cursor, DataHelper.COLUMN_WAB));
        busService.setHideShow(getString(cursor, DataHelper.COLUMN_HIDE_SHOW));

        return busService;
    }

    //Check if bus service already exist
    public boolean CheckIfExist(String serviceID)
    {
        String Query = "SELECT * FROM " + DataHelper.TABLE_BUS_SERVICE + " WHERE " + DataHelper.COLUMN_BUS_SERVICE_NUM
                + " = ?";

        boolean result = false;

        // Only the first matching row is examined, and index 1 of SELECT * is taken as the service
        // number, which depends on the table's column order.
        Cursor cursor = getDatabase().rawQuery(Query, new String[]{String.valueOf(serviceID)});

        if (cursor.moveToFirst())
        {
            if (cursor.getString(1).equalsIgnoreCase(serviceID))
            {
                result = true;
            }
        }

        cursor.close();

        return result;
    }

    public BusService createBusService(String serviceNum, String busType, String wab, String hideShow)
    {
        long insertID = -1;
        ContentValues values = new ContentValues();
        values.put(DataHelper.COLUMN_BUS_SERVICE_NUM, serviceNum);
        values.put(DataHelper.COLUMN_BUS_TYPE, busType);
        values.put(DataHelper.COLUMN_WAB, wab);
        values.put(DataHelper.COLUMN_HIDE_SHOW, hideShow);
        // insert returns the new row's id, and the query below uses it to read the stored row back
        // so the returned object carries its database id.
        insertID = getDatabase().insert(DataHelper.TABLE_BUS_SERVICE, null, values);

        Cursor cursor = getDatabase().query(DataHelper.TABLE_BUS_SERVICE, allColumns, "rowid" + " = " + insertID, null, null, null, null);

        // The finally block closes the cursor whether mapping succeeds or throws.
        try {
            cursor.moveToFirst();
            return cursorToBusService(cursor);
        } finally {
            cursor.close();
        }
    }

    public void deleteAllBusServices() {
        getDatabase().delete(DataHelper.TABLE_BUS_SERVICE, null, null);
    }

    public void deleteBusService(BusService busService)
    {
        long id = busService.getId();
        // Matches by rowid, so the object must have been read from the database; one built by the
        // constructor has id 0.
        getDatabase().delete(DataHelper.TABLE_BUS_SERVICE, "rowid" + " = " + id, null);
    }

    public void deleteBusService2(String serviceNum)
    {
        String clause = "bus_service_num" + " = ?";
        // Removes every row with this service number, not just one.
        getDatabase().delete(DataHelper.TABLE_BUS_SERVICE, clause, new String[]{String.valueOf(serviceNum)});
    }

    public List<BusService> getAllBusServices() {
        List<BusService> busServices = new ArrayList<BusService>();
        Cursor cursor = getDatabase().query(DataHelper.TABLE_BUS_SERVICE, allColumns, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            BusService busService = cursorToBusService(cursor);
            busServices.add(busService);
            cursor.moveToNext();
        }

        cursor.close();

        return busServices;
    }

    //Update bus service
    public void updateBusService(String serviceNum, String busType, String wab, String hideShow){
        // Rows are matched by the same service number that is written back, so this cannot rename
        // a service; every matching row gets the other three values.
        String query = "bus_service_num" + " = ?";

        ContentValues values = new ContentValues();
        values.put(DataHelper.COLUMN_BUS_SERVICE_NUM, serviceNum);
        values.put(DataHelper.COLUMN_BUS_TYPE, busType);
        values.put(DataHelper.COLUMN_WAB, wab);
        values.put(DataHelper.COLUMN_HIDE_SHOW, hideShow);

        getDatabase().update(DataHelper.TABLE_BUS_SERVICE, values, query, new String[]{String.valueOf(serviceNum)});
    }
}
