/*
 * Immutable reward from a rewarded ad: a label and a whole-number amount.
 */
package com.melteno.googlead.common.model

data class DGAdReward(val label: String, val amount: Int)
