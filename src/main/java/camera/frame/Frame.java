/*
 * Base frame carrying an index that starts at 0 and only subclasses change.
 */
package camera.frame;

public class Frame {
    protected int index = 0;

    public Frame() {
    }

    public int getIndex() {
        return this.index;
    }
}
