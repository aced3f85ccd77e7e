/*
 * Wraps a long in a mutable public field so it can cross processes as a Parcelable, written with
 * writeLong and read back with readLong. equals matches another CPLong with the same value, or a
 * Long with that value.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPLong implements Parcelable {
    public long value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPLong) {
            CPLong other = (CPLong) obj;
            return this.value == other.value;
        } else if (obj instanceof Long) {
            // this.value is autoboxed and compared with Long.equals, so an Integer that holds the
            // same number does not match.
            return obj.equals(this.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash hashes a one-element array, giving 31 plus Long.hashCode(value), e.g. 7L
        // gives 38.
        return Objects.hash(value);
    }

    @NonNull
    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(value);
    }

    public static final Creator<CPLong> CREATOR = new Creator<CPLong>() {
        @Override
        public CPLong createFromParcel(Parcel in) {
            CPLong obj = new CPLong();
            obj.value = in.readLong();
            return obj;
        }

        @Override
        public CPLong[] newArray(int size) {
            return new CPLong[size];
        }
    };

}
