package xmg.mobilebase.irisinterface;

/**
 * Download callback with status changes; the listeners hand statuses only to callbacks of this
 * type.
 */
public interface IrisDownloadCallback extends IrisStatusCallback {
}
