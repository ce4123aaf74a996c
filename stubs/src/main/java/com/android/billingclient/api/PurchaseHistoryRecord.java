// Stand-in for Play Billing's PurchaseHistoryRecord (see BillingClient).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
