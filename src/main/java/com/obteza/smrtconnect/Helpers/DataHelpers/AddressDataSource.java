package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.Context;
import android.database.Cursor;

import com.obteza.smrtconnect.Application;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A table in the database consists of Rows and Columns.
 */
public class AddressDataSource {
  private AddressDBHelper dbHelper;

  private SQLiteDatabase database;

  /**
   * The order must match cursorToAddress, which reads columns by position 0 to 11.
   */
  private String[] allColumns = { "Z_PK",
      "Z_ENT", "Z_OPT", "ZADDRESS_ID", "ZLAT", "ZLNG", "ZBLOCK", "ZBUILDING", "ZFULL_ROAD", "ZINDEX", "ZPOSTAL_CODE",
      "ZROAD"};

  /**
   * This is a constructor of AddressDataSource
   * @param context
   */
  public AddressDataSource(Context context) {
    dbHelper = new AddressDBHelper(context);
  }

  /**
   * This is a helper method to cast and position the cursor.
   *
   * @param cursor
   * @return data that has been queried from the database, transferred and organized into an object of an address.
   */
  private Address cursorToAddress(Cursor cursor) {
    // Columns are read by index, so the cursor must list them in allColumns order. The SELECT *
    // queries depend on the table's own column order matching it.
    Address address = new Address();
    address.setPk(cursor.getInt(0));
    address.setEnt(cursor.getInt(1));
    address.setOpt(cursor.getInt(2));
    address.setAddressId(cursor.getInt(3));
    address.setLat(cursor.getDouble(4));
    address.setLng(cursor.getDouble(5));
    address.setBlock(cursor.getString(6));
    address.setBuilding(cursor.getString(7));
    address.setFullRoad(cursor.getString(8));
    address.setIndex(cursor.getString(9));
    address.setPostalCode(cursor.getString(10));
    address.setRoad(cursor.getString(11));

    return address;
  }

  /**
   * Function to close any opened database.
   */
  public void close() {
    dbHelper.close();
  }


  /**
   * Function to create the database of the SMRTConnect addresses if it does not exist yet.
   * @return AddressDataSource
   */
  public AddressDataSource createDatabase() {
    dbHelper.createDataBase();
    return this;
  }

  /**
   * This method uses the query from the database to fetch the address of the building.
   *
   * @param building
   * @return Address of the building
   */
  public Address getAddress(String building) {
    // The argument goes to LIKE unchanged, so the caller supplies any % wildcards. FULL_ADDRESS is
    // road, one space, then building. When several rows match, the last one read is returned. When
    // none match, the result is null.
    String query = "SELECT ZFULL_ROAD, ZLAT, ZLNG, ZBUILDING, (ZFULL_ROAD || ' ' || ZBUILDING) AS FULL_ADDRESS FROM ZADDRESS WHERE FULL_ADDRESS LIKE ?";
    Cursor cursor = getDatabase().rawQuery(query,new String[]{ building });
    Address address = null;

    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        address =  new Address();
        address.setFullRoad(cursor.getString(0));
        address.setLat(cursor.getDouble(1));
        address.setLng(cursor.getDouble(2));
        address.setBuilding(cursor.getString(3));
        cursor.moveToNext();
      }
    }
    cursor.close();

    return address;
  }

  /**
   * This method uses the query from the database to fetch a list of possible addresses that includes the query string.
   *
   * @param searchString
   * @return list of addresses
   */
  public ArrayList<Address> getAddresses(String searchString) {
    String query = "SELECT * FROM ZADDRESS WHERE ZFULL_ROAD LIKE ? OR ZBUILDING LIKE ? OR ZBLOCK LIKE ? OR ZPOSTAL_CODE LIKE ? OR ZROAD LIKE ?";

    // The search text is wrapped in % on both sides, so it matches anywhere in any of the five
    // columns. A % or _ inside the text also acts as a wildcard.
    Cursor cursor = getDatabase().rawQuery(query, new String[]{ "%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%" });

    if (cursor.moveToFirst()) {
      ArrayList<Address> addressList = new ArrayList<>();
      while (!cursor.isAfterLast()) {
        Address address = cursorToAddress(cursor);
        addressList.add(address);
        cursor.moveToNext();
      }
      cursor.close();
      return addressList;
    }
    cursor.close();

    // No match gives an empty list, never null.
    return new ArrayList<>();
  }


  /**
   * This method uses the query from the database to fetch all the addresses.
   *
   * @return list of addresses
   */
  public ArrayList<Address> getAllAddress() {
    ArrayList<Address> addressList = new ArrayList<Address>();

    Cursor cursor = getDatabase().query("ZADDRESS",
        allColumns, null, null, null, null, null);

    // On an empty result, isAfterLast is already true, so the loop does not run and the list stays
    // empty.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Address address = cursorToAddress(cursor);
      addressList.add(address);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();

    return addressList;
  }


  /**
   * This method uses the query from the database to fetch the addresses in a data form consisting of different details of the address.
   *
   * @param searchString
   * @return list of addresses data
   */
  public ArrayList<Data> getDataFromAddresses(String searchString) {
    String query = "SELECT * FROM ZADDRESS WHERE ZFULL_ROAD LIKE ? OR ZBUILDING LIKE ? OR ZPOSTAL_CODE LIKE ?";

    Cursor cursor = getDatabase().rawQuery(query, new String[]{ "%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%" });

    if (cursor.moveToFirst()) {
      ArrayList<Data> dataList = new ArrayList<>();
      while (!cursor.isAfterLast()) {
        Address address = cursorToAddress(cursor);
        // Road and building are joined with one space, e.g. "A" and "B" give "A B". A null part
        // appears as the text "null".
        String description = address.getFullRoad() + " " + address.getBuilding();
        // lat and lng are passed as text via String.valueOf, e.g. 1.5 becomes "1.5".
        dataList.add(new Data(address.getPostalCode(), description, String.valueOf(address.getLat()), String.valueOf(address.getLng()), "add"));
        cursor.moveToNext();
      }
      cursor.close();
      return dataList;
    }
    cursor.close();
    return new ArrayList<>();
  }

  /**
   * Null until open() has run. Every query method goes through this.
   */
  protected SQLiteDatabase getDatabase() {
    return database;
  }

  protected AddressDBHelper getDbHelper() {
    return dbHelper;
  }

  /**
   * getColumnIndex returns -1 for a name not in the cursor.
   */
  protected String getString(Cursor cursor, String name) {
    return cursor.getString(cursor.getColumnIndex(name));
  }


  /**
   * Function to open database that will help in AddressDataSource methods.
   */
  public void open() {
    // openDataBase opens the file with CREATE_IF_NECESSARY. Queries use the separate handle from
    // getWritableDatabase, opened with the same passphrase.
    dbHelper.openDataBase();
    database = dbHelper.getWritableDatabase(Application.DBPSW);
  }
}
