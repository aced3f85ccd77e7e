/*
 * Implements the reporter interface by discarding every count, key-value and PMM report and every
 * tag set, so reporting code can run with no reporting backend attached.
 */
package app.almighty.noop;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

import xmg.mobilebase.almighty.report.AlmightyReporter;

public class NoopReporter implements AlmightyReporter {
    @Override
    public void reportCount(int id, int extraId) {

    }

    @Override
    public void reportCount(int id, int extraId, int extraValue) {

    }

    @Override
    public void reportCountDaily(int id, int maxCount) {

    }

    @Override
    public void reportKV(int id, @NonNull Map<String, Object> map) {

    }

    @Override
    public void reportKV(int eventId, @Nullable Map<String, String> tagMap, @Nullable Map<String, String> idxTagMap, @Nullable Map<String, Long> longMap, @Nullable Map<String, Float> fieldMap) {

    }

    @Override
    public void reportPMM(long eventId, @Nullable Map<String, String> tagMap, @Nullable Map<String, String> stringMap, @Nullable Map<String, Long> longMap, @Nullable Map<String, Float> floatMap) {

    }

    @Override
    public void setTags(@NonNull Set<String> set) {

    }
}
