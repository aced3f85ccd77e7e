package app.message;

import xmg.mobilebase.basekit.message.Event;

/**
 * Binds d_2 to the Event type and adds no members of its own.
 */
class MessageEventListener implements cc.suitalk.ipcinvoker.event.d_2<Event> {
}
