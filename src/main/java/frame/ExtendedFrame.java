/*
 * Adds width, height, stride, depth and alpha fields to a FlaggedFrame. They are only read here
 * and keep their defaults of 0 and false unless subclasses or package code assign them.
 */
package frame;

public class ExtendedFrame extends FlaggedFrame {
    protected int width;
    protected int height;
    protected int stride;
    protected int depth;
    protected boolean hasAlpha;

    public int getDepth() {
        return depth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return stride;
    }

    public boolean hasAlpha() {
        return hasAlpha;
    }

    protected ExtendedFrame() {
        super(null, null, 0, 0, false, false);
    }
}
