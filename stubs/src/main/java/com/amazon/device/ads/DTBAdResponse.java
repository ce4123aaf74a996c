// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;
    private final String bidId;

    DTBAdResponse(DTBAdSize size, String bidId) {
        this.size = size;
        this.bidId = bidId;
    }

    public DTBAdSize getAdSize() { return size; }
    public String getBidId() { return bidId; }

    @Override
    public String toString() {
        return "DTBAdResponse{" + size.getSlotUUID() + ", " + bidId + "}";
    }
}
