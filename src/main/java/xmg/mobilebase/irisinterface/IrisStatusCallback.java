package xmg.mobilebase.irisinterface;

/**
 * A callback that also hears each status change (1 pending, 2 running, 3 waiting, 4 paused,
 * 8 success, 16 failed, 32 cancelled).
 */
public interface IrisStatusCallback extends IrisCallback<IrisResult> {
    void onStatusChange(int status);
}
