/*
 * Selects a keep-alive strategy by device. Subclasses supply a brand and two model names, and
 * every comparison ignores case. isSupported needs only the manufacturer to start with the brand.
 * isPreferred needs the manufacturer to equal the brand exactly, plus a match on either
 * Build.MODEL or the alternate product model.
 */
package app.keepalive;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.goldfinger.keealive.KeepAliveStrategy;

/**
 * 设备匹配器
 */
public abstract class DeviceMatcher implements KeepAliveStrategy {

    @Override
    public boolean isPreferred() {
        // check model matching
        return TextUtils.equals(Build.MANUFACTURER.toLowerCase(), getBrand().toLowerCase()) && (
            TextUtils.equals(Build.MODEL.toLowerCase(), getModel().toLowerCase()) ||
                TextUtils.equals(CompatUtil.getProductModel().toLowerCase(), getAltModel().toLowerCase())
            );
    }

    @Override
    public boolean isSupported() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().startsWith(
            getBrand().toLowerCase());
    }

    @NonNull
    abstract public String getBrand();

    @NonNull
    abstract public String getModel();

    @NonNull
    abstract public String getAltModel();
}
