/*
 * Base for services identified by a service id: it stores the id, the name of its process and a
 * host client, and puts only the id and process name into a Parcel. The client is never written,
 * so an instance rebuilt through the Parcel constructor returns null from getClient until
 * setClient is called. getName returns the service id.
 */
package xmg.mobilebase.almighty.service.impl;

import android.os.Parcel;

import androidx.annotation.NonNull;

import almighty.host.AlmightyHost;

import xmg.mobilebase.almighty.service.AlmightyService;

public abstract class AlmightyBaseService implements AlmightyService {
    protected String serviceId;
    private AlmightyHost client;
    protected String processName;


    public AlmightyBaseService(@NonNull String serviceId) {
        this.serviceId = serviceId;
    }

    protected AlmightyBaseService(Parcel in) {
        serviceId = in.readString();
        processName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(processName);
    }

    @Override
    @NonNull
    public String getName() {
        return serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public AlmightyHost getClient() {
        return client;
    }

    public void setClient(@NonNull AlmightyHost client){
        this.client = client;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
