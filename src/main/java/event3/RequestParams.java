/*
 * Carries a request's url, body, headers and secure flag exactly as passed to the constructor; the
 * header map is stored by reference.
 */
package event3;

import java.util.Map;

public class RequestParams {
    private String url;
    private String body;
    private Map<String, String> headers;
    private boolean secure;
    private int sequence;

    public RequestParams(String url, String body, Map<String, String> headers, boolean secure) {
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.secure = secure;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * The constructor does not set sequence, so it stays 0 until this is called.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
