/*
 * Callback that receives an activity's request code, result code and possibly null result intent.
 */
package app.activity;

import android.content.Intent;

import androidx.annotation.Nullable;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
