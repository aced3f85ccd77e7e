/*
 * Creates or deletes a marker file named test_crash in one of two app-private directories, the
 * files directory (key 1) or its safemode subdirectory (key 2), and reports each outcome in a
 * toast. The key-to-path map is filled lazily from the application context on first use, so the
 * public methods can be called in any order.
 */
package crash;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;
import app.toast.ToastUtil;

/**
 * @Description 创建或清除 test_crash 标记文件
 */
public class CrashPoint {

    private final Map<Integer, String> pathsByKey = new HashMap<>();

    private String getPath(int key) {
        if (pathsByKey.isEmpty()) {
            initPaths();
        }
        return pathsByKey.get(key);
    }

    private void initPaths() {
        File filesDir = AppContext.getContext().getFilesDir();
        pathsByKey.put(1, filesDir.getAbsolutePath());
        pathsByKey.put(2, (filesDir.getAbsolutePath() + "/safemode"));
    }

    public void clearCrashFiles(){
        if (pathsByKey.isEmpty()) {
            initPaths();
        }
        for (String path : pathsByKey.values()) {
            File file = new File(path, "test_crash");
            if (file.exists()) {
                boolean result = file.delete();
                ToastUtil.showToast("CrashPoint清除:" + file.getAbsolutePath() + "结果:" + result);
            }
        }
    }

    /**
     * The key must be 1 or 2, because any other key gives a null path and new File(null) throws
     * NullPointerException. A path that exists but is not a directory is deleted first, then the
     * directory is created with mkdir, which makes only the last level. createNewFile returns
     * false when test_crash already exists, and the toast then shows false with an empty error.
     */
    public void createCrashFile(int key) {
        String path = getPath(key);
        File crashDirectory = new File(path);
        if (!crashDirectory.isDirectory()) {
            crashDirectory.delete();
        }
        if (!crashDirectory.exists()) {
            crashDirectory.mkdir();
        }
        File crashFile = new File(crashDirectory, "test_crash");
        boolean createResult = false;
        String error = "";
        try {
            createResult = crashFile.createNewFile();
        } catch (IOException e) {
            error = e.toString();
        }
        ToastUtil.showToast("文件" + crashFile.getAbsolutePath()+",创建结果:" + createResult + "," + (createResult ? "" : error));
    }
}
