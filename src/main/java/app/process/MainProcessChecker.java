/*
 * Answers process questions from the shared AppContext. The main-process check compares the
 * package name with the name ProcessUtils gives for the current pid. The debuggable and whitelist
 * checks delegate to helper utilities.
 */
package app.process;

import android.content.Context;

import androidx.annotation.NonNull;

import app.process2.ProcessChecker;


import remoteconfig.ProcessUtils;

import app.config6.AppContext;

import app.util.AppInfoProvider;

public class MainProcessChecker implements ProcessChecker {
    @Override
    public boolean isMainProcess() {
        Context context = AppContext.getContext();
        return context.getPackageName().equals(ProcessUtils.getProcessName(context, android.os.Process.myPid()));
    }

    @Override
    public boolean isProcessNamed(@NonNull String name) {
        // Gives false for every name passed in.
        return false;
    }

    @Override
    public boolean isDebuggable() {
        return !AppInfoProvider.check(AppContext.getContext(), true);
    }

    @Override
    public boolean isWhitelisted(@NonNull String processName) {
        return xmg.mobilebase.rom_utils.ProcessUtils.isWhitelisted(AppContext.getContext(), processName);
    }
}
