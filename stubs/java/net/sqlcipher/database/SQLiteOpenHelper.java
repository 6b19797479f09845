// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: creates, opens and versions the
// database through android.database.sqlite.SQLiteOpenHelper and hands the subclass's onCreate and
// onUpgrade this package's SQLiteDatabase. The key must be empty (plain SQLite files), see
// SQLiteDatabase.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Platform platform;
    private android.database.sqlite.SQLiteDatabase openedDb;
    private SQLiteDatabase opened;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        platform = new Platform(context, name, factory, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        SQLiteDatabase.checkKey(password);
        return wrap(platform.getReadableDatabase());
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        SQLiteDatabase.checkKey(password);
        return wrap(platform.getWritableDatabase());
    }

    public synchronized void close() {
        platform.close();
        openedDb = null;
        opened = null;
    }

    /**
     * The platform helper keeps one open database; the same wrapper is handed out while it stays
     * open.
     */
    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (db != openedDb) {
            openedDb = db;
            opened = new SQLiteDatabase(db);
        }
        return opened;
    }

    private class Platform extends android.database.sqlite.SQLiteOpenHelper {
        Platform(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
