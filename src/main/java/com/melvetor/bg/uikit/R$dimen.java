/*
 * Dimension handles for the common title height and an eight-step text size scale; the text size
 * handles are the consecutive values 2131165639 to 2131165646.
 */
package com.melvetor.bg.uikit;

public final class R$dimen {
    public static final int common_title_height = 2131165277;
    /**
     * The names are in alphabetical order, not size order, so extra_small sits between
     * extra_normal and large.
     */
    public static final int ui_text_size_extra_extra_large = 2131165639;
    public static final int ui_text_size_extra_large = 2131165640;
    public static final int ui_text_size_extra_normal = 2131165641;
    public static final int ui_text_size_extra_small = 2131165642;
    public static final int ui_text_size_large = 2131165643;
    public static final int ui_text_size_middle = 2131165644;
    public static final int ui_text_size_normal = 2131165645;
    public static final int ui_text_size_small = 2131165646;

    private R$dimen() {
    }
}
