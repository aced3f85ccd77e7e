/*
 * Feeds Titan push messages directly to CommandCenterHandler.handleMessage and watches a listener
 * registered for the upload_log command type. The first message's biz type equals
 * CommandCenter.bizId, and its JSON array body holds one command whose payload the listener
 * receives as JSON text. Changing only the biz type makes the handler return false and leaves the
 * listener untouched.
 */
package com.melvetor.bg.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;
import xmg.mobilebase.command_center.CommandCenter;

/**
 * A command-center push of the app's biz id reaches the listener of its command type; a push of
 * another biz type is left to other handlers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandCenterHandlerTest {

    @Test
    public void pushOfCommandBizReachesListener() {
        CommandCenterHandler handler = new CommandCenterHandler();
        // The message below uses this same number, so this pins the id the handler is expected to
        // accept.
        assertEquals(100020005, CommandCenter.bizId);
        List<String> payloads = new ArrayList<>();
        CommandCenter.getInstance().registerCommand("upload_log", command -> {
            payloads.add(command.payload);
            return true;
        });

        TitanPushMessage message = new TitanPushMessage();
        message.bizType = 100020005;
        message.msgBody = "[{\"id\":7,\"type\":\"upload_log\",\"payload\":{\"day\":\"2024-01-02\"}}]";
        assertTrue(handler.handleMessage(message));
        assertEquals(1, payloads.size());
        // The payload arrives as the object's JSON text, not as a parsed map.
        assertEquals("{\"day\":\"2024-01-02\"}", payloads.get(0));

        // The body stays the same and only the biz type changes; the payload count staying at 1
        // shows nothing was dispatched.
        message.bizType = 100020004;
        assertFalse(handler.handleMessage(message));
        assertEquals(1, payloads.size());
    }
}
