/*
 * Keeps a registry of listeners per command type, shared across threads. processCommands parses
 * the message into BaseCommand objects through parseCommands and toCommand, then dispatches each
 * in turn. dispatch either runs every listener for the type or hands the command to the provider.
 * The result tells whether any listener returned true.
 */
package xmg.mobilebase.command_center;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import log.Logger;
import xmg.mobilebase.command_center.internal.command.BaseCommand;

/**
 * Feeds the commands of a pushed message to the listeners registered for each command type.
 * A message holds one command object or an array of them: {"id":1,"type":"...","payload":...};
 * a payload that is not a string is kept as its JSON text. A command with no listener for its
 * type goes to the provider's handleCommand.
 */
public class RemoteCommandProcessor {
    private static final String TAG = "CommandCenter.Processor";

    /**
     * Listener lists are CopyOnWriteArrayList so dispatch can iterate while another thread
     * registers.
     */
    private final Map<String, List<CommandListener>> bizListeners = new ConcurrentHashMap<>();

    public void addBizListener(@NonNull String commandType, @NonNull CommandListener listener) {
        List<CommandListener> listeners = bizListeners.get(commandType);
        // Double-checked under the map lock so two threads registering a new type at once end up
        // sharing one list instead of one replacing the other.
        if (listeners == null) {
            synchronized (bizListeners) {
                listeners = bizListeners.get(commandType);
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<>();
                    bizListeners.put(commandType, listeners);
                }
            }
        }
        // The same listener registered twice for a type is kept once, so it is called once per
        // command.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns true when at least one command of the message was handled by a listener. A message
     * that is not JSON throws, which CommandCenter logs.
     */
    @WorkerThread
    public boolean processCommands(@Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            Logger.i(TAG, "empty command message");
            return false;
        }
        List<BaseCommand> commands = parseCommands(message);
        boolean handled = false;
        for (BaseCommand command : commands) {
            // The |= operator does not short-circuit, so every command is dispatched even after
            // one was handled.
            handled |= dispatch(command);
        }
        return handled;
    }

    private boolean dispatch(@NonNull BaseCommand command) {
        // A command without a type is treated like one with no listeners.
        List<CommandListener> listeners = command.type == null ? null : bizListeners.get(command.type);
        if (listeners == null || listeners.isEmpty()) {
            Logger.i(TAG, "no listener for command: " + command);
            CommandCenter.getRcProvider().handleCommand(command);
            // The provider's outcome is not counted: this path always reports false.
            return false;
        }
        boolean handled = false;
        for (CommandListener listener : listeners) {
            // A throwing listener counts as not handling the command and does not stop the rest.
            try {
                handled |= listener.handle(command);
            } catch (Throwable t) {
                Logger.e(TAG, "listener fails on command " + command.id, t);
            }
        }
        Logger.i(TAG, "command " + command.id + " type " + command.type + " handled: " + handled);
        return handled;
    }

    @NonNull
    private static List<BaseCommand> parseCommands(@NonNull String message) {
        List<BaseCommand> commands = new ArrayList<>();
        // A JSON primitive or null root yields no commands, so processCommands returns false.
        JsonElement root = JsonParser.parseString(message);
        if (root.isJsonArray()) {
            JsonArray array = root.getAsJsonArray();
            for (JsonElement element : array) {
                // Array elements that are not objects are skipped.
                if (element.isJsonObject()) {
                    commands.add(toCommand(element.getAsJsonObject()));
                }
            }
        } else if (root.isJsonObject()) {
            commands.add(toCommand(root.getAsJsonObject()));
        }
        return commands;
    }

    @NonNull
    private static BaseCommand toCommand(@NonNull JsonObject object) {
        BaseCommand command = new BaseCommand();
        JsonElement id = object.get("id");
        // An absent or non-primitive id or type is left unset.
        if (id != null && id.isJsonPrimitive()) {
            command.id = id.getAsLong();
        }
        JsonElement type = object.get("type");
        if (type != null && type.isJsonPrimitive()) {
            command.type = type.getAsString();
        }
        JsonElement payload = object.get("payload");
        if (payload != null && !payload.isJsonNull()) {
            // A string payload keeps its text without quotes, while {"k":1} becomes the text
            // {"k":1} and 5 becomes "5".
            command.payload = payload.isJsonPrimitive() ? payload.getAsString() : payload.toString();
        }
        return command;
    }
}
