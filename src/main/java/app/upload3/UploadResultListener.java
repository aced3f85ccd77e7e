package app.upload3;

/**
 * Listener a request may carry for its upload result (BaseUploadReq.getUploadResultListener,
 * which this build's requests leave unset).
 */
public interface UploadResultListener {
}
