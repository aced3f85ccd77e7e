/*
 * Keeps a SharedPreferences-style key/value store as one JSON object in a file named after the
 * store, with an "_sp" suffix, in the APM directory. getInstance caches one instance per name.
 * Each instance reads the file once into an in-memory JSONObject, and every getter and the shared
 * editor lock on that object. Editor puts change that object at once, so reads see them before any
 * write; apply posts the disk write to a worker handler and commit runs it on the caller's thread.
 * A write first renames the old file to a ".tmp" backup, and load restores from that backup when
 * it exists.
 */
package xmg.mobilebase.apm.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.thread2.TaskExecutor;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;

class JsonSharedPreferences implements SharedPreferences {

    /**
     * The single editor handed out by every edit() call; it wraps the same JSONObject and file as
     * this instance.
     */
    @NonNull
    private JsonEditor editor;

    /**
     * Cache keyed by store name; all access synchronizes on the map itself.
     */
    private static Map<String, JsonSharedPreferences> instances = new HashMap<>();
    /**
     * Live store content and the lock for every read and edit, here and in JsonEditor.
     */
    @NonNull
    private JSONObject data;

    private JsonSharedPreferences(@NonNull String name) {
        load(name);
    }

    /**
     * A leftover ".tmp" means a write started but never reached its success branch, which deletes
     * it. The possibly partial main file is then dropped and the backup put back. Example: if the
     * process dies after the rename and halfway through the write, the next load discards the half
     * file and restores the previous content.
     */
    private void load(String name) {
        File spFile = new File(ApmManager.getInstance().getPapmDir(), name + "_sp");
        File tmpFile = new File(spFile.getPath() + ".tmp");
        if (tmpFile.exists()) {
            spFile.delete();
            tmpFile.renameTo(spFile);
        }
        boolean exists = spFile.exists();
        boolean canRead = spFile.canRead();
        String content = null;
        if (exists && canRead) {
            content = FileUtils.readFile(spFile.getPath());
        } else {
            ApmLog.info("Papm.Sp", "init file exists: " + exists + " file canRead: " + canRead);
        }
        // The file exists but the read gave nothing, so wait 500 ms and read once more before
        // falling back to an empty store.
        if (exists && content == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            content = FileUtils.readFile(spFile.getPath());
            ApmLog.info("Papm.Sp", "init retry.");
        }
        if (TextUtils.isEmpty(content)) {
            ApmLog.info("Papm.Sp", "init content is empty.");
            this.data = new JSONObject();
            this.editor = new JsonEditor(this.data, spFile);
            return;
        }
        // Unparseable content also yields an empty store, and the next write replaces the file
        // with it.
        try {
            this.data = new JSONObject(content);
        } catch (JSONException e) {
            this.data = new JSONObject();
            ApmLog.error("Papm.Sp", "init error", e);
        }
        this.editor = new JsonEditor(this.data, spFile);
    }

    static JsonSharedPreferences getDefault() {
        return getInstance(DeviceInfoUtil.getDefaultSpName(), false);
    }

    /**
     * With refresh true the file is always re-read and the cached instance replaced; instances
     * returned earlier keep their own data and editor. With refresh false, concurrent callers for
     * one name get the same instance because creation happens under the map lock.
     */
    static JsonSharedPreferences getInstance(@NonNull String name, boolean refresh) {
        JsonSharedPreferences sp = null;
        synchronized (instances) {
            if (!refresh) {
                sp = instances.get(name);
            }
            if (sp == null) {
                sp = new JsonSharedPreferences(name);
                instances.put(name, sp);
            }
        }
        return sp;
    }

    @Override
    public boolean contains(String key) {
        synchronized (data) {
            return data.has(key);
        }
    }

    @Override
    public SharedPreferences.Editor edit() {
        // No separate edit buffer: changes made through this editor are already visible to
        // getters.
        return editor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ?> getAll() {
        // Returns a new HashMap snapshot of raw JSON values, so a string set comes back as a
        // JSONArray rather than a Set.
        synchronized (data) {
            Map map = new HashMap();
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    Object value = data.get(key);
                    map.put(key, value);
                } catch (Throwable t) {
                    ApmLog.error("Papm.Sp", "getAll error.", t);
                }
            }
            return map;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        synchronized (data) {
            return data.optBoolean(key, defValue);
        }
    }

