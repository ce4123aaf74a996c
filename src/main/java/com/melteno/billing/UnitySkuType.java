package com.melteno.billing;

/**
 * Product type: in-app (consumable or not) or subscription.
 */
public enum UnitySkuType {
    InApp,
    Subs
}
