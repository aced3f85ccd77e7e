package xmg.mobilebase.command_center.internal.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One remote command as pushed: its id, its type (which picks the listener) and its own payload,
 * a JSON text each command type reads itself.
 */
public class BaseCommand {
    public long id;
    @Nullable
    public String type;
    @Nullable
    public String payload;

    public BaseCommand() {
    }

    public BaseCommand(long id, @Nullable String type, @Nullable String payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    @Override
    @NonNull
    public String toString() {
        return "BaseCommand{id=" + id + ", type=" + type + ", payload=" + payload + "}";
    }
}
