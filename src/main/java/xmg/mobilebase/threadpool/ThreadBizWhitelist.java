package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The businesses allowed their own threads (the app's threadpool.json lists): plain sub-biz
 * threads, new sub-biz HandlerThreads, shared sub-biz HandlerThreads (allowed_subhandlerthread)
 * and shared biz HandlerThreads (allowed_handlerthread).
 */
final class ThreadBizWhitelist {

    @NonNull
    private static final Set<String> subThreadNames = new HashSet<>(Arrays.asList(
            SubThreadBiz.MediaCodecAudioEncoder.name(),
            SubThreadBiz.SystemAudioCapture.name()));

    @NonNull
    private static final Set<SubThreadBiz> subHandlerThreads = EnumSet.of(
            SubThreadBiz.AVCpu,
            SubThreadBiz.CameraContext,
            SubThreadBiz.Paphos,
            SubThreadBiz.SageraEdit);

    @NonNull
    private static final Set<SubThreadBiz> sharedSubHandlerThreads = EnumSet.of(
            SubThreadBiz.Event,
            SubThreadBiz.EventDB,
            SubThreadBiz.QuickCall,
            SubThreadBiz.IrisWorker);

    @NonNull
    private static final Set<String> handlerThreadNames = new HashSet<>(Arrays.asList(
            ThreadBiz.BS.name()));

    private ThreadBizWhitelist() {
    }

    /**
     * Sub-biz (by name) that may start a plain thread through newSubThread.
     */
    static boolean isAllowedName(@NonNull String subBizName) {
        return subThreadNames.contains(subBizName);
    }

    /**
     * Sub-biz that may get a new HandlerThread of its own through getHandlerThread.
     */
    static boolean isGoodsUiBiz(@NonNull SubThreadBiz subBiz) {
        return subHandlerThreads.contains(subBiz);
    }

    /**
     * Sub-biz listed in allowed_subhandlerthread: may share one HandlerThread.
     */
    static boolean isLegoOrImageBiz(@NonNull SubThreadBiz subBiz) {
        return sharedSubHandlerThreads.contains(subBiz);
    }

    /**
     * Biz (by name) listed in allowed_handlerthread: may share one HandlerThread.
     */
    static boolean isBlockedName(@NonNull String bizName) {
        return handlerThreadNames.contains(bizName);
    }
}
