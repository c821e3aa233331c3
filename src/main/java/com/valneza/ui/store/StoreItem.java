/*
 * Immutable value holding a store item's name, quantity and price, each set once in the
 * constructor.
 */
package com.valneza.ui.store;

/**
 * An item offered in the store.
 */
public class StoreItem {
    public final String name;
    public final int quantity;
    public final int price;

    public StoreItem(String name, int quantity, int price) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
    }
}
