/*
 * Builds file paths for crash, ANR and other reports inside one directory under the APM manager's
 * directory, creating that directory on first use. Each file name ends in an extension chosen by
 * type, and crash file names also carry the process name. For example, process "main" with ts 1000
 * gives main_1000 followed by the crash extension.
 */
package crash.report;

import android.content.Context;

import java.io.File;

import xmg.mobilebase.apm.common.ApmManager;

public class CrashReportFiles {
    public static File getCrashDir(Context context){
        File crashDir = new File(ApmManager.getInstance().getPapmDir() , "temu_crash_report");
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        return crashDir;
    }

    public static File getCrashFile(Context context,String processName , long ts){
        String fileName = processName + "_" + ts + ".temucrash";
        return new File(getCrashDir(context) , fileName);
    }

    public static File getAnrFile(Context context,long ts){
        String fileName = ts + ".temuanr";
        return new File(getCrashDir(context) , fileName);
    }

    public static File getWrongFile(Context context,long ts){
        String fileName = ts + ".temuwrong";
        return new File(getCrashDir(context) , fileName);
    }
}
