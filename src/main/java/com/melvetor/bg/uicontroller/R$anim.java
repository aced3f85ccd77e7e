/*
 * Holds the integer handle for the controller's rotate animation resource, and cannot be
 * instantiated.
 */
package com.melvetor.bg.uicontroller;

public final class R$anim {
    public static final int ui_controller_rotate_animation = 2130772004;

    private R$anim() {
    }
}
