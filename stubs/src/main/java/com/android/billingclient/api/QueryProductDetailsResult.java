// Stand-in for Play Billing's QueryProductDetailsResult (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike Play Billing's class, this stub keeps no list of unfetched products.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> list;

    QueryProductDetailsResult(List<ProductDetails> list) {
        this.list = list;
    }

    public List<ProductDetails> getProductDetailsList() {
        return list;
    }
}
