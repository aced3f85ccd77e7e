package xmg.mobilebase.arch.config.base.bean;

/**
 * Plain mutable holder. Setters store values as given with no checks, and fields start as 0, null
 * and false.
 */
public class ConfigState {

    private int version;

    private Object payload;

    private boolean enabled;

    public int getVersion() {
        return version;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

}
