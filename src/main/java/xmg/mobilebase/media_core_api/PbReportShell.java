/*
 * A singleton that sends track, performance, comment, bundle, error-code and throwable reports to
 * a ReportService built from ShellImplRegistry.reportImplClass. Each report method lazily creates
 * the service and forwards its arguments unchanged. When no service exists, the report is dropped
 * after raising error_interface_no_track_impl and logging "no impl". Reports are not queued, so
 * anything sent before an implementation can be built is lost.
 */
package xmg.mobilebase.media_core_api;

import android.os.Bundle;

import java.util.Map;

import log.Logger;

public class PbReportShell {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * shell.
     */
    private static volatile PbReportShell instance;
    private ReportService impl;

    private PbReportShell() {
    }

    public static PbReportShell getInstance() {
        if (instance == null) {
            synchronized (PbReportShell.class) {
                if (instance == null) {
                    instance = new PbReportShell();
                }
            }
        }
        return instance;
    }

    private ReportService createImpl() {
        if (ShellImplRegistry.reportImplClass != null) {
            try {
                return ShellImplRegistry.reportImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }

    public void reportTrack(long groupId, Map<String, String> tag, Map<String, Float> fields) {
        // reportTrack and reportPmm check the registry themselves before calling createImpl. The
        // other methods rely on createImpl's own null check, with the same result.
        if (impl == null && ShellImplRegistry.reportImplClass != null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportTrack(groupId, tag, fields);
            return;
        }
        // Both cases land here, an unregistered class and a failed construction, and the report is
        // discarded.
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        Logger.i("cmtPBReport", "no impl");
    }

    public void reportPmm(long timeStamp, Map<String, String> tag, Map<String, Float> fields) {
        if (impl == null && ShellImplRegistry.reportImplClass != null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportPmm(timeStamp, tag, fields);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        // Logged under pmmPBReport, while the other five report methods use cmtPBReport.
        Logger.i("pmmPBReport", "no impl");
    }

    public void reportCmt(String content) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportCmt(content);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        Logger.i("cmtPBReport", "no impl");
    }

    public void reportBundle(Bundle bundle) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportBundle(bundle);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        Logger.i("cmtPBReport", "no impl");
    }

    public void reportCode(int errorCode, String type) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportCode(errorCode, type);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        Logger.i("cmtPBReport", "no impl");
    }

    public void reportThrowable(Throwable t) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.reportThrowable(t);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_track_impl");
        Logger.i("cmtPBReport", "no impl");
    }
}
