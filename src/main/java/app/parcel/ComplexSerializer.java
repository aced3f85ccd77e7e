package app.parcel;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ipc.transfer.TypeTransfer;
import ipc.transfer.TypeTransferRegistry;
import log.Logger;

/**
 * IPC transfer of a Map, as ListSerializer does for a List: the entry count, then per entry the
 * key and the value, each as its transfer's class name followed by the data TypeTransferRegistry
 * writes. Entries with a null key or value, or one with no transfer, are left out (and not counted). Reading
 * gives a HashMap.
 */
public class ComplexSerializer implements TypeTransfer {

    @Override
    @Nullable
    public Object read(@NonNull Parcel parcel) {
        Map<Object, Object> map = new HashMap<>();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            Object key = TypeTransferRegistry.read(parcel.readString(), parcel);
            Object value = TypeTransferRegistry.read(parcel.readString(), parcel);
            map.put(key, value);
        }
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(@NonNull Object src, @NonNull Parcel dest) {
        Map<Object, Object> map = (Map<Object, Object>) src;
        List<Map.Entry<Object, Object>> entries = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null
                    || TypeTransferRegistry.findTransfer(entry.getKey()) == null
                    || TypeTransferRegistry.findTransfer(entry.getValue()) == null) {
                Logger.info("IPC.ComplexTypeTransfer", "writeToParcel, no transfer for entry %s", entry);
                continue;
            }
            entries.add(entry);
        }
        dest.writeInt(entries.size());
        for (Map.Entry<Object, Object> entry : entries) {
            dest.writeString(TypeTransferRegistry.findTransfer(entry.getKey()).getClass().getName());
            TypeTransferRegistry.write(entry.getKey(), dest);
            dest.writeString(TypeTransferRegistry.findTransfer(entry.getValue()).getClass().getName());
            TypeTransferRegistry.write(entry.getValue(), dest);
        }
    }

    @Override
    public boolean accepts(@NonNull Object instance) {
        return instance instanceof Map;
    }
}
