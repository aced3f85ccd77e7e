package xmg.mobilebase.arch.vita;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import log.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.vita.inner.UpdateStatus;
import xmg.mobilebase.arch.vita.model.IVitaComponent;
import xmg.mobilebase.arch.vita.storage.IVitaMMKV;
import xmg.mobilebase.arch.vita.utils.VersionUtils;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.web_asset.core.IFetcherListener;

/**
 * Keeps the app's components (resource packages such as AI models or web files): which version of
 * each is installed and where. fetchLatestComps asks the component service (providerHost() +
 * manualFetchApi()) for newer versions, downloads each as a zip, checks its md5 and unpacks it
 * into the component's directory.
 * Blacklisted components stay at their installed version.
 */
public class VitaManager {
    private static final String TAG = "Vita.VitaManager";
    private static final String STORE_ID = "vita_components";
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private static volatile VitaManager instance;

    @Nullable
    private volatile IVitaInterface vitaInterface;
    private final Gson gson = new Gson();
    private final Map<String, String> builtInVersions = new ConcurrentHashMap<>();
    private final Set<String> blacklist = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> updating = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<OnCompUpdateListener> listeners = new CopyOnWriteArrayList<>();

    @NonNull
    public static VitaManager get() {
        if (instance == null) {
            synchronized (VitaManager.class) {
                if (instance == null) {
                    instance = new VitaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Installs the app's interface and the components built into the package.
     */
    public static void init(@NonNull IVitaInterface vitaInterface, @Nullable List<IVitaComponent> builtInComponents) {
        VitaManager manager = get();
        manager.vitaInterface = vitaInterface;
        if (builtInComponents != null) {
            for (IVitaComponent component : builtInComponents) {
                manager.builtInVersions.put(component.uniqueName(), component.version());
            }
        }
        Logger.i(TAG, "init, built-in components: " + manager.builtInVersions.keySet());
    }

    public void addOnCompUpdateListener(@NonNull OnCompUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeOnCompUpdateListener(@NonNull OnCompUpdateListener listener) {
        listeners.remove(listener);
    }

    public void addBlacklistComps(String... comps) {
        Collections.addAll(blacklist, comps);
    }

    public void removeBlacklistComps(String... comps) {
        for (String comp : comps) {
            blacklist.remove(comp);
        }
    }

    /**
     * The components being fetched now, or null when none is.
     */
    @Nullable
    public UpdateStatus getCompUpdatingStatus() {
        if (updating.isEmpty()) {
            return null;
        }
        return new UpdateStatus(new HashSet<>(updating));
    }

    /**
     * The installed component's directory, or null when it is not installed.
     */
    @Nullable
    public String getComponentDir(@NonNull String compId) {
        CompRecord record = readRecord(compId);
        return record == null ? null : record.dir;
    }

    /**
     * The installed version, else the built-in one, else null.
     */
    @Nullable
    public String getComponentVersion(@NonNull String compId) {
        CompRecord record = readRecord(compId);
        return record != null ? record.version : builtInVersions.get(compId);
    }

    /**
     * The installed component's files, as paths relative to its directory; null when it is not
     * installed.
     */
    @Nullable
    public String[] getComponentFiles(@NonNull String compId) throws IOException {
        String dir = getComponentDir(compId);
        if (dir == null) {
            return null;
        }
        File root = new File(dir);
        if (!root.isDirectory()) {
            throw new IOException("component dir missing: " + dir);
        }
        List<String> files = new ArrayList<>();
        listFiles(root, "", files);
        return files.toArray(new String[0]);
    }

    /**
     * Fetches the newest version of each component on the fetcher thread and tells listener the
     * outcome per component. path, when given, is the directory the components are unpacked in.
     * addToBlacklist pins the components at what they have afterwards.
     */
    public void fetchLatestComps(@NonNull final List<String> comps, @Nullable final String path,
                                 @Nullable final IFetcherListener listener, final boolean addToBlacklist) {
        ThreadPool.getInstance().getSubExecutor(SubThreadBiz.VitaFetcher).execute("Vita#fetchLatestComps", new Runnable() {
            @Override
            public void run() {
                doFetch(comps, path, listener);
                if (addToBlacklist) {
                    blacklist.addAll(comps);
                }
            }
        });
    }

    private void doFetch(List<String> comps, @Nullable String path, @Nullable IFetcherListener listener) {
        List<String> wanted = new ArrayList<>();
        for (String comp : comps) {
            if (blacklist.contains(comp)) {
                notifyEnd(listener, comp, IFetcherListener.UpdateResult.NO_UPDATE, "in blacklist", IFetcherListener.ResultType.BLACK_LIST);
            } else {
                wanted.add(comp);
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        IVitaInterface vi = vitaInterface;
        String host = vi == null ? null : vi.providerHost();
        if (TextUtils.isEmpty(host)) {
            for (String comp : wanted) {
                notifyEnd(listener, comp, IFetcherListener.UpdateResult.FAIL, "no component service", IFetcherListener.ResultType.API_SENT_FAIL);
            }
            return;
        }
        updating.addAll(wanted);
        for (OnCompUpdateListener l : listeners) {
            l.onCompStartUpdate(new HashSet<>(wanted), false);
        }
        List<String> updated = new ArrayList<>();
        try {
            Map<String, RemoteComp> latest = queryLatest(vi, host + vi.manualFetchApi(), wanted);
            for (String comp : wanted) {
                RemoteComp remote = latest.get(comp);
                String localVersion = getComponentVersion(comp);
                if (remote == null || TextUtils.isEmpty(remote.version) || TextUtils.isEmpty(remote.downloadUrl)
                        || (localVersion != null && VersionUtils.leftLargerOrEqualRightVersion(localVersion, remote.version)
                        && getComponentDir(comp) != null)) {
                    notifyEnd(listener, comp, IFetcherListener.UpdateResult.NO_UPDATE, null, IFetcherListener.ResultType.NO_UPDATE_API);
                    continue;
                }
                try {
                    for (OnCompUpdateListener l : listeners) {
                        l.beforeCompUpdate(comp, localVersion, remote.version);
                    }
                    install(vi, comp, remote, path);
                    updated.add(comp);
                    for (OnCompUpdateListener l : listeners) {
                        l.onCompUpdated(comp);
                    }
                    notifyEnd(listener, comp, IFetcherListener.UpdateResult.SUCCESS, null, IFetcherListener.ResultType.SUCCESS);
                } catch (IOException e) {
                    Logger.e(TAG, "install " + comp + " failed", e);
                    notifyEnd(listener, comp, IFetcherListener.UpdateResult.FAIL, e.getMessage(), IFetcherListener.ResultType.DOWNLOAD_HANDLE_ERROR);
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "query components failed", e);
            for (String comp : wanted) {
                notifyEnd(listener, comp, IFetcherListener.UpdateResult.FAIL, e.getMessage(), IFetcherListener.ResultType.API_RESULT_ERROR);
            }
        } finally {
            updating.removeAll(wanted);
            for (OnCompUpdateListener l : listeners) {
                l.onCompFinishUpdate(updated, false);
            }
        }
    }

    /**
     * Asks the component service for the newest version of each component:
     * {"components":[{"comp_id","version"}]} -> {"components":[{"comp_id","version","download_url","md5"}]}.
     */
    private Map<String, RemoteComp> queryLatest(IVitaInterface vi, String api, List<String> comps) throws IOException {
        QueryBody body = new QueryBody();
        body.components = new ArrayList<>();
        for (String comp : comps) {
            RemoteComp local = new RemoteComp();
            local.compId = comp;
            local.version = getComponentVersion(comp);
            body.components.add(local);
        }
        Request.Builder request = new Request.Builder().url(api).post(RequestBody.create(JSON, gson.toJson(body)));
        Map<String, String> headers = vi.assembleRequestHeader();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    request.header(header.getKey(), header.getValue());
                }
            }
        }
        Map<String, RemoteComp> result = new HashMap<>();
        try (Response response = client().newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                throw new IOException("component service answered " + response.code());
            }
            QueryBody answer = gson.fromJson(responseBody.string(), QueryBody.class);
            if (answer != null && answer.components != null) {
                for (RemoteComp comp : answer.components) {
                    if (comp != null && comp.compId != null) {
                        result.put(comp.compId, comp);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        return result;
    }

    private void install(IVitaInterface vi, String comp, RemoteComp remote, @Nullable String path) throws IOException {
        File root = path != null ? new File(path, comp)
                : new File(new File(vi.getContext().getFilesDir(), "vita_components"), comp + File.separator + remote.version);
        File zip = new File(vi.getContext().getCacheDir(), "vita_" + comp + ".zip");
        Request request = new Request.Builder().url(vi.replaceCndHost(remote.downloadUrl)).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("download answered " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zip)) {
                copy(in, out);
            }
        }
        try {
            if (!TextUtils.isEmpty(remote.md5) && !remote.md5.equalsIgnoreCase(Md5Utils.getFileMd5(zip))) {
                throw new IOException("md5 mismatch for " + comp);
            }
            deleteRecursively(root);
            if (!root.mkdirs() && !root.isDirectory()) {
                throw new IOException("cannot create " + root);
            }
            try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File target = new File(root, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                }
            }
        } finally {
            zip.delete();
        }
        CompRecord record = new CompRecord();
        record.version = remote.version;
        record.dir = root.getAbsolutePath();
        store(vi).putString(comp, gson.toJson(record));
        Logger.i(TAG, "installed " + comp + " " + remote.version + " at " + record.dir);
    }

    @Nullable
    private CompRecord readRecord(String compId) {
        IVitaInterface vi = vitaInterface;
        if (vi == null) {
            return null;
        }
        String json = store(vi).getString(compId, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, CompRecord.class);
        } catch (RuntimeException e) {
            Logger.w(TAG, "bad record of " + compId + ": " + json);
            return null;
        }
    }

    private IVitaMMKV store(IVitaInterface vi) {
        return vi.provideMmkv(STORE_ID, true, null);
    }

    private OkHttpClient client() {
        return Foundation.instance().resourceSupplier().clientWith(null).get();
    }

    private void notifyEnd(@Nullable IFetcherListener listener, String comp, IFetcherListener.UpdateResult result,
                           @Nullable String msg, IFetcherListener.ResultType type) {
        if (listener != null) {
            listener.onFetchEnd(new IFetcherListener.FetchEndInfo(comp, result, msg, type, 0, 0));
        }
    }

    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", out);
            } else {
                out.add(prefix + child.getName());
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Told when components start and finish updating and when each one is installed.
     */
    public interface OnCompUpdateListener {
        void onCompStartUpdate(@Nullable Set<String> comps, boolean silent);

        void beforeCompUpdate(String compName, String lastVersion, String targetVersion);

        void onCompUpdated(String compName);

        void onCompFinishUpdate(@NonNull List<String> comps, boolean isSilent);
    }

    /**
     * The app's sink for component events, as the app may provide it.
     */
    public interface IVitaReporter {
    }

    private static class CompRecord {
        @SerializedName("version")
        String version;
        @SerializedName("dir")
        String dir;
    }

    private static class RemoteComp {
        @SerializedName("comp_id")
        String compId;
        @SerializedName("version")
        String version;
        @SerializedName("download_url")
        String downloadUrl;
        @SerializedName("md5")
        String md5;
    }

    private static class QueryBody {
        @SerializedName("components")
        List<RemoteComp> components;
    }
}
