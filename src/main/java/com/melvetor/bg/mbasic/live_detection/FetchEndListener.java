/*
 * Single shared IFetcherListener whose onFetchEnd passes each component fetch outcome to
 * LiveDetectionManager.onComponentFetched, which only logs it; loadModel hands INSTANCE to its
 * fetch request.
 */
package com.melvetor.bg.mbasic.live_detection;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public final class FetchEndListener implements IFetcherListener {

    public final static FetchEndListener INSTANCE = new FetchEndListener();

    private FetchEndListener() {

    }

    @Override
    public final void onFetchEnd(String component, UpdateResult result, String reason) {
        LiveDetectionManager.onComponentFetched(component, result, reason);
    }

}
