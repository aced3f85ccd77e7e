package app.oaid4;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import log.Logger;

import oaid.BaseOaidProvider;

import app.config6.AppContext;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Reads the identifier once from a system content provider and keeps it in oaid; later calls
 * return the stored value.
 */
public class OaidProvider extends BaseOaidProvider {
    private volatile boolean oaidLoaded;

    /**
     * Synchronized so the init read and the pool-thread read never query together. oaidLoaded is
     * set even when the query throws or returns no row, so a failed read is not tried again.
     */
    private synchronized void readOaidFromProvider(Context c) {
        if (c == null || oaidLoaded) {
            return;
        }
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    oaid = cursor.getString(cursor.getColumnIndex("value"));
                    Logger.info("Identifier", "oaid is: %s", oaid);
                    saveOaid(oaid);
                    supported = true;
                }
            }
        } catch (Throwable t) {
            Logger.error("Identifier", t.toString());
        }
        oaidLoaded = true;
    }

    @Override
    public void init(Context context) {
        readOaidFromProvider(context);
        supported = true;
    }

    @Override
    public String getOaid() {
        // Never blocks: returns the current value, possibly null, and schedules the read on a pool
        // thread for later calls.
        if (!oaidLoaded) {
            ThreadPool.getInstance().postTask(ThreadBiz.CS, "Identifier", this::readOaidWithAppContext);
        }
        return oaid;
    }

    private void readOaidWithAppContext() {
        readOaidFromProvider(AppContext.getContext());
    }

}
