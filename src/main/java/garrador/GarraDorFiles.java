package garrador;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Layout: filesDir/live_detect/live_detect_result/<prefix>_<timestamp>.
 */
public class GarraDorFiles {
    /**
     * Names have one-second resolution, so two calls with the same prefix in the same second get
     * the same directory, which is reused.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    public static void clearResults(Context context) {
        if (context == null) {
            return;
        }
        // Empties the result directory but keeps the directory itself.
        deleteRecursively(getResultDir(context), false);
    }

    /**
     * Children are always removed; the starting file only when deleteSelf is true.
     */
    public static void deleteRecursively(File file, boolean deleteSelf) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child, true);
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }

    /**
     * Reads only the first entry listFiles returns under the result directory. Any other result
     * directories are not listed.
     */
    public static ArrayList<String> listDetectResults(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        if (context == null) {
            return paths;
        }
        File[] resultDirs = getResultDir(context).listFiles();
        if (resultDirs == null || resultDirs.length <= 0) {
            return paths;
        }
        File[] files = resultDirs[0].listFiles();
        if (files == null || files.length <= 0) {
            return paths;
        }
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    /**
     * Creates one level only, so the parent must already exist. An empty name falls back to
     * "common".
     */
    private static File getOrCreateDir(File parent, String name) {
        if (TextUtils.isEmpty(name)) {
            name = "common";
        }
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File createResultDir(Context context, String prefix) {
        if (context == null) {
            return null;
        }
        // The name is never empty here, so the "common" fallback does not apply. A null prefix
        // gives "null_<timestamp>".
        return getOrCreateDir(getResultDir(context), prefix + "_" + TIME_FORMAT.format(new Date()));
    }

    public static File getGarraDorDir(Context context) {
        if (context == null) {
            return null;
        }
        return getOrCreateDir(context.getFilesDir(), "live_detect");
    }

    public static File getResultDir(Context context) {
        if (context == null) {
            return null;
        }
        return getOrCreateDir(getGarraDorDir(context), "live_detect_result");
    }
}
