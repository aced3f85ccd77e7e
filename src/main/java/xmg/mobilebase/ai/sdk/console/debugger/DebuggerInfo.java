/*
 * Carries six boolean flags across a Parcel, each written as one byte (1 for true, 0 for false)
 * and read back as true for any nonzero byte. The parcel stores no field names, so reading must
 * follow the same order as writing, flagOne through flagSix. Android uses CREATOR to rebuild
 * instances from a parcel and to allocate arrays of them.
 */
package xmg.mobilebase.ai.sdk.console.debugger;

import android.os.Parcel;
import android.os.Parcelable;

public class DebuggerInfo implements Parcelable {
    private boolean flagOne;
    private boolean flagTwo;
    private boolean flagThree;
    private boolean flagFour;
    private boolean flagFive;
    private boolean flagSix;

    public DebuggerInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.flagOne ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagTwo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagThree ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagFour ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagFive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagSix ? (byte) 1 : (byte) 0);
    }

    public static final Creator<DebuggerInfo> CREATOR = new Creator<DebuggerInfo>() {
        @Override
        public DebuggerInfo createFromParcel(Parcel source) {
            return new DebuggerInfo(source);
        }

        @Override
        public DebuggerInfo[] newArray(int size) {
            return new DebuggerInfo[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes; a new flag has to be added at the same
     * position in both methods.
     */
    protected DebuggerInfo(Parcel in) {
        this.flagOne = in.readByte() != 0;
        this.flagTwo = in.readByte() != 0;
        this.flagThree = in.readByte() != 0;
        this.flagFour = in.readByte() != 0;
        this.flagFive = in.readByte() != 0;
        this.flagSix = in.readByte() != 0;
    }
}
