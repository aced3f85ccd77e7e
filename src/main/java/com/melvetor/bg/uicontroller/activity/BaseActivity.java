package com.melvetor.bg.uicontroller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's native screens: an AppCompat activity that logs its lifecycle under the
 * screen's class name, so a log shows which page the user was on.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG, "onCreate %s", getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info(TAG, "onResume %s", getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.info(TAG, "onPause %s", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "onDestroy %s", getClass().getSimpleName());
    }

    // ---------- results for a screen opened from Flutter ----------
    // The opener reads "errorMsg" and, as JSON text, "flutterOpenPageReturnParams".

    private static final String KEY_ERROR_MSG = "errorMsg";
    private static final String KEY_RETURN_PARAMS = "flutterOpenPageReturnParams";

    /**
     * Ends the screen as cancelled with errorMsg ("cancel" when the user backed out).
     */
    public void finishWithError(String errorMsg) {
        finishWithErrorPayload(errorMsg, null);
    }

    /**
     * Ends the screen as cancelled with errorMsg and, when given, payload for the opener.
     */
    public void finishWithErrorPayload(String errorMsg, @Nullable Map<String, Object> payload) {
        Intent data = new Intent();
        data.putExtra(KEY_ERROR_MSG, errorMsg);
        if (payload != null) {
            data.putExtra(KEY_RETURN_PARAMS, new Gson().toJson(payload));
        }
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Sets the result with params for the opener, or, when params is null, data's own extras.
     */
    public void setResultWithParams(int resultCode, @Nullable Intent data, @Nullable Map<String, Object> params) {
        Intent result = data != null ? data : new Intent();
        Map<String, Object> values = params;
        if (values == null) {
            values = new HashMap<>();
            Bundle extras = result.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    values.put(key, extras.get(key));
                }
            }
        }
        result.putExtra(KEY_RETURN_PARAMS, new Gson().toJson(values));
        setResult(resultCode, result);
    }

    /**
     * Shows or hides the soft keyboard of the focused view.
     */
    public void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm == null) {
            return;
        }
        if (show && focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else if (!show) {
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Whether the screen draws under a transparent status bar; screens that do say so.
     */
    protected boolean isImmersiveStatusBar() {
        return false;
    }
}
