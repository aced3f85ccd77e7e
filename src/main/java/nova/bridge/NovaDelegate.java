/*
 * Declares what a host supplies to the native networking bridge: an application context, a
 * native-library loader, the starting shard info and setup config, and a sink for profile reports.
 */
package nova.bridge;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StShardInfo;

//nova 的宿主可以通过提供一个继承NovaDelegate的实现来完成相关接入。
public interface NovaDelegate {
    @NonNull
    Context getApplicationContext();

    boolean loadSo(@NonNull String soName);

    /**
     * NovaWrapper.init pushes a non-null result as the default shard info and only logs when this
     * returns null.
     */
    @Nullable
    StShardInfo getCurrentDefaultStShardInfo();

    @Nullable
    StNovaSetupConfig getNovaConfig();

    void ReportNovaProfile(int key, @Nullable Map<String, String> stringMap,
                           @Nullable Map<String, String> stringLongMap,
                           @Nullable Map<String, Long> longLongMap);
}
