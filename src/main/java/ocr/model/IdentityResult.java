/*
 * Holds an OCR status with optional name and id readings, each an OcrResult that may be null, and
 * prints all three in toString.
 */
package ocr.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;

public class IdentityResult {

    private OcrResult name;
    private OcrResult id;
    private OcrStatus status;

    /**
     * Stores the references as given; the getters return the same objects.
     */
    public IdentityResult(@NonNull OcrStatus status, @Nullable OcrResult name, @Nullable OcrResult id) {
        this.status = status;
        this.name = name;
        this.id = id;
    }

    @Nullable public OcrResult getId() {
        return id;
    }

    @Nullable public OcrResult getName() {
        return name;
    }

    @NonNull public OcrStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "IdentityResult{" +
                "name=" + name +
                ", id=" + id +
                ", status=" + status +
                '}';
    }
}
