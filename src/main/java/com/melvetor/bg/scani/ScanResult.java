/*
 * Carries one scan result across processes as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: three strings, three longs, then the
 * map. A field added to one must go at the same position in the other, or every later field is
 * read wrong. CREATOR is what Android uses to rebuild the object.
 */
package com.melvetor.bg.scani;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * One result of the external scan service (app.scan.IScanCallback): the code and its format, the
 * image the service saved, the scan's start, decode and end times, and extra values. Sent over
 * Binder in the field order below.
 */
public class ScanResult implements Parcelable {
    public String code;
    public String formatType;
    public String imagePath;
    public long startTime;
    public long decodeTime;
    public long endTime;
    /**
     * It may be null. A null map written by writeMap is read back as null.
     */
    public HashMap<String, String> extras;

    public ScanResult() {
    }

    @SuppressWarnings("unchecked")
    protected ScanResult(@NonNull Parcel in) {
        code = in.readString();
        formatType = in.readString();
        imagePath = in.readString();
        startTime = in.readLong();
        decodeTime = in.readLong();
        endTime = in.readLong();
        // readHashMap returns a raw HashMap, so the cast is unchecked. Its entries are not checked
        // to be strings.
        extras = (HashMap<String, String>) in.readHashMap(ScanResult.class.getClassLoader());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(formatType);
        dest.writeString(imagePath);
        dest.writeLong(startTime);
        dest.writeLong(decodeTime);
        dest.writeLong(endTime);
        dest.writeMap(extras);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // extras are left out of the text.
        return "ScanResult{code='" + code + "', formatType='" + formatType + "', imagePath='" + imagePath
                + "', startTime=" + startTime + ", decodeTime=" + decodeTime + ", endTime=" + endTime + '}';
    }
}
