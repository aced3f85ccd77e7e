package com.melvetor.bg.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvetor.bg.R;
import com.melvetor.bg.debug.request.AppInfoTestActivity;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Recorded HTTP calls (ApiRecorderApi) as the API screen lists them, newest first, with a call's
 * details one tap away; hosts that are neither .com nor .net are left out when filtering.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRecorderTest {

    private static Response response(String url, long sentAt, int code) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}")).build();
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("m")
                .sentRequestAtMillis(sentAt).receivedResponseAtMillis(sentAt + 250).build();
    }

    @Test
    public void recordedCallsAreListedAndDetailed() {
        ApiRecorderApi recorder = ModuleApi.get(ApiRecorderApi.class);
        recorder.clearApi();
        recorder.recordApi(response("https://api.shop.com/v1/old", 1000, 200), "{}", true);
        recorder.recordApi(response("https://api.shop.com/v1/new", 2000, 404), "", true);
        recorder.recordApi(response("https://10.0.0.1/v1/skipped", 3000, 200), "{}", true);
        assertEquals(2, recorder.getApiInfoList().size());
        assertEquals("empty body,{\"httpCode\":404}", recorder.getApiInfoList().get(0).getResponse());

        AppInfoTestActivity screen = Robolectric.buildActivity(AppInfoTestActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvApiList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("/v1/new", ((TextView) list.getChildAt(0).findViewById(R.id.apiName)).getText().toString());

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String path = ((TextView) screen.findViewById(R.id.tvApiPath)).getText().toString();
        assertEquals(screen.getString(R.string.debug_api_path, "/v1/old"), path);
    }
}
