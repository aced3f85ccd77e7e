/*
 * Keeps a session reachable through SessionRegistry for as long as it is open: prepare registers
 * it under its session id and always reports SUCCESS, and close marks it closed, unregisters it,
 * then runs the base teardown. The pending-task deque, strategy and size limit are protected for
 * subclasses and are only initialised here.
 */
package xmg.mobilebase.ai.plugin.session;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Deque;
import java.util.LinkedList;

import basesession.BaseAiSession;
import registry.SessionRegistry;
import result.AiStatus;

import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.service.ai.AiJni;
import xmg.mobilebase.ai.plugin.config.SessionConfig;

public class AiCtnPluginAiSession extends BaseAiSession {

    public enum Strategy {
        NONE,
        DISCARD_HEAD,
        DISCARD_TAIL
    }

    /**
     * Starts empty. With strategy NONE and maxSize at Integer.MAX_VALUE, the defaults put no bound
     * on queued tasks.
     */
    protected final Deque<Pair<String, Runnable>> pendingTasks = new LinkedList<>();
    protected volatile boolean running = false;
    protected Strategy strategy = Strategy.NONE;
    protected int maxSize = Integer.MAX_VALUE;

    protected volatile boolean closed = false;


    public AiCtnPluginAiSession(@NonNull AiJni aiJni, @NonNull SessionConfig config, @Nullable String debugInfo) {
        super(aiJni, config, debugInfo);
    }

    @Override
    public void close() {
        // The volatile flag is set before unregistering and base teardown, so other threads see
        // the session as closed while it is still being released.
        closed = true;
        SessionRegistry.unregister(getSessionId());
        super.close();
    }

    @Override
    public AiStatus prepare() {
        SessionRegistry.register(getSessionId(), this);
        return new AiStatus(AiCode.SUCCESS);
    }
}
