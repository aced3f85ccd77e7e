package xmg.mobilebase.command_center;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import xmg.mobilebase.command_center.internal.command.BaseCommand;

public interface CommandListener {
    /**
     * Runs off the main thread, so blocking work is allowed here and UI work is not.
     */
    @WorkerThread
    boolean handle(@NonNull BaseCommand baseCommand);
}
