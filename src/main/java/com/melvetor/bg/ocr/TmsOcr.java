/*
 * Lazily creates a single native OCR engine and makes sure the scan-resource component is fetched
 * before the engine loads from it. prepare can take two paths. With forceSync set, it requests the
 * component and returns false; the engine then loads when TmsOcrInitListener reports the fetch has
 * ended. Without forceSync, it loads the engine right away from whatever component directory
 * exists, and, while ready is false, also requests a fetch whose listener only sets ready.
 * recognizeBarcode returns null unless the engine is ready and the input is valid.
 */
package com.melvetor.bg.ocr;

import android.content.res.AssetManager;

import com.melvetor.bg.mbasic.containerpackage.ContainerPackageApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.util.ArrayList;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public class TmsOcr {
    static {
        // Loaded the first time the class is used. Where the library is absent the failure is
        // logged and the engine's init fails, so the decoders fall back as without a model.
        try {
            System.loadLibrary("tms_ocr");
            OcrLog.info("Load tms_ocr.so succeed");
        } catch (UnsatisfiedLinkError e) {
            OcrLog.error("Load tms_ocr.so failed: " + e.getMessage());
        }
    }

    private static volatile TmsOcr instance;
    /**
     * Created by getEngine(true) on the first load; it stays null until then, which isReady and
     * recognizeBarcode treat as not initialized.
     */
    private volatile OcrEngine engine;
    /**
     * Set once a component fetch has ended, whatever its result, so later non-forced prepare calls
     * stop requesting fetches.
     */
    private boolean ready = false;

    private TmsOcr() {
    }

    /**
     * Only loadEngine passes true. Read-only callers pass false so they never create an engine.
     */
    private OcrEngine getEngine(boolean allowInit) {
        if (allowInit && engine == null) {
            engine = new EfficacyAlgorithmNative();
        }
        return engine;
    }

    public static TmsOcr getInstance() {
        if (instance == null) {
            synchronized (TmsOcr.class) {
                if (instance == null) {
                    instance = new TmsOcr();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the engine from the freshly fetched component before marking ready. The fetch result
     * and file path are not used.
     */
    private void onComponentFetched(AssetManager am, String componentName, IFetcherListener.UpdateResult result, String filePath) {
        loadEngine(am);
        ready = true;
    }

    /**
     * Synchronized so that prepare and the fetch callback cannot initialize the engine at the same
     * time. An engine that is already ready is not initialized again.
     */
    private synchronized boolean loadEngine(final AssetManager am) {
        String dir = ModuleApi.get(ContainerPackageApi.class).getComponentDir("com.melvetor.bg.scanresource");
        boolean result;
        OcrEngine engine = getEngine(true);
        if (engine.isReady()) {
            result = true;
        } else {
            result = engine.initWithComponent(am, dir);
        }
        return result;
    }

    public boolean prepare(final AssetManager am, boolean forceSync) {
        if (forceSync) {
            // 1. Fetch scan resource component
            ModuleApi.get(ContainerPackageApi.class).fetchLatestComps(new ArrayList<String>() {
                private static final long serialVersionUID = -8094617081937704255L;

                {
                    add("com.melvetor.bg.scanresource");
                }
            }, new TmsOcrInitListener(this, am), true);
            // The caller must wait for the fetch callback; isReady shows when the engine has
            // loaded.
            return false;
        } else {
            // Once any fetch has ended, this refresh request is skipped.
            if (!ready) {
                ModuleApi.get(ContainerPackageApi.class).fetchLatestComps(new ArrayList<String>() {
                    private static final long serialVersionUID = -5775832439279213126L;

                    {
                        add("com.melvetor.bg.scanresource");
                    }
                }, new TmsOcrUpdateListener(this), true);
            }
            // 2. Load tms ocr
            return loadEngine(am);
        }
    }

    public boolean isReady() {
        OcrEngine engine = getEngine(false);
        return engine != null && engine.isReady();
    }

    /**
     * rect is passed through unchecked. Only the image, width and height are validated.
     */
    public AlgorithmResult[] recognizeBarcode(byte[] image, int width, int height, int[] rect, boolean isDrawLogcat) {
        OcrEngine engine = getEngine(false);
        if (engine == null || !engine.isReady()) {
            OcrLog.error(" tmsocr not init,just return null!");
            return null;
        }
        if (image == null || image.length <= 0 || width <= 0 || height <= 0) {
            OcrLog.error(" pls check your params!");
            return null;
        }

        return engine.recognizeBarcode(image, width, height, rect, isDrawLogcat);
    }

    public static void forwardComponentFetched(TmsOcr ocr, AssetManager am, String componentName, IFetcherListener.UpdateResult result, String filePath) {
        ocr.onComponentFetched(am, componentName, result, filePath);
    }

    /**
     * Only marks ready; the engine keeps the component it was loaded with.
     */
    private void onUpdateFetched(String componentName, IFetcherListener.UpdateResult result, String filePath) {
        ready = true;
    }

    public static void forwardUpdateFetched(TmsOcr ocr, String componentName, IFetcherListener.UpdateResult result, String filePath) {
        ocr.onUpdateFetched(componentName, result, filePath);
    }

    public void logInit() {
        Log.info("TmsOcr", "initScanSdk");
    }
}
