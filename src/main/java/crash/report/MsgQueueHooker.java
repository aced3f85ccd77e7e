/*
 * Dumps the main thread's pending Message queue as text by reading Looper's and MessageQueue's
 * hidden fields through reflection. The single eager instance resolves the three fields once in
 * its constructor; dumpMessageQueue then reads the queue head and walks the next links, writing
 * one message per line. A reflection failure is logged and yields a shorter or empty dump instead
 * of an exception.
 */
package crash.report;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;

import xmg.mobilebase.apm.common.ApmLog;

public class MsgQueueHooker {
    private Field looperQueueField;
    private Field messageQueueField;
    private Field messageNextField;

    private static MsgQueueHooker instance = new MsgQueueHooker();

    private MsgQueueHooker() {
        looperQueueField = findField(Looper.class, "mQueue");
        messageQueueField = findField(MessageQueue.class, "mMessages");
        messageNextField = findField(Message.class, "next");
    }

    /**
     * Returns null when the field cannot be found or made accessible; a later get on that null
     * field throws inside the callers' catch blocks, which log it.
     */
    private static Field findField(Class clazz, String filedName) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(filedName);
            if (!field.isAccessible()) field.setAccessible(true);
        } catch (Throwable e) {
            ApmLog.errorWithArgs("Papm.MsgQueueHooker", "findField error.", e.getMessage());
        }

        return field;
    }

    /**
     * Returns the head of the main looper's queue, or null when the queue is empty or a field
     * could not be read.
     */
    private Message getMainThreadMessages() {
        Message msg = null;

        try {
            MessageQueue queue = (MessageQueue) looperQueueField.get(Looper.getMainLooper());
            msg = (Message) messageQueueField.get(queue);

            ApmLog.info("Papm.MsgQueueHooker", "hookMainThreadMsgQueue success");
        } catch (Exception e) {
            ApmLog.error("Papm.MsgQueueHooker", "hookMainThreadMsgQueue error.", e);
        }

        return msg;
    }

    /**
     * Recurses once per message, stopping at the end of the list or when count reaches 50, so at
     * most 50 messages are written. A failing toString skips that line but still follows the next
     * link.
     */
    private void traverseMessages(Message head, StringBuilder builder, int count) {
        if (head == null) {
            ApmLog.info("Papm.MsgQueueHooker", "traversalMsgInMsgQueue msg == null");
            return;
        }

        if (count == 50) {
            ApmLog.info("Papm.MsgQueueHooker", "traversalMsgInMsgQueue too many msg.");
            return;
        }

        try {
            builder.append(head.toString());
            builder.append("\n");
        } catch (Throwable e) {
            ApmLog.error("Papm.MsgQueueHooker", "traversalMsgInMsgQueue append msg info error.", e);
        }

        try {
            // A failure reading next ends the walk after the current message.
            Message next = (Message) messageNextField.get(head);
            traverseMessages(next, builder, count + 1);
        } catch (Exception e) {
            ApmLog.error("Papm.MsgQueueHooker", "traversalMsgInMsgQueue error.", e);
        }
    }

    public String dumpMessageQueue() {
        StringBuilder builder = new StringBuilder();

        Message msg = getMainThreadMessages();
        traverseMessages(msg, builder, 0);

        return builder.toString();
    }

    public static MsgQueueHooker getInstance() {
        return instance;
    }
}
