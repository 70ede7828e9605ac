/*
 * A SQLiteOpenHelper for the "speedtest" database at version 1. On first open it creates the
 * measurements table and a descending index on time. Its column-name constants are shared by
 * MeasurementsProvider and Measurement.fromCursor.
 */
package ru.ralnerel.speedtest.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpeedTestDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "speedtest";
    
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Only speedtest_uri may be null. Inserts that omit any other column fail. _id is an INTEGER
     * PRIMARY KEY, so SQLite assigns it when it is not supplied.
     */
    private static final String CREATE_TABLE_MEASUREMENTS = "CREATE  TABLE  IF NOT EXISTS \"measurements\" (\"_id\" INTEGER PRIMARY KEY  NOT NULL , "
            + "\"time\" INTEGER NOT NULL , \"longitude\" REAL NOT NULL , \"latitude\" REAL NOT NULL , \"download_bps\" INTEGER NOT NULL , \"upload_bps\" INTEGER NOT NULL , "
            + "\"operator\" VARCHAR NOT NULL , \"connection\" INTEGER NOT NULL , \"title\" VARCHAR NOT NULL, \"uploaded\" INTEGER NOT NULL, \"speedtest_uri\" VARCHAR)";

    /**
     * Matches the provider's default "time desc" ordering.
     */
    private static final String CREATE_INDEX_MEASUREMENTS = "CREATE  INDEX \"i_measurements\" ON \"measurements\" (\"time\" DESC)";
    
    public static final String TABLE_MEASUREMENTS = "measurements";
    
    /**
     * The "_id" name is the column Android cursor adapters expect as a row key.
     */
    public static final String COLUMN_ID = "_id";
    
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_DOWNLOAD = "download_bps";
    public static final String COLUMN_UPLOAD = "upload_bps";
    public static final String COLUMN_OPERATOR = "operator";
    public static final String COLUMN_CONNECTION = "connection";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_UPLOADED = "uploaded";
    public static final String COLUMN_SPEEDTEST_URI = "speedtest_uri";
    
    public SpeedTestDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The table is created before the index because the index refers to it. This runs only
        // when the database file does not yet exist.
        db.execSQL(CREATE_TABLE_MEASUREMENTS);
        db.execSQL(CREATE_INDEX_MEASUREMENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
    
}
