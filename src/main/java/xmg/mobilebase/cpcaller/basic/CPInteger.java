/*
 * Wraps an int in a mutable public field so it can cross processes as a Parcelable, written with
 * writeInt and read back with readInt. equals matches another CPInteger with the same value, or an
 * Integer with that value.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPInteger implements Parcelable {
    public int value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPInteger) {
            CPInteger other = (CPInteger) obj;
            return this.value == other.value;
        } else if (obj instanceof Integer) {
            // this.value is autoboxed and compared with Integer.equals, so a Long or Short that
            // holds the same number does not match.
            return obj.equals(this.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the value in a one-element array, so the result is 31 plus the value,
        // e.g. 7 gives 38.
        return Objects.hash(value);
    }

    @NonNull
    @Override
    public String toString() {
        return Integer.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<CPInteger> CREATOR = new Creator<CPInteger>() {
        @Override
        public CPInteger createFromParcel(Parcel in) {
            CPInteger obj = new CPInteger();
            obj.value = in.readInt();
            return obj;
        }

        @Override
        public CPInteger[] newArray(int size) {
            return new CPInteger[size];
        }
    };

}
