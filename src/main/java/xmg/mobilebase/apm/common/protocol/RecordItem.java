/*
 * Plain mutable record of a level, tag, timestamp, flag, label and detail that prints as one
 * tab-separated line.
 */
package xmg.mobilebase.apm.common.protocol;

public class RecordItem {
    public int level;
    public String tag;
    public long timeMs;
    public boolean enabled;
    public String label;
    public String detail;

    public RecordItem() {
    }

    /**
     * 以制表符分隔输出各字段
     */
    @Override
    public String toString() {
        // Order is level, tag, time, label, enabled; detail is not printed.
        return level + "\t" + tag + "\t" + timeMs + "\t" + label + "\t" + enabled;
    }
}
