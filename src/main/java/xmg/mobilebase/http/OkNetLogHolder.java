/*
 * Keeps one process-wide OkNetLog behind a lazily created singleton. The constructor keeps a
 * logger already set through setNetLog. Otherwise it reflects netLogClass, and failing that it
 * installs a no-op logger, so the first getInstance never leaves the logger null.
 */
package xmg.mobilebase.http;

import okhttp3.Request;
import okhttp3.Response;

import log.Logger;

public class OkNetLogHolder {
    private static Class<? extends OkNetLog> netLogClass;

    private static OkNetLog netLog;

    /**
     * Runs once, on the first getInstance. A setNetLog call made before then wins over
     * netLogClass.
     */
    private OkNetLogHolder() {
        if (netLog == null) {
            try {
                if (netLogClass != null) {
                    netLog = netLogClass.newInstance();
                    if (netLog != null) {
                        Logger.info("OkNetLogHolder", "realOkNetLogClass reflect success");
                    } else {
                        Logger.info("OkNetLogHolder", "realOkNetLogClass reflect failed");
                    }
                } else {
                    Logger.info("OkNetLogHolder", "realOkNetLogClass empty");
                }
            } catch (Exception exception) {
                Logger.info("OkNetLogHolder", exception.toString());
            } finally {
                if (netLog == null) {
                    Logger.info("OkNetLogHolder", "default iOkNetLog");
                    netLog = new OkNetLog() {
                        @Override
                        public void log(long timelineBeginTime, Request request, Response response) {

                        }
                    };
                }
            }
        } else {
            Logger.info("OkNetLogHolder", "realOkNetLogClass not null");
        }
    }

    public static OkNetLogHolder getInstance() {
        return OkNetLogHolder.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final OkNetLogHolder INSTANCE = new OkNetLogHolder();
    }

    /**
     * Replaces the logger for all callers at any time, even after the holder exists. Passing null
     * after construction makes getNetLog return null, because the no-op fallback is only installed
     * in the constructor.
     */
    public static void setNetLog(OkNetLog netLog) {
        OkNetLogHolder.netLog = netLog;
    }

    public OkNetLog getNetLog() {
        return netLog;
    }
}
