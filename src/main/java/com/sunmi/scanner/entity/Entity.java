/*
 * Parcelable wrapper that writes a class name and then its payload. When read back, the name
 * chooses between list decoding and Parcelable decoding, and supplies the class loader. The
 * constructor reads in the same order writeToParcel writes: name first, then data.
 */
package com.sunmi.scanner.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫码数据解析
 */
public class Entity<T> implements Parcelable {
    private T data = null;
    private String className;

    protected Entity(Parcel in) {
        try {
            this.className = in.readString();
            // Any name containing "ArrayList" takes the list path. The list is filled through
            // readList with that class's loader.
            if (className.contains("ArrayList")) {
                this.data = (T) new ArrayList();
                in.readList((List) this.data, Class.forName(className).getClassLoader());
            } else {
                this.data = in.readParcelable(Class.forName(className).getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            // If the named class cannot be loaded, the exception is printed and construction still
            // completes.
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        // Data that is neither Parcelable nor List leaves only the class name in the parcel.
        if (data instanceof Parcelable) {
            dest.writeParcelable((Parcelable) data, flags);
        } else if (data instanceof List) {
            dest.writeList((List) this.data);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {

        @Override
        public Entity createFromParcel(Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };
}
