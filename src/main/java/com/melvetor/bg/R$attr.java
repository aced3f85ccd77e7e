/*
 * Integer identifiers for two attributes, also listed in R$styleable.RoundRectImageView.
 */
package com.melvetor.bg;

public final class R$attr {
    public static final int rectBorderWidth = 2130969296;
    public static final int rectCornerRadius = 2130969297;

    private R$attr() {
    }
}
