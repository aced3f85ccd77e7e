/*
 * Base for AI services that hold a name, an optional version and an experiment config. Only the
 * name and the version go into a Parcel, written and read in that order. A service rebuilt from a
 * parcel therefore has no config until setServiceConfig is called.
 */
package xmg.mobilebase.ai.sdk.service.impl;

import android.os.Parcel;

import androidx.annotation.NonNull;

import config.ExperimentConfig;

import xmg.mobilebase.ai.interfaces.service.IAiService;

public abstract class AiBaseService implements IAiService {
    protected String serviceName;
    protected String serviceVersion;
    /**
     * Not parceled and not set by either constructor; it stays null until setServiceConfig stores
     * a value.
     */
    private ExperimentConfig serviceConfig;

    public AiBaseService(@NonNull String serviceName) {
        this.serviceName = serviceName;
    }
    @NonNull
    public ExperimentConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(@NonNull ExperimentConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    @NonNull
    @Override
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceVersion(String version) {
        this.serviceVersion = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceName);
        dest.writeString(this.serviceVersion);
    }

    /**
     * Must read in the order writeToParcel writes: name first, then version.
     */
    protected AiBaseService(Parcel in) {
        this.serviceName = in.readString();
        this.serviceVersion = in.readString();
    }

}
