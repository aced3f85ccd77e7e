package xmg.mobilebase.apm.common.protocol;

/**
 * One frame of a native or ANR stack: its text, position and, for a native frame, the pc address
 * in its library and the library's build id.
 */
public class StackFrame {
    public int frameIndex;
    public String frame;
    public String line;
    public long address;
    public String soUuid = "";

    @Override
    public String toString() {
        return frameIndex + "\t" + frame + "\t" + Long.toHexString(address) + "\t" + soUuid;
    }
}
