package com.valneza.util;

import java.util.ArrayDeque;

/**
 * Keeps the last capacity items added; adding to a full buffer drops the oldest.
 */
public class BoundedBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> items;

    public BoundedBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    public synchronized void add(T item) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }
}
