/*
 * Two-value enum naming a dialog-fragment form and a plain-view form; it carries no data.
 */
package com.melvetor.bg.uicontroller.loading;

public enum ImplType {
    DIALOG_FRAGMENT,
    VIEW;
}
