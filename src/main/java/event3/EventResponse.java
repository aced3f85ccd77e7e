/*
 * Holds either a status code with a body, or a throwable; a throwable-built response keeps code 0.
 */
package event3;

public class EventResponse {
    private int code;
    private String body;
    private Throwable throwable;

    public EventResponse(Throwable throwable) {
        this.throwable = throwable;
    }

    public EventResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any 2xx code counts: 204 succeeds, while 300 and the 0 of an error response do not.
     */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "EventResponse{" +
                "code=" + code +
                ", body='" + body + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
