/*
 * Decides which server-defined A/B test activations this client qualifies for, and starts
 * activation for each one that passes. checkActivateData walks every entry of the server activate
 * data map and runs a fixed chain of gate checks keyed by the entry's name; the first failing gate
 * skips to the next entry, and only an entry passing all of them is marked activating, tracked and
 * sent to the network manager. Most targeting gates read the server entry by name plus the
 * client's activate data from infoData, and treat an empty server condition as no restriction.
 * Several range gates also send a one-time "enter group" tracking event when the client is past
 * the upper bound, using taData as the per-id flag store.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.util.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds the collaborators shared by every check; all five are final and set only by the
 * constructor, so the checks depend on whatever state those objects hold when checkActivateData
 * runs.
 */
public class TeInfoCheck {
    private final TeInfoData infoData;
    /**
     * Receives the enter-group tracking events, both the out-of-range ones sent by the range gates
     * and the activation event sent once all gates pass.
     */
    private final TeTATracker taTracker;
    /**
     * Per-id flag store: getEnterGroupData tells whether the out-of-range event was already sent
     * for an id, and setEnterGroup records that it was, so each id reports it at most once.
     */
    private final TeTAData taData;
    private final TeNetworkManager networkManager;
    /**
     * Supplies the client's totals and last-7-days counts used by the pay, video and inter gates,
     * in place of the client activate data.
     */
    private final ClientDataAnalytics clientDataAnalytics;
    public TeInfoCheck(TeInfoData infoData, TeTATracker taTracker, TeTAData taData, TeNetworkManager networkManager, ClientDataAnalytics clientDataAnalytics) {
        this.infoData = infoData;
        this.taTracker = taTracker;
        this.taData = taData;
        this.networkManager = networkManager;
        this.clientDataAnalytics = clientDataAnalytics;
    }

    /**
     * Gate order matters because each check returns early: state checks (over, status, activating,
     * finished) run before the targeting checks. Side-effecting gates, those that send tracking
     * events, therefore only run for entries that passed every earlier gate. For example, the
     * cohort-day event can only fire if all level, bundle, region, source and version gates passed
     * first.
     */
    public void checkActivateData() {
        for (Map.Entry<String, TeActivateData> entry : infoData.getServerActivateData().entrySet()) {
            String abKey = entry.getKey();
            TeActivateData mData = entry.getValue();
            // Skips tests already flagged as over.
            if (checkABTestOver(abKey)) {
                continue;
            }
            // Only experiment status 0 continues; a missing config also skips the entry.
            if (!checkEXPStatus(abKey)) {
                continue;
            }
            if (checkActivating(mData.getId())) {
                continue;
            }
            // A null id counts as finished, so an entry without an id never reaches setActivating
            // or the network request.
            if (checkIsFinish(mData.getId())) {
                continue;
            }
            // Requires activate mode 1; a missing config fails here too.
            boolean isCheckActivate = checkActivateMod(abKey);
            if (!isCheckActivate) {
                continue;
            }
            // The three level gates are independent and all must pass: exact level, at-least level
            // and above level, each disabled by 0.
            boolean isLevel = checkLevel(abKey);
            if (!isLevel) {
                continue;
            }
            boolean isLevelGte = checkLevel_gte(abKey);
            if (!isLevelGte) {
                continue;
            }
            boolean isLevelGt = checkLevel_gt(abKey);
            if (!isLevelGt) {
                continue;
            }
            boolean isBundleId = checkBundleId(abKey);
            if (!isBundleId) {
                continue;
            }
            boolean isCountrycode = checkCountrycode(abKey);
            if (!isCountrycode) {
                continue;
            }
            boolean isAdNetwork = checkAdNetwork(abKey);
            if (!isAdNetwork) {
                continue;
            }
            boolean isMedia_source = checkMedia_source(abKey);
            if (!isMedia_source) {
                continue;
            }
            boolean isCampaign = checkCampaign(abKey);
            if (!isCampaign) {
                continue;
            }
            boolean isAppVersion = checkAppVersion(abKey);
            if (!isAppVersion) {
                continue;
            }
            // The range gates from here on share one convention: a null or empty range means no
            // limit, a two-element range is inclusive, -1 as the upper value means no upper limit,
            // and any other length rejects.
            boolean isLevelRange = checkLevel_range(abKey);
            if(!isLevelRange){
                continue;
            }
            boolean isCheckCohortDays = checkCohortDays(abKey);
            if (!isCheckCohortDays) {
                continue;
            }
            boolean isCheckActiveDays = checkActiveDays(abKey);
            if (!isCheckActiveDays) {
                continue;
            }
            boolean isCheckPayAmount = checkPayAmount(abKey);
            if (!isCheckPayAmount) {
                continue;
            }
            boolean isCheckPayAmount7Days = checkPayAmount_7Days(abKey);
            if(!isCheckPayAmount7Days){
                continue;
            }
            boolean isCheckVideoCount = checkVideoCount(abKey);
            if(!isCheckVideoCount){
                continue;
            }
            boolean isCheckVideoCount7Days = checkVideoCount_7Days(abKey);
            if (!isCheckVideoCount7Days) {
                continue;
            }
            boolean isCheckInterCount = checkInterCount(abKey);
            if(!isCheckInterCount){
                continue;
            }
            boolean isCheckInterCount7Days = checkInterCount_7Days(abKey);
            if(!isCheckInterCount7Days){
                continue;
            }
            // Last gate; passing it means every condition held for this entry.
            boolean isSystemActivate = checkSystemActivate(abKey);
            if(!isSystemActivate){
                continue;
            }
            // Marks the id as activating before the tracking event and the network request, so a
            // later pass of this loop skips it at the activating check.
            infoData.setActivating(mData.getId(), true);
            taTracker.TA_enterGroupActivate(abKey);
            networkManager.activateAbtestGroup(mData.getId());
        }
    }

