/*
 * Resolves where the trace log file lives: the app data directory for the ALMIGHTY scene, with the
 * fixed name almighty_trace.log.
 */
package almighty.trace;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

import log.Logger;

import app.storage4.StorageHelper;

import xmg.mobilebase.almighty.AlmightyInstance;

import xmg.mobilebase.sa.storage.SceneType;

public class AlmightyTraceLogs {

     //输出日志位置数据目录
    public static @Nullable File getTraceLogFile() {
        Context appContext = AlmightyInstance.getContext();
        // Without a context there is no data directory to resolve, so callers get null and must
        // handle it.
        if (appContext == null) {
            Logger.i("Almighty.AlmightyTracerConstants", "getConsoleTraceLogFilePath: context is null!");
            return null;
        }
        final File traceDir = StorageHelper.getDataDir(appContext, SceneType.ALMIGHTY);
        return new File(traceDir, "almighty_trace.log");
    }
}
