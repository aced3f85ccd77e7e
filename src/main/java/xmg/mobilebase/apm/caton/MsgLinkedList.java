/*
 * A list of IdleRecord sized by `maxCount` that, once full, hands its oldest record back for reuse
 * instead of allocating a new one.
 */
package xmg.mobilebase.apm.caton;

import java.util.LinkedList;

public class MsgLinkedList extends LinkedList<IdleRecord> {

    private final int maxCount;

    public MsgLinkedList(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean full() {
        return size() >= maxCount;
    }

    /**
     * The polled record is not re-added, so the caller must append the result itself.
     */
    public IdleRecord reuseFirst(String task, long now) {
        IdleRecord record = null;
        if (full()) {
            record = pollFirst();
        }
        if (record == null) {
            return new IdleRecord(task, now);
        } else {
            record.reset(task, now);
            return record;
        }
    }

}
