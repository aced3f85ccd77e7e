/*
 * Maps DownloadTask records to rows and back: saveTask writes every stored field, read rebuilds a
 * task from a row, and the update methods change single columns of an existing row by id. One
 * lazily made instance owns the SQLiteOpenHelper, which opens the database on first use. Database
 * calls sit in try blocks that log the error and return false, 0, an empty list or nothing; only
 * countByColumn throws, for a column outside its list. retry_count and extra_info are written only
 * by the update methods, never by saveTask or read.
 */
package xmg.mobilebase.iris;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.config6.AppContext;

/**
 * Keeps the download task records (DownloadTask) in the "iris_task" table of a SQLite database,
 * so downloads are found again after the process restarts.
 */
public class DownloadTaskManager {
    private static final String TAG = "Iris.DownloadTaskManager";
    static final String DB_NAME = "iris_download.db";
    static final String TABLE = "iris_task";
    /** Columns a caller may count by. */
    static final Set<String> COUNT_COLUMNS = new HashSet<>(Arrays.asList(
            "url", "business_id", "cache_filename", "save_folder", "file_name", "inner_id", "status"));

    /**
     * volatile for the double-checked creation in getInstance, so other threads see either null or
     * the fully built manager.
     */
    private static volatile DownloadTaskManager instance;

    private final Helper helper;

    private DownloadTaskManager(@NonNull Context context) {
        // The helper keeps the application context, which lives as long as the process, whatever
        // context was passed in.
        helper = new Helper(context.getApplicationContext());
    }

    @NonNull
    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager(AppContext.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Inserts the record, or replaces the one with the same id.
     */
    public boolean saveTask(@NonNull DownloadTask task) {
        try {
            ContentValues values = new ContentValues();
            values.put("id", task.getId());
            values.put("url", task.getUrl());
            values.put("business_id", task.getBusinessId());
            values.put("file_name", task.getFileName());
            values.put("save_folder", task.getSaveFolder());
            values.put("cache_filename", task.getCacheFilename());
            values.put("status", task.getStatus());
            values.put("app_data", task.getAppData());
            values.put("caller_tag", task.getCallerTag());
            values.put("mode", task.getMode());
            values.put("task_type", task.getTaskType());
            values.put("task_config", task.getTaskConfig());
            values.put("keep_record", task.isKeepRecord() ? 1 : 0);
            values.put("verify_md5", task.getVerifyMd5());
            values.put("inner_id", task.getInnerId());
            values.put("create_time", task.getCreateTime());
            // CONFLICT_REPLACE on the id key deletes an existing row and inserts a new one, so
            // columns left out here, retry_count and extra_info, fall back to 0 and null. A result
            // of -1 means the insert failed and gives false.
            return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            IrisLogger.error(TAG, "saveTask " + task.getId() + " failed", e);
            return false;
        }
    }

    @Nullable
    public DownloadTask getTask(@NonNull String id) {
        List<DownloadTask> tasks = query("id = ?", new String[]{id});
        // id is the primary key, so the list holds at most one task.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Records created before the time (ms).
     */
    @NonNull
    public List<DownloadTask> getTasksBefore(long time) {
        // Strictly earlier: a record created exactly at time is left out. The list is oldest
        // first.
        return query("create_time < ?", new String[]{String.valueOf(time)});
    }

    public int countByColumn(@NonNull String column, @Nullable Object value) {
        // The column name is pasted into the SQL, so only the listed names pass and only the value
        // is bound; for example "status" passes and "id" throws.
        if (!COUNT_COLUMNS.contains(column)) {
            throw new IllegalArgumentException("not a countable column: " + column);
        }
        // The value is bound through String.valueOf, so 8 becomes "8" and null becomes the text
        // "null", which matches no SQL NULL.
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + column + " = ?", new String[]{String.valueOf(value)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            IrisLogger.error(TAG, "countByColumn " + column + " failed", e);
            return 0;
        }
    }

    /**
     * @return whether a record was removed.
     */
    public boolean removeTask(@NonNull String id) {
        try {
            // delete returns the number of rows removed, and since id is unique that is 0 or 1.
            return helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{id}) > 0;
        } catch (Exception e) {
            IrisLogger.error(TAG, "removeTask " + id + " failed", e);
            return false;
        }
    }

    public void updateRetryCount(@NonNull String id, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);
        // When no row has this id, nothing changes and no error is logged.
        update(id, values);
    }

