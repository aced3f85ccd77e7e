/*
 * Implements KeyValueStore without storing anything. Every put and remove discards its input,
 * every read returns the caller's default, and getAllKeys returns an empty array. The
 * boolean-returning writes report false, while encodeStringWithCode reports an enabled ConfigState
 * as if the write had worked.
 */
package remoteconfig2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config5.KeyValueStore;
import xmg.mobilebase.arch.config.base.bean.ConfigState;

public class NoopKvStore implements KeyValueStore {
   private ConfigState successResult() {
      ConfigState result = new ConfigState();
      result.setEnabled(true);
      return result;
   }

   /**
    * decodeStringWithCode uses this to return the caller's default, possibly null, as the payload
    * of an enabled ConfigState.
    */
   private ConfigState wrapValue(Object value) {
      ConfigState result = new ConfigState();
      result.setEnabled(true);
      result.setPayload(value);
      return result;
   }

   public boolean putString(String key, String value) {
      return false;
   }

   public String[] getAllKeys() {
      return new String[0];
   }

   public String get(String key, String defaultValue) {
      return defaultValue;
   }

   public ConfigState decodeStringWithCode(@NonNull String key, @Nullable String defaultValue) {
      return this.wrapValue(defaultValue);
   }

   public ConfigState encodeStringWithCode(@NonNull String key, @Nullable String value) {
      return this.successResult();
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      return defaultValue;
   }

   public int getInt(String key, int defaultValue) {
      return defaultValue;
   }

   public long getLong(String key, long defaultValue) {
      return defaultValue;
   }

   public boolean putBoolean(String key, boolean value) {
      return false;
   }

   public boolean putInt(String key, int value) {
      return false;
   }

   public boolean putLong(String key, long value) {
      return false;
   }

   /**
    * Nothing was ever stored, so there is no previous value to return.
    */
   public String remove(String key) {
      return null;
   }

   public void clear() {
   }
}
