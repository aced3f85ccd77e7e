/*
 * Never reports prefix support, so only the inherited exact brand-and-model match applies.
 */
package app.keepalive;

/**
 * 不按厂商前缀匹配的设备
 */
public abstract class NonPrefixDeviceMatcher extends DeviceMatcher {

    @Override
    public boolean isSupported() {
        return false;
    }
}
