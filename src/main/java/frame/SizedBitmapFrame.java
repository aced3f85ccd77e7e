/*
 * Adds width and height fields to a BitmapFrame, stored apart from the bitmap's own size.
 */
package frame;

public class SizedBitmapFrame extends BitmapFrame {
    protected int width;
    protected int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
