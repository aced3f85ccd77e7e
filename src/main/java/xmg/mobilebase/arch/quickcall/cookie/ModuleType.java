package xmg.mobilebase.arch.quickcall.cookie;

/**
 * The module a request comes from; web requests may take the fast-web route.
 */
public enum ModuleType {
    WEB,
    PMM
}
