/*
 * Turns a diagnostic template's JSON payload into a log upload request and submits it as a task
 * for the listed processes and time window. Every path returns true, including an empty payload, a
 * parse failure or any exception.
 */
package xmg.mobilebase.nvlogupload;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import log.Logger;
import task.NVlogUploadTaskBuilder;
import xmg.mobilebase.diagnostor.TemplateListener;
import xmg.mobilebase.diagnostor.internal.template.BaseTemplate;

public class NVlogUploadTemplateListener implements TemplateListener {
    @Keep
    static class NVlogUploadTemplate {
        @Nullable
        String taskId;
        long start;
        long end;
        @Nullable
        String processNames;
        boolean needWifi;
        boolean ignoreSizeLimit;
    }

    @Override
    public boolean onProcessTemplate(@NonNull BaseTemplate baseTemplate) {
        try {
            String payload = baseTemplate.payload;
            Logger.i("NVlogUploadTemplateListener", "start nvlog upload:" + payload);
            if (payload == null || payload.isEmpty()) return true;
            // Gson leaves fields missing from the JSON at their defaults: null strings, 0 times,
            // false flags.
            NVlogUploadTemplate template = new Gson().fromJson(payload, NVlogUploadTemplate.class);
            // A template without processNames is dropped, because the task needs at least one
            // process name.
            if (template == null || template.processNames == null) {
                Logger.i("NVlogUploadTemplateListener", "parse template failed, template is null.");
                return true;
            }
            // Splits a comma list, so "main,push" becomes ["main", "push"]; spaces around names
            // are kept.
            String[] processNames = template.processNames.split(",");
            // The payload times are multiplied by 1000 to give milliseconds, so start 60 and end
            // 120 become 60000 and 120000.
            new NVlogUploadTaskBuilder(template.taskId)
                .setProcessNames(processNames)
                .setNeedWifi(template.needWifi)
                .setTimeRange(template.start * 1000L, template.end * 1000L)
                .setScene(NVlogUpload.Scenes.COMMON)
                .setIgnoreSizeLimit(template.ignoreSizeLimit)
                .submit();
        } catch (Exception e) {
            // Only the message is logged, so a malformed payload ends quietly and still returns
            // true below.
            Logger.i("NVlogUploadTemplateListener", "onProcessTemplate error:" + e.getMessage());
        }
        return true;
    }
}
