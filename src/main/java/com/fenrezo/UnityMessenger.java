/*
 * Forwards native Android events (ads, purchases, social login and sharing, cloud saves, consent,
 * reviews, accounts, time sync, A/B tests) into the Unity runtime as string messages. Each public
 * static method is a callback that native code calls; it turns its arguments into one string,
 * often JSON, and hands it to UnityPlayer.UnitySendMessage with the name of the Unity-side method
 * to run. The three private helpers build the JSON payloads for ad and purchase events. The class
 * keeps no state beyond the constant target object name.
 */
package com.fenrezo;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.melteno.common.DGLog;
import com.melteno.googlead.common.model.DGAdInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessenger {
	/**
	 * UnitySendMessage looks up a Unity GameObject by this exact name, so renaming it requires
	 * renaming the scene object; if no object matches, the message is not delivered.
	 */
	public static final String messenger = "UnityMessenger";

	/**
	 * Events with nothing to report still send an empty string, because UnitySendMessage always
	 * carries a string argument.
	 */
	public static void onAppQuit() {
		UnityPlayer.UnitySendMessage(messenger, "onAppQuit", "");
	}

	public static void onEcpmLaunched(){
		UnityPlayer.UnitySendMessage(messenger, "onEcpmLaunched", "");
	}

	public static void onNetworkStatusChange(final boolean status)
	{
	}

	/**
	 * Booleans are sent as the text "true" or "false" here, while onShowCMP,
	 * onConsentDismissWithResult and others use "1" or "0", so each C# receiver must parse the
	 * matching form.
	 */
	public static void onQueryNotificatonSetting(final boolean enabled)
	{
		UnityPlayer.UnitySendMessage(messenger, "onQueryNotificatonSetting", enabled ? "true" : "false");
	}

	/**
	 * Builds the payload shared by the token/platform ad callbacks; the result is always a JSON
	 * object string, never null.
	 */
	private static String toAdJsonString(String token, String platform) {
		// If both values are null or empty the result is the literal "{}"; otherwise both keys are
		// written, so Unity can rely on either both keys or none.
		if((token != null && !token.isEmpty()) || (platform != null && !platform.isEmpty())) {
			JSONObject jObj = new JSONObject();
			try {
				// A null value becomes "" so the key is still written; for example token "abc"
				// with platform null gives {"token":"abc","platform":""}.
				jObj.put("token", token != null ? token : "");
				jObj.put("platform", platform != null ? platform : "");
			} catch (JSONException e) {
				DGLog.e("toAdJsonString", e.toString());
			}
			// If put throws, the keys written before the failure are kept and whatever the object
			// holds is returned, so the caller still gets a JSON object string.
			return jObj.toString();
		} else {
			return "{}";
		}
	}

	/**
	 * Builds the revenue payload; adInfo must not be null because its getters are called without a
	 * check, and each field that is null is left out of the JSON entirely.
	 */
	private static String toAdJsonString(final DGAdInfo adInfo) {
		JSONObject jObj = new JSONObject();
		try {
			// ecpm and revenue are written as strings rather than JSON numbers, so an ecpm of 1.5
			// arrives as "1.5" and the Unity side must parse it.
			if(adInfo.getEcpm() != null)
				jObj.put("ecpm", Double.toString(adInfo.getEcpm()));
			if(adInfo.getCurrency() != null)
				jObj.put("currencyCode", adInfo.getCurrency());
			if(adInfo.getRevenue() != null)
				jObj.put("revenue", Double.toString(adInfo.getRevenue()));
			if(adInfo.getToken() != null)
				jObj.put("token", adInfo.getToken());
			if(adInfo.getUnitId() != null)
				jObj.put("adUnitId", adInfo.getUnitId());
			if(adInfo.getPlatform() != null)
				jObj.put("platform", adInfo.getPlatform());
			if(adInfo.getAdType() != null)
				jObj.put("adType", adInfo.getAdType());
			if(adInfo.getNetworkName() != null)
				jObj.put("networkName", adInfo.getNetworkName());
			if(adInfo.getNetworkUnitId() != null)
				jObj.put("networkUnitId", adInfo.getNetworkUnitId());
			if(adInfo.getTransactionId() != null)
				jObj.put("transactionId", adInfo.getTransactionId());
		} catch (JSONException e) {
			DGLog.e("toAdJsonString", e.toString());
		}
		return jObj.toString();
	}

	/**
	 * Same rules as the token/platform helper but with the keys "sku" and "error": "{}" when both
	 * are null or empty, otherwise both keys, with null turned into "".
	 */
	private static String toIapJsonString(String product, String reason) {
		if((product != null && !product.isEmpty()) || (reason != null && !reason.isEmpty())) {
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("sku", product != null ? product : "");
				jObj.put("error", reason != null ? reason : "");
			}
			catch (JSONException e) {
				DGLog.e("toIapJsonString", e.toString());
			}
			return jObj.toString();
		}
		else {
			return "{}";
		}
	}

	// Ad loaded
	public static void onBannerLoaded(final String token, final String platform) {
		// All the token/platform ad callbacks below follow this pattern: the Unity method name
		// equals the Java method name, and the payload comes from toAdJsonString(token, platform).
		UnityPlayer.UnitySendMessage(messenger, "onBannerLoaded", toAdJsonString(token, platform));
	}
	public static void onBbannerLoaded(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerLoaded", toAdJsonString(token, platform));
	}
	public static void onNativeAdLoaded(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdLoaded", toAdJsonString(token, platform));
	}
	public static void onInterstitialLoaded(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialLoaded", toAdJsonString(token, platform));
	}
	public static void onRewardedVideoLoaded(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoLoaded", toAdJsonString(token, platform));
	}
	public static void onSplashAdDidLoad(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidLoad", toAdJsonString(token, platform));
	}

	// Banner
	public static void onBannerShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBannerShown", toAdJsonString(token, platform));
	}
	public static void onBannerClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBannerClicked", toAdJsonString(token, platform));
	}

	public static void onBbannerShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerShown", toAdJsonString(token, platform));
	}
	public static void onBbannerClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerClicked", toAdJsonString(token, platform));
	}

	// NativeAd
	public static void onNativeAdShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdShown", toAdJsonString(token, platform));
	}
	public static void onNativeAdClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdClicked", toAdJsonString(token, platform));
	}

	// Interstitial
	public static void onInterstitialShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialShown", toAdJsonString(token, platform));
	}
	public static void onInterstitialClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialClicked", toAdJsonString(token, platform));
	}
	public static void onInterstitialDismissed(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialDismissed", toAdJsonString(token, platform));
	}

	// SplashAd
	public static void onSplashAdDidShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidShown", toAdJsonString(token, platform));
	}
	public static void onSplashAdDidClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidClicked", toAdJsonString(token, platform));
	}
	public static void onSplashAdDidDismissed(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidDismissed", toAdJsonString(token, platform));
	}

	// Rewarded video
	public static void onRewardedVideoShown(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoShown", toAdJsonString(token, platform));
	}
	public static void onRewardedVideoCompleted(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoCompleted", toAdJsonString(token, platform));
	}
	public static void onRewardedVideoDismissed(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoDismissed", toAdJsonString(token, platform));
	}
	public static void onRewardedVideoClicked(final String token, final String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoClicked", toAdJsonString(token, platform));
	}

	// Common
	public static void videoDismiss(final int dismissCode)
	{
		// The int code is sent as decimal text, so a code of 2 arrives as "2".
		UnityPlayer.UnitySendMessage(messenger, "videoDismiss", Integer.toString(dismissCode));
	}

	// Ad revenue paid
	public static void onAdRevenuePaid(final DGAdInfo adInfo)
	{
		// Sends the fuller payload from the DGAdInfo overload rather than the two-field one.
		UnityPlayer.UnitySendMessage(messenger, "onAdRevenuePaid", toAdJsonString(adInfo));
	}

	public static void onNativeXDismissed(final String token)
	{
		// Sends the token itself as plain text, not wrapped in JSON; null becomes "".
		UnityPlayer.UnitySendMessage(messenger, "onNativeXDismissed", token != null ? token : "");
	}

	public static void onFBGameRequest(final JSONObject jsonObj, final String reqType)
	{
	}

	// for tapjoy
	public static void tapjoyContentIsReady() {
		UnityPlayer.UnitySendMessage(messenger, "tapjoyContentIsReady", "");
	}
	public static void addTapjoyCurrency(int amount) {
		// The amount is sent as decimal text and the Unity side must parse it back to a number.
		UnityPlayer.UnitySendMessage(messenger, "addTapjoyCurrency", Integer.toString(amount));
	}

	public static void onFBLogin(final String jsonResult) {
		// The login result string is passed through unchanged; null is replaced with "{}" so the
		// receiver always gets a JSON object.
		if (jsonResult != null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBLogin", jsonResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onFBLogin", "{}");
		}
	}

	/**
	 * The payload always has "path"; "result" is added only when err is null and jsonObj is
	 * present, so the Unity side can treat a missing "result" as a failure.
	 */
	public static void onFBGraphRequest(final String path, final JSONObject jsonObj, final String err) {
		JSONObject jRet = new JSONObject();
		try {
			jRet.put("path", path);
			if (err == null && jsonObj != null)
				jRet.put("result", jsonObj);
		} catch (JSONException e) {
			DGLog.e("onFBGraphRequest", e.toString());
		}

		// Sent outside the try, so a message goes out even when building the JSON failed.
		UnityPlayer.UnitySendMessage(messenger, "onFBGraphRequest", jRet.toString());
	}

	/**
	 * The Unity method is named "onFBFriends", not the Java name; on error or a null array it
	 * receives "[]" so it can always parse a list.
	 */
	public static void onFBFetchFriends(final JSONArray array, final String err) {
		if (err == null && array != null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBFriends", array.toString());
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onFBFriends", "[]");
		}
	}
	/**
	 * On success the raw result object is sent; otherwise a JSON object carrying only an "err"
	 * field.
	 */
	public static void onFBShare(final JSONObject result, final String err) {
		if(err == null && result != null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBShare", result.toString());
		} else {
			// A null err together with a null result is reported as the text "Cancel".
			String errmsg = err != null ? err : "Cancel";
			JSONObject jResult = new JSONObject();

			try {
				jResult.put("err", errmsg);
				UnityPlayer.UnitySendMessage(messenger, "onFBShare", jResult.toString());
			}
			catch (JSONException e) {
				DGLog.e("onFBShare", e.toString());
				// Fallback when building the error object fails, so a reply is still sent.
				UnityPlayer.UnitySendMessage(messenger, "onFBShare", "{\"err\":null}");
			}
		}
	}

	public static void onFBPromotion(final String err) {
		// The Unity method is "onFBPromotionCode"; the error text is sent as is, and null becomes
		// "".
		UnityPlayer.UnitySendMessage(messenger, "onFBPromotionCode", err != null ? err : "");
	}

	public static void onUnityShareResult(boolean success)
	{
		UnityPlayer.UnitySendMessage(messenger, "onUnityShareResult", success ? "true" : "false");
	}

	public static void onIabSetupFinished(boolean result) {
		UnityPlayer.UnitySendMessage(messenger, "onIabSetupFinished", result ? "true" : "false");
	}

	public static void onProductPurchaseSucceeded(String jsonData) {
		// The Unity name drops the "on" prefix; a null payload becomes "{}".
		UnityPlayer.UnitySendMessage(messenger, "productPurchaseSucceeded", jsonData != null ? jsonData : "{}");
	}

	@Deprecated
	public static void onProductPurchaseFailed(String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "productPurchaseFailed", jsonData != null ? jsonData : "");
	}

	/**
	 * Gives a structured JSON failure with "sku" and "error" keys, in place of the raw text sent
	 * by the deprecated onProductPurchaseFailed.
	 */
	public static void onIapPurchaseFailure(String product, String reason) {
		String data = toIapJsonString(product, reason);

		UnityPlayer.UnitySendMessage(messenger, "onIapPurchaseFailure", data);
	}

	public static void onProductValidateSucceeded(String data) {
		UnityPlayer.UnitySendMessage(messenger, "productValidateSucceeded", data != null ? data : "");
	}

	public static void onSubscriptions(final JSONArray jArray) {
		// A null array becomes "[]", matching onFBFetchFriends.
		UnityPlayer.UnitySendMessage(messenger, "onSubscriptions", jArray != null ? jArray.toString() : "[]");
	}

	//{ Auth

	public static void onCloudAuth(final String cloudResult) {
		// Any string shorter than three characters, such as null, "", "{}" or "ok", is replaced
		// with "{}"; "{\"a\":1}" (seven characters) passes through. The four cloud callbacks and
		// onNetworkInfo below use the same rule.
		if (cloudResult != null && cloudResult.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", cloudResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", "{}");
		}
	}

	public static void onCloudPullData(final String cloudResult) {
		if (cloudResult != null && cloudResult.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", cloudResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", "{}");
		}
	}

	public static void onCloudPushData(final String cloudResult) {
		if (cloudResult != null && cloudResult.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", cloudResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", "{}");
		}
	}

	public static void onCloudPullDeviceData(final String cloudResult) {
		if (cloudResult != null && cloudResult.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", cloudResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", "{}");
		}
	}

	public static void onCloudPushDeviceData(final String cloudResult) {
		if (cloudResult != null && cloudResult.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", cloudResult);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", "{}");
		}
	}

	public static void onNetworkInfo(String data) {
		if(data != null && data.length() > 2) {
			UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", data);
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", "{}");
		}
	}

	public static void onCMPLoadResult(int result) {
		// The result code is sent as decimal text.
		UnityPlayer.UnitySendMessage(messenger, "onCMPLoadResult", Integer.toString(result));
	}

	public static void onShowCMP(boolean show) {
		// Sent as "1" or "0", not "true" or "false".
		UnityPlayer.UnitySendMessage(messenger, "onShowCMP", show ? "1" : "0");
	}

	public static void onFirebaseShortUrl(String shortUrl) {
		UnityPlayer.UnitySendMessage(messenger, "onFirebaseShortUrl", shortUrl != null ? shortUrl : "");
	}

	/**
	 * matchType is written as a JSON number and url as a string; if building the object fails,
	 * "{}" is sent so the Unity side always gets an object.
	 */
	public static void onFirebaseDynamicLink(long matchType, String url) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("matchType", matchType);
			jsonObject.put("url", url);
			UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", jsonObject.toString());
		} catch (JSONException e) {
			UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", "{}");
		}
	}

	public static void onRemoteConfigSuccess(boolean success) {
		// The Unity method is named "onFirebaseRemoteConfig", and success is sent as "1" or "0".
		UnityPlayer.UnitySendMessage(messenger, "onFirebaseRemoteConfig", success ? "1" : "0");
	}

	public static void startInterstitialDidClose() {
		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClose", "");
	}

	//[ Interstitial, stickee and more callbacks
	public static void startInterstitialDidShow(final String jsonData)
	{
		// The data goes to MeltenoSta.onAdShow only when longer than two characters, which skips
		// null, "" and "{}".
		if(jsonData != null && jsonData.length() > 2) {
			MeltenoSta.onAdShow(jsonData);
		}

		// Unity is notified whether or not the MeltenoSta call happened; null becomes "".
		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidShow", jsonData != null ? jsonData : "");
	}
	public static void startInterstitialDidClick(final String jsonData)
	{
		// Same length rule as above, but reported through MeltenoSta.onAdClick.
		if(jsonData != null && jsonData.length() > 2) {
			MeltenoSta.onAdClick(jsonData);
		}

		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClick", jsonData != null ? jsonData : "");
	}
	public static void interstitialDidShow(final String jsonData) {
		// These interstitial, stickee and more callbacks only pass the data through, with null
		// becoming "", and make no MeltenoSta call.
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidShow", jsonData != null ? jsonData : "");
	}
	public static void interstitialDidClick(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidClick", jsonData != null ? jsonData : "");
	}
	public static void interstitialDidClose(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidClose", jsonData != null ? jsonData : "");
	}
	public static void stickeeDidShow(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "stickeeDidShow", jsonData != null ? jsonData : "");
	}
	public static void stickeeDidClick(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "stickeeDidClick", jsonData != null ? jsonData : "");
	}
	public static void moreDidShow(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "moreDidShow", jsonData != null ? jsonData : "");
	}
	public static void moreDidClick(final String jsonData) {
		UnityPlayer.UnitySendMessage(messenger, "moreDidClick", jsonData != null ? jsonData : "");
	}
	/**
	 * Both counts are written as JSON numbers, for example size 3 and caches 2 give an object with
	 * "size":3 and "caches":2; "{}" is sent if building the object fails.
	 */
	public static void moreDidRefresh(long size, long caches) {
		JSONObject jO = new JSONObject();
		try {
			jO.put("size", size);
			jO.put("caches", caches);
			UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", jO.toString());
		} catch (JSONException ex) {
			UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", "{}");
		}
	}
	//]
	public static void onRequestPermissionsResult(final String json)
	{
		// The permission result JSON is passed through unchanged, with null becoming "".
		UnityPlayer.UnitySendMessage(messenger, "onRequestPermissionsResult", json != null ? json : "");
	}

	public static void onConsentDismissWithResult(final boolean success)
	{
		// Success is sent as "1" or "0".
		UnityPlayer.UnitySendMessage(messenger, "onConsentDismissWithResult", success ? "1" : "0");
	}

	public static void onDataDidChange(final String json)
	{
		// The string is forwarded unchanged, with no null replacement, unlike most callbacks
		// above.
		UnityPlayer.UnitySendMessage(messenger, "onDataDidChange", json);
	}

	//[ Google Review
	public static void onGoogleReviewShowResult(boolean finished)
	{
		// Sent as "1" or "0"; the load-result callback below carries no data.
		UnityPlayer.UnitySendMessage(messenger, "onGoogleReviewShowResult", finished ? "1" : "0");
	}
	public static void onGoogleReviewLoadResult()
	{
		UnityPlayer.UnitySendMessage(messenger, "onGoogleReviewLoadResult", "");
	}
	//]

	//[ Account
	public static void onCreateUid(final String json) {
		// Every account callback in this group forwards its JSON unchanged under a Unity method of
		// the same name, with no null replacement.
		UnityPlayer.UnitySendMessage(messenger, "onCreateUid", json);
	}
	public static void onCheckToken(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onCheckToken", json);
	}
	public static void onRefreshStatus(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onRefreshStatus", json);
	}
	public static void onAuthFacebook(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onAuthFacebook", json);
	}
	public static void onGetPlayer(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onGetPlayer", json);
	}
	public static void onDeviceLogin(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onDeviceLogin", json);
	}
	public static void onFacebookLogin(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onFacebookLogin", json);
	}
	public static void onBindInfo(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onBindInfo", json);
	}
	public static void onDeleteAccount(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onDeleteAccount", json);
	}
	public static void onCancelDeleteAccount(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onCancelDeleteAccount", json);
	}
	public static void onUploadPlayer(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onUploadPlayer", json);
	}
	public static void onDownloadPlayer(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onDownloadPlayer", json);
	}
	public static void onDeletePlayer(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onDeletePlayer", json);
	}
	public static void onCloudDeleteAccount(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudDeleteAccount", json);
	}
	public static void onCloudCancelDeleteAccount(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudCancelDeleteAccount", json);
	}
	public static void onCloudGetAccountStatus(final String json) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudGetAccountStatus", json);
	}
	//]

	//[ Time server
	public static void onTimeServerComplete(long fetchTime) {
		// The time value is sent as decimal text to "onTimeServerComplete"; the String overload
		// below reaches a different Unity method, so the argument type decides which one runs.
		UnityPlayer.UnitySendMessage(messenger, "onTimeServerComplete", Long.toString(fetchTime));
	}
	//]

	public static void onTimeServerComplete(String json) {
		// The JSON variant goes to "onTimeServerCompleteWithInfo", not to "onTimeServerComplete".
		UnityPlayer.UnitySendMessage(messenger, "onTimeServerCompleteWithInfo", json);
	}

	//[ A/B test
	public static void onABTestRequestSuccess(final String json) {
		// The Unity method is named "onTERequestSuccess", and the JSON is forwarded unchanged.
		UnityPlayer.UnitySendMessage(messenger, "onTERequestSuccess", json);
	}

	/**
	 * Sends an object with "errorCode", "errorMsg" and a "templateIds" array; tids must not be
	 * null because it is iterated without a check.
	 */
	public static void onABTestRequestFailed(String errorCode, String errorMsg, String[] tids) {
		JSONObject jO = new JSONObject();
		try {
			jO.put("errorCode", errorCode);
			jO.put("errorMsg", errorMsg);

			JSONArray jArray = new JSONArray();
			// Ids are copied in order, so tids {"a","b"} becomes "templateIds":["a","b"]; an empty
			// array gives [].
			for(String tid: tids) {
				jArray.put(tid);
			}

			jO.put("templateIds", jArray);
			UnityPlayer.UnitySendMessage(messenger, "onTERequestFailed", jO.toString());
		} catch (JSONException ex) {
			// If building the object fails, Unity still gets "{}" under "onTERequestFailed".
			UnityPlayer.UnitySendMessage(messenger, "onTERequestFailed", "{}");
		}
	}
	//]
}