    private boolean checkABTestOver(String abTestName) {
        return infoData.getAbTestOver(abTestName);
    }

    private boolean checkActivateMod(String abTestName) {
        TEABtestConfig mConfig = infoData.getABTestConfig(abTestName);
        if (mConfig == null) {
            return false;
        }
        // Any mode other than 1 leaves the test inactive for this client.
        return mConfig.getActivateMod() == 1;
    }

    private boolean checkEXPStatus(String abTestName) {
        TEABtestConfig mConfig = infoData.getABTestConfig(abTestName);
        if (mConfig == null) {
            return false;
        }
        return mConfig.getExperimentStatus() == 0;
    }

    private boolean checkActivating(String abTestId) {
        return infoData.getActivating(abTestId);
    }

    private boolean checkIsFinish(String abTestId) {
        if (abTestId == null)
            return true;
        // The stored activate state for the id decides whether it is treated as finished.
        return infoData.getAbTestActivateState(abTestId);
    }

    /**
     * 判断当前等级匹配
     *
     * @return true / false
     */
    private boolean checkLevel(String abTestName) {
        // A check level of 0 disables the gate; otherwise the current level must equal it exactly.
        // A client above the level also sends a one-time "Client Level Out" event. Example: check
        // level 5, current 7 sends the event if not yet sent for the id and returns false; current
        // 3 returns false with no event.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        if (ast.getCheckLevel() == 0) {
            return true;
        }
        if (infoData.getClientActivateData().getCurrLevel() > ast.getCheckLevel()) {
            String abKey = ast.getId();
            // The id must be non-empty and not yet flagged in taData, which keeps the event to one
            // per id across calls.
            if (abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)) {
                taTracker.TA_enterGroup(abTestName, false, "Client Level Out");
                taData.setEnterGroup(abKey, true);
            }
        }
        return infoData.getClientActivateData().getCurrLevel() == ast.getCheckLevel();
    }

    /**
     * 是否大于等于当前等级
     */
    private boolean checkLevel_gte(String abTestName) {
        // 0 disables the gate. Example: required 10, current 10 passes and 9 fails. No tracking
        // event is sent here.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        if (ast.getCheckLevel_gte() == 0) {
            return true;
        }
        return infoData.getClientActivateData().getCurrLevel() >= ast.getCheckLevel_gte();
    }

    /**
     * 是否大于当前等级
     */
    private boolean checkLevel_gt(String abTestName) {
        // 0 disables the gate. Example: required 10, current 10 fails and 11 passes.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        if (ast.getCheckLevel_gt() == 0) {
            return true;
        }
        return infoData.getClientActivateData().getCurrLevel() > ast.getCheckLevel_gt();
    }


    /**
     * 检查游戏等级区间
     */
    private boolean checkLevel_range(String abTestName) {
        // Level range [low, high] is inclusive. Example [3, 8]: level 8 passes; level 9 fails and
        // sends "Client Level Out" once per id; level 2 fails silently.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        int[] levelRange = ast.getLevelRange();
        if (levelRange == null || levelRange.length == 0) {
            return true;
        }
        if (levelRange.length == 2) {
            int lowerGate = levelRange[0];
            int highGate = levelRange[1];
            int currrentLevel = infoData.getClientActivateData().getCurrLevel();
             // The open-ended case returns before the out-of-range branch, so no event can fire
             // when there is no upper bound.
             if (highGate == -1) {
                return (currrentLevel >= lowerGate);
             }
            if (currrentLevel > highGate) {
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName, false, "Client Level Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            
            return (currrentLevel >= lowerGate && currrentLevel <= highGate);
        }
        // A range with any length other than 0 or 2 always rejects.
        return false;
    }

    /**
     * 是否满足bundleId
     */
    private boolean checkBundleId(String abTestName) {
        // Bundle ids must match exactly and case-sensitively; an empty server value accepts every
        // client.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String bundleId = infoData.getClientActivateData().getBundleId();
        String serverBundleId = ast.getBundleId();
        if (CommonUtils.isNullOrEmpty(serverBundleId)) {
            return true;
        }
        // A null client bundle id becomes empty, which cannot equal the non-empty server value, so
        // it fails without a null check on equals.
        if (bundleId == null) bundleId = "";
        return bundleId.equals(serverBundleId);
    }

    /**
     * 是否满足区域
     */
    private boolean checkCountrycode(String abTestName) {
        // Passes when the lower-cased client code occurs anywhere inside the lower-cased server
        // string. Example: server "US,CA" and client "ca" pass; any substring matches too, so
        // client "s" also passes. An empty client code fails once the server sets a value.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String countryCode = infoData.getClientActivateData().getCountrycode();
        String serverCountryCode = ast.getCountrycode();
        if (CommonUtils.isNullOrEmpty(serverCountryCode)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(countryCode)) {
            return false;
        }
        return serverCountryCode.toLowerCase().contains(countryCode.toLowerCase());
    }

    /**
     * 是否满足广告平台
     */
    private boolean checkAdNetwork(String abTestName) {
        // Same containment rule as the region gate, applied to the ad network: empty server value
        // accepts all, empty client value fails, otherwise a case-insensitive substring test.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String adNetwork = infoData.getClientActivateData().getAdNetwork();
        String serverAdNetwork = ast.getAdNetwork();
        if (CommonUtils.isNullOrEmpty(serverAdNetwork)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(adNetwork)) {
            return false;
        }
        return serverAdNetwork.toLowerCase().contains(adNetwork.toLowerCase());
    }


    /**
     * 是否满足渠道
     */
    private boolean checkMedia_source(String abTestName) {
        // Same containment rule, applied to the media source.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String mediaSource = infoData.getClientActivateData().getMedia_source();
        String serverMediaSource = ast.getMedia_source();
        if (CommonUtils.isNullOrEmpty(serverMediaSource)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(mediaSource)) {
            return false;
        }
        return serverMediaSource.toLowerCase().contains(mediaSource.toLowerCase());
    }

    /**
     * 是否满足活动
     */
    private boolean checkCampaign(String abTestName) {
        // Same containment rule, applied to the campaign.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String campaign = infoData.getClientActivateData().getCampaign();
        String serverCampaign = ast.getCampaign();
        if (CommonUtils.isNullOrEmpty(serverCampaign)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(campaign)) {
            return false;
        }
        return serverCampaign.toLowerCase().contains(campaign.toLowerCase());
    }

    /**
     * 是否满足游戏版本
     */
    private boolean checkAppVersion(String abTestName) {
        // The server version is a regular expression that must match the whole client version.
        // Example: "1\\.2\\..*" matches "1.2.5" but not "1.20". A null client version is matched
        // as an empty string.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String appVersion = infoData.getClientActivateData().getAppVersion();
        String serverAppVersion = ast.getAppVersion();
        if (CommonUtils.isNullOrEmpty(serverAppVersion)) {
            return true;
        }
        Pattern pattern = null;
        try {
            appVersion = (appVersion == null) ? "" : appVersion;
            // The pattern is compiled on every call; an invalid pattern is caught below, logged,
            // and treated as not matching.
            pattern = Pattern.compile(serverAppVersion);
            Matcher matcher = pattern.matcher(appVersion);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            CommonUtils.debugLog("客户端激活版本正则非法：" + serverAppVersion);
            return false;
        }
    }

    /**
     * 是否满足cohort day
     */
    public boolean checkCohortDays(String abTestName) {
        // Inclusive cohort-day range with the same conventions as the level range. A client past
        // the upper bound sends "Client CohortDay Out" once per id before returning false.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        int[] cohortDays = ast.getCohortDay();
        if (cohortDays == null || cohortDays.length == 0) {
            return true;
        }
        if (cohortDays.length == 2) {
            int lowerGate = cohortDays[0];
            int highGate = cohortDays[1];
            int currrentDay = infoData.getClientActivateData().getCurrCohortDays();
            if (highGate == -1) {
                return (currrentDay >= lowerGate);
            }
            if (currrentDay > highGate) {
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName,false,"Client CohortDay Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            return (currrentDay >= lowerGate && currrentDay <= highGate);
        }
        return false;
    }

    /**
     * 是否满足active day
     */
    public boolean checkActiveDays(String abTestName) {
        // Inclusive active-day range, same conventions; past the upper bound sends "Client
        // ActiveDay Out" once per id.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        int[] activeDays = ast.getActiveDay();
        if (activeDays == null || activeDays.length == 0) {
            return true;
        }
        if (activeDays.length == 2) {
            int lowerGate = activeDays[0];
            int highGate = activeDays[1];
            int currrentDay = infoData.getClientActivateData().getCurrActiveDays();
            if (highGate == -1) {
                return (currrentDay >= lowerGate);
            }
            if (currrentDay > highGate) {
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName,false,"Client ActiveDay Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            return (currrentDay >= lowerGate && currrentDay <= highGate);
        }
        return false;
    }

    /**
     * Description: 是否满足累计支付额度
     */
    public boolean checkPayAmount(String abTestName) {
        // Float range on the total paid amount from the client activate data, compared with
        // Float.compare. The -1 sentinel is an exact comparison, so an upper value of -1.0 means
        // no limit. Example [0, 9.99]: 10.5 fails and sends "Client TotalPaidAmount Out" once per
        // id; 9.99 passes.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if (ast == null || infoData.getClientActivateData() == null) {
            return false;
        }
        float[] totalPaidAmount = ast.getTotal_paid_amount();
        if (totalPaidAmount == null || totalPaidAmount.length == 0) {
            return true;
        }
        if (totalPaidAmount.length == 2) {
            float lowerGate = totalPaidAmount[0];
            float highGate = totalPaidAmount[1];
            float clientPaidAmount = infoData.getClientActivateData().getTotalPaidAmount();
            CommonUtils.debugLog("clientPaidAmount:"+clientPaidAmount+";lower:"+lowerGate+";upper:"+highGate);
            if (Float.compare(highGate, -1f) == 0) {
                return (Float.compare(clientPaidAmount, lowerGate) >= 0);
            }
            if (Float.compare(clientPaidAmount,highGate) >0) {
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName,false,"Client TotalPaidAmount Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            return (Float.compare(clientPaidAmount,lowerGate) >= 0 && Float.compare(clientPaidAmount,highGate) <= 0);
        }
        return false;
    }

    /**
     * Description: 是否满足最近七天支付额度
     */
    public boolean checkPayAmount_7Days(String abTestName){
        // Unlike the gates above, this one does not need the client activate data: the 7-day
        // amount comes from clientDataAnalytics. Going over the upper bound sends no tracking
        // event, it only fails.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null){
            return false;
        }
        float[] paidAmount7Days = ast.getLastweek_paid_amount();
        if(paidAmount7Days == null || paidAmount7Days.length == 0){
            return true;
        }
        float clientWeekAmount;
        if(paidAmount7Days.length == 2){
            float lowerGate = paidAmount7Days[0];
            float highGate = paidAmount7Days[1];
            clientWeekAmount = clientDataAnalytics.getRecent7DaysPayAmount();
            CommonUtils.debugLog("clientWeekAmount:"+clientWeekAmount+";lower:"+lowerGate+";upper:"+highGate);
            if(Float.compare(highGate,-1f ) == 0){
                 //不限制上限，仅限制下限
                return (Float.compare(clientWeekAmount,lowerGate) >= 0);
            }
            return (Float.compare(clientWeekAmount,lowerGate) >= 0 && Float.compare(clientWeekAmount,highGate) <= 0);
        }
        return false;
    }

    /**
     * Description: 是否满足累计观看RV次数
     */
    public boolean checkVideoCount(String abTestName){
        // Total rewarded-video count from clientDataAnalytics, on an inclusive range. Example [2,
        // 5]: 6 fails and sends "Client TotalVideoCount Out" once per id.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null){
            return false;
        }
        int[] videoCount = ast.getTotal_rv_watch_num();
        if(videoCount == null || videoCount.length == 0){
            return true;
        }
        if(videoCount.length == 2){
            int lowerGate = videoCount[0];
            int highGate = videoCount[1];
            int clientVideocount = clientDataAnalytics.getTotalRVCount();
            CommonUtils.debugLog("clientVideoCount:"+clientVideocount+";lower:"+lowerGate+";upper:"+highGate);
            if(highGate == -1){
               return (clientVideocount >= lowerGate);
            }
            if(clientVideocount > highGate){
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName,false,"Client TotalVideoCount Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            return (clientVideocount >= lowerGate && clientVideocount <= highGate);
        }
        return false;
    }

    /**
     * Description: 是否满足最近7天累计观看RV
     */
    public boolean checkVideoCount_7Days(String abTestName){
        // Last-7-days video count, same range rules; going over the upper bound fails without any
        // event.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null){
            return false;
        }
        int[] videoCount7days = ast.getLastweek_rv_watch_num();
        if(videoCount7days == null || videoCount7days.length == 0){
            return true;
        }
        if(videoCount7days.length == 2 ){
            int lowerGate = videoCount7days[0];
            int highGate = videoCount7days[1];
            int clientVideoCount = clientDataAnalytics.getRecent7DaysRVNum();
            CommonUtils.debugLog("clientWeekVideoCount:"+clientVideoCount+";lower:"+lowerGate+";upper:"+highGate);
            if(highGate == -1){
               return (clientVideoCount >= lowerGate);
            }
            return (clientVideoCount >= lowerGate && clientVideoCount <= highGate);
        }
        return false;
    }

    /**
     * Description: 是否满足累计观看解锁次数
     */
    public boolean checkInterCount(String abTestName){
        // Total count from getTotalFSCount on an inclusive range; past the upper bound sends
        // "Client TotalInterCount Out" once per id.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null){
            return false;
        }
        int[] interCount = ast.getTotal_fs_watch_num();
        if(interCount == null || interCount.length == 0){
            return true;
        }
        if(interCount.length == 2){
            int lowerGate = interCount[0];
            int highGate = interCount[1];
            int clientInterCount = clientDataAnalytics.getTotalFSCount();
            CommonUtils.debugLog("clientInterCount:"+clientInterCount+";lower:"+lowerGate+";upper:"+highGate);
            if(highGate == -1){
                return (clientInterCount >= lowerGate);
            }
            if(clientInterCount > highGate){
                String abKey = ast.getId();
                if(abKey != null && !abKey.isEmpty() && !taData.getEnterGroupData(abKey)){
                    taTracker.TA_enterGroup(abTestName,false,"Client TotalInterCount Out");
                    taData.setEnterGroup(abKey, true);
                }
            }
            return (clientInterCount >= lowerGate && clientInterCount <= highGate);
        }
        return false;
    }

    /**
     * Description: 是否满足7天内观看解锁次数
     */
    public boolean checkInterCount_7Days(String abTestName){
        // Last-7-days count from getRecent7DaysFSNum; no event, only the inclusive range test.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null){
            return false;
        }
        int[] interCount_7Days = ast.getLastweek_fs_watch_num();
        if(interCount_7Days == null || interCount_7Days.length == 0){
            return true;
        }
        if(interCount_7Days.length == 2){
            int lowerGate = interCount_7Days[0];
            int highGate = interCount_7Days[1];
            int clientWeekInterCount = clientDataAnalytics.getRecent7DaysFSNum();
            CommonUtils.debugLog("clientWeekInterCount:"+clientWeekInterCount+";lower:"+lowerGate+";upper:"+highGate);
            if(highGate == -1){
                return (clientWeekInterCount >= lowerGate);
            }
            return (clientWeekInterCount >= lowerGate && clientWeekInterCount <= highGate);
        }
        return false;
    }

    /**
     * Description: 是否满足安卓系统激活
     */
    private boolean checkSystemActivate(String abTestName){
        // The server value is a comma-separated list, and the client must hold every listed item.
        // Example: server "A, b" becomes ["a", "b"]; client ["a", "b", "c"] passes, but ["A", "b"]
        // fails because only the server side is lower-cased.
        TeActivateData ast = infoData.getServerActivateData(abTestName);
        if(ast == null || infoData.getClientActivateData() == null){
            return false;
        }
        List<String> clientSystemActivate = infoData.getClientActivateData().getClient_system_activate();
        String serverSystemActivate = ast.getSystem_activate();
        if(CommonUtils.isNullOrEmpty(serverSystemActivate)){
            return true;
        }
        if(clientSystemActivate == null || clientSystemActivate.isEmpty()){
            //服务器指定了广告激活渠道，但是客户端未注入该渠道则不满足活动条件
            return false;
        }
        // The split pattern drops whitespace around each comma, so "a , b" and "a,b" give the same
        // list.
        List<String> sourceList = Arrays.asList(serverSystemActivate.toLowerCase().split("\\s*,\\s*"));
        Set<String> targetSet = new HashSet<>(clientSystemActivate);
        // Duplicates on either side do not matter, since only membership of each server item in
        // the client set is tested.
        return targetSet.containsAll(sourceList);
    }
}
