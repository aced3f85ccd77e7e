/*
 * Sends a list through a Parcel as an element count followed by one pair per element: the class
 * name of the element's TypeTransfer, then the element's data written through
 * TypeTransferRegistry. read reverses this, passing each stored name back to the registry to
 * rebuild the element. Elements with no matching transfer are logged and left out.
 */
package app.parcel;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import ipc.transfer.TypeTransfer;
import ipc.transfer.TypeTransferRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ListSerializer implements TypeTransfer {
    @Override
    @Nullable
    public Object read(@NonNull Parcel parcel) {
        // Always returns a new LinkedList, whatever List type was written.
        List<Object> list = new LinkedList<>();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            String typeTransferName = parcel.readString();
            Object realDataObj = TypeTransferRegistry.read(typeTransferName, parcel);
            list.add(realDataObj);
        }
        return list;
    }

    @Override
    public void write(@NonNull Object src, @NonNull Parcel dest) {
        List<Object> list = (List<Object>) src;
        List<Object> objs = new ArrayList<>();
        List<TypeTransfer> transfers = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            TypeTransfer transfer = TypeTransferRegistry.findTransfer(obj);
            if (transfer == null) {
                Logger.info("IPC.CollectionTypeTransfer", "writeToParcel, transfer(%s) not found", obj == null ? "null" : obj.getClass().getName());
            } else {
                objs.add(obj);
                transfers.add(transfer);
            }
        }
        // The count is written after filtering, so it matches the pairs that follow; three
        // elements with one lacking a transfer write 2, then two pairs.
        dest.writeInt(objs.size());
        for (int i = 0; i < objs.size(); i++) {
            // read passes this class name to TypeTransferRegistry.read, so both sides must resolve
            // the same name.
            dest.writeString(transfers.get(i).getClass().getName());
            TypeTransferRegistry.write(objs.get(i), dest);
        }
    }

    @Override
    public boolean accepts(@NonNull Object instance) {
        // Any List implementation is accepted.
        if (instance instanceof List) {
            return true;
        }
        return false;
    }
}
