// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
// The SDK's internal native-ad base type, kept under the name the project uses: holds the ad's assets.
package com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c;

public abstract class cioccoiococ {
    protected String adTitle;
    protected String adBody;
    protected String adBrand;
    protected String sponsored;
    protected String adCallToAction;

    public String getAdTitle() { return adTitle; }
    public String getAdBody() { return adBody; }
    public String getAdBrand() { return adBrand; }
    public String getSponsored() { return sponsored; }
    public String getAdCallToAction() { return adCallToAction; }
}
