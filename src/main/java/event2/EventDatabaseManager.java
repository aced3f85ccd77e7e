/*
 * getInstance creates the helper once, lazily, with the application context. Every method opens
 * the database through the helper on the calling thread. Rows hold one serialized event each with
 * its URL, priority, time and importance. queryEvents reads a page of one URL and priority, and
 * deleteEvents removes sent rows by log id. trimEvents drops rows when the caller wants the table
 * smaller, and getCount and getEventCounts report sizes overall and per URL.
 */
package event2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.config6.AppContext;
import event.report.EventReport;
import event.report.ReportEvent;

/**
 * The tracking events waiting to be sent, in a SQLite table keyed by log id. Events are grouped
 * by the URL they are sent to.
 */
public class EventDatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = "EventDatabaseManager";
    private static final String DB_NAME = "event_store.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";

    /**
     * volatile with the double-checked lock makes sure only one helper is built and that other
     * threads see it fully constructed.
     */
    private static volatile EventDatabaseManager instance;

    public static EventDatabaseManager getInstance() {
        if (instance == null) {
            synchronized (EventDatabaseManager.class) {
                if (instance == null) {
                    instance = new EventDatabaseManager(AppContext.getContext());
                }
            }
        }
        return instance;
    }

    private EventDatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (log_id TEXT PRIMARY KEY NOT NULL, url TEXT, "
                + "priority INTEGER NOT NULL, event TEXT, time INTEGER NOT NULL, importance INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored events and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void saveEvent(@NonNull ReportEvent event) {
        ContentValues values = new ContentValues();
        values.put("log_id", event.getLogId());
        values.put("url", event.getUrl());
        values.put("priority", event.getPriority());
        values.put("event", event.getEventString());
        values.put("time", event.getTime());
        values.put("importance", event.getImportance());
        // With CONFLICT_REPLACE, saving an event whose log id already exists overwrites that row
        // instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteEvents(@NonNull List<String> logIds) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes share one transaction: if any throws, endTransaction runs without the
        // success mark and none of them are kept.
        db.beginTransaction();
        try {
            for (String logId : logIds) {
                db.delete(TABLE, "log_id = ?", new String[]{logId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteEventsByUrl(@NonNull String url) {
        int count = getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
        Log.info(TAG, "deleteEventsByUrl %s count %d", url, count);
    }

    /**
     * Events for url with the given priority, oldest first.
     */
    public List<ReportEvent> queryEvents(@NonNull String url, int priority, int offset, int limit) {
        List<ReportEvent> events = new ArrayList<>();
        // The limit string is SQLite's "offset,limit" form, e.g. offset 0 and limit 50 give
        // "0,50", the first 50 rows. Priority is bound as text, and the column's INTEGER affinity
        // makes it compare as a number.
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"log_id", "url", "priority", "event", "time", "importance"},
                "url = ? AND priority = ?", new String[]{url, String.valueOf(priority)},
                null, null, "time ASC", offset + "," + limit);
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order above.
                events.add(new EventReport(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getInt(5)));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
        return events;
    }

    /**
     * Deletes the count least important, oldest events.
     */
    public void trimEvents(int count) {
        // Zero or a negative count returns without touching the database.
        if (count <= 0) {
            return;
        }
        // The subquery picks rows by lowest importance, then oldest time. For example, count 2
        // over (importance 0, time 5), (0, 9), (1, 1) deletes the two importance-0 rows.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE log_id IN (SELECT log_id FROM " + TABLE
                + " ORDER BY importance ASC, time ASC LIMIT ?)", new Object[]{count});
    }

    public int getCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // An empty result set yields 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * (url, number of its events) for every URL with events.
     */
    public Set<Pair<String, Integer>> getEventCounts() {
        Set<Pair<String, Integer>> counts = new HashSet<>();
        // GROUP BY puts all rows with a null url into one group, which comes back with a null URL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT url, COUNT(*) FROM " + TABLE + " GROUP BY url", null);
        try {
            while (cursor.moveToNext()) {
                counts.add(new Pair<>(cursor.getString(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return counts;
    }
}
