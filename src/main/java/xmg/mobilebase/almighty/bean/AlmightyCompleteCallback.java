/*
 * Callback type that adds a completion notification to AlmightyCallback.
 */
package xmg.mobilebase.almighty.bean;

public interface AlmightyCompleteCallback<T> extends AlmightyCallback<T> {
    void onComplete();
}
