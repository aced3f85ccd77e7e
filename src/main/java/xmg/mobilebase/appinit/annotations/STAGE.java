/*
 * Enumerates four constants; their declaration order fixes their ordinals and how they compare.
 */
package xmg.mobilebase.appinit.annotations;

public enum STAGE {
    AppInit,
    HomeReadyInit,
    HomeIdleInit,
    UserIdleInit
}
