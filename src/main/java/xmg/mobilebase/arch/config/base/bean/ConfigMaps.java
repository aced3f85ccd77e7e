/*
 * Mutable holder for three independent maps: per-key timestamps, string extras and string headers,
 * each with a plain getter and setter. Fields start null, and the setters store the passed map
 * itself, not a copy.
 */
package xmg.mobilebase.arch.config.base.bean;

import java.util.Map;

public class ConfigMaps {

    Map<String, Long> timestamps;

    Map<String, String> extras;

    Map<String, String> headers;

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setTimestamps(Map<String, Long> timestamps) {
        this.timestamps = timestamps;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

}
