/*
 * Wraps the native efficacy barcode engine. initWithComponent checks that the component directory
 * holds six model and proto files, creates a native handle from it, reports the outcome and caches
 * success in initialized. recognizeBarcode then passes each frame and that handle to a
 * synchronized native call. A failed init leaves initialized false, so a later initWithComponent
 * tries again and reports again.
 */
package com.melvetor.bg.ocr;

import android.content.res.AssetManager;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.io.File;

public class EfficacyAlgorithmNative implements OcrEngine {
    private boolean initialized = false;
    private long nativeHandle;
    private boolean useComponent = true;

    /**
     * Returns true only when dir is a non-empty directory containing all six required files; each
     * failure path logs which check failed and returns false.
     */
    private boolean initFromDir(android.content.res.AssetManager am, String dir) {
        boolean fileExist = true;
        if (dir != null) {
            File componentFolder = new File(dir);
            if (componentFolder.exists() && componentFolder.isDirectory() && componentFolder.listFiles() != null && componentFolder.listFiles().length > 0) {
                // The &= chain checks every file even after one is missing.
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/detector.tnnmodel");
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/detector.tnnproto");
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/tracker.tnnmodel");
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/tracker.tnnproto");
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/binarizer.tnnmodel");
                fileExist &= OcrFileUtil.isRegularFile(dir, "efficacy/binarizer.tnnproto");
                if (fileExist) {
                    // The directory is passed with a trailing separator appended. Success rests on
                    // the file checks, and the returned handle is kept for recognizeBarcode.
                    this.nativeHandle = nativeInit(this.useComponent, am, dir + File.separator);
                    fileExist = true;
                    OcrLog.error("init efficacy with component success!");
                } else {
                    fileExist = false;
                    OcrLog.error("scan algorithm efficacy component file error:" + componentFolder.getAbsolutePath());
                }
            } else {
                fileExist = false;
                OcrLog.error("scan algorithm component dir error:" + componentFolder.getAbsolutePath());
            }
        } else {
            fileExist = false;
            OcrLog.error("scan algorithm component dir is null!");
        }
        return fileExist;

    }

    @Override
    public boolean initWithComponent(AssetManager am, String dir) {
        // Skipped once initialised, so a report is sent for each attempt until one succeeds.
        if (!this.initialized) {
            this.useComponent = true;
            boolean result = initFromDir(am, dir);
            this.initialized = result;
            ModuleApi.get(ReportApi.class)
                    .newMarmot()
                    .setAppId(11000)
                    .setEventName("tms_ocr")
                    .setMessage("efficacy_init_use_component_" + this.useComponent)
                    .setDetail("efficacy_init_result_" + result)
                    .report();
        }
        OcrLog.info("efficacy useComponent:" + this.useComponent);
        return this.initialized;
    }

    @Override
    public boolean isReady() {
        return this.initialized;
    }

    private native long nativeInit(boolean useComponent, android.content.res.AssetManager am, String path);

    /**
     * Synchronized on this instance, so concurrent recognitions on one engine run one at a time.
     */
    private synchronized native AlgorithmResult[] nativeRecognizeBarcode(long handle,
                                                               byte[] nv21image, long length,
                                                               int width, int height,
                                                               int[] roiRect,
                                                               boolean isDrawLogcat);


    @Override
    public AlgorithmResult[] recognizeBarcode(byte[] nv21ImageData, int width, int height, int[] roiRect, boolean isRecycleRes) {
        // Passes the array length explicitly; isRecycleRes goes to the native isDrawLogcat
        // parameter.
        return nativeRecognizeBarcode(this.nativeHandle, nv21ImageData, nv21ImageData.length, width, height, roiRect, isRecycleRes);
    }

}
