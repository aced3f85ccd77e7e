/*
 * Adds row and column padding fields to an ExtendedFrame; they are read-only here and 0 by
 * default.
 */
package frame;

public class PaddedFrame extends ExtendedFrame {
    protected int rowPadding;
    protected int columnPadding;

    public int getRowPadding() {
        return rowPadding;
    }

    public int getColumnPadding() {
        return columnPadding;
    }
}
