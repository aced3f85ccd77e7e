/*
 * Picks a supported camera output size and turns decode results into a report object.
 * findMatchingSize reads the JPEG output sizes of camera "0" through camera2 and keeps either the
 * largest size or the narrowest one at least as wide as expected. buildScanResult copies the main
 * and sub algorithm results into a ScanAlgorithmInfo, and buildOcrSummary shrinks each OCR map to
 * a short string.
 */
package camera4;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.melvetor.bg.flutterplugin.native_view.scan.ScanAlgorithmInfo;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;

import java.util.Map;

public class CameraSizeHelper {
    /**
     * Returns null when context is null, when nothing qualifies in non-max mode, or when any step
     * throws, for instance on a missing configuration map.
     */
    public static Size findMatchingSize(Activity context, boolean isMax, int expectWidth, int expectHeight) {
        Size selectedSize = null;
        try {
            if (null != context) {
                //拿到CameraManager
                CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                //拿到CameraCharacteristics
                CameraCharacteristics characteristics = camManager.getCameraCharacteristics("0");
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                //调用getOutputSize函数获取该相机所支持的分辨率
                Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

                for (int i = 0; i < sizes.length; i++) {
                    if (null != sizes[i]) {
                        Log.info("ScanAnalyzerHelper", "camera2 support size:" + sizes[i].toString());
                        // Max mode keeps the widest size and breaks width ties by the taller one;
                        // because the checks use <=, a later equal size replaces an earlier one.
                        if (isMax) {
                            if (null == selectedSize) {
                                selectedSize = sizes[i];
                            } else if (selectedSize.getWidth() == sizes[i].getWidth()) {
                                if (selectedSize.getHeight() <= sizes[i].getHeight()) {
                                    selectedSize = sizes[i];
                                }
                            } else if (selectedSize.getWidth() <= sizes[i].getWidth()) {
                                selectedSize = sizes[i];
                            }
                        } else {
                            // Otherwise only sizes at least expectWidth wide count, and the
                            // narrowest of them wins; equal widths keep the shorter height, since
                            // subtracting expectHeight on both sides leaves a plain height
                            // comparison. With 1920x1080 expected and sizes 4000x3000, 1920x1440,
                            // 1920x1080, 1280x720, the pick goes 4000x3000, then 1920x1440, then
                            // 1920x1080, and 1280x720 is skipped.
                            if (null == selectedSize && sizes[i].getWidth() >= expectWidth) {
                                selectedSize = sizes[i];
                            } else if (sizes[i].getWidth() >= expectWidth) {
                                if (selectedSize.getWidth() == sizes[i].getWidth()) {
                                    if (selectedSize.getHeight() - expectHeight > sizes[i].getHeight() - expectHeight) {
                                        selectedSize = sizes[i];
                                    }
                                } else if (selectedSize.getWidth() >= sizes[i].getWidth()) {
                                    selectedSize = sizes[i];
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.error("ScanAnalyzerHelper", "getMatchingSize exception " + e);
        }
        Log.info("ScanAnalyzerHelper", "getMatchingSize " + selectedSize);
        return selectedSize;
    }

    /**
     * A null or empty map yields just "size:0;".
     */
    private static String buildOcrSummary(Map<Integer, String> ocrTexts) {
        int size = 0;
        if (ocrTexts != null) {
            size = ocrTexts.size();
        }
        StringBuilder strBuilder = new StringBuilder();
        if (size > 5) {
            // Sample five entries spread across the map
            int step = (ocrTexts.size() - 2) / 4;
            strBuilder.append(ocrTexts.get(0)).append(";");
            strBuilder.append(ocrTexts.get(step)).append(";");
            strBuilder.append(ocrTexts.get(step * 2)).append(";");
            strBuilder.append(ocrTexts.get(step * 3)).append(";");
            strBuilder.append(ocrTexts.get(ocrTexts.size() - 1)).append(";");
        } else if (size > 0) {
            // Five or fewer entries are all appended in the map's iteration order.
            for (String str : ocrTexts.values()) {
                strBuilder.append(str).append(";");
            }
        }
        strBuilder.append("size").append(":").append(size).append(";");
        return strBuilder.toString();
    }

    /**
     * algorithmInfos must be non-null. A missing main result is marked "default" and a missing sub
     * result "empty", and their other fields are left unset.
     */
    public static ScanAlgorithmInfo buildScanResult(DecodeManager.AlgorithmInfos algorithmInfos) {
        ScanAlgorithmInfo result = new ScanAlgorithmInfo();
        if (algorithmInfos.main != null) {
            result.setMainAlgorithm((algorithmInfos.main.name));
            result.setMainText(algorithmInfos.main.text);
            result.setMainOcrTexts(buildOcrSummary(algorithmInfos.main.ocrTexts));
        } else {
            result.setMainAlgorithm(("default"));
        }
        if (algorithmInfos.sub != null) {
            result.setSubAlgorithm(algorithmInfos.sub.name);
            result.setSubText(algorithmInfos.sub.text);
            result.setSubOcrTexts(buildOcrSummary(algorithmInfos.sub.ocrTexts));
            result.setSubFirstDecodeTime(algorithmInfos.sub.firstDecodeTime);
            result.setSubFirstOcrTime(algorithmInfos.sub.firstOcrTime);
        } else {
            result.setSubAlgorithm("empty");
        }
        return result;
    }
}
