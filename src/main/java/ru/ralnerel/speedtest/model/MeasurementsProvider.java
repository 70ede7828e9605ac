/*
 * A ContentProvider that serves the measurements table under two URI forms: the whole collection,
 * and one row picked by its numeric id. Every entry point runs the URI through uriMatcher, and a
 * URI it does not know ends in IllegalArgumentException. query limits columns through
 * projectionMap and sorts newest first by default. delete, insert and update tell the
 * ContentResolver about the change, which refreshes any cursor that query registered for that URI.
 * The SpeedTestDatabase helper is built in onCreate, which Android calls before the other methods.
 */
package ru.ralnerel.speedtest.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class MeasurementsProvider extends ContentProvider
{
    public static final String AUTHORITY = "ru.ralnerel.speedtest.history";
    
    public static final String PATH_MEASUREMENTS = "measurements";
    /**
     * UriMatcher treats "#" as a segment of digits, so measurements/12 matches OP_MEASUREMENT but
     * measurements/abc matches nothing.
     */
    public static final String PATH_MEASUREMENT = PATH_MEASUREMENTS + "/#";
    
    /**
     * getType returns this dir type for the collection URI and MIME_MEASUREMENT for the single-row
     * URI.
     */
    public static final String MIME_MEASUREMENTS = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.qip.measurements";
    public static final String MIME_MEASUREMENT = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.qip.measurement";
    
    /**
     * Maps each column to itself. Once it is set on SQLiteQueryBuilder, a requested column missing
     * from the map makes the query throw, and a null projection selects every mapped column.
     */
    private static HashMap<String, String> projectionMap;
    
    private static final int OP_MEASUREMENTS = 1;
    private static final int OP_MEASUREMENT = 2;
    
    /**
     * Any URI not registered below makes match() return NO_MATCH (-1), which falls into the
     * default branch of each switch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        uriMatcher.addURI(AUTHORITY, PATH_MEASUREMENTS, OP_MEASUREMENTS);
        uriMatcher.addURI(AUTHORITY, PATH_MEASUREMENT, OP_MEASUREMENT);
        
        projectionMap = new HashMap<String, String>();
        projectionMap.put(SpeedTestDatabase.COLUMN_ID, SpeedTestDatabase.COLUMN_ID);
        projectionMap.put(SpeedTestDatabase.COLUMN_TIME, SpeedTestDatabase.COLUMN_TIME);
        projectionMap.put(SpeedTestDatabase.COLUMN_LONGITUDE, SpeedTestDatabase.COLUMN_LONGITUDE);
        projectionMap.put(SpeedTestDatabase.COLUMN_LATITUDE, SpeedTestDatabase.COLUMN_LATITUDE);
        projectionMap.put(SpeedTestDatabase.COLUMN_DOWNLOAD, SpeedTestDatabase.COLUMN_DOWNLOAD);
        projectionMap.put(SpeedTestDatabase.COLUMN_UPLOAD, SpeedTestDatabase.COLUMN_UPLOAD);
        projectionMap.put(SpeedTestDatabase.COLUMN_CONNECTION, SpeedTestDatabase.COLUMN_CONNECTION);
        projectionMap.put(SpeedTestDatabase.COLUMN_OPERATOR, SpeedTestDatabase.COLUMN_OPERATOR);
        projectionMap.put(SpeedTestDatabase.COLUMN_TITLE, SpeedTestDatabase.COLUMN_TITLE);
        projectionMap.put(SpeedTestDatabase.COLUMN_UPLOADED, SpeedTestDatabase.COLUMN_UPLOADED);
        projectionMap.put(SpeedTestDatabase.COLUMN_SPEEDTEST_URI, SpeedTestDatabase.COLUMN_SPEEDTEST_URI);
    }
    
    /**
     * Stays null until onCreate runs.
     */
    private SpeedTestDatabase database;

    public MeasurementsProvider()
    {
        
    }
    
    // ContentProvider -------------------------------------------------------------------------

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The writable database is opened before the URI is checked, so a bad URI still opens it
        // before it throws.
        SQLiteDatabase db = database.getWritableDatabase();
        
        int count;
        
        switch (uriMatcher.match(uri))
        {
            case OP_MEASUREMENTS:
                count = db.delete(SpeedTestDatabase.TABLE_MEASUREMENTS, selection, selectionArgs);
                break;

            case OP_MEASUREMENT:
                            
                // Path segment 0 is "measurements" and segment 1 is the row id, e.g.
                // measurements/7 gives "7".
                String measurementId = uri.getPathSegments().get(1);
                String where = SpeedTestDatabase.COLUMN_ID + "=" + measurementId;
                
                // The caller's selection is ANDed to the id condition. selectionArgs bind only the
                // placeholders in that selection.
                if (selection != null && !TextUtils.isEmpty(selection))
                    where = where + " AND " + selection;
                
                count = db.delete(SpeedTestDatabase.TABLE_MEASUREMENTS, where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Bad URI");
        }
        
        // Notifies the URI as passed in, whether a single row or the whole collection was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }

    @Override
    public String getType(Uri uri)
    { 
        String result = null; 
        
        switch (uriMatcher.match(uri))
        {
            case OP_MEASUREMENTS:
                result = MIME_MEASUREMENTS;
                break;

            case OP_MEASUREMENT:
                result = MIME_MEASUREMENT;
                break;

            default:
                throw new IllegalArgumentException("Unable to match URI");
        }
        
        return result; 
        
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Validate the requested uri
        if (uriMatcher.match(uri) != OP_MEASUREMENTS)
        {
            throw new IllegalArgumentException("Bad URI for insertion");
        }
      
        SQLiteDatabase db = database.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 when the row cannot be written, e.g. when a NOT NULL
        // column is missing from values.
        long id = db.insert(SpeedTestDatabase.TABLE_MEASUREMENTS, null, values);
        
        if (id > 0)
        {
            // With id 5 this yields .../measurements/5, which is both notified and returned to the
            // caller.
            Uri inserted = ContentUris.withAppendedId(uri, id);
            
            getContext().getContentResolver().notifyChange(inserted, null);
            
            return inserted;
        }
        
        throw new RuntimeException("Unable to write new value");
    }

    @Override
    public boolean onCreate()
    {
        // SQLiteOpenHelper does not open or create the file here. That happens on the first
        // getReadableDatabase or getWritableDatabase call.
        database = new SpeedTestDatabase(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(SpeedTestDatabase.TABLE_MEASUREMENTS);

        switch (uriMatcher.match(uri))
        {
            case OP_MEASUREMENTS:
                builder.setProjectionMap(projectionMap);
                break;

            case OP_MEASUREMENT:
                builder.setProjectionMap(projectionMap);
                // appendWhere is combined with the caller's selection by AND, so both filters
                // apply.
                builder.appendWhere(SpeedTestDatabase.COLUMN_ID + "=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        
        String orderBy = sortOrder;

        // An empty or null sortOrder defaults to newest first.
        if (TextUtils.isEmpty(sortOrder))
            orderBy = SpeedTestDatabase.COLUMN_TIME + " desc";

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        
        // Cursors register for descendants too, so an insert notifying measurements/5 also
        // refreshes a cursor opened on measurements.
        c.setNotificationUri(getContext().getContentResolver(), uri); 
        
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        SQLiteDatabase db = database.getWritableDatabase();
        
        int count;
        
        switch (uriMatcher.match(uri))
        {
            case OP_MEASUREMENTS:
                // A null selection here updates every row in the table.
                count = db.update(SpeedTestDatabase.TABLE_MEASUREMENTS, values, selection, selectionArgs);
                break;

            case OP_MEASUREMENT:
                            
                String measurementId = uri.getPathSegments().get(1);
                String where = SpeedTestDatabase.COLUMN_ID + "=" + measurementId;
                
                if (selection != null && !TextUtils.isEmpty(selection))
                    where = where + " AND " + selection;
                
                count = db.update(SpeedTestDatabase.TABLE_MEASUREMENTS, values, where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Bad URI");
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }

}
