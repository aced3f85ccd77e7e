/*
 * openStorage wraps the SharedPreferences file named by key in PrefsStorage, which turns each
 * Storage call into one SharedPreferences read or one editor that is applied at once.
 */
package kvstore;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config6.AppContext;
import app.storage3.StorageFactory;

/**
 * Fallback of DelegatingStorageFactory when no factory class is set: each store is a
 * SharedPreferences file named by key. spanProc is not honoured; SharedPreferences are kept per
 * process.
 */
public class DefaultStorageFactory implements StorageFactory {

    @Override
    public Storage openStorage(String key, boolean spanProc) {
        // Each call builds a new wrapper, but getSharedPreferences returns the same in-process
        // instance for the same name, so wrappers opened for one key see each other's writes.
        return new PrefsStorage(AppContext.getContext().getSharedPreferences(key, Context.MODE_PRIVATE));
    }

    private static class PrefsStorage implements Storage {
        @NonNull
        private final SharedPreferences prefs;

        PrefsStorage(@NonNull SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void clear() {
            // apply updates memory at once and writes the file in the background, so a read right
            // after a change sees it even before it reaches disk.
            prefs.edit().clear().apply();
        }

        @Override
        public String[] getAllKeys() {
            return prefs.getAll().keySet().toArray(new String[0]);
        }

        @Override
        public boolean getBoolean(@NonNull String key, boolean defaultValue) {
            // Reading a key that was stored under another type throws ClassCastException instead
            // of returning the default.
            return prefs.getBoolean(key, defaultValue);
        }

        @Override
        public int getInt(@NonNull String key, int defaultValue) {
            return prefs.getInt(key, defaultValue);
        }

        @Override
        public long getLong(@NonNull String key, long defaultValue) {
            return prefs.getLong(key, defaultValue);
        }

        @Nullable
        @Override
        public String getString(@NonNull String key, String defaultValue) {
            return prefs.getString(key, defaultValue);
        }

        @Override
        public void putBoolean(@NonNull String key, boolean value) {
            // Each put opens its own editor, so several puts in a row are separate commits, not
            // one atomic change.
            prefs.edit().putBoolean(key, value).apply();
        }

        @Override
        public void putInt(@NonNull String key, int value) {
            prefs.edit().putInt(key, value).apply();
        }

        @Override
        public void putLong(@NonNull String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }

        @Override
        public void putString(@NonNull String key, String value) {
            // A null value removes the key, as SharedPreferences documents for putString.
            prefs.edit().putString(key, value).apply();
        }

        @Override
        public void remove(@NonNull String key) {
            prefs.edit().remove(key).apply();
        }
    }
}
