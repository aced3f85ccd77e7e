/*
 * Moves Parcelable objects into and out of a Parcel; callers should check accepts first, since
 * write casts without checking.
 */
package ipc.transfer;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ParcelableTypeTransfer implements TypeTransfer {
    @Override
    public void write(@NonNull Object o, @NonNull Parcel dest) {
        Parcelable parcelable = (Parcelable) o;
        dest.writeParcelable(parcelable, 0);
    }

    @Override
    @Nullable
    public Object read(@NonNull Parcel in) {
        // The stored class name is resolved through this class's own class loader.
        return in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public boolean accepts(@NonNull Object o) {
        return o instanceof Parcelable;
    }
}
