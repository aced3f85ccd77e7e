package com.melvetor.bg.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.config6.AppContext;

public class PasteboardUtils {
    /**
     * Puts text on the system clipboard; false when there is no clipboard.
     */
    public static boolean copyText(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }
}
