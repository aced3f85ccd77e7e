/*
 * Carries a name and an arbitrary value across a Parcel, and hands the value to a serializer from
 * SerializerRegistry. It writes the name string, then an int flag, then, when the flag is 1, the
 * serializer's class name and whatever that serializer writes. CREATOR reads the same layout back
 * and looks up the serializer by that class name.
 */
package xmg.mobilebase.cpcaller;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import serializer.ParcelSerializer;
import serializer.SerializerRegistry;

/**
 * 包装一个名字和值，值通过注册的序列化器写入 Parcel
 * wraps a name and a value; the value is written with a registered serializer
 */
class WrapperParcelable implements Parcelable {

    String name;
    Object value;

    /**
     * Used only by CREATOR, which fills the fields through readFromParcel.
     */
    private WrapperParcelable() {

    }

    public WrapperParcelable(@Nullable String name, @Nullable Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    String getName() {
        return this.name;
    }

    @Nullable
    Object getValue() {
        return this.value;
    }

    void readFromParcel(@NonNull Parcel in) {
        name = in.readString();

        final int flags = in.readInt();
        // With flag 0 the value stays null, so a null value and a value with no registered
        // serializer both arrive as null; the name is kept in both cases.
        if(flags == 1){
            String clazz = in.readString();
            value = SerializerRegistry.read(clazz, in);
        }

    }


    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name);

        ParcelSerializer serializer = null;

        if(value != null){
            serializer = SerializerRegistry.getSerializer(value);
        }

        if (serializer != null) {
            dest.writeInt(1);
            // The serializer's class name is written, not the value's, so the reading side can
            // pick the same serializer by name.
            dest.writeString(serializer.getClass().getName());

            serializer.write(value, dest);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<WrapperParcelable> CREATOR = new Creator<WrapperParcelable>() {
        @Override
        public WrapperParcelable createFromParcel(Parcel in) {
            WrapperParcelable wrapwrapper = new WrapperParcelable();
            wrapwrapper.readFromParcel(in);
            return wrapwrapper;
        }

        @Override
        public WrapperParcelable[] newArray(int size) {
            return new WrapperParcelable[size];
        }
    };
}
