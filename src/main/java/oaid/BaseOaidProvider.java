/*
 * Base for device OAID providers: it holds a support flag and the last OAID, and saves a fetched
 * OAID to an MMKV "identifier" store. Outside the Titan process, a save also broadcasts
 * "message_oaid_complete", but only when the value changed or the last save is not recent. Inside
 * the Titan process the value is only written.
 */
package oaid;

import android.text.TextUtils;

import remoteconfig.ProcessUtils;

import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;
import xmg.mobilebase.putils.TimeUtils2;

import app.message.Message2;
import app.message.MessageCenter;

import time.TimeUtil;

import log.Logger;

public abstract class BaseOaidProvider implements OaidProvider {

    /**
     * Volatile, so a flag set on a fetch thread is seen by isSupported on other threads.
     */
    protected volatile boolean supported;

    protected String oaid;

    public boolean isSupported(){
        return supported;
    }

    protected void saveOaid(final String result){
        storeIdentifier("OAID", result);
    }

    private void storeIdentifier(String key, String value) {
        // Null or empty values are dropped, so a failed fetch never overwrites a stored OAID.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        MMKVPreferences mmkvPreferences = MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "identifier", true);
        if(!ProcessUtils.isTitanProcess()) {
            String stored = mmkvPreferences.getString(key);
            // The save time is kept under key + "_update", for example "OAID_update". It is 0 when
            // nothing was saved yet.
            long lastUpdateTime = mmkvPreferences.getLong(key + "_update", 0);
            long now = TimeUtils2.getElapsed();
            // Rewrites and notifies when the value changed or the last save is no longer recent by
            // TimeUtil.isRecent. The same value saved again within that window skips both the
            // write and the message.
            if(!value.equals(stored) || !TimeUtil.isRecent(lastUpdateTime,now)) {
                mmkvPreferences.putString(key, value);
                mmkvPreferences.putLong(key + "_update", now);

                Message2 message = new Message2("message_oaid_complete");
                MessageCenter.getInstance().send(message,true);
                Logger.info("Identifier", "notify %s complete, value: %s", key, value);
            } else {
                Logger.info("Identifier", "skip notify %s, value: %s", key, value);
            }
        } else {
            // Store only, without notifying listeners
            mmkvPreferences.putString(key, value);
            // The "_update" time is not written here, so the next save outside Titan still
            // compares against the older time.
            Logger.info("Identifier", "get oaid not from main， oaid: %s", value);
        }

    }


}
