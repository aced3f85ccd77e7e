/*
 * Bridges the end of a scan-resource fetch back to TmsOcr, which then loads its engine with the
 * saved AssetManager.
 */
package com.melvetor.bg.ocr;

import android.content.res.AssetManager;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public final class TmsOcrInitListener implements IFetcherListener {
    public final TmsOcr ocr;
    public final AssetManager assetManager;

    public TmsOcrInitListener(TmsOcr ocr, AssetManager assetManager) {
        this.ocr = ocr;
        this.assetManager = assetManager;
    }

    /**
     * Called for each fetch end, whatever the result.
     */
    @Override
    public final void onFetchEnd(String componentName, UpdateResult result, String filePath) {
        TmsOcr.forwardComponentFetched(this.ocr, this.assetManager, componentName, result, filePath);
    }
}
