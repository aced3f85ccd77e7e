/*
 * View id handles for the search bar's container, input field, delete icon and search icon, and
 * for the toast's root, icon and content text.
 */
package com.melvetor.bg.uikit;

public final class R$id {
    public static final int et_search = 2131296516;
    public static final int iv_search_delete = 2131296583;
    public static final int iv_search_icon = 2131296584;
    public static final int iv_toast_icon = 2131296586;
    public static final int ll_search_bar = 2131296607;
    public static final int toast_root = 2131296852;
    public static final int tv_toast_content = 2131296902;

    private R$id() {
    }
}
