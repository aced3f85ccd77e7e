/*
 * Declares the app upgrade and hot-patch operations as a singleton module API: init supplies the
 * provider, then callers check for upgrades, show alerts, query stored upgrade info, install
 * Tinker and kill processes when required.
 */
package com.melvetor.bg.mbasic.upgrade;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import upgrade.UpgradeApi;
import upgrade.UpgradeListener;

@Api(isSingleton = true)
public interface AppUpgradeApi {
    void checkAlert(@NonNull Activity activity);

    void checkAlert(@NonNull Fragment fragment);

    void checkAppUpgrade();

    void checkAppUpgradeManual(@NonNull Activity activity);

    void checkAppUpgradeManual(@NonNull Fragment fragment);

    boolean checkIfNeedKill();

    void checkValroBex();

    boolean hasAppUpgradeInfo();

    void init(UpgradeApi provider);

    void installTinker(Object app, long startDownloadTime, UpgradeListener listener);

    void killSelfIfNeed();

    void releaseCheck();
}
