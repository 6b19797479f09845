package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.Context;
import android.util.Log;

import com.obteza.smrtconnect.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Ships a prebuilt SQLCipher database as an asset of the same name and copies it into the app's
 * databases directory on first use. onCreate and onUpgrade are empty because the schema comes from
 * that file.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    private static String TAG = "DataBaseHelper";

    private static String DB_NAME = "SMRTConnect_2024_1_01_x.sqlite";
    private static String DB_PATH = "";
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 2);
        // DB_PATH is static and is reset by every constructor call.
        DB_PATH = context.getApplicationInfo().dataDir+ "/databases/";
        this.mContext = context;
    }

    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    @Override
    public synchronized void close() {
        if(mDataBase != null){
            mDataBase.close();
        }
        super.close();
    }

    /**
     * Runs only when the file is absent. getReadableDatabase creates the databases directory and
     * an empty file, and close releases that file before the asset copy overwrites it. A copy
     * failure deletes the partial file, so the next start copies again, and is rethrown as an
     * Error.
     */
    public void createDataBase() throws IOException {
        if(!checkDataBase()){
            Log.e("kLog", "Database not exit !!! ");
            SQLiteDatabase.loadLibs(mContext);
            this.getReadableDatabase(Application.DBPSW);
            this.close();
            try {
                copyDataBase();
                Timber.e(TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                new File(DB_PATH + DB_NAME).delete();
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream mInputStream = mContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream mOutputStream = null;
        try {
            mOutputStream = new FileOutputStream(outFileName);

            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[3072];
            int length;
            // read returns -1 at end of stream, and the loop also stops on 0.
            while ((length = mInputStream.read(buffer)) > 0) {
                mOutputStream.write(buffer, 0, length);
            }

            mOutputStream.flush();
        } finally {
            //Close the streams, also when the copy fails
            if (mOutputStream != null)
                mOutputStream.close();
            mInputStream.close();
        }
        Log.e("kLog", "Database copied finish !!! path = " + outFileName);
    }

    /**
     * loadLibs must run before any SQLCipher call. The copied file is then opened read-write with
     * the same passphrase.
     */
    public boolean openDataBase() throws IOException {
        String myPath = DB_PATH + DB_NAME;
        SQLiteDatabase.loadLibs(mContext);
        mDataBase = SQLiteDatabase.openDatabase(myPath, Application.DBPSW, null, SQLiteDatabase.OPEN_READWRITE);
        return mDataBase != null;
    }

}
