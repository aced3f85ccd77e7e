/*
 * Immutable value holding an origin host, a host and a channel sign that the Android Parcelable
 * machinery can write to a Parcel and rebuild from one. equals and hashCode both use all three
 * strings, so instances work consistently as map keys or set members.
 */
package xmg.mobilebase.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Objects;

@Keep
public class StHostCnameInfo implements Parcelable {

   public final @NonNull
   String originHost;
   public final @NonNull String host;
   public final @NonNull String channelSign;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two instances are equal only when they have the same runtime class and all three strings
     * match, so a subclass instance never equals a base-class instance.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StHostCnameInfo that = (StHostCnameInfo) o;
        return originHost.equals(that.originHost) &&
                host.equals(that.host) &&
                channelSign.equals(that.channelSign);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originHost, host, channelSign);
    }

    @NonNull
    @Override
    public String toString() {
        return "StHostNameInfo{" +
                "host='" + host + '\'' +
                ", origin='" + originHost + '\'' +
                ", channelSign='" + channelSign + '\'' +
                '}';
    }

    public StHostCnameInfo() {
        this.originHost = "";
        this.host = "";
        this.channelSign = "";
    }

    public StHostCnameInfo(@NonNull String originHost, @NonNull String host, @NonNull String channelSign) {
        this.originHost = originHost;
        this.host = host;
        this.channelSign = channelSign;
    }


    /**
     * Reads the strings in the order writeToParcel writes them: originHost, then host, then
     * channelSign. Reordering either side without the other swaps fields on the receiving end.
     */
    protected StHostCnameInfo(Parcel in) {
        originHost = in.readString();
        host = in.readString();
        channelSign = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull  Parcel dest, int flags) {
        dest.writeString(originHost);
        dest.writeString(host);
        dest.writeString(channelSign);
    }

    /**
     * Parcelable requires this field; createFromParcel delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<StHostCnameInfo> CREATOR = new Creator<StHostCnameInfo>() {
        @Override
        public StHostCnameInfo createFromParcel(Parcel in) {
            return new StHostCnameInfo(in);
        }

        @Override
        public StHostCnameInfo[] newArray(int size) {
            return new StHostCnameInfo[size];
        }
    };
}
