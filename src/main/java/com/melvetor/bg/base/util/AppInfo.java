package com.melvetor.bg.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The app's version and build facts. Version name and code come from the installed package; the
 * build facts (time, commit) from the AppPkgInfo the application sets at start.
 */
public class AppInfo {

    /**
     * Build facts of this package.
     */
    public static class AppPkgInfo {
        private String buildTime = "";
        private String channel = "";
        private String commitId = "";
        private String branch = "";
        private int versionCode;
        private String versionName = "";

        public String getBuildTime() {
            return buildTime;
        }

        public void setBuildTime(String buildTime) {
            this.buildTime = buildTime;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getCommitId() {
            return commitId;
        }

        public void setCommitId(String commitId) {
            this.commitId = commitId;
        }

        public String getBranch() {
            return branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }
    }

    private static volatile AppPkgInfo appPkgInfo = new AppPkgInfo();

    public static void setAppPkgInfo(AppPkgInfo info) {
        if (info != null) {
            appPkgInfo = info;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The installed package's version name, else the one of AppPkgInfo.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        if (info != null && info.versionName != null) {
            return info.versionName;
        }
        return appPkgInfo.getVersionName();
    }

    /**
     * The installed package's version code, else the one of AppPkgInfo.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        if (info != null) {
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            if (code > 0) {
                return (int) code;
            }
        }
        return appPkgInfo.getVersionCode();
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static int getAppVersionCode(Context context) {
        return getVersionCode(context);
    }

    public static String getBuildDate() {
        return appPkgInfo.getBuildTime();
    }

    public static String getGitRev() {
        return appPkgInfo.getCommitId();
    }

    public static String getGitRevision() {
        return getGitRev();
    }

    public static String getGitBranch() {
        return appPkgInfo.getBranch();
    }

    /**
     * The internal build number that Foundation keeps.
     */
    public static long getInternalNo() {
        return Foundation.instance().appTools().internalNo();
    }

    /**
     * Build time and the first 8 characters of the commit, e.g. " 2025-01-17 16:09:00 14f6c86c".
     */
    public static String getBuildInfo() {
        String rev = getGitRev();
        return " " + getBuildDate() + " " + (rev.length() > 8 ? rev.substring(0, 8) : rev);
    }
}
