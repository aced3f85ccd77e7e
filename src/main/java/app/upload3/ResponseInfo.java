package app.upload3;

/**
 * Details of the server's answer to an upload (ByteArrayUploadReq.getResponseInfo, which this
 * build's requests leave unset).
 */
public class ResponseInfo {
}
