package com.melteno.strategy.inhouse.event;

/**
 * Base of the network custom events that the factories build by class name.
 */
public abstract class DGAdCustomEvent {
    /** Releases the network's ad; the event is not used again. */
    public void onInvalidate() {
    }
}
