// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
