/*
 * Holder with final fields for an OCR image: raw bytes, their type, width, height and rotation.
 */
package ocr.model;

import xmg.mobilebase.ai.interfaces.ocr.bean.ImageType;

public class OcrInput {

    /**
     * The array is kept as passed, not copied, so changes made through the caller's reference or
     * getImageData are seen by every reader.
     */
    protected final byte[] imageData;
    protected final ImageType imageType;
    protected final int width;
    protected final int height;
    protected final int rotation;

    public OcrInput(byte[] imageData, ImageType imageType, int width, int height, int rotation){
        this.imageData = imageData;
        this.imageType = imageType;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }
}
