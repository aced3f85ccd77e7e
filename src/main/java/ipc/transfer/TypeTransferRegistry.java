/*
 * Holds a process-wide list of TypeTransfer instances in registration order, plus a map keyed by
 * each transfer's class name. write picks a transfer by asking each one whether it accepts the
 * object, while read finds one by class name. Because of this, the caller must keep that name
 * together with the data.
 */
package ipc.transfer;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cc.suitalk.ipcinvoker.tools.SafeConcurrentHashMap;

import log.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TypeTransferRegistry {

    private static final String TAG = "IPC.ObjectTypeTransfer";

    private static final List<TypeTransfer> transfers;

    private static final Map<String, TypeTransfer> transfersByName;

    static {
        transfers = new CopyOnWriteArrayList<>();
        transfersByName = new SafeConcurrentHashMap<>();
    }

    /**
     * Synchronized so the contains-then-add step cannot race; null entries and ones already listed
     * are skipped.
     */
    public synchronized static void register(@NonNull TypeTransfer... typeTransfers) {
        if (null != typeTransfers && typeTransfers.length != 0) {
            for (TypeTransfer typeTransfer : typeTransfers) {
                if (null != typeTransfer && !transfers.contains(typeTransfer)) {
                    transfersByName.put(typeTransfer.getClass().getName(), typeTransfer);
                    transfers.add(typeTransfer);
                }
            }
        }
    }

    @Nullable
    public static TypeTransfer findTransfer(@NonNull Object o) {
        if (null == o) {
            Logger.warn(TAG, "getTypeTransfer failed, o is null");
            return null;
        }

        // First match wins. For example, an object that is both BundleTransferable and Parcelable
        // goes to whichever of those transfers was registered earlier.
        for (TypeTransfer transfer : transfers) {
            if (transfer.accepts(o)) {
                return transfer;
            }
        }

        return null;
    }

    @Nullable
    public static TypeTransfer findTransferByName(@NonNull String transferClass) {
        if (null == transferClass || "".equals(transferClass)) {
            Logger.warn(TAG, "getTypeTransfer failed, transferClass is null or nil");
            return null;
        }
        return transfersByName.get(transferClass);
    }

    @Nullable
    public static Object read(@NonNull String transferClass, @NonNull Parcel parcel) {
        Object ret = null;
        TypeTransfer typeTransfer = findTransferByName(transferClass);
        if (null != typeTransfer) {
            ret = typeTransfer.read(parcel);
        }
        return ret;
    }

    /**
     * With no matching transfer, nothing is written and no error is raised.
     */
    public static void write(@NonNull Object o, @NonNull Parcel parcel) {
        TypeTransfer typeTransfer = findTransfer(o);
        if (null != typeTransfer) {
            typeTransfer.write(o, parcel);
        }
    }
}
