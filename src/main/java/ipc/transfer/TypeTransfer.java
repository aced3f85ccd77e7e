/*
 * One serialisation scheme: accepts selects its objects, and read must undo write.
 */
package ipc.transfer;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TypeTransfer {

    boolean accepts(@NonNull Object o);

    @Nullable
    Object read(@NonNull Parcel in);

    void write(@NonNull Object data, @NonNull Parcel dest);
}
