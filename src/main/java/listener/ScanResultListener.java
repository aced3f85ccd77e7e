package listener;

import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;

import java.util.List;

/**
 * Hears what the camera scan of one frame found: a code, nothing, or the corner points of a code
 * that is seen but not yet read.
 */
public interface ScanResultListener {

    void onScanSuccess(String code, String format, byte[] data, int width, int height, DecodeManager.AlgorithmInfos infos);

    void onScanFailed(byte[] data, int width, int height, boolean hasFormat, DecodeManager.AlgorithmInfos infos);

    void onPointsDetected(List<float[]> points);
}
