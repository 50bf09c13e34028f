/*
 * Opens or creates queue.db, which holds the queue table with one row for each entry: file path,
 * target folder id and name, sid, server and last_chunk, each column with a default.
 */
package ir.solmevan.xfsuploader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "queue.db";
    private static final int DATABASE_VERSION = 1;
 
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE queue(id integer primary key, filepath varchar(255), " +
                                                  "folder_id int default 0, folder_name varchar(255) default '', " + 
    											  "sid varchar(64) default '', server varchar(255) default '', last_chunk int default 0)";
 
    public MyDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.v("XFS", "db init");
 
    }
 
    /**
     * Runs only when the database file does not exist yet, so a change to DATABASE_CREATE reaches
     * existing installs only through a version bump.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.v("XFS", "db create");
        database.execSQL(DATABASE_CREATE);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
 
}
