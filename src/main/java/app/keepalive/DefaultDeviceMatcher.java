/*
 * Matches on the manufacturer prefix alone: isPreferred is always false and both model strings are
 * empty, while the inherited isSupported still applies.
 */
package app.keepalive;

import androidx.annotation.NonNull;

/**
 * 仅按厂商前缀匹配的设备，不作为首选
 */
public abstract class DefaultDeviceMatcher extends DeviceMatcher {

    @Override
    public boolean isPreferred() {
        return false;
    }

    @Override
    @NonNull
    public String getModel() {
        return "";
    }

    @Override
    @NonNull
    public String getAltModel() {
        return "";
    }
}
