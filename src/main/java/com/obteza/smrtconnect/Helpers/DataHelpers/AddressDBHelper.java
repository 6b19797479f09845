package com.obteza.smrtconnect.Helpers.DataHelpers;

import android.content.Context;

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
 * Serves a prebuilt address database shipped in assets and opened with the Application.DBPSW
 * passphrase. createDataBase copies the file in once, so onCreate and onUpgrade have nothing to
 * build.
 */
public class AddressDBHelper extends SQLiteOpenHelper {
    private static String TAG = "DataBaseHelper";    // Tag just for the LogCat window
    private static String DB_PATH = "";
    private static String DB_NAME = "SMRTConnect_address_2020_3_3.sqlite";// Database name
    private final Context mContext;
    private SQLiteDatabase mDataBase;
    public AddressDBHelper(Context context) {
        super(context, DB_NAME, null, 1);// 1 is the database version
        // DB_PATH is static and each constructor call sets it. It stays empty until a helper has
        // been constructed, and the path methods below all read it.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        this.mContext = context;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        // Existence of the file is the only test. Any file at this path, whatever its content,
        // makes createDataBase skip the copy.
        File file = new File(DB_PATH + DB_NAME);
        return file.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {

        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream. Each pass writes only the bytes actually read, at
            // most 1024.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            //Close the streams, also when the copy fails
            if (myOutput != null)
                myOutput.close();
            myInput.close();
        }

    }

    @Override
    public synchronized void close() {

        if (mDataBase != null)
            mDataBase.close();

        super.close();

    }

    /**
     * Creates an empty database on the system and rewrites it with your own database.
     */
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // By calling this method and empty database will be created into the default system path
            //of your application so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase(Application.DBPSW);
            // The handle is closed before the copy so no open connection holds the file being
            // overwritten.
            this.close();
            try {
                copyDataBase();
                Timber.e(TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                // The partial file is removed so the next start copies again. A failed copy
                // becomes an Error, which catch (Exception) blocks do not catch.
                new File(DB_PATH + DB_NAME).delete();
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

    }

    /**
     * Open the database, so we can query it
     *
     * @return true if it was opened successfully, false if it wasn't.
     */
    public boolean openDataBase() {
        String mPath = DB_PATH + DB_NAME;
        // CREATE_IF_NECESSARY creates an empty database when the file is missing. Call
        // createDataBase first, or the ZADDRESS table will not be there.
        mDataBase = SQLiteDatabase.openDatabase(mPath, Application.DBPSW, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return mDataBase != null;
    }
}
