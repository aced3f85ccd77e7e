/*
 * CameraX analyzer that runs ID card OCR on each frame and accepts a card only when the same name
 * and number are read on at least two frames. Each frame is turned into NV21 bytes and passed with
 * its crop and rotation to IdCardOcrManager.detectBytes; any status other than NO_RESULT calls
 * onCardDetected. A successful read is keyed by name and number: a new key is stored in
 * candidates, a repeated key saves the rotated frame to the cache directory and calls
 * onIdCardRecognized. Unless keepScanning is set, the analyzed flag then stops further OCR, and
 * every frame is closed at the end.
 */
package com.melvetor.bg.phoneimpl.idcardocr;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.yuv.YuvConverter;

import frame.capture.BitmapUtil;
import com.melvetor.bg.base.util.ImageProxyConverter;
import com.melvetor.bg.idcardocr.TmsIdentityResult;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.File;
import java.util.HashMap;

import app.idcard.IdCardOcrManager;
import app.ocr2.IdCardOcrCache;
import ocr.model.IdentityResult;

import xmg.mobilebase.ai.interfaces.ocr.bean.ImageType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;

public class IdCardOcrAnalyzer implements ImageAnalysis.Analyzer {

    private boolean analyzed = false;
    private IdCardScanCallback callback;
    /**
     * Grows by one entry for each distinct name and number read, until a repeated key clears it.
     */
    private HashMap<String, TmsIdentityResult> candidates = new HashMap<>();
    private boolean keepScanning;
    public IdCardOcrAnalyzer(IdCardScanCallback callback, boolean keepScanning) {
        this.callback = callback;
        this.keepScanning = keepScanning;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        if (!analyzed || this.keepScanning) {
            byte[] data = ImageProxyConverter.toNv21(image);
            TmsIdentityResult result = IdCardOcrManager.getInstance().detectBytes(
                    data, ImageType.YUV_NV21, image.getWidth(), image.getHeight(),
                    image.getCropRect(), image.getImageInfo().getRotationDegrees());
            if (result != null && result.getStatus() != OcrStatus.NO_RESULT) {
                if (callback != null) {
                    callback.onCardDetected();
                }
            }
            if (IdCardOcrManager.isSuccess(result)) {
                String successLogInfo = "ocr success:" + result.toString();
                Log.debug("IdCardOcrManager", successLogInfo);
                String key = buildKey(result);
                if (candidates.containsKey(key)) {
                    analyzed = true;
                    // Stays empty when there is no cache directory; the callback still fires with
                    // the empty path.
                    String picPath = "";
                    File cacheDir = IdCardOcrCache.getCacheDir();
                    if (cacheDir != null) {
                        // File name is "IdCard_", the hash of name plus number, "_", the current
                        // time in milliseconds and ".png", so repeat scans of one card get
                        // different files.
                        File imageFile = new File(cacheDir, "IdCard_" + (result.getName().getValue()+result.getId().getValue()).hashCode()+ "_" + System.currentTimeMillis()+".png");
                        picPath = imageFile.getAbsolutePath();

                        // The saved image has width and height swapped from the frame, so a
                        // 1280x720 frame is written as 720x1280.
                        int validWidth = image.getHeight();
                        int validHeight = image.getWidth();

                        byte[] rotateDataNew = YuvConverter.rotateNv21(data, image.getWidth(), image.getHeight());
                        BitmapUtil.saveYuvToJpeg(rotateDataNew, validWidth, validHeight, picPath);
                    }

                    if (callback != null) {
                        callback.onIdCardRecognized(result.getName().getValue(), result.getId().getValue(), picPath);
                    }
                    candidates.clear();
                } else {
                    candidates.put(key, result);
                }
            }else {
                String failedLogInfo = "ocr failed:" + IdCardOcrManager.describeResult(result);
                Log.debug("IdCardOcrManager", failedLogInfo);
            }
        }
        // Each frame is closed, even when OCR is skipped, because CameraX does not deliver the
        // next frame until the current one is closed.
        image.close();
    }

    private String buildKey(TmsIdentityResult result) {
        // The separator keeps name and number apart, so name "AB" with number "C" and name "A"
        // with number "BC" give different keys.
        return result.getName().getValue() + "@#$" + result.getId().getValue();
    }

    public interface IdCardScanCallback {
        void onIdCardRecognized(String name, String id, String pic);
        void onCardDetected();
    }
}
