// Stand-in for the maker's billing library (Play in-app billing v3, not obtainable): one purchase the store answered as paid.
package com.oldroid.inapp.v3;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final String token;

    public Purchase(String productId, String orderId, String token) {
        this.productId = productId;
        this.orderId = orderId;
        this.token = token;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", " + orderId + "}";
    }
}
