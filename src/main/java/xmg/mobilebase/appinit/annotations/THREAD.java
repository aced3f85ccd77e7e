/*
 * Enumerates two constants, MAIN and BACKGROUND, with ordinals zero and one.
 */
package xmg.mobilebase.appinit.annotations;

public enum THREAD {
    MAIN,
    BACKGROUND
}
