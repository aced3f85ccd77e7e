/*
 * Wraps a float in a mutable public field so it can cross processes as a Parcelable, written with
 * writeFloat and read back with readFloat. equals matches another CPFloat or a Float, but the two
 * branches compare in different ways.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPFloat implements Parcelable {
    public float value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPFloat) {
            CPFloat other = (CPFloat) obj;
            // Primitive == is used here, so two CPFloat values that are NaN never match, and 0.0f
            // matches -0.0f.
            return this.value == other.value;
        } else if (obj instanceof Float) {
            // This branch goes through Float.equals, which compares bit patterns, so a Float NaN
            // matches a NaN value and 0.0f does not match -0.0f.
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
        return Float.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeFloat(value);
    }

    public static final Creator<CPFloat> CREATOR = new Creator<CPFloat>() {
        @Override
        public CPFloat createFromParcel(Parcel in) {
            CPFloat obj = new CPFloat();
            obj.value = in.readFloat();
            return obj;
        }

        @Override
        public CPFloat[] newArray(int size) {
            return new CPFloat[size];
        }
    };

}
