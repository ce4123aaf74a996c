/*
 * Tracks per-placement state shared by all adapters in static maps: which network unit ids are in
 * use, until when a placement is frozen, and how many failures it has had in a row. Load outcomes
 * are fed to onAdapterDidLoad and onAdapterDidFailWithError, which clear or raise the freeze. Each
 * instance holds one ad entry's config map, platform, network unit id, floor eCPM, optional bid
 * and freeze thresholds. Price and currency come from the bid when one is set, otherwise from the
 * floor values. Subclasses supply loading, showing and bid notification by overriding the base
 * methods.
 */
package com.melteno.strategy.inhouse.internal;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdInfoBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DGAdAdapter {

    private static final String TAG = "DGAdAdapter";

    //  In use placements（inhouse）
    private static Map<String, String> sInUseSdkIds;
    /**
     * Absolute wall-clock deadline in ms, per network unit id, until which that placement stays
     * frozen; the map is created lazily, so null means nothing has been frozen yet.
     */
    private static Map<String, Long> sFrozenSdkMs;
    /**
     * Failure count per network unit id; an entry is removed rather than stored when set to zero
     * or less.
     */
    private static Map<String, Long> sFrozenSdkNums;
    /**
     * Lookup is by network unit id, so adapters sharing an id count as in use together.
     */
    public static boolean isInUse(DGAdAdapter adapter) {
        String id = adapter.getNetworkUnitId();
        if (DGAdAdapter.isIdInUse(id)) {
            DGAdLog.INSTANCE.d(TAG,"temp: isIdInUse:" + adapter.getNetworkUnitId());
            return true;
        }
        return false;
    }

    public static void setIsInUse(DGAdAdapter adapter, boolean isInUse) {
        setIdIsInUse(adapter.getNetworkUnitId(), isInUse);
    }

    /**
     * The map is used as a set (key equals value); a null map means no id was ever marked, so this
     * returns false.
     */
    public static boolean isIdInUse(String id) {
        if (sInUseSdkIds != null && sInUseSdkIds.containsKey(id)) {
            return true;
        }
        return false;
    }

    /**
     * The map is created on the first mark; unmarking before any mark does nothing.
     */
    private static void setIdIsInUse(String id, boolean isInUse) {
        if (isInUse) {
            if (sInUseSdkIds == null) {
                sInUseSdkIds = new HashMap<>();
            }
            sInUseSdkIds.put(id,id);
        } else {
            if (sInUseSdkIds != null) {
                sInUseSdkIds.remove(id);
            }
        }
    }

    // frozen  adapter by sdkPlacementId
    public static long getSdkFrozenMs(String sdkPlacementId) {
        // Returns the freeze time left and drops expired entries as a side effect: a deadline of
        // 10,000 at now 7,000 gives 3,000, while at now 12,000 the entry is removed and 0 is
        // returned.
        if (sdkPlacementId != null && sFrozenSdkMs != null && sFrozenSdkMs.containsKey(sdkPlacementId)) {
            Long time = sFrozenSdkMs.get(sdkPlacementId);
            if (time != null) {
                long curTime = System.currentTimeMillis();
                if (time > curTime) {
                    return time - curTime;
                } else {
                    sFrozenSdkMs.remove(sdkPlacementId);
                }
            }
        }
        return 0;
    }

    /**
     * Zero for a null id or when no count is recorded.
     */
    public static long getSdkFrozenNums(String sdkPlacementId) {
        if (sdkPlacementId != null && sFrozenSdkNums != null) {
            Long nums = sFrozenSdkNums.get(sdkPlacementId);
            if (nums != null) {
                return nums;
            }
        }
        return 0;
    }

    /**
     * Stores now plus frozenMs rather than the duration, so getSdkFrozenMs can compute time left.
     * A non-positive duration clears the freeze, and a null id is logged and ignored.
     */
    public static void setSdkFrozenMs(long frozenMs, String sdkPlacementId) {
        if (sdkPlacementId == null) {
            DGAdLog.INSTANCE.e(TAG,"setSdkFrozenSecs sdkPlacementId is null!");
            return;
        }

        if (frozenMs > 0 ) {
            if (sFrozenSdkMs == null) {
                sFrozenSdkMs = new HashMap<>();
            }
            Long time = System.currentTimeMillis() + frozenMs;
            sFrozenSdkMs.put(sdkPlacementId, time);
        } else {
            if (sFrozenSdkMs != null) {
                sFrozenSdkMs.remove(sdkPlacementId);
            }
        }
    }

    /**
     * Non-positive counts remove the entry, which matches the zero default returned by
     * getSdkFrozenNums.
     */
    public static void setSdkFrozenNums(long frozenNums, String sdkPlacementId) {
        if (sdkPlacementId == null) {
            DGAdLog.INSTANCE.e(TAG,"setSdkFrozenNums sdkPlacementId is null!");
            return;
        }

        if (frozenNums > 0) {
            if (sFrozenSdkNums == null) {
                sFrozenSdkNums = new HashMap<>();
            }
            sFrozenSdkNums.put(sdkPlacementId, frozenNums);
        } else {
            if (sFrozenSdkNums != null) {
                sFrozenSdkNums.remove(sdkPlacementId);
            }
        }
    }

    /**
     * On success the freeze deadline is always cleared; only the other platforms also reset the
     * count, so their next failure counts from one.
     */
    public static void onAdapterDidLoad(DGAdAdapter adapter) {
        // Facebook's adapter only clears the freeze time and keeps its failure count
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            setSdkFrozenMs(0, adapter.getNetworkUnitId());
            return;
        }
        setSdkFrozenMs(0, adapter.getNetworkUnitId());
        setSdkFrozenNums(0, adapter.getNetworkUnitId());
    }

    public static void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {

        // Facebook errors freeze the placement for a fixed time depending on the error code.
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            DGAdLog.INSTANCE.d(TAG,"Facebook errorCode:" + errorCode);

            // NO_FILL, SERVER_ERROR and INTERNAL_ERROR freeze for 30,000 ms and
            // LOAD_TOO_FREQUENTLY_ERROR for 600,000 ms; other codes change nothing, and this
            // platform's failure count is never touched.
            if (DGAdErrorCode.NO_FILL == errorCode
            || DGAdErrorCode.SERVER_ERROR == errorCode
            || DGAdErrorCode.INTERNAL_ERROR == errorCode) {
                setSdkFrozenMs(30000L, adapter.getNetworkUnitId());
                return;
            } else if (DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR == errorCode) {
                setSdkFrozenMs(600000L, adapter.getNetworkUnitId());
                return;
            }

        } else {
            // Failures without a connection don't count toward the freeze.
            if (DGAdErrorCode.NO_CONNECTION != errorCode) {
                updateSdkFrozen(adapter);
            }
        }
    }

    /**
     * Counts only when both thresholds are nonzero. With frozenReqNums 3 and frozenMs 60000,
     * failures one and two only raise the count and the third sets a 60 s freeze; the count is not
     * reset here, so each later failure renews the freeze until a successful load resets it.
     */
    private static void updateSdkFrozen(DGAdAdapter adapter) {
        if (0 != adapter.getFrozenReqNums() && 0 != adapter.getFrozenMs()) {
            long nums = getSdkFrozenNums(adapter.getNetworkUnitId()) + 1;
            setSdkFrozenNums(nums, adapter.getNetworkUnitId());
            if (nums >= adapter.getFrozenReqNums()) {
                setSdkFrozenMs(adapter.getFrozenMs(), adapter.getNetworkUnitId());
            }
        }
    }

    // adapter parameters
    protected DGAdType mAdType;
    /**
     * Entry config; null after invalidate, which isInvalidated also treats as invalid.
     */
    protected Map<String, Object> mInfo;
    protected String mPlatformId;
    protected DGAdPlatform mPlatform;
    protected String mTransactionId;
    protected String mCurrency = "USD";
    protected DGAdBid mBid;
    protected double mFloorEcpm = 0.00d;
    protected double mDiscount = 1.00d;
    protected DGAdGrade mGrade = DGAdGrade.Unknown;
    protected boolean mIsSubs = false;
    private boolean mInvalidated = false;
    protected DGAdInfo mAdInfo;
    private String creativeId = null;

    /**
     * Thresholds read by updateSdkFrozen; zero in either disables failure counting for this
     * adapter.
     */
    protected long mFrozenReqNums = 0;
    protected long mFrozenMs = 0;

    // ad parameter
    protected Boolean mLoaded = false;
    protected String mNetworkUnitId = null;

    /**
     * Leaves mInfo, platform and ids null, so the adapter reports itself invalidated until assign
     * copies them in.
     */
    protected DGAdAdapter() {
    }

    /**
     * Resolves the platform from platformId, then reads the network unit id from info under that
     * platform's placement key. If the key is empty or absent, the id stays null and only an error
     * is logged; the freeze setters then ignore this adapter.
     */
    public DGAdAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);
        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        String key = DGAdConfig.getSdkPlacmentKey(mPlatform);
        if (!TextUtils.isEmpty(key) && info.containsKey(key)) {
            // The cast assumes a String value; any other type throws ClassCastException.
            mNetworkUnitId = (String) info.get(key);
        } else {
            DGAdLog.INSTANCE.e(TAG,"mSdkPlacementId init failed!platformId=" + platformId + ",info=" + info);
        }
    }

    /**
     * Copies configuration but not transaction id, floor currency, loaded flag, cached ad info or
     * creative id; mInfo and mBid become shared references, not copies.
     */
    public void assign(DGAdAdapter adapter) {
        mAdType = adapter.getAdType();
        mPlatform = adapter.getPlatform();
        mPlatformId = adapter.getPlatformId();
        mInfo = adapter.getInfo();
        mBid = adapter.getBid();
        mGrade = adapter.getGrade();
        mFloorEcpm = adapter.getFloorEcpm();
        mDiscount = adapter.getDiscount();
        mIsSubs = adapter.isSubs();
        mNetworkUnitId = adapter.getNetworkUnitId();
        mFrozenMs = adapter.getFrozenMs();
        mFrozenReqNums = adapter.getFrozenReqNums();
    }

    /**
     * Built once and cached; later setters update only its currency, eCPM and revenue in place.
     */
    public DGAdInfo getAdInfo() {
        if (mAdInfo == null) {
            mAdInfo = DGAdInfoBuilder.build(this);
        }
        return mAdInfo;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public double getPrice() {
        // A set bid always wins over the floor.
        return isBidding() ? mBid.getPrice() : getFloorEcpm();
    }

    public String getCurrency() {
        return isBidding() ? mBid.getCurrency() : mCurrency;
    }

    /**
     * If a bid is set, the cached info still receives the bid's currency, not this one.
     */
    public void setFloorCurrency(String currency) {
        this.mCurrency = currency;
        if (mAdInfo != null) {
            mAdInfo.setCurrency(getCurrency());
        }
    }

    public String getTransactionId() {
        // A random UUID is generated once and kept; setting null or empty makes the next call
        // generate a new one.
        if(TextUtils.isEmpty(mTransactionId)) {
            mTransactionId =  UUID.randomUUID().toString();
        }
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public double getFloorEcpm() {
        return mFloorEcpm;
    }

    public void setFloorEcpm(double ecpmFloor) {
        this.mFloorEcpm = ecpmFloor;
        if (mAdInfo != null) {
            // Uses getPrice, so while bidding the new floor does not reach the info. Revenue is
            // eCPM per single impression: an eCPM of 2.5 gives 0.0025.
            mAdInfo.setEcpm(getPrice());
            mAdInfo.setRevenue(getPrice() * 0.001d);
        }
    }

    public double getDiscount() {
        return mDiscount;
    }

    public void setDiscount(double discount) {
        this.mDiscount = discount;
    }

    public DGAdBid getBid() {
        return mBid;
    }

    /**
     * Null is ignored, so once a bid is set this setter cannot clear it and isBidding stays true.
     */
    public void setBid(DGAdBid bid) {
        if (bid != null) {
            this.mBid = bid;
        }
    }

    public DGAdGrade getGrade() {
        return mGrade;
    }

    public void setGrade(DGAdGrade grade) {
        mGrade = grade;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public boolean isBidding() {
        return mBid != null;
    }

    public void setIsSubs(boolean subs) {
        this.mIsSubs = subs;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public void setFrozenReqNums(long frozenReqNums) {
        this.mFrozenReqNums = frozenReqNums;
    }

    public void setFrozenMs(long frozenMs) {
        this.mFrozenMs = frozenMs;
    }

    public boolean isInvalidated() {
        // Also true when mInfo was never set, as with the no-arg constructor before assign.
        return mInvalidated || mInfo == null;
    }

    /**
     * Only this instance is affected; the static in-use and freeze maps keep their entries.
     */
    public void invalidate() {
        mInfo = null;
        mLoaded = false;
        mInvalidated = true;
    }

    public String getNetworkUnitId() {
        return mNetworkUnitId;
    }

    /** What the custom event loads from: the entry's info and, when bidding, its bid under DGAdConfig.BID_KEY. */
    protected Map<String, Object> getLoadExtras() {
        // Copied so the added bid does not alter mInfo; after invalidate mInfo is null and the
        // HashMap copy constructor throws NullPointerException.
        Map<String, Object> extras = new HashMap<>(mInfo);
        if (isBidding()) extras.put(DGAdConfig.BID_KEY, mBid);
        return extras;
    }

    /**
     * The base adapter never expires; subclasses can override this.
     */
    public boolean isExpired() {
        return false;
    }

    /** Override begin */
    public void loadAd() {
        // Each of these four base methods passes false to DGAdAssert.checkState, so any subclass
        // that loads, shows or takes part in bidding must override them.
        DGAdAssert.checkState(false, "override me!");
    }

    public void showAd() {
        DGAdAssert.checkState(false, "override me!");
    }

    public void notifyWin(DGAdBidResult result) {
        DGAdAssert.checkState(false, "override me!");
    }

    public void notifyLoss(DGAdBidResult result) {
        DGAdAssert.checkState(false, "override me!");
    }
    /** Override end */


    public String getCreativeId() {
        // Null until a subclass calls setCreativeId; assign does not copy it.
        return creativeId;
    }

    protected void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }


}
