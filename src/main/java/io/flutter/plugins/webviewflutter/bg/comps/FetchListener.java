/*
 * Adapts the asset fetcher's callback to FlutterWebCompInit: the three-argument onFetchEnd passes
 * each result to the owner's static onFetchResult, while the FetchEndInfo overload only runs the
 * interface's default.
 */
package io.flutter.plugins.webviewflutter.bg.comps;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public final class FetchListener implements IFetcherListener {
    /**
     * Bound at construction, so each result is reported to the instance that started the fetch.
     */
    public final FlutterWebCompInit owner;

    public FetchListener(FlutterWebCompInit owner) {
        this.owner = owner;
    }

    @Override
    public final void onFetchEnd(String compId, UpdateResult updateResult, String errorMsg) {
        FlutterWebCompInit.onFetchResult(owner, compId, updateResult, errorMsg);
    }
    @Override
    public void onFetchEnd(FetchEndInfo fetchEndInfo) {
        IFetcherListener.super.onFetchEnd(fetchEndInfo);
    }
}
