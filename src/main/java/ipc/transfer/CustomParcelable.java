/*
 * Lets a type write and restore its own fields directly on a Parcel.
 */
package ipc.transfer;

import android.os.Parcel;

import androidx.annotation.NonNull;

public interface CustomParcelable {

    void writeToParcel(@NonNull Parcel parcel);

    void readFromParcel(@NonNull Parcel parcel);
}
