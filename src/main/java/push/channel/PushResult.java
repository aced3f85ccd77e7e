/*
 * Carries a push outcome: failure stores succeeded false with the code and message, while success
 * only sets succeeded true, leaving code 0 and message null.
 */
package push.channel;

public class PushResult<T>{
    boolean succeeded;

    int code;

    String message;

    public static  <T> PushResult<T> failure(int code, String message) {
        PushResult result = new PushResult();
        result.succeeded = false;
        result.code = code;
        result.message = message;
        return result;
    }


    public static  <T> PushResult<T> success(T data) {
        PushResult result = new PushResult();
        result.succeeded = true;
        return result;
    }



}
