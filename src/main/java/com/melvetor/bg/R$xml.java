/*
 * Integer identifiers for three XML resources; the constructor is private.
 */
package com.melvetor.bg;

public final class R$xml {
    public static final int network_security = 2132017153;
    public static final int path = 2132017154;
    public static final int provider_paths = 2132017155;

    private R$xml() {
    }
}
