/*
 * Describes an OCR algorithm that returns one result per frame.
 */
package app.yuv;

import com.melvetor.bg.ocr.AlgorithmResult;

public interface SingleResultOcrAlgorithm {

    AlgorithmResult recognize(byte[] data, int width, int height);

    String getName();
}
