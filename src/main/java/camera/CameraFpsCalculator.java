/*
 * Keeps a sorted list of a camera's supported preview frame-rate ranges, in thousandths of a frame
 * per second, and answers queries against it. Either load method clears and refills the list, from
 * old Camera.Parameters or from camera2 characteristics, so queries reflect only the latest load.
 * Before any load, or after one that finds nothing, the min and max queries give -1 and the match
 * query gives null.
 */
package camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.util.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fps.FpsRange;
import log.Logger;

public class CameraFpsCalculator {
    private static final String TAG = "CameraFpsCalculator";

    private List<FpsRange> ranges = new ArrayList<>();

    /**
     * expectFps is in whole fps and is scaled by 1000 for comparison. For 30, it first looks for
     * the fixed range [30000, 30000], then for any range starting at 30000 such as [30000, 60000].
     * If neither exists, it falls back to the first range in sorted order.
     */
    public FpsRange getMatchedFpsRange(int expectFps) {
        FpsRange ret = null;
        for (FpsRange range : ranges) {
            if (range.getMin() == expectFps * 1000 && range.getMin() == range.getMax()) {
                ret = range;
                Logger.i(TAG, "getMatchestFpsRange find matchest fps: " + ret.getMin());
                return ret;
            }
        }

        for (FpsRange range : ranges) {
            if (range.getMin() == expectFps * 1000) {
                ret = range;
                Logger.i(TAG, "getMatchestFpsRange find fps: " + ret.getMin());
                return ret;
            }
        }

        if (!ranges.isEmpty()) {
            ret = ranges.get(0);
        }
        return ret;
    }

    /**
     * Returns the lower bound of the first range after sorting, an order set by FpsRange's
     * compareTo, or -1 when the list is empty.
     */
    public int getMinFps() {
        int minFps = -1;
        if (!ranges.isEmpty()) {
            FpsRange ret = ranges.get(0);
            if (ret != null) {
                minFps = ret.getMin();
            }
        }

        return minFps;
    }

    /**
     * Returns -1 when nothing is loaded, otherwise the highest upper bound of the loaded ranges.
     */
    public int getMaxFps() {
        int maxFps = -1;
        for (FpsRange range : ranges) {
            maxFps = Math.max(maxFps, range.getMax());
        }
        return maxFps;
    }

    /**
     * Camera.Parameters already reports fps ranges scaled by 1000, so the values are stored as
     * given; entries shorter than two ints are skipped.
     */
    public void loadFromParameters(Camera.Parameters parameters) {
        ranges.clear();
        if (parameters != null) {
            List<int[]> supportedFps = parameters.getSupportedPreviewFpsRange();
            if (supportedFps != null && !supportedFps.isEmpty()) {
                for (int[] range : supportedFps) {
                    if (range.length < 2) {
                        continue;
                    }

                    FpsRange cameraFpsRange = new FpsRange(range[0], range[1]);
                    Logger.i(TAG, "camera 1 supported range " + cameraFpsRange);
                    ranges.add(cameraFpsRange);
                }

                Collections.sort(ranges);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void loadFromCharacteristics(CameraCharacteristics characteristics) {
        ranges.clear();
        if (characteristics != null) {
            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges != null) {
                for (Range<Integer> range : fpsRanges) {
                    // camera2 reports whole fps, so both bounds are multiplied by 1000 to match
                    // the camera 1 units; for example, [15, 30] becomes [15000, 30000].
                    FpsRange cameraFpsRange = new FpsRange(range.getLower() * 1000, range.getUpper() * 1000);
                    Logger.i(TAG, "camera 2 supported range " + cameraFpsRange);
                    ranges.add(cameraFpsRange);
                }
            }

            Collections.sort(ranges);
        }
    }
}
