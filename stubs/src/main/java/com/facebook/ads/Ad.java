// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();
    void destroy();
    String getPlacementId();
}
