/*
 * Wraps a byte in a mutable public field so it can cross processes as a Parcelable, written with
 * writeByte and read back with readByte. toString prints the signed decimal value, e.g. -1 rather
 * than 255. equals also matches a Byte that holds the same value.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPByte implements Parcelable {
    public byte value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPByte) {
            CPByte other = (CPByte) obj;
            return this.value == other.value;
        } else if (obj instanceof Byte) {
            // this.value is autoboxed and compared with Byte.equals, so an Integer 5 does not
            // equal a CPByte holding 5.
            return obj.equals(this.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @NonNull
    @Override
    public String toString() {
        return Integer.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeByte(value);
    }

    public static final Creator<CPByte> CREATOR = new Creator<CPByte>() {
        @Override
        public CPByte createFromParcel(Parcel in) {
            CPByte obj = new CPByte();
            obj.value = in.readByte();
            return obj;
        }

        @Override
        public CPByte[] newArray(int size) {
            return new CPByte[size];
        }
    };

}
