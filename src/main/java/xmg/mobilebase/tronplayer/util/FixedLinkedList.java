/*
 * A LinkedList bounded by capacity through add(T) only: when adding would exceed the bound, the
 * oldest element at the head is removed first. Other insertion methods inherited from LinkedList
 * do not enforce the limit.
 */
package xmg.mobilebase.tronplayer.util;

import java.util.LinkedList;

public class FixedLinkedList<T> extends LinkedList<T> {
    private int capacity;

    public FixedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    public boolean add(T object) {
        // With capacity 3 and three elements, adding a fourth removes the first. With capacity 0
        // or less, removeFirst runs on an empty list and throws NoSuchElementException.
        if (this.size() + 1 > this.capacity) {
            this.removeFirst();
        }
        return super.add(object);
    }
}
