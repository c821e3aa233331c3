package com.oldroid.inapp.v3;

/**
 * A test's own call to make the billing stand-in answer the next purchase paid. The stand-in's
 * hook is package-private and this class is test scope, so no app code can reach it.
 */
public final class TestBilling {

    private TestBilling() {
    }

    public static void answerPaid(String orderId, String token) {
        PurchaseManager.answerPaid(orderId, token);
    }
}
