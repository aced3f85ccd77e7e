/*
 * Reporter that accepts and discards everything: counts, daily counts, key-value and PMM reports,
 * and tags. Each method returns at once and keeps no state, so tags set through setTags change
 * nothing about later reports.
 */
package app.almighty.noop;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

import xmg.mobilebase.almighty.report.AlmightyReporter;

public class NoopReporter implements AlmightyReporter {
    @Override
    public void reportCount(int i, int i1) {

    }

    @Override
    public void reportCount(int i, int i1, int i2) {

    }

    @Override
    public void reportCountDaily(int i, int i1) {

    }

    @Override
    public void reportKV(int i, @NonNull Map<String, Object> map) {

    }

    @Override
    public void reportKV(int i, @Nullable Map<String, String> map, @Nullable Map<String, String> map1, @Nullable Map<String, Long> map2, @Nullable Map<String, Float> map3) {

    }

    @Override
    public void reportPMM(long l, @Nullable Map<String, String> map, @Nullable Map<String, String> map1, @Nullable Map<String, Long> map2, @Nullable Map<String, Float> map3) {

    }

    @Override
    public void setTags(@NonNull Set<String> set) {

    }
}
