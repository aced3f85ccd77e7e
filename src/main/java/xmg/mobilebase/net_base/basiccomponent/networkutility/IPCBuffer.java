/*
 * Carries a byte array across a Parcel, typically between processes: when the array is longer than
 * a non-negative threshold, writeToParcel copies it into a MemoryFile and sends a duplicated file
 * descriptor instead of the inline bytes, and the Parcel constructor reads the bytes back through
 * that descriptor. Both sides use one wire order: threshold, length, name, a flag byte, then
 * either the descriptor or the byte array. Failed shared-memory reads raise a process-wide
 * counter, which isSharedMemoryAllowed checks. Each shared-memory write and read outcome is sent
 * as a tracking event through reportEvent.
 */
package xmg.mobilebase.net_base.basiccomponent.networkutility;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import log.Logger;

import track.TrackReporter;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

public class IPCBuffer implements Parcelable {

    /**
     * Counts failed shared-memory reads across all instances in the process; only
     * readFromDescriptor increments it, write failures do not, and nothing shown resets it.
     */
    private static final AtomicInteger failureCount = new AtomicInteger(0);

    private static final String TAG = "IPCBuffer";
    private static final int READ_CHUNK_SIZE = 8192;
    private final String name;
    @Nullable
    private final byte[] bytes;
    private final int bytesLength;
    private final long threshold;
    private boolean isUseSharedMemory;

    /**
     * A null data array gives a length of 0. The name always gets the instance hash code, e.g.
     * "img" becomes "img_" plus the hash, so two buffers with the same label still get distinct
     * MemoryFile names.
     */
    public IPCBuffer(@Nullable String name, @Nullable byte[] data, long threshold) {
        bytesLength = data == null ? 0 : data.length;
        this.threshold = threshold;
        bytes = data;

        if (name == null || name.isEmpty()) {
            this.name = hashCode() + "";
        } else {
            this.name = name + "_" + hashCode();
        }
        Logger.i(TAG, "create:name:" + this.name + " length:" + bytesLength);
    }

    public static boolean isSharedMemoryAllowed() {
        // Returns false once two read failures have been counted, from any instance.
        return failureCount.get() < 2;
    }

