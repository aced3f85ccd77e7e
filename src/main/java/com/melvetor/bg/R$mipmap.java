/*
 * Holds the integer identifier of the single mipmap resource, logo_icon.
 */
package com.melvetor.bg;

public final class R$mipmap {
    public static final int logo_icon = 2131558401;

    private R$mipmap() {
    }
}
