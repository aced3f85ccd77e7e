/*
 * Keeps report events in a doubly linked list plus a map from logId to node, so duplicate checks,
 * lookups and removal by id take constant time. Events can be inserted at either end and trimmed
 * in bulk from either end. The map and the links must always change together, and size is read
 * from the map.
 */
package event.report;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 以 logId 去重的上报事件双向链表队列
 */
public class EventQueue implements Iterable<ReportEvent> {
    private EventNode head;
    private EventNode tail;
    /**
     * Holds exactly the ids of linked nodes; every insert and removal updates it alongside the
     * links.
     */
    private Map<String, EventNode> indexById = new HashMap<>();

    /**
     * Events that are null, lack a logId, or repeat an id already queued are dropped silently, so
     * the first insert of an id wins.
     */
    public void addFirst(ReportEvent event) {
        if (event == null) {
            return;
        }
        String id = event.getLogId();
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (indexById.containsKey(id)) {
            return;
        }

        EventNode node = new EventNode(null, event, head);

        if (head != null) {
            head.prev = node;
        }

        head = node;

        // Only an empty queue has no tail, so the new node then becomes both ends.
        if (tail == null) {
            tail = node;
        }

        indexById.put(id, node);
    }

    public void addLast(ReportEvent event) {
        if (event == null) {
            return;
        }
        String id = event.getLogId();
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (indexById.containsKey(id)) {
            return;
        }
        EventNode node = new EventNode(tail, event, null);

        if (tail != null) {
            tail.next = node;
        }

        tail = node;
        if (head == null) {
            head = node;
        }
        indexById.put(id, node);
    }

    public boolean contains(ReportEvent event) {
        if (event == null) {
            return false;
        }
        String id = event.getLogId();

        if (TextUtils.isEmpty(id)) {
            return false;
        }

        return indexById.containsKey(id);
    }

    /**
     * Unlinks the node found by id, moving head or tail when the node sits at an end; unknown or
     * empty ids do nothing.
     */
    public void remove(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        EventNode node = indexById.get(id);

        if (node == null) {
            return;
        }

        EventNode prev = node.prev;

        if (prev != null) {
            prev.next = node.next;
        } else {
            head = node.next;
        }

        EventNode nextNode = node.next;

        if (nextNode != null) {
            nextNode.prev = prev;
        } else {
            tail = prev;
        }

        indexById.remove(id);
    }

    public void removeAll(List<String> ids) {
        for (String id : ids) {
            remove(id);
        }
    }

    public void clear() {
        indexById.clear();
        head = null;
        tail = null;
    }

    /**
     * Walks from the head, removing up to size ids from the map, and the first surviving node
     * becomes head. For A, B, C, dropFirst(2) leaves C as head with no prev; a size of three or
     * more empties the queue; zero or less leaves it unchanged.
     */
    public void dropFirst(int size) {

        EventNode node = head;

        while (size > 0 && node != null) {
            EventNode next = node.next;
            indexById.remove(node.event.getLogId());
            node = next;
            size--;
        }

        if (node != null) {
            node.prev = null;
        } else {
            tail = null;
        }

        head = node;
    }

    /**
     * Mirror of dropFirst from the tail, following prev links, with the first surviving node
     * becoming tail.
     */
    public void dropLast(int size) {
        EventNode node = tail;
        while (size > 0 && node != null) {
            EventNode next = node.prev;
            indexById.remove(node.event.getLogId());
            node = next;
            size--;
        }
        if (node != null) {
            node.next = null;
        } else {
            head = null;
        }
        tail = node;
    }


    @NonNull
    @Override
    public Iterator<ReportEvent> iterator() {
        return new EventIterator();
    }


    public int size() {
        return indexById.size();
    }

    private static class EventNode {
        ReportEvent event;
        EventNode next;
        EventNode prev;

        EventNode(EventNode prevNode, ReportEvent event, EventNode nextNode) {
            this.event = event;
            this.next = nextNode;
            this.prev = prevNode;
        }
    }


    /**
     * Reads head when created and then follows next links; removal through the iterator is not
     * supported.
     */
    class EventIterator implements Iterator<ReportEvent> {

        EventNode current = head;

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public ReportEvent next() {
            EventNode node = current;
            current = current.next;
            return node.event;
        }
    }

}
