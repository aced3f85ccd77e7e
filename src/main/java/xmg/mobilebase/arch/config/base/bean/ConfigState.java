/*
 * Generic result holder with a version number, a payload and an enabled flag; getCode returns the
 * value stored by setVersion, and isSuccess the one stored by setEnabled.
 */
package xmg.mobilebase.arch.config.base.bean;

public class ConfigState<T> {

    private int version;

    private T payload;

    private boolean enabled;

    public int getCode() {
        return version;
    }

    public T getValue() {
        return payload;
    }

    public boolean isSuccess() {
        return enabled;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

}
