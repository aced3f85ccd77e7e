package errorreport;

import androidx.annotation.Nullable;

import eventerror.EventErrorDelegate;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import log.Logger;

import java.util.Map;

public class ErrorReporter2 implements EventErrorDelegate {

    // EventErrorDelegate 实现部分

    @Override
    public void onReceiveError(int sdkErrorCode, @Nullable Map<String, String> ext) {
        Logger.error("Event.Impl.EventErrorDelegateImpl", "onReceiveError errorCode=%d, msg=%s", sdkErrorCode, ext);
        reportError(sdkErrorCode, ext);
    }

    // 私有函数

    private void reportError(int sdkErrorCode, @Nullable Map<String, String> ext) {
        // Every SDK error is reported under one fixed custom error type, with the code as a string
        // and ext passed through even when null.
        ModuleApi.get(ReportApi.class).reportCustomError(100022,
                12,
                String.valueOf(sdkErrorCode),
                null,
                ext,
                null,
                null);
    }

}
