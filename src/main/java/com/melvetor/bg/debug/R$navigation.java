package com.melvetor.bg.debug;

/**
 * Navigation graph ID, separate from the view ID of the same name.
 */
public final class R$navigation {
    public static final int nav_test_info = 2131623936;

    private R$navigation() {
    }
}
