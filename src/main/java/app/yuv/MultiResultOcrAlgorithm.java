/*
 * Describes an OCR algorithm that returns several results from a frame region, and reports its
 * load state and name.
 */
package app.yuv;

import com.melvetor.bg.ocr.AlgorithmResult;

public interface MultiResultOcrAlgorithm {

    AlgorithmResult[] recognizeMulti(byte[] data, int width, int height, int[] roi, boolean flag);

    boolean isLoaded();

    String getName();

}
