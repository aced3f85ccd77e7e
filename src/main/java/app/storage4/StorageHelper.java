/*
 * Static entry points for scene directories and deletions, each of which asks ImplLoader for a new
 * FileStorage and forwards the call to it. ImplLoader tries to instantiate the class held in its
 * implClass field and otherwise falls back to DefaultFileStorage. That default builds each
 * directory as a subfolder, named by the scene's dir, beneath the platform cache, data or files
 * directory, and creates it if absent. Deletions act on the passed File itself.
 */
package app.storage4;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.File;

import xmg.mobilebase.sa.storage.SceneType;

public class StorageHelper {

    public static boolean deleteFile(@NonNull File dir, @NonNull String name) {
        return ImplLoader.createImpl().deleteFile(dir, name);
    }

    public static void deleteRecursively(@NonNull File dir, @NonNull String name) {
        // The implementation's boolean result is dropped here, unlike in deleteFile.
        ImplLoader.createImpl().deleteRecursively(dir, name);
    }

    @NonNull
    public static File getCacheDir(@NonNull Context context, @NonNull SceneType sceneType) {
        return ImplLoader.createImpl().getCacheDir(context, sceneType);
    }

    @NonNull
    public static File getDataDir(@NonNull Context context, @NonNull SceneType sceneType) {
        return ImplLoader.createImpl().getDataDir(context, sceneType);
    }

    @NonNull
    public static File getFilesDir(@NonNull Context context, @NonNull SceneType sceneType) {
        return ImplLoader.createImpl().getFilesDir(context, sceneType);
    }

    // Instantiates the configured implementation class, falling back to the default one.
    static class ImplLoader {
        /**
         * While this is null, createImpl returns a DefaultFileStorage; a class set here needs a
         * public no-argument constructor for newInstance to succeed.
         */
        private static Class<FileStorage> implClass;

        public static FileStorage createImpl() {
            Class<FileStorage> implClass = ImplLoader.implClass;
            if (implClass != null) {
                try {
                    // A new instance is created on every call, so instance state does not carry
                    // over between StorageHelper calls; any instantiation failure is printed and
                    // falls through to the default.
                    return implClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new DefaultFileStorage();
        }
    }

    static class DefaultFileStorage implements FileStorage {

        /**
         * Returns true when the path already exists, even if it is a plain file; the getters
         * ignore the result, so a failed mkdirs still yields the path.
         */
        private boolean ensureDirectory(File file) {
            if (!file.exists()) {
                return file.mkdirs();
            } else {
                return true;
            }

        }

        @Override
        @NonNull
        public File getCacheDir(@NonNull Context context, @NonNull SceneType sceneType) {
            File dir = new File(context.getCacheDir(), sceneType.getDir());
            ensureDirectory(dir);
            return dir;
        }

        @Override
        @NonNull
        public File getDataDir(@NonNull Context context, @NonNull SceneType sceneType) {
            File base;
            // Context.getDataDir exists only from API 24 (N); older releases read the same path
            // from ApplicationInfo.dataDir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                base = context.getDataDir();
            } else {
                String dataDir = context.getApplicationInfo().dataDir;
                base = new File(dataDir);
            }
            File dir = new File(base, sceneType.getDir());
            ensureDirectory(dir);
            return dir;
        }

        @Override
        @NonNull
        public File getFilesDir(@NonNull Context context, @NonNull SceneType sceneType) {
            File dir = new File(context.getFilesDir(), sceneType.getDir());
            ensureDirectory(dir);
            return dir;
        }

        // The name argument is not used; the given file itself is deleted.
        @Override
        public boolean deleteFile(@NonNull File dir, @NonNull String name) {
            return dir.delete();
        }

        /**
         * Children are deleted first because File.delete fails on a non-empty directory. Their
         * results are ignored, so the returned value reflects only the top entry, and a missing
         * non-directory path counts as success.
         */
        private boolean deleteTree(@NonNull File file) {
            boolean deleteResult = false;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteTree(child);
                    }
                }
                deleteResult = file.delete();
            } else {
                if (file.exists()) {
                    deleteResult = file.delete();
                }else{
                    deleteResult = true;
                }
            }
            return deleteResult;
        }

        // The name argument is not used; the given file or directory tree itself is deleted.
        @Override
        public boolean deleteRecursively(@NonNull File dir, @NonNull String name) {
            return deleteTree(dir);
        }
    }
}
