// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
package com.amazon.aps.ads.model;

public enum ApsAdNetwork { MAX }
