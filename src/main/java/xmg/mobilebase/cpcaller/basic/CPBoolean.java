/*
 * Wraps a boolean in a mutable public field so it can cross processes as a Parcelable. The value
 * is written as int 1 or 0 and read back as true only when the int is 1. equals also matches a
 * Boolean that holds the same value, e.g. a CPBoolean holding true equals Boolean.TRUE.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPBoolean implements Parcelable {
    public boolean value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPBoolean) {
            CPBoolean other = (CPBoolean) obj;
            return this.value == other.value;
        } else if (obj instanceof Boolean) {
            // this.value is autoboxed and compared with Boolean.equals, so only a Boolean argument
            // can match here.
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
        return Boolean.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(value ? 1 : 0);
    }

    public static final Creator<CPBoolean> CREATOR = new Creator<CPBoolean>() {
        @Override
        public CPBoolean createFromParcel(Parcel in) {
            CPBoolean obj = new CPBoolean();
            // Any int other than 1 reads back as false, e.g. a stored 2 becomes false.
            obj.value = in.readInt() == 1;
            return obj;
        }

        @Override
        public CPBoolean[] newArray(int size) {
            return new CPBoolean[size];
        }
    };

}
