/*
 * Wraps a DataHelper and opens its SQLCipher database with Application.DBPSW. open must run before
 * getDatabase, which returns null until then, and close closes the helper.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.Context;
import android.database.Cursor;

import com.obteza.smrtconnect.Application;

import net.sqlcipher.database.SQLiteDatabase;

public class DataSource
{
    private DataHelper dbHelper;
    private SQLiteDatabase database;

    public DataSource(Context context) {
        this.dbHelper = new DataHelper(context);
    }

    public void close() {
        this.dbHelper.close();
    }

    protected SQLiteDatabase getDatabase() {
        return this.database;
    }

    protected DataHelper getDbHelper() {
        return this.dbHelper;
    }

    /**
     * Columns are found by name. Cursor.getColumnIndex gives -1 for an unknown name, and the typed
     * getter then fails.
     */
    protected int getInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    protected long getLong(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndex(key));
    }

    protected String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    public void open() {
        this.database = this.dbHelper.getWritableDatabase(Application.DBPSW);
    }
}
