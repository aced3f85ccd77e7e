/*
 * Attribute sets for PTitleBar, SearchBar and SearchView, each an int array of attribute handles,
 * with index constants that give each attribute's slot; the static initializer fills the arrays
 * once. A TypedArray obtained with one of these arrays is read by the matching index. For example,
 * PTitleBar_title is 6 and picks PTitleBar[6], 2130969474, which equals R$attr.title.
 */
package com.melvetor.bg.uikit;

public final class R$styleable {
    /**
     * Ten entries; indices 0 to 9 follow the array order, which is ascending by handle.
     */
    public static final int[] PTitleBar;
    public static final int PTitleBar_navButtonDrawable = 0;
    public static final int PTitleBar_navButtonText = 1;
    public static final int PTitleBar_showBottomDivider = 2;
    public static final int PTitleBar_subtitle = 3;
    public static final int PTitleBar_subtitleTextAppearance = 4;
    public static final int PTitleBar_subtitleTextColor = 5;
    public static final int PTitleBar_title = 6;
    public static final int PTitleBar_titleLayout = 7;
    public static final int PTitleBar_titleTextAppearance = 8;
    public static final int PTitleBar_titleTextColor = 9;
    public static final int[] SearchBar;
    /**
     * The android_ slots hold platform handles, which are smaller than this package's own, so they
     * sort first.
     */
    public static final int SearchBar_android_digits = 0;
    public static final int SearchBar_android_inputType = 1;
    public static final int SearchBar_searchHint = 2;
    public static final int SearchBar_surfaceSearchHint = 3;
    public static final int[] SearchView;
    public static final int SearchView_android_focusable = 0;
    /**
     * Index order follows ascending handles, not names: maxWidth is 1, inputType is 2 and
     * imeOptions is 3, matching iArr3 slots 1 to 3.
     */
    public static final int SearchView_android_imeOptions = 3;
    public static final int SearchView_android_inputType = 2;
    public static final int SearchView_android_maxWidth = 1;
    public static final int SearchView_backgroundColor = 4;
    public static final int SearchView_closeIcon = 5;
    public static final int SearchView_commitIcon = 6;
    public static final int SearchView_defaultQueryHint = 7;
    public static final int SearchView_goIcon = 8;
    public static final int SearchView_iconifiedByDefault = 9;
    public static final int SearchView_inputHint = 10;
    public static final int SearchView_layout = 11;
    public static final int SearchView_queryBackground = 12;
    public static final int SearchView_queryHint = 13;
    public static final int SearchView_searchHintIcon = 14;
    public static final int SearchView_searchIcon = 15;
    public static final int SearchView_submitBackground = 16;
    public static final int SearchView_suggestionRowLayout = 17;
    public static final int SearchView_voiceIcon = 18;

    private R$styleable() {
    }

    static {
        // Entries must stay in the same order as the index constants above; moving one would shift
        // every lookup by index.
        int[] iArr = new int[10];
        iArr[0] = 2130969220;
        iArr[1] = 2130969221;
        iArr[2] = 2130969331;
        iArr[3] = 2130969378;

        iArr[4] = 2130969380;
        iArr[5] = 2130969381;
        iArr[6] = 2130969474;
        iArr[7] = 2130969478;
        iArr[8] = 2130969485;
        iArr[9] = 2130969486;
        PTitleBar = iArr;

        int[] iArr2 = new int[4];
        iArr2[0] = 16843110;
        iArr2[1] = 16843296;
        // Slot 2 equals R$attr.searchHint and slot 3 equals R$attr.surfaceSearchHint.
        iArr2[2] = 2130969312;
        iArr2[3] = 2130969387;
        SearchBar = iArr2;

        int[] iArr3 = new int[19];

        iArr3[0] = 16842970;
        iArr3[1] = 16843039;
        // Same handle as SearchBar slot 1, so both sets share inputType but at different indices:
        // 2 here and 1 there.
        iArr3[2] = 16843296;
        iArr3[3] = 16843364;
        // Slots 4 and 10 match R$attr.backgroundColor and R$attr.inputHint; the other non-android
        // slots have no entry in R$attr.
        iArr3[4] = 2130968642;
        iArr3[5] = 2130968751;
        iArr3[6] = 2130968787;
        iArr3[7] = 2130968850;
        iArr3[8] = 2130968974;
        iArr3[9] = 2130969004;
        iArr3[10] = 2130969022;

        iArr3[11] = 2130969059;
        iArr3[12] = 2130969288;
        iArr3[13] = 2130969289;

        iArr3[14] = 2130969313;
        iArr3[15] = 2130969314;
        iArr3[16] = 2130969377;
        iArr3[17] = 2130969386;
        iArr3[18] = 2130969523;
        SearchView = iArr3;
    }
}
