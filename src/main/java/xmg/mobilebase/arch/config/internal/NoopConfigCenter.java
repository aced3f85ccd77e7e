/*
 * Stands in as a RemoteConfig that stores and fetches nothing. Registration, lifecycle, cache and
 * uid setter methods have empty bodies. Getters return the caller's default where one is passed,
 * and otherwise false, 0, an empty string or null. The two gateway getters differ: each call
 * builds a fresh listener object with a fixed name, and the config one also computes a value.
 */
package xmg.mobilebase.arch.config.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import app.callback4.AbChangeListener;
import app.callback4.NamedListener;
import app.callback4.NamedValueListener;
import app.callback4.PairCallback;
import app.callback4.PairListener;
import app.callback4.TripleListener;
import remoteconfig.ConfigSuppliers;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;

public class NoopConfigCenter extends RemoteConfig {

    @Override
    public void registerObserver(PairListener listener) {

    }

    @Override
    public void addDataListener(PairCallback listener) {

    }

    @Override
    public void addGlobalListener(GlobalListener listener) {

    }

    /**
     * Returns false whatever defaultValue is and never calls the listener, unlike getBooleanFast,
     * which echoes the default.
     */
    @Override
    public boolean getBooleanDeferred(@Nullable String key, boolean defaultValue, TripleListener listener) {
        return false;
    }

    @Override
    public void removeGlobalListener(GlobalListener listener) {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void flush() {

    }

    @Override
    public void setOptions(Options2 options) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * The key is ignored; a null default comes back as null.
     */
    @Override
    public String getString(String key, @Nullable String defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLastUpdateTime() {
        return 0;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getUid() {
        return "";
    }

    @Override
    public void setUid(@Nullable String uid) {

    }

    @Nullable
    @Override
    public String buildPmmReport(boolean isPmm, @Nullable PMMReportType type, long groupId,
                                 @Nullable Map<String, String> tags, @Nullable Map<String, String> extras, @Nullable Map<String, List<Long>> nums,
                                 @Nullable Map<String, List<Float>> flts) {
        return null;
    }

    @Nullable
    @Override
    public Options2 getOptions() {
        return null;
    }

    @Override
    public String getRawString(String key, String defValue) {
        return defValue;
    }

    @Override
    public boolean getBooleanDefault(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public long getCacheTime() {
        return 0;
    }

    /**
     * A new anonymous listener is built per call; onChange discards what it receives, so name and
     * value are its only outputs.
     */
    @Nullable
    @Override
    public NamedValueListener getGatewayConfig() {
        return new NamedValueListener() {
            @Override
            public void onChange(@Nullable String value) {

            }

            @NonNull
            @Override
            public String name() {
                return "VOLANTIS-CONFIG";
            }

            @NonNull
            @Override
            public String value() {
                // Recomputed on each call from configValueB and the padded version, joined as
                // "V4:" + b + "." + v, so later changes in either source show up without a new
                // listener.
                return "V4:" + ConfigSuppliers.configValueB.get() + "." + ConfigUtils.paddedVersion();
            }
        };
    }

    @Nullable
    @Override
    public NamedListener getGatewayHeader() {
        // Supplies only a header name; the value passed to onChange is dropped.
        return new NamedListener() {

            @Override
            public void onChange(@Nullable String value) {

            }

            @NonNull
            @Override
            public String name() {
                return "XMG-AB-EXP";
            }
        };
    }

    @Override
    public boolean getBooleanFast(String key, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Like getBooleanDeferred, returns false regardless of defaultValue and leaves the listener
     * uncalled.
     */
    @Override
    public boolean getBooleanSync(@Nullable String key, boolean defaultValue, AbChangeListener listener) {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }
}