    @Nullable
    private byte[] readFromDescriptor(@Nullable ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + name + " parcelFileDescriptor is null, return null.";
            Logger.i(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failureCount.incrementAndGet();
            return null;
        }

        // bytesLength comes from the parcel here, so it is checked before it sizes an array.
        if (bytesLength < 0) {
            String msg = "read name:" + name + " invalid bytes length(" + bytesLength + "), return null.";
            Logger.i(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failureCount.incrementAndGet();
            closeDescriptor(parcelFileDescriptor);
            return null;
        }

        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        // The buffer starts at no more than one chunk and doubles as it fills, capped at
        // bytesLength: for 20000 bytes it grows 8192, then 16384, then 20000. With a length of 0
        // the loop is skipped and an empty array is returned as a success.
        byte[] result = new byte[Math.min(bytesLength, READ_CHUNK_SIZE)];
        try {
            int length = 0;
            while (length < bytesLength) {
                if (length == result.length) {
                    result = Arrays.copyOf(result, (int) Math.min((long) bytesLength, (long) result.length * 2));
                }
                int count = inputStream.read(result, length, result.length - length);
                // End of stream before all bytes arrive stops the loop, and the length check below
                // then treats it as a failure.
                if (count < 0) {
                    break;
                }
                length += count;
            }
            if (length == bytesLength) {
                reportEvent("read_succ", threshold, name, "read success");
                return result;
            } else {
                String msg = "read failed: length(" + length + ") not equals bytes length(" + bytesLength + ")";
                Logger.d(TAG, msg);
                reportEvent("read_fail", threshold, name, msg);
                failureCount.incrementAndGet();
                return null;
            }
        } catch (Exception e) {
            String msg = "read failed: error:" + e;
            Logger.d(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failureCount.incrementAndGet();
        } finally {
            // Closing the auto-close stream also closes the descriptor, so the finally block
            // releases it on every path.
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger.d(TAG, "parcelFileDescriptor close error.");
            }
        }
        return null;
    }

    /**
     * Builds a tracking record under a fixed group id, with the event name as a tag and the
     * threshold, message and buffer name as fields.
     */
    public static void reportEvent(String event, long threshold, String name, String msg) {
        Map<String, String> tags = new HashMap<>();
        tags.put("event", event);
        Map fields = new HashMap<>();
        fields.put("threshold", threshold + "");
        fields.put("msg", msg);
        fields.put("name", name);
        PmmParams params = new PmmParams.Builder()
                .groupId(90918L)
                .tags(tags)
                .fields(fields).build();
        TrackReporter.getInstance().report(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "IPCBuffer{" +
                "bytes=" + Arrays.toString(bytes) +
                ", bytesLength=" + bytesLength +
                ", isUseSharedMemory=" + isUseSharedMemory +
                ", name='" + name + '\'' +
                ", threshold=" + threshold +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order must match the read order in the Parcel constructor exactly.
        parcel.writeLong(threshold);
        parcel.writeInt(bytesLength);
        parcel.writeString(name);

        // Payloads larger than a non-negative threshold go through shared memory
        ParcelFileDescriptor parcelFileDescriptor = null;
        // Only a length strictly above the threshold uses shared memory: with a threshold of 1024,
        // 4096 bytes go through a descriptor and 1024 bytes stay inline, and a negative threshold
        // keeps everything inline. If createSharedMemory returns null, the bytes fall back to the
        // inline path.
        if (threshold >= 0 && bytesLength > threshold && bytes != null) {
            parcelFileDescriptor = createSharedMemory(bytes, name, bytes.length);
            isUseSharedMemory = (parcelFileDescriptor != null);
        } else {
            isUseSharedMemory = false;
        }

        // The flag byte tells the reader whether a descriptor or a byte array follows.
        parcel.writeByte((byte) (isUseSharedMemory ? 1 : 0));
        if (isUseSharedMemory) {
            parcel.writeParcelable(parcelFileDescriptor, i);
            // The local descriptor is closed once it has been written, so the sender does not keep
            // it open.
            closeDescriptor(parcelFileDescriptor);
        } else {
            parcel.writeByteArray(bytes);
        }
        Logger.infoFormat(TAG, "Parcel write name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    private void closeDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (Throwable error) {
                Logger.errorFormat(TAG, "tryCloseFileDescriptor: close error:%s", error);
            }
        }
    }

    @Nullable
    private ParcelFileDescriptor createSharedMemory(byte[] data, String name, int length) {
        MemoryFile memoryFile = null;
        try {
            memoryFile = new MemoryFile(name, length);
            // MemoryFile.getFileDescriptor is hidden, so it is reached by reflection
            Method getFileDescriptor = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptor.invoke(memoryFile);
            if (fileDescriptor == null) {
                Logger.d(TAG, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                String msg = "reflect method 'getFileDescriptor' error, fileDescriptor is null.";
                reportEvent("write_fail", threshold, name, msg);
                return null;
            }

            memoryFile.writeBytes(data, 0, 0, data.length);
            // return ParcelFileDescriptor
            ParcelFileDescriptor dup = ParcelFileDescriptor.dup(fileDescriptor);
            reportEvent("write_succ", threshold, name, "write success");
            return dup;
        } catch (Exception e) {
            String msg = "createParcelFileDescriptor e:" + e;
            Logger.d(TAG, msg);
            reportEvent("write_fail", threshold, name, msg);
            return null;
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
    }

    /**
     * Unparcelling goes through the protected Parcel constructor.
     */
    public static final Creator<IPCBuffer> CREATOR = new Creator<IPCBuffer>() {
        @Override
        public IPCBuffer createFromParcel(Parcel in) {
            return new IPCBuffer(in);
        }

        @Override
        public IPCBuffer[] newArray(int size) {
            return new IPCBuffer[size];
        }
    };

    /**
     * If the shared-memory read fails, bytes is null while bytesLength still holds the sender's
     * value, so callers must check getBytes for null.
     */
    protected IPCBuffer(Parcel in) {
        threshold = in.readLong();
        bytesLength = in.readInt();
        name = in.readString();

        isUseSharedMemory = in.readByte() != 0;
        if (isUseSharedMemory) {
            Parcelable parcelable = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            bytes = readFromDescriptor((ParcelFileDescriptor) parcelable);
        } else {
            // A null array written inline comes back as null here.
            bytes = in.createByteArray();
        }
        Logger.infoFormat(TAG, "Parcel read name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }
}
