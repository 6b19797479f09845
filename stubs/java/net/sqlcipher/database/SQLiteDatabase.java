// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native code is built
// for Android devices only, so this class hands every call on to android.database.sqlite (real
// SQLite under Robolectric). It cannot encrypt: in the stand-in setting the DB key is empty, with
// which SQLCipher itself applies no key, so the database files are plain SQLite. A non-empty key is
// refused with an SQLiteException rather than silently ignored.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

public final class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /**
     * Makes the cursors of a database; handed on to the platform's factory.
     */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native libraries here. The platform SQLite is always loaded, so there is
     * nothing to do.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The factory goes straight to the platform's openDatabase, so its newCursor receives
     * android.database.sqlite's database, cursor driver and query types, where SQLCipher's own
     * CursorFactory receives SQLCipher's classes.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        checkKey(password);
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    /**
     * Only an empty key (no encryption) can be honoured by the platform SQLite.
     */
    static void checkKey(String password) {
        if (password != null && !password.isEmpty()) {
            throw new SQLiteException("encrypted databases are not supported by this stand-in; the key must be empty");
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }
}
