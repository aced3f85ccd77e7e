/*
 * init keeps one process-wide Uploader, which Request.upload reads when it runs, so init and then
 * start must come before an upload for it to fail with "no log files" rather than "xlog upload not
 * started".
 */
package xmg.mobilebase.xlog;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * The native appender is absent here, so no xlog files are ever written: init/start record the
 * settings, and an upload request starts and then fails with "no log files".
 */
public class XlogUpload {
    private static volatile Uploader uploader;

    public static Uploader init(Context context, int platformCode, XlogUploadConfig config) {
        uploader = new Uploader(context, platformCode, config);
        return uploader;
    }

    public static Request create(String bizName) {
        return new Request(bizName);
    }

    public static class Uploader {
        private final Context context;
        private final int platformCode;
        private final XlogUploadConfig config;
        private String sessionId;
        private String versionName;
        private XlogUploadDelegate delegate;
        private String startMessage;
        private volatile boolean started;

        Uploader(Context context, int platformCode, XlogUploadConfig config) {
            this.context = context;
            this.platformCode = platformCode;
            this.config = config;
        }

        public Uploader setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Uploader setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Uploader setDelegate(XlogUploadDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Uploader setStartMessage(String startMessage) {
            this.startMessage = startMessage;
            return this;
        }

        public void start() {
            started = true;
        }

        public boolean isStarted() {
            return started;
        }
    }

    public static class Request {
        private final String bizName;
        private long startTime;
        private long endTime;
        private String[] scenes;
        private boolean changeScene;
        private boolean allLog;
        private boolean force;
        private String requestId;
        private Map<String, String> extraInfo = new HashMap<>();
        private String bgId;
        private String uid;
        private XlogUploadListener listener;

        Request(String bizName) {
            this.bizName = bizName;
        }

        public Request setTimeRange(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            return this;
        }

        public Request setScenes(String[] scenes) {
            this.scenes = scenes;
            return this;
        }

        public Request setChangeScene(boolean changeScene) {
            this.changeScene = changeScene;
            return this;
        }

        public Request setAllLog(boolean allLog) {
            this.allLog = allLog;
            return this;
        }

        public Request setForce(boolean force) {
            this.force = force;
            return this;
        }

        public Request setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Request setExtraInfo(Map<String, String> extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Request setBgId(String bgId) {
            this.bgId = bgId;
            return this;
        }

        public Request setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Request setListener(XlogUploadListener listener) {
            this.listener = listener;
            return this;
        }

        public void upload() {
            if (listener == null) {
                return;
            }
            listener.onStart();
            Map<String, String> failed = new HashMap<>();
            Uploader current = uploader;
            // The failure map has one entry, keyed by bizName, and the success map is empty; for
            // example, create("crash") uploaded before init reports {crash=xlog upload not
            // started}.
            failed.put(bizName, current == null || !current.isStarted() ? "xlog upload not started" : "no log files");
            listener.onComplete(false, Collections.<String, String>emptyMap(), failed);
        }
    }
}
