package app.message;

import xmg.mobilebase.basekit.message.Event;

/**
 * Binds IPCObserver to the Event type and adds no members of its own; a listener extends it.
 */
abstract class MessageEventListener implements cc.suitalk.ipcinvoker.event.IPCObserver<Event> {
}
