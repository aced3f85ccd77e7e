/*
 * Sends Integer, Float, Boolean, String, Byte, Long and Double through a Parcel. Each value goes
 * as an int tag followed by the value. write and read must agree on the tags: 1 Integer, 2 Float,
 * 3 Boolean, 4 String, 5 Byte, 6 Long, 7 Double. accepts admits exactly these seven types.
 */
package app.parcel;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ipc.transfer.TypeTransfer;

public class PrimitiveSerializer implements TypeTransfer {
    @Override
    public Object read(@NonNull Parcel source) {
        // The tag is read first. Tag 0, or any unknown tag, returns null without reading anything
        // more.
        int type = source.readInt();
        switch (type) {
            case 1: {
                return source.readInt();
            }

            case 2: {
                return source.readFloat();
            }
            case 3: {
                // A Boolean travels as an int. Only 1 decodes to true.
                return source.readInt() == 1;
            }

            case 4: {
                return source.readString();
            }

            case 5: {
                return source.readByte();
            }

            case 6: {
                return source.readLong();
            }

            case 7: {
                return source.readDouble();
            }

            default:
                return null;
        }
    }

    @Override
    public void write(@NonNull Object src, @NonNull Parcel dest) {
        // The checked types are disjoint, so the order of the tests does not change the result.
        // For example, a Long of 5 writes tag 6 and then an 8-byte long.
        if (src instanceof Integer) {
            dest.writeInt(1);
            dest.writeInt((Integer) src);
        } else if (src instanceof Float) {
            dest.writeInt(2);
            dest.writeFloat((Float) src);
        } else if (src instanceof Boolean) {
            dest.writeInt(3);
            dest.writeInt((Boolean) src ? 1 : 0);
        } else if (src instanceof String) {
            dest.writeInt(4);
            dest.writeString((String) src);
        } else if (src instanceof Byte) {
            dest.writeInt(5);
            dest.writeByte((Byte) src);
        } else if (src instanceof Long) {
            dest.writeInt(6);
            dest.writeLong((Long) src);
        } else if (src instanceof Double) {
            dest.writeInt(7);
            dest.writeDouble((Double) src);
        } else {
            // An unsupported type gets only tag 0, so read returns null for it.
            dest.writeInt(0);
        }
    }

    @Override
    public boolean accepts(@NonNull Object instance) {
        if (instance instanceof Integer) {
            return true;
        }
        if (instance instanceof Float) {
            return true;
        }
        if (instance instanceof Boolean) {
            return true;
        }
        if (instance instanceof String) {
            return true;
        }
        if (instance instanceof Byte) {
            return true;
        }
        if (instance instanceof Long) {
            return true;
        }
        if (instance instanceof Double) {
            return true;
        }
        return false;
    }
}
