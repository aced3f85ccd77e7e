/*
 * OCR input that adds a crop rectangle to the image, type, size and rotation kept by OcrInput.
 */
package ocr.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.Arrays;

import xmg.mobilebase.ai.interfaces.ocr.bean.ImageType;

public class CroppedOcrInput extends OcrInput {

    private final Rect cropFrame;

    public CroppedOcrInput(@NonNull byte[] imageData,
                           @NonNull ImageType imageType,
                           int width,
                           int height,
                           @NonNull Rect cropFrame,
                           int rotation) {
        super(imageData, imageType, width, height, rotation);
        this.cropFrame = cropFrame;
    }

    public Rect getCropFrame() {
        return cropFrame;
    }

    @Override
    public String toString() {
        // Prints every byte of imageData via Arrays.toString, so the text grows with the image,
        // e.g. a 307,200-byte buffer gives 307,200 numbers.
        return "OcrInput{" +
                "imageData=" + Arrays.toString(imageData) +
                ", imageType=" + imageType +
                ", width=" + width +
                ", height=" + height +
                ", cropFrame=" + cropFrame +
                ", rotation=" + rotation +
                '}';
    }
}
