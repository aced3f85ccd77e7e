package soloader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import almighty.host.AlmightyHost;
import log.Logger;
import xmg.mobilebase.almighty.AlmightyInstance;

/**
 * Loads the native libraries of the AI runtime and remembers which ones are loaded. A library is
 * taken from the component the host downloaded under its name when that holds lib<name>.so, else
 * from the app's own native library directory. A library whose file is for another ABI is marked
 * incompatible.
 */
public class SoLibraryLoader {
    private static final String TAG = "Almighty.SoLibraryLoader";
    private static final SoLibraryLoader INSTANCE = new SoLibraryLoader();

    private final Set<String> loadedLibs = new CopyOnWriteArraySet<>();
    private final Set<String> incompatibleLibs = new CopyOnWriteArraySet<>();

    @NonNull
    public static SoLibraryLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the library once; later calls return true at once. A failed load is not remembered,
     * so a later call tries again.
     */
    public synchronized boolean load(@NonNull String name) {
        if (loadedLibs.contains(name)) {
            return true;
        }
        File file = findFile(AlmightyInstance.getContext(), name);
        try {
            if (file != null) {
                System.load(file.getAbsolutePath());
            } else {
                System.loadLibrary(name);
            }
            loadedLibs.add(name);
            Logger.info(TAG, "load %s success", name);
            return true;
        } catch (Throwable t) {
            String msg = t.getMessage();
            if (t instanceof UnsatisfiedLinkError && msg != null && msg.contains("ELF")) {
                incompatibleLibs.add(name);
            }
            Logger.warn(TAG, "load %s failed: %s", name, msg);
            return false;
        }
    }

    public boolean loadSo(@NonNull Context context, @NonNull String name) {
        return load(name);
    }

    public boolean isSoLoaded(@NonNull Context context, @NonNull String name) {
        return loadedLibs.contains(name);
    }

    public boolean isLoaded(@NonNull Context context, @NonNull String name) {
        return loadedLibs.contains(name);
    }

    public boolean isSoExist(@NonNull String name) {
        return findFile(AlmightyInstance.getContext(), name) != null;
    }

    public boolean exists(@NonNull Context context, @NonNull String name) {
        return findFile(context, name) != null;
    }

    /**
     * False once loading the library failed because its file is for another ABI.
     */
    public boolean isCompatible(@NonNull String name) {
        return !incompatibleLibs.contains(name);
    }

    /**
     * The libraries the component of the given name holds, as names without "lib" and ".so";
     * empty when the component is not on disk.
     */
    @NonNull
    public List<String> getSoList(@NonNull Context context, @NonNull String name) {
        List<String> result = new ArrayList<>();
        String dir = getComponentDir(name);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("lib") && fileName.endsWith(".so")) {
                result.add(fileName.substring(3, fileName.length() - 3));
            }
        }
        return result;
    }

    @Nullable
    private static String getComponentDir(@NonNull String name) {
        AlmightyHost host = AlmightyInstance.getHost();
        return host == null ? null : host.getFileSystem().getPath(name);
    }

    @Nullable
    private static File findFile(@Nullable Context context, @NonNull String name) {
        String fileName = "lib" + name + ".so";
        String dir = getComponentDir(name);
        if (dir != null) {
            File file = new File(dir, fileName);
            if (file.isFile()) {
                return file;
            }
        }
        if (context != null && context.getApplicationInfo() != null && context.getApplicationInfo().nativeLibraryDir != null) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir, fileName);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