    public void updateStatus(@NonNull String id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(id, values);
    }

    /**
     * Sets one key of the record's extra info (a JSON object).
     */
    public void updateExtraInfo(@NonNull String id, @NonNull String key, @Nullable String value) {
        try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"extra_info"}, "id = ?",
                new String[]{id}, null, null, null)) {
            // With no row for the id, nothing is written and no row is created.
            if (!c.moveToFirst()) {
                return;
            }
            String extra = c.getString(0);
            // A null or empty stored value starts a new object. For example, stored {"a":"1"} with
            // key "b" and value "2" becomes {"a":"1","b":"2"}, while a null value removes the key.
            JSONObject json = extra != null && !extra.isEmpty() ? new JSONObject(extra) : new JSONObject();
            json.put(key, value);
            ContentValues values = new ContentValues();
            values.put("extra_info", json.toString());
            update(id, values);
        } catch (Exception e) {
            IrisLogger.error(TAG, "updateExtraInfo " + id + " failed", e);
        }
    }

    private void update(@NonNull String id, @NonNull ContentValues values) {
        try {
            helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{id});
        } catch (Exception e) {
            IrisLogger.error(TAG, "update " + id + " failed", e);
        }
    }

    @NonNull
    private List<DownloadTask> query(@NonNull String selection, @NonNull String[] args) {
        List<DownloadTask> result = new ArrayList<>();
        // Ordered by create_time ascending, so lists come back oldest first. An error while
        // reading leaves the rows already read in the result.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, "create_time")) {
            while (c.moveToNext()) {
                result.add(read(c));
            }
        } catch (Exception e) {
            IrisLogger.error(TAG, "query " + selection + " failed", e);
        }
        return result;
    }

    @NonNull
    private static DownloadTask read(@NonNull Cursor c) {
        // Rebuilds only the stored columns. The runtime fields keep their defaults (networkType
        // -1, zero byte counts), and retry_count and extra_info are not read.
        DownloadTask task = new DownloadTask(string(c, "id"), string(c, "url"))
                .setBusinessId(string(c, "business_id"))
                .setSaveFolder(string(c, "save_folder"))
                .setCacheFilename(string(c, "cache_filename"))
                .setAppData(string(c, "app_data"))
                .setCallerTag(string(c, "caller_tag"))
                .setMode(c.getInt(c.getColumnIndexOrThrow("mode")))
                .setTaskType(c.getInt(c.getColumnIndexOrThrow("task_type")))
                .setTaskConfig(string(c, "task_config"))
                .setKeepRecord(c.getInt(c.getColumnIndexOrThrow("keep_record")) != 0)
                .setVerifyMd5(string(c, "verify_md5"))
                .setInnerId(c.getInt(c.getColumnIndexOrThrow("inner_id")))
                .setCreateTime(c.getLong(c.getColumnIndexOrThrow("create_time")));
        // setFileName and setStatus return void, so they follow the chain as separate calls.
        task.setFileName(string(c, "file_name"));
        task.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        return task;
    }

    private static String string(@NonNull Cursor c, @NonNull String column) {
        // getColumnIndexOrThrow throws for a missing column; query catches it and ends the listing
        // with the rows read so far.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the primary key that the replace in saveTask and every by-id update rely on.
            // retry_count and extra_info exist only in the table, not in DownloadTask.
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, url TEXT, business_id TEXT, file_name TEXT,"
                    + " save_folder TEXT, cache_filename TEXT, status INTEGER DEFAULT 0, app_data TEXT, caller_tag TEXT,"
                    + " mode INTEGER DEFAULT 0, task_type INTEGER DEFAULT 0, task_config TEXT, keep_record INTEGER DEFAULT 0,"
                    + " verify_md5 TEXT, inner_id INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0,"
                    + " retry_count INTEGER DEFAULT 0, extra_info TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
