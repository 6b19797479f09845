/*
 * Opens the app's database through the SQLCipher SQLiteOpenHelper under a fixed file name and
 * schema version, and publishes the table and column names the data source classes use to build
 * their queries. It also records the app's databases directory in DB_PATH. The CREATE statements
 * are held as strings, but onCreate and onUpgrade have empty bodies, so this class runs no schema
 * statements itself.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DataHelper extends SQLiteOpenHelper {
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    private final String DB_PATH;
    private static final String DB_NAME = "SMRTConnect_2024_1_01_x.sqlite";
    /**
     * Passed to the superclass, which compares it with the version stored in the database file and
     * calls onUpgrade when the stored one is lower.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String TABLE_BUS_SERVICE = "bus_services";
    public static final String TABLE_BUS_STOPS = "bus_stops";
    public static final String TABLE_BUS_ROUTE = "bus_routes";
    public static final String TABLE_ADDRESS = "ZADDRESS";

    /**
     * rowid is SQLite's built-in row key; the CREATE strings declare it as INTEGER PRIMARY KEY so
     * the column aliases that key, and the data sources' "rowid = n" clauses rely on it.
     */
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BUS_SERVICE_NUM = "bus_service_num";
    public static final String COLUMN_BUS_TYPE = "bus_type";
    public static final String COLUMN_WAB = "wab";
    public static final String COLUMN_HIDE_SHOW = "hide_show";
    public static final String COLUMN_BUS_STOP_ID = "bus_stop_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DESC_INDEX = "desc_index";
    public static final String COLUMN_ROAD = "road";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_STOP_DISTANCE = "STOP_DISTANCE";
    public static final String COLUMN_BUS_DIRECTION = "bus_direction";
    public static final String COLUMN_ROUTE_SEQ = "route_seq";
    public static final String COLUMN_FIRST_BUS_SAT = "first_bus_sat";
    public static final String COLUMN_FIRST_BUS_SUN = "first_bus_sun";
    public static final String COLUMN_FIRST_BUS_WEEKDAY = "first_bus_weekday";
    public static final String COLUMN_LAST_BUS_SAT = "last_bus_sat";
    public static final String COLUMN_LAST_BUS_SUN = "last_bus_sun";
    public static final String COLUMN_LAST_BUS_WEEKDAY = "last_bus_weekday";
    public static final String SHOW_BUS_STOP_TIMINGS = "show_bus_stop_timings";
    /**
     * Columns of the ZADDRESS table, which use upper-case Z-prefixed names unlike the other
     * tables.
     */
    public static final String COLUMN_Z_PK = "Z_PK";
    public static final String COLUMN_Z_ENT = "Z_ENT";
    public static final String COLUMN_Z_OPT = "Z_OPT";
    public static final String COLUMN_ZADDRESS_ID = "ZADDRESS_ID";
    public static final String COLUMN_ZBUILDING = "ZBUILDING";
    public static final String COLUMN_ZINDEX = "ZINDEX";
    public static final String COLUMN_ZLAT = "ZLAT";
    public static final String COLUMN_ZLNG = "ZLNG";
    public static final String COLUMN_ZPOSTAL_CODE = "ZPOSTAL_CODE";
    public static final String COLUMN_ZROAD = "ZROAD";
    public static final String COLUMN_ZBLOCK = "ZBLOCK";
    public static final String COLUMN_ZFULL_ROAD = "ZFULL_ROAD";

    private final String TABLE_BUS_SERVICE_CREATE = "CREATE TABLE bus_services(rowid INTEGER PRIMARY KEY AUTOINCREMENT, bus_service_num TEXT NOT NULL, bus_type TEXT NOT NULL)";
    /**
     * This column order, with lat and lng sixth and seventh, is what BusStopDataSource reads by
     * position.
     */
    private final String TABLE_BUS_STOPS_CREATE = "CREATE TABLE bus_stops(rowid INTEGER PRIMARY KEY AUTOINCREMENT, bus_stop_id TEXT NOT NULL, description TEXT NOT NULL, desc_index TEXT NOT NULL, road TEXT NOT NULL, lat REAL, lng REAL)";
    private final String TABLE_BUS_ROUTE_CREATE = "CREATE TABLE bus_routes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, bus_direction INTEGER NOT NULL, route_seq INTEGER NOT NULL, bus_service_num TEXT NOT NULL, bus_stop_id TEXT NOT NULL, bus_type TEXT NOT NULL, first_bus_sat TEXT NOT NULL, first_bus_sun TEXT NOT NULL, first_bus_weekday TEXT NOT NULL, last_bus_sat TEXT NOT NULL, last_bus_sun TEXT NOT NULL, last_bus_weekday TEXT NOT NULL, STOP_DISTANCE TEXT NOT NULL, show_bus_stop_timings INTEGER NOT NULL, ";

    public DataHelper(Context context)
    {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Points at the databases folder inside the app's data directory, with a trailing slash so
        // a file name can be appended directly.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
