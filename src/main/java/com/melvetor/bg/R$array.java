/*
 * Integer identifiers for array resources; the private constructor blocks instances.
 */
package com.melvetor.bg;

public final class R$array {
    public static final int debug_env_type_array = 2130903040;
    public static final int location_mode = 2130903041;

    private R$array() {
    }
}
