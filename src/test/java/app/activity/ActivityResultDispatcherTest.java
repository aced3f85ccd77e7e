/*
 * Checks that ActivityResultDispatcher delivers a result only to the listener registered under the
 * result's request code, and does so once. A second registration of a code replaces the first, and
 * a null listener is tolerated.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Routing of activity results to the listener registered for the request code.
 */
public class ActivityResultDispatcherTest {

    @Test
    public void resultReachesItsListenerOnce() {
        ActivityResultDispatcher dispatcher = new ActivityResultDispatcher();
        List<String> calls = new ArrayList<>();
        int code = ActivityResultDispatcher.randomRequestCode();
        // randomRequestCode must stay within 50000 to 60000, bounds included.
        assertTrue(code >= 50000 && code <= 60000);
        dispatcher.register(code, (requestCode, resultCode, data) -> calls.add(requestCode + ":" + resultCode));
        // A listener on the neighbouring code must never fire, so matching is by exact code.
        dispatcher.register(code + 1, (requestCode, resultCode, data) -> calls.add("other"));

        dispatcher.dispatchResult(code, Activity.RESULT_OK, new Intent());
        // A second result for the same code reaches nobody, because the listener is used up by the
        // first result.
        dispatcher.dispatchResult(code, Activity.RESULT_CANCELED, null);
        // A result for code 7, which has no listener, is dropped without error.
        dispatcher.dispatchResult(7, Activity.RESULT_OK, null);

        assertEquals(1, calls.size());
        assertEquals(code + ":" + Activity.RESULT_OK, calls.get(0));
    }

    @Test
    public void registeringACodeAgainReplacesTheListener() {
        ActivityResultDispatcher dispatcher = new ActivityResultDispatcher();
        List<String> calls = new ArrayList<>();
        dispatcher.register(50001, (requestCode, resultCode, data) -> calls.add("first"));
        dispatcher.register(50001, (requestCode, resultCode, data) -> calls.add("second"));
        // Registering null must not break a later dispatch for that code.
        dispatcher.register(50002, null);

        dispatcher.dispatchResult(50001, Activity.RESULT_OK, null);
        dispatcher.dispatchResult(50002, Activity.RESULT_OK, null);

        assertEquals(1, calls.size());
        assertEquals("second", calls.get(0));
    }
}
