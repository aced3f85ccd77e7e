/*
 * Attribute array for RoundRectImageView with index constants into it.
 */
package com.melvetor.bg;

public final class R$styleable {
    public static final int[] RoundRectImageView = {2130969296, 2130969297};
    /**
     * Index 0 holds R$attr.rectBorderWidth's value; index 1 holds rectCornerRadius's.
     */
    public static final int RoundRectImageView_rectBorderWidth = 0;
    public static final int RoundRectImageView_rectCornerRadius = 1;

    private R$styleable() {
    }
}
