/*
 * Six debugger switches carried through a Parcel; only the float-window and mock flags have
 * getters. A default instance has every switch off, and CREATOR rebuilds copies through the
 * protected Parcel constructor.
 */
package xmg.mobilebase.almighty.console.debugger;

import android.os.Parcel;
import android.os.Parcelable;

public class DebuggerInfo implements Parcelable {
    private boolean enabled;
    private boolean logEnabled;
    private boolean traceEnabled;
    private boolean floatWindowShown;
    private boolean dumpEnabled;
    private boolean mockEnabled;

    public DebuggerInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean takes one byte, 1 for true and 0 for false, in a fixed order that the
        // Parcel constructor must read back identically.
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(logEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(traceEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(floatWindowShown ? (byte) 1 : (byte) 0);
        dest.writeByte(dumpEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(mockEnabled ? (byte) 1 : (byte) 0);
    }

    protected DebuggerInfo(Parcel in) {
        // Any non-zero byte counts as true.
        this.enabled = in.readByte() != 0;
        this.logEnabled = in.readByte() != 0;
        this.traceEnabled = in.readByte() != 0;
        this.floatWindowShown = in.readByte() != 0;
        this.dumpEnabled = in.readByte() != 0;
        this.mockEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DebuggerInfo> CREATOR = new Creator<DebuggerInfo>() {
        @Override
        public DebuggerInfo createFromParcel(Parcel in) {
            return new DebuggerInfo(in);
        }

        @Override
        public DebuggerInfo[] newArray(int size) {
            return new DebuggerInfo[size];
        }
    };

    public boolean getFloatWindowShown() {
        return floatWindowShown;
    }

    public boolean getMockEnabled() {
        return mockEnabled;
    }
}
