// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (the engine is not served):
// the byte-message pipe between the platform side and Dart, with the members the app calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Where a handler's messages are run; made by {@link #makeBackgroundTaskQueue}. */
    interface TaskQueue {
    }

    class TaskQueueOptions {
        private boolean isSerial = true;

        public boolean getIsSerial() {
            return isSerial;
        }

        public TaskQueueOptions setIsSerial(boolean isSerial) {
            this.isSerial = isSerial;
            return this;
        }
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means "no handler". */
        void reply(ByteBuffer reply);
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return makeBackgroundTaskQueue(new TaskQueueOptions());
    }

    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
