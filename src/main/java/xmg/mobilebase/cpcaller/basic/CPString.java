/*
 * Wraps a nullable String in a public field so it can cross processes as a Parcelable, written
 * with writeString and read back with readString, which keeps null as null. equals matches another
 * CPString with an equal value, or a plain String with that value.
 */
package xmg.mobilebase.cpcaller.basic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class CPString implements Parcelable {
    @Nullable
    public String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof CPString) {
            CPString other = (CPString) obj;
            // Objects.equals lets two CPString values that are both null count as equal.
            return Objects.equals(this.value, other.value);
        } else if (obj instanceof String) {
            // String.equals(null) is false, so a CPString holding null never equals any String.
            return obj.equals(this.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 31, because Objects.hash treats null as 0 inside its one-element
        // array.
        return Objects.hash(value);
    }

    @NonNull
    @Override
    public String toString() {
        // String concatenation turns a null value into "null", so the NonNull contract of toString
        // still holds.
        return "" + value;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<CPString> CREATOR = new Creator<CPString>() {
        @Override
        public CPString createFromParcel(Parcel in) {
            CPString obj = new CPString();
            obj.value = in.readString();
            return obj;
        }

        @Override
        public CPString[] newArray(int size) {
            return new CPString[size];
        }
    };

}
