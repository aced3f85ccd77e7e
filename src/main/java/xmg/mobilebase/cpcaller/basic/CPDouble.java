/*
 * Wraps a double in a mutable public field so it can cross processes as a Parcelable, written with
 * writeDouble and read back with readDouble. equals matches another CPDouble or a Double, but the
 * two branches compare in different ways.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CPDouble implements Parcelable {
    public double value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPDouble) {
            CPDouble other = (CPDouble) obj;
            // Primitive == is used here, so two CPDouble values that are NaN never match, and 0.0
            // matches -0.0.
            return this.value == other.value;
        } else if (obj instanceof Double) {
            // This branch goes through Double.equals, which compares bit patterns, so a Double NaN
            // does match a NaN value and 0.0 does not match -0.0.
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
        return Double.toString(value);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeDouble(value);
    }

    public static final Creator<CPDouble> CREATOR = new Creator<CPDouble>() {
        @Override
        public CPDouble createFromParcel(Parcel in) {
            CPDouble obj = new CPDouble();
            obj.value = in.readDouble();
            return obj;
        }

        @Override
        public CPDouble[] newArray(int size) {
            return new CPDouble[size];
        }
    };

}
