/*
 * Resolves colors and strings from resource ids against the app-wide context from AppContext, so
 * callers need no Context of their own; formatting arguments are passed on to Context.getString.
 */
package com.melvetor.bg.base.util;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.config6.AppContext;

public class ResourceUtil {

    public static int getColorById(@ColorRes int colorResId) {
        return ContextCompat.getColor(AppContext.getContext(), colorResId);
    }

    public static String getStringById(@StringRes int stringResId) {
        return AppContext.getContext().getString(stringResId);
    }

    public static String getFormattedStringById(@StringRes int stringResId, Object... object) {
        return AppContext.getContext().getString(stringResId, object);
    }
}
