package com.melvetor.bg.mbasic.containerpackage;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.auto.service.AutoService;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import xmg.mobilebase.arch.vita.IVitaInterface;
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.arch.vita.model.IVitaComponent;
import xmg.mobilebase.web_asset.core.IFetcherListener;

/**
 * ContainerPackageApi over the component manager (VitaManager): the app's downloadable resource
 * packages (AI models, scan resources, web files), their directories and their updates.
 */
@AutoService(ContainerPackageApi.class)
public class ContainerPackageApiImpl implements ContainerPackageApi {
    private static final String TAG = "ContainerPackageApiImpl";

    /**
     * Hands a fetch outcome to listener; a failing listener is logged, not thrown on.
     */
    public static void a(@Nullable IFetcherListener listener, String compId, IFetcherListener.UpdateResult result, String msg) {
        if (listener == null) {
            return;
        }
        try {
            listener.onFetchEnd(compId, result, msg);
        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "onFetchEnd " + compId, e);
        }
    }

    @Override
    public void init(Context context, List<IVitaComponent> components, Class<? extends IVitaInterface> interfaceClazz) {
        try {
            VitaManager.init(interfaceClazz.newInstance(), components);
        } catch (ReflectiveOperationException e) {
            Log.errorWithThrowable(TAG, "init " + interfaceClazz, e);
        }
    }

    @Override
    public void fetchLatestComps(List<String> comps, IFetcherListener listener, boolean isAppLaunch) {
        Log.info(TAG, "fetchLatestComps %s appLaunch %b", comps, isAppLaunch);
        VitaManager.get().fetchLatestComps(comps, null, listener, false);
    }

    @Override
    public void fetchLatestComps(List<String> comps, IFetcherListener listener) {
        fetchLatestComps(comps, listener, false);
    }

    @Override
    public String[] getComponentFiles(String component) {
        try {
            return VitaManager.get().getComponentFiles(component);
        } catch (IOException e) {
            Log.errorWithThrowable(TAG, "getComponentFiles " + component, e);
            return null;
        }
    }

    @Override
    public String getComponentDir(String component) {
        return VitaManager.get().getComponentDir(component);
    }

    /**
     * The file of the component at relativePath; null when the component or the file is absent.
     */
    @Override
    public String loadResourcePath(String resourceComponent, String relativePath) {
        String dir = getComponentDir(resourceComponent);
        if (TextUtils.isEmpty(dir) || relativePath == null) {
            return null;
        }
        File file = new File(dir, relativePath);
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
