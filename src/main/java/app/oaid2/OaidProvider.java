/*
 * Obtains the device OAID from a content provider and keeps it in fields inherited from
 * BaseOaidProvider. init runs one query. If that query returns no value and a code other than
 * 1000, and a remote switch allows it, a broadcast receiver is registered once. An OAID-change
 * broadcast aimed at this app then triggers another query. A value that is found is stored in
 * oaid, persisted through saveOaid and returned by getOaid.
 */
package app.oaid2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import app.exp.ExpConfigManager;
import log.Logger;
import oaid.BaseOaidProvider;

public class OaidProvider extends BaseOaidProvider {

    /**
     * Non-null once registered, which stops registerOaidReceiver from registering a second
     * receiver; nothing here clears it.
     */
    private BroadcastReceiver receiver;

    private void registerOaidReceiver(Context context) {
        if (receiver != null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meizu.flyme.openid.ACTION_OPEN_ID_CHANGE");
        receiver = new OaidChangeReceiver();
        // Only senders that hold the given permission can deliver this broadcast to the receiver.
        context.registerReceiver(receiver, filter, "com.meizu.flyme.openid.permission.OPEN_ID_CHANGE", null);
    }

    private class OaidChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            boolean shouldUpdate = false;
            // A missing flag extra reads as 0, which the branches below treat as applying to every
            // package.
            int flag = intent.getIntExtra("openIdNotifyFlag", 0);
            Logger.debug("Identifier", "shouldUpdateId, notifyFlag : " + flag);
            // Flag 1 names one target package and flag 2 a list of them; any value other than 0, 1
            // or 2 leaves shouldUpdate false.
            if (flag == 1) {
                shouldUpdate = TextUtils.equals(intent.getStringExtra("openIdPackage"), context.getPackageName());
            } else if (flag == 2) {
                List<String> packageNameList = intent.getStringArrayListExtra("openIdPackageList");
                if (packageNameList != null) {
                    shouldUpdate = packageNameList.contains(context.getPackageName());
                }
            } else if (flag == 0) {
                shouldUpdate = true;
            }
            if (!shouldUpdate) {
                return;
            }

            String updateId = intent.getStringExtra("openIdType");
            Logger.debug("Identifier", "shouldUpdateId, openIdType : " + updateId);
            // Only changes of the oaid type trigger a new query; other id types are ignored.
            if (!TextUtils.equals("oaid", updateId)) {
                return;
            }
            queryOaid(context);
        }
    }

    private void queryOaid(Context context) {
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        // The selection args name the id type being requested, and try-with-resources closes the
        // cursor even if parsing throws.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null)) {
            if (cursor != null) {
                ValueData valueData = parseValue(cursor);
                // An empty value with code 1000 neither stores anything nor registers the
                // receiver.
                if (!TextUtils.isEmpty(valueData.value)) {
                    oaid = valueData.value;
                    Logger.info("Identifier", "oaid is: %s", oaid);
                    saveOaid(oaid);
                    supported = true;

                } else if (valueData.code != 1000 && ExpConfigManager.getExpProvider().isFlowControl("ab_enable_meizu_oaid_receiver_5200", true)) {
                    // The remote switch defaults to true, so the receiver is registered unless the
                    // experiment turns it off.
                    registerOaidReceiver(context);
                }
            }
        } catch (Throwable t) {
            //ignore
        }
        // The catch swallows every Throwable, so this is reached after each query attempt whether
        // or not a value was found.
        supported = true;
    }

    private ValueData parseValue(Cursor cursor) {
        // Starts with a null value, code 0 and a one-day expiry, and any column that is absent
        // from the cursor keeps its default.
        ValueData valueData = new ValueData(null, 0);
        if (cursor == null) {
            Logger.warn("Identifier", "parseValue fail, cursor is null.");
            return valueData;
        }
        if (cursor.isClosed()) {
            Logger.warn("Identifier", "parseValue fail, cursor is closed.");
            return valueData;
        }

        // Only the first row is read; each of the three columns below is looked up independently.
        cursor.moveToFirst();
        int mValueIndex = cursor.getColumnIndex("value");
        if (mValueIndex >= 0) {
            valueData.value = cursor.getString(mValueIndex);
        } else {
            Logger.warn("Identifier", "parseValue fail, index < 0.");
        }

        int mCodeIndex = cursor.getColumnIndex("code");
        if (mCodeIndex >= 0) {
            valueData.code = cursor.getInt(mCodeIndex);
        } else {
            Logger.warn("Identifier", "parseCode fail, index < 0.");
        }

        int mExpiredIndex = cursor.getColumnIndex("expired");
        if (mExpiredIndex >= 0) {
            valueData.expiredTime = cursor.getLong(mExpiredIndex);
        } else {
            Logger.warn("Identifier", "parseExpired fail, index < 0.");
        }

        return valueData;
    }

    @Override
    public void init(Context context) {
        queryOaid(context);
    }

    @Override
    public String getOaid() {
        return oaid;
    }
}
