/*
 * Reports the end of a background scan-resource fetch to TmsOcr, which then stops requesting
 * further fetches.
 */
package com.melvetor.bg.ocr;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public final class TmsOcrUpdateListener implements IFetcherListener {
    public final TmsOcr ocr;

    public TmsOcrUpdateListener(TmsOcr ocr) {
        this.ocr = ocr;
    }

    @Override
    public final void onFetchEnd(String componentName, UpdateResult result, String filePath) {
        TmsOcr.forwardUpdateFetched(this.ocr, componentName, result, filePath);
    }
}
