/*
 * Adds x and y offset fields to a FlaggedFrame; nothing here assigns them, so they read 0 by
 * default.
 */
package frame;

public class OffsetFrame extends FlaggedFrame {
    protected int offsetY;
    protected int offsetX;

    public int getOffsetY() {
        return offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    protected OffsetFrame() {
        super(null, null, 0, 0, false, false);
    }
}