    @Override
    public float getFloat(String key, float defValue) {
        synchronized (data) {
            // Floats are stored as doubles by putFloat and narrowed back here, so 0.1f round-trips
            // to 0.1f.
            return (float) data.optDouble(key, (double) defValue);
        }
    }

    @Override
    public int getInt(String key, int defValue) {
        synchronized (data) {
            return data.optInt(key, defValue);
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        synchronized (data) {
            return data.optLong(key, defValue);
        }
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        synchronized (data) {
            return data.optString(key, defValue);
        }
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        synchronized (data) {
            // String sets are stored as JSONArrays; a missing key or a value of another type
            // returns defValues, otherwise a new HashSet is built. Elements that fail to read are
            // logged and skipped.
            JSONArray jsonArray = data.optJSONArray(key);
            if (jsonArray == null) {
                return defValues;
            }
            Set<String> set = new HashSet<>();
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    set.add(jsonArray.getString(i));
                } catch (Throwable t) {
                    ApmLog.error("Papm.Sp", "getStringSet error.", t);
                }
            }
            return set;
        }
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    /**
     * Applies each change directly to the shared JSONObject; only apply and commit touch the disk.
     */
    static class JsonEditor implements SharedPreferences.Editor {

        @NonNull
        private JSONObject data;
        private File file;
        private File tmpFile;

        /**
         * Locking on this, the Runnable itself, keeps a commit on the caller's thread and a posted
         * apply from writing at once. The JSON is serialized under the data lock so puts cannot
         * interleave, and file I/O then runs outside that lock so readers are not blocked.
         */
        private Runnable commitTask = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    String json;
                    synchronized (data) {
                        json = data.toString();
                    }
                    // An existing backup is kept rather than replaced: after a failed write it is
                    // the last good copy and the main file has been deleted.
                    if (!tmpFile.exists() && file.exists()) {
                        file.renameTo(tmpFile);
                    }
                    boolean ok = FileUtils.writeToFile(json, file);
                    if (ok) {
                        tmpFile.delete();
                    } else { // 写失败的文件不能用，删除后下次启动从 tmpFile 恢复
                        file.delete();
                    }
                }
            }
        };

        @Override
        public void apply() {
            // Removing the pending task before posting collapses a burst of apply calls into one
            // write. The content is captured when the task runs, so that one write holds the
            // latest state.
            TaskExecutor.getInstance().getWorkHandler().removeCallbacks(commitTask);
            TaskExecutor.getInstance().getWorkHandler().post(commitTask);
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Empties the shared object in place, so getters see an empty store at once, before
            // any write.
            synchronized (data) {
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    iterator.remove();
                }
                return this;
            }
        }

        @Override
        public boolean commit() {
            // Cancels any posted write and writes synchronously instead; it returns true whatever
            // the write result.
            TaskExecutor.getInstance().getWorkHandler().removeCallbacks(commitTask);
            commitTask.run();
            return true;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putBoolean error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            synchronized (data) {
                try {
                    // Widened to double to match how getFloat reads it back.
                    data.put(key, (double) value);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putFloat error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putInt error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putLong error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            // A null value changes nothing: the key keeps its previous value.
            if (value == null) {
                return this;
            }
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putString error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            if (values == null) {
                return this;
            }
            // The array is built outside the lock from the caller's set, in that set's iteration
            // order.
            JSONArray jsonArray = new JSONArray();
            for (String value : values) {
                jsonArray.put(value);
            }
            synchronized (data) {
                try {
                    data.put(key, jsonArray);
                } catch (JSONException e) {
                    ApmLog.error("Papm.Sp", "putStringSet error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor remove(String key) {
            synchronized (data) {
                data.remove(key);
            }
            return this;
        }

        /**
         * The backup path must match the one load checks: the file path plus ".tmp".
         */
        private JsonEditor(@NonNull JSONObject data, @NonNull File file) {
            this.data = data;
            this.file = file;
            this.tmpFile = new File(file.getPath() + ".tmp");
        }
    }
}
