/*
 * Sends event network requests through QuickCall and reports the outcome to the caller's callback.
 * It reads the URL, headers, body and secure flag from the request parameters, builds a call and
 * sends it asynchronously. Each path through the enqueued callback ends in exactly one
 * EventResponse, which holds either a status code with body text or an exception.
 */
package app.network2;

import androidx.annotation.NonNull;

import event3.EventHandler;
import event3.EventResponse;
import event3.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

public class NetworkRequestHandler implements EventHandler {
    @Override
    public void handle(@NonNull RequestParams params, @NonNull Callback callback) {
        String url = params.getUrl();
        Map<String, String> headers = params.getHeaders();
        // Missing headers become an empty map, so the request builders never get null.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String body = params.getBody();
        boolean secure = params.isSecure();

        QuickCall.Builder builder = secure ?
                RequestBuilder.createGetRequest(url, body, headers) :
                RequestBuilder.createPostRequest(url, body, headers);
        builder.setRetryEnabled(false);

        QuickCall call = builder.build();
        call.enqueue(new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(QuickHttpResult<String> quickHttpResult) {
                if (quickHttpResult != null) {
                    Response response = quickHttpResult.getRawResponse();
                    if (response != null) {
                        ResponseBody body = response.body();
                        // A null result body is sent as an empty string, so success responses
                        // always carry non-null text.
                        callback.onResponse(new EventResponse(response.code(), quickHttpResult.getBody() == null ? "" : quickHttpResult.getBody()));
                        return;
                    }
                }
                // This is reached when the result or its raw response is null, and the case is
                // reported as an error response rather than thrown.
                RuntimeException exception = new RuntimeException("response is null");
                callback.onResponse(new EventResponse(exception));
            }

            @Override
            public void onFailure(IOException e) {
                callback.onResponse(new EventResponse(e));
            }
        });
    }
}
