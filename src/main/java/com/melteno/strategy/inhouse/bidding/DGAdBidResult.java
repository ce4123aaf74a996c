package com.melteno.strategy.inhouse.bidding;

/**
 * The outcome of an in-house auction as told to a bidding adapter.
 */
public class DGAdBidResult {
}
