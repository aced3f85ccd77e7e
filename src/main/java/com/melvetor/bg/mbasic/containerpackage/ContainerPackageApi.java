/*
 * Declares a singleton service contract that is set up with a context, a component list and an
 * interface class; it fetches the newest versions of named components through a listener and
 * resolves each component's files, directory and resource paths.
 */
package com.melvetor.bg.mbasic.containerpackage;

import android.content.Context;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.List;

import xmg.mobilebase.web_asset.core.IFetcherListener;
import xmg.mobilebase.arch.vita.IVitaInterface;
import xmg.mobilebase.arch.vita.model.IVitaComponent;

@Api(isSingleton = true)
public interface ContainerPackageApi {

    void init(Context context, List<IVitaComponent> components, Class<? extends IVitaInterface> interfaceClazz);

    void fetchLatestComps(List<String> comps, IFetcherListener listener, boolean isAppLaunch);

    void fetchLatestComps(List<String> comps, IFetcherListener listener);

    String[] getComponentFiles(String component);

    String getComponentDir(String component);

    String loadResourcePath(String resourceComponent, String relativePath);
}
