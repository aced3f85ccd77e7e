/*
 * Keeps one process-wide IOkNetLog in a static field, created lazily through a singleton whose
 * constructor fills the field only while it is still null. newOkNetLogInstance returns null here,
 * so the constructor logs the failed lookup and installs a default whose connect and total-time
 * recorders do nothing. A logger set with setIOkNetLog before the first getInstance survives
 * construction, which only logs that one was already present.
 */
package okhttp3.strategy;

import androidx.annotation.Nullable;

import log.Logger;

import okhttp3.Request;
import okhttp3.Response;

public class OkNetLogHolder {
    private static final String TAG = "OkNetLogHolder";
    private static IOkNetLog iOkNetLog = null;

    private static class SingleTon {
        private static final OkNetLogHolder instance = new OkNetLogHolder();
    }

    public static OkNetLogHolder getInstance() {
        return SingleTon.instance;
    }

    @Nullable
    private static IOkNetLog newOkNetLogInstance() {
        return null;
    }

    public static void setIOkNetLog(IOkNetLog iOkNetLog) {
        OkNetLogHolder.iOkNetLog = iOkNetLog;
    }

    public IOkNetLog getIOkNetLog() {
        return iOkNetLog;
    }

    private OkNetLogHolder() {
        if (iOkNetLog == null) {
            try {
                iOkNetLog = newOkNetLogInstance();
                if (iOkNetLog != null) {
                    Logger.i(TAG, "realOkNetLogClass reflect success");
                } else {
                    Logger.i(TAG, "realOkNetLogClass reflect failed");
                }
            } catch (Exception e) {
                // Exceptions are logged and fall through to the null check below, which installs
                // the no-op default.
                Logger.i(TAG, e.toString());
            } catch (Throwable th) {
                // Other Throwables install the no-op default and are rethrown, so the holder's
                // class initialization fails while the static field still holds the default.
                if (iOkNetLog == null) {
                    Logger.i(TAG, "default iOkNetLog");
                    iOkNetLog = new IOkNetLog() {
                        @Override // okhttp3.strategy.IOkNetLog
                        public void recordConnectInfo(long connTime, String ip) {
                        }

                        @Override // okhttp3.strategy.IOkNetLog
                        public void recordTotalInfo(long totalTime, Request request, Response response) {
                        }
                    };
                }
                throw th;
            }
            if (iOkNetLog == null) {
                Logger.i(TAG, "default iOkNetLog");
                iOkNetLog = new IOkNetLog() {
                    @Override // okhttp3.strategy.IOkNetLog
                    public void recordConnectInfo(long connTime, String ip) {
                    }

                    @Override // okhttp3.strategy.IOkNetLog
                    public void recordTotalInfo(long totalTime, Request request, Response response) {
                    }
                };
                return;
            }
            return;
        }
        Logger.i(TAG, "realOkNetLogClass not null");
    }
}
