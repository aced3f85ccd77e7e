// Stand-in for the maker's device security-check SDK (package security, not served; its checks
// run in a native engine): the callback the app gives the checker, told when a check fails.
package security;

public interface SecurityInfo {

    /** A security check failed (the app then resets into safe mode). */
    void onCheckFailed();
}
