/*
 * Wraps an ID-card recognition outcome in an immutable value. The convenience constructor copies
 * the status, name and number from the OCR library's IdentityResult and leaves errorMsg null. The
 * four-argument constructor lets a caller build a failure with its own message.
 */
package com.melvetor.bg.idcardocr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ocr.model.IdentityResult;
import ocr.model.OcrResult;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;

/**
 * An ID-card OCR result: the recognised name and number, the status, and an error message when the
 * recognition did not run through.
 */
public class TmsIdentityResult {

    /**
     * One recognised field.
     */
    public static class Item {
        private final String text;

        /**
         * Text may be null; getText and getValue both return it unchanged.
         */
        public Item(@Nullable String text) {
            this.text = text;
        }

        @Nullable
        public String getText() {
            return text;
        }

        @Nullable
        public String getValue() {
            return text;
        }

        @Override
        public String toString() {
            return "Item{text=" + text + '}';
        }
    }

    private final OcrStatus status;
    private final Item name;
    private final Item id;
    private final String errorMsg;

    /**
     * Only status must be non-null; name, id and errorMsg may each be null.
     */
    public TmsIdentityResult(@NonNull OcrStatus status, @Nullable Item name, @Nullable Item id, @Nullable String errorMsg) {
        this.status = status;
        this.name = name;
        this.id = id;
        this.errorMsg = errorMsg;
    }

    public TmsIdentityResult(@NonNull IdentityResult result) {
        this(result.getStatus(), item(result.getName()), item(result.getId()), null);
    }

    /**
     * A missing OcrResult gives a null Item rather than an Item with null text, so callers must
     * null-check getName and getId before reading their text.
     */
    private static Item item(@Nullable OcrResult result) {
        return result == null ? null : new Item(result.getText());
    }

    @NonNull
    public OcrStatus getStatus() {
        return status;
    }

    @Nullable
    public Item getName() {
        return name;
    }

    @Nullable
    public Item getId() {
        return id;
    }

    @Nullable
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "TmsIdentityResult{status=" + status + ", name=" + name + ", id=" + id + ", errorMsg=" + errorMsg + '}';
    }
}
