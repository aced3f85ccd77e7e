/*
 * Recognized text with its rectangle and bitmap; only the text has a getter.
 */
package ocr.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.Nullable;

public class OcrResult {
    private String text;
    private Rect rect;
    private Bitmap bitmap;

    public OcrResult(String text, Rect rect, Bitmap bitmap){
        this.text = text;
        this.rect = rect;
        this.bitmap = bitmap;
    }

    @Nullable public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // The bitmap is left out of the string; only text and rect are shown.
        return "OcrResult{"
                +"text='"+text
                +"', rect="+ rect
                +'}';
    }
}
