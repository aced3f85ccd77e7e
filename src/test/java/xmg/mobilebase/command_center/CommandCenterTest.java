package xmg.mobilebase.command_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import xmg.mobilebase.command_center.internal.command.BaseCommand;

/**
 * A pushed command message goes through the filter CommandCenter hands to the push handler, is
 * split into commands by RemoteCommandProcessor and reaches the listener of each command's type;
 * a command of a type nobody listens to goes to the provider; a message for another biz id is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandCenterTest {

    static final List<BaseCommand> providerCommands = new ArrayList<>();
    private static final String[] STATE = {"instance", "rcProvider", "providerClass", "bizId"};
    private final Object[] saved = new Object[STATE.length];

    /**
     * The command center is one per process and takes its provider when first made: start from a
     * fresh one, and put back what other tests left.
     */
    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < STATE.length; i++) {
            Field f = field(STATE[i]);
            saved[i] = f.get(null);
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        providerCommands.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < STATE.length; i++) {
            field(STATE[i]).set(null, saved[i]);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = CommandCenter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static class RecordingProvider extends NoopRcProvider {
        @Override
        public void handleCommand(@NonNull BaseCommand baseCommand) {
            providerCommands.add(baseCommand);
        }
    }

    @Test
    public void pushedCommandsReachTheirListeners() {
        CommandCenter.setProviderClass(RecordingProvider.class);
        CommandCenter center = CommandCenter.getInstance();
        center.setBizId(100020005);
        final List<BaseCommand> handled = new ArrayList<>();
        center.registerCommand("coverage_stat", new CommandListener() {
            @Override
            public boolean handle(@NonNull BaseCommand baseCommand) {
                handled.add(baseCommand);
                return true;
            }
        });

        Pair<Integer, RcProvider.CommandFilter> pair = center.getProcessorPair();
        assertEquals(100020005, (int) pair.first);

        String message = "[{\"id\":42,\"type\":\"coverage_stat\",\"payload\":{\"resource_type\":\"config\"}},"
                + "{\"id\":43,\"type\":\"unknown\",\"payload\":\"x\"}]";
        assertTrue(pair.second.accept(message, 100020005));
        assertEquals(1, handled.size());
        assertEquals(42L, handled.get(0).id);
        assertEquals("{\"resource_type\":\"config\"}", handled.get(0).payload);
        assertEquals(1, providerCommands.size());
        assertEquals(43L, providerCommands.get(0).id);

        assertFalse(pair.second.accept(message, 100020004));
        assertEquals(1, handled.size());

        assertFalse(pair.second.accept("not json", 100020005));
    }
}
