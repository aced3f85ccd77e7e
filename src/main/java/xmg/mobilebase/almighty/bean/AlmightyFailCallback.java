/*
 * Callback type that adds a failure notification to AlmightyCallback.
 */
package xmg.mobilebase.almighty.bean;

public interface AlmightyFailCallback<T> extends AlmightyCallback<T> {
    void onFail();
}
