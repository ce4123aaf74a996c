/*
 * Queues ad load requests and sends them one at a time from a repeating schedule timer, keeping a
 * timeout or discard timer for each request in flight. addRequest appends to the waiting list, and
 * on each tick onSchedule asks each waiting request's listener whether to send, skip or discard
 * it, then moves at most one into the requesting list and calls loadAd. Adapter callbacks
 * (onAdRequestLoaded, onAdRequestFailed) or timer expiry take a request out of the requesting list
 * and notify its listener. After each change to either list, the per-ad-type queue snapshot in
 * DGAdRequestCacheTracker is rebuilt. launch must run before any tick happens; pause and resume
 * stop and restart the schedule and freeze the request timers, but only while running.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.common.DGAdTimerGroup;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DGAdRequestMgr 
{
	private static final String TAG = "DGAdRequestMgr";
	/**
	 * Timestamps of the last send and the last tick, shared by both instances and read only for
	 * the debug interval logs.
	 */
	private static long dReq = 0;
	private static long dSchedual = 0;
	/**
	 * The general and banner managers are separate objects, each with its own queues, timers and
	 * schedule.
	 */
	private static DGAdRequestMgr mInstance = null;
	private static DGAdRequestMgr mBannerInstance = null;      //banner

	/**
	 * Set by launch and cleared only by destroy; pause and resume do nothing while it is false.
	 */
	private boolean mRunning = false;
	/**
	 * Set on the first _startSchedule. It triggers one immediate tick and lets resume restart the
	 * schedule without going through the launch delay again.
	 */
	private boolean mLaunched = false;
	/**
	 * -1 means no slot is held in DGAdTimerGroup. startSchedule registers only when it is -1, and
	 * stopSchedule releases the slot and resets it.
	 */
	private int mTimerIndex = -1;
	private long mLaunchDelay = 0;
	/**
	 * Milliseconds between ticks, copied into the schedule timer when _startSchedule builds it.
	 */
	private long mScheduleInterval = 1500;
	private DGAdTimer mScheduleTimer = null;
	/**
	 * Non-null only while a delayed launch is posted, so a second launch call does not post it
	 * again.
	 */
	private Runnable mLaunchRunnable = null;
	private Runnable mScheduleRunnable = null;

	//待请求队列
	private ArrayList<DGAdRequest> mWaitings = new ArrayList<DGAdRequest>();
	//请求队列
	private ArrayList<DGAdRequest> mRequestings = new ArrayList<DGAdRequest>();

	//广告位列表
	private ArrayList<String> mPlacements = new ArrayList<String>();
	//超时计时器
	private Map<DGAdRequest, DGAdTimer> mTimers = new HashMap<DGAdRequest, DGAdTimer>();
	//废弃计时器
	private Map<DGAdRequest, DGAdTimer> mDiscardTimers = new HashMap<DGAdRequest, DGAdTimer>();

	/**
	 * Lazily created under the class lock, like getBannerInstance.
	 */
	public synchronized static DGAdRequestMgr getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new DGAdRequestMgr();
		}
		return mInstance;
	}

	public synchronized static DGAdRequestMgr getBannerInstance()        // banner
	{
		if (null == mBannerInstance)
		{
			mBannerInstance = new DGAdRequestMgr();
		}
		return mBannerInstance;
	}

	/**
	 * mLaunched stays set, so a later launch starts the schedule without the immediate first tick.
	 */
	public void destroy()
	{
		mRunning = false;
		if (mLaunchRunnable != null) {
			DGAdHandler.INSTANCE.cancelRunnable(mLaunchRunnable);
			mLaunchRunnable = null;
		}
		cancelAll();
	}

	public int getRequests() { return mRequestings.size(); }

	public int getPendings() { return mWaitings.size(); }

	/**
	 * Returns the live list, so callers' changes affect this manager.
	 */
	public List<String> getPlacements() {
		return mPlacements;
	}

	public long getLaunchDelay() {
		return mLaunchDelay;
	}

	public void setLaunchDelay(long delay) {
		mLaunchDelay = delay;
	}

	public long getScheduleInterval() {
		return mScheduleInterval;
	}

	/**
	 * Values under 150 ms and unchanged values are ignored. A running schedule timer keeps the
	 * period it was built with until the schedule is stopped and started again.
	 */
	public void setScheduleInterval(long mScheduleInterval) {
		if (mScheduleInterval < 150) {
			return;
		}

		if (this.mScheduleInterval == mScheduleInterval) {
			return;
		}

		this.mScheduleInterval = mScheduleInterval;
	}

	/**
	 * A duplicate leaves the list unchanged and is reported through DGAdAssert.checkState(false,
	 * ...).
	 */
	public void addPlacemnt(String placement) {
		if (!mPlacements.contains(placement)) {
			mPlacements.add(placement);
		} else {
			DGAdAssert.checkState(false, "addPlacemnt:" + placement);
		}
	}

	public void removePlacemnt(String placement) {
		mPlacements.remove(placement);
	}

	/**
	 * Appended at the end with no duplicate check. The waiting list order is the send order,
	 * because onSchedule scans from index 0.
	 */
	public void addRequest(DGAdRequest req)
	{
		mWaitings.add(req);
		AdRequestMgrSyncQueueCacheState();
	}

	/**
	 * Matches are collected first because cancelRequest removes from mWaitings, and removing
	 * inside this for-each would throw ConcurrentModificationException.
	 */
	public void removePending(DGAdRequest.Listener listener)
	{
		ArrayList<DGAdRequest> reqs = new ArrayList<DGAdRequest>();
		for (DGAdRequest req : mWaitings)
		{
			if (req.getListener() == listener)
			{	
				reqs.add(req);
			}
		}
		for (DGAdRequest req : reqs)
		{
			cancelRequest(req);
		}
	}

	/**
	 * Only waiting requests whose adapter price is strictly below eCPM are removed. For example,
	 * price 1.5 against eCPM 2.0 is removed, while price 2.0 is kept. Requests already in flight
	 * are untouched.
	 */
	public void removePending(DGAdPlatform platform, double eCPM)
	{
		ArrayList<DGAdRequest> reqs = new ArrayList<DGAdRequest>();
		for (DGAdRequest req : mWaitings) {
			DGAdAdapter adapter = req.getAdapter();
			if (adapter.getPlatform() == platform && adapter.getPrice() < eCPM) {
				reqs.add(req);
				DGAdLog.INSTANCE.d(TAG, "DGAdTag " + adapter.getAdType() + " " + adapter.getPlatformId() + " 价格 " + adapter.getPrice() + " < " + eCPM + ", 从等待队列中移除");
			}
		}
		for (DGAdRequest req : reqs) {
			cancelRequest(req);
		}
	}

	/**
	 * Matches by identity, checking the requesting list first. Each branch returns right after its
	 * removal, so neither for-each continues over a modified list. A request found in neither list
	 * is not invalidated.
	 */
	public void cancelRequest(DGAdRequest req)
	{
		for (DGAdRequest _req : mRequestings)
		{
			if (_req == req)
			{
				// The ad type is captured before removal and passed as the seed, so that type's
				// snapshot is refreshed even when no request of it remains.
				DGAdType adType = requestAdType(_req);
				clearRequestTimer(_req);
				mRequestings.remove(_req);
				_req.invalidate();
				AdRequestMgrSyncQueueCacheState(adType);
				return;
			}
		}
		for (DGAdRequest _req : mWaitings)
		{
			if (_req == req)
			{
				DGAdType adType = requestAdType(_req);
				clearRequestTimer(_req);
				mWaitings.remove(_req);
				_req.invalidate();
				AdRequestMgrSyncQueueCacheState(adType);
				return;
			}
		}
	}

	/**
	 * Collects from both lists before cancelling, for the same iteration reason as removePending.
	 */
	public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
		ArrayList<DGAdRequest> reqs = new ArrayList<DGAdRequest>();
		for (DGAdRequest req : mRequestings)
		{
			if (req.getListener() == listener)
			{
				reqs.add(req);
			}
		}
		for (DGAdRequest req : mWaitings)
		{
			if (req.getListener() == listener)
			{
				reqs.add(req);
			}
		}
		for (DGAdRequest req : reqs)
		{
			cancelRequest(req);
		}
	}

	/**
	 * Ad types are gathered before the lists are cleared so their tracker snapshots can be cleared
	 * afterwards. Timers and requests are invalidated without notifying any listener.
	 */
	public void cancelAll() {
		stopSchedule();

		Set<DGAdType> adTypes = collectActiveAdTypes();
		for (DGAdTimer timer : mTimers.values())
		{
			timer.invalidate();
		}
		for (DGAdTimer timer : mDiscardTimers.values())
		{
			timer.invalidate();
		}
		for (DGAdRequest req : mRequestings)
		{
			req.invalidate();
		}
		for (DGAdRequest req : mWaitings)
		{
			req.invalidate();
		}
		mTimers.clear();
		mDiscardTimers.clear();
		mRequestings.clear();
		mWaitings.clear();
		for (DGAdType adType : adTypes) {
			DGAdRequestCacheTracker.clearQueueSnapshot(adType);
		}
	}

	/**
	 * tag must be non-null because equals is called on it.
	 */
	public boolean hasRequest(String tag) {
		for (DGAdRequest req : mRequestings) {
			if (tag.equals(req.getRequestId())) {
				return true;
			}
		}
		for (DGAdRequest req : mWaitings) {
			if (tag.equals(req.getRequestId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at requests in flight, not at waiting ones.
	 */
	public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
		for (DGAdRequest req : mRequestings)
		{
			if (req.getAdapter().getAdType() == adType && req.getAdapter().getPlatform() == platform) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by adapter identity. It returns null, logging an error, when the adapter belongs to
	 * no queued request, for example after its request was cancelled.
	 */
	public DGAdRequest queryRequestByAdapter(DGAdAdapter adapter)
	{
		for (DGAdRequest req : mRequestings)
		{
			if (req.getAdapter() == adapter) {
				return req;
			}
		}
		for (DGAdRequest req : mWaitings)
		{
			if (req.getAdapter() == adapter) {
				return req;
			}
		}
		DGAdLog.INSTANCE.e(TAG, "queryRequestByAdapter:" + adapter.getPlatformId());
		return null;
	}

	/**
	 * On success the request leaves the requesting list and its timers stop. It is handed to the
	 * listener, or invalidated when there is none.
	 */
	public void onAdRequestLoaded(DGAdAdapter adapter)
	{
		DGAdLog.INSTANCE.d(TAG, "onAdRequestLoaded:" + adapter.getPlatformId());
		DGAdRequest req = queryRequestByAdapter(adapter);
		if (req != null) {
			clearRequestTimer(req);
			mRequestings.remove(req);
			DGAdRequestCacheTracker.onRequestSuccess(adapter.getAdType(), adapter.getPlatformId());
			// The snapshot is rebuilt before the listener runs, so the tracker already shows this
			// request as finished.
			AdRequestMgrSyncQueueCacheState(adapter.getAdType());
			// 通知
			if (req.getListener() != null) {
				req.getListener().onRequestLoaded(req);
			} else {
				req.invalidate();
			}
		} else {
			//广告请求已经取消
			adapter.invalidate();
		}
	}

	/**
	 * Mirrors onAdRequestLoaded, but records a failure and calls onRequestFailedToLoad with the
	 * error.
	 */
	public void onAdRequestFailed(DGAdAdapter adapter, DGAdErrorCode error)
	{
		DGAdLog.INSTANCE.d(TAG, "onAdRequestFailed:" + adapter.getPlatformId() + " " + adapter.getAdType() + " error:" + error);
		DGAdRequest req = queryRequestByAdapter(adapter);
		if (req != null) {
			clearRequestTimer(req);
			mRequestings.remove(req);
			DGAdRequestCacheTracker.onRequestFail(adapter.getAdType(), adapter.getPlatformId());
			AdRequestMgrSyncQueueCacheState(adapter.getAdType());
			// 通知
			if (req.getListener() != null) {
				req.getListener().onRequestFailedToLoad(req, error);
			} else {
				req.invalidate();
			}
		} else {
			//广告请求已经取消
			if (adapter != null) {
				adapter.invalidate();
			}
		}
	}

	/**
	 * With a positive delay, the first tick is postponed by mLaunchDelay ms; otherwise the
	 * schedule starts at once.
	 */
	public void launch()
	{
		DGAdLog.INSTANCE.d(TAG, "launch " + mLaunchDelay);
		mRunning = true;
		// 延迟一定时间启动
		if (mLaunchDelay > 0)
		{
			if (null == mLaunchRunnable)
			{
				mLaunchRunnable = new Runnable(){
					@Override
					public void run() {
						DGAdRequestMgr.this.startSchedule();
					}
				};
				DGAdHandler.INSTANCE.postInMain(mLaunchRunnable, mLaunchDelay);
			}
		}
		else
		{
			// 直接启动
			startSchedule();
		}
	}

	/**
	 * The request timers are paused rather than cancelled, so resume continues them from where
	 * they stopped. mRunning stays true.
	 */
	public void pause() {
		if (false == this.mRunning) {
			return;
		}
		// 请求处理计时器取消
		if (mLaunchRunnable != null) {
			DGAdHandler.INSTANCE.cancelRunnable(mLaunchRunnable);
			mLaunchRunnable = null;
		}
		// 停止定期发送请求
		this.stopSchedule();
		// 暂停超时计时器
		for (DGAdTimer timer : mTimers.values()) {
			if (timer.isValid()) {
				timer.pause();
			}
		}
		for (DGAdTimer timer : mDiscardTimers.values()) {
			if (timer.isValid()) {
				timer.pause();
			}
		}
	}

	/**
	 * If a pause cancelled a pending delayed launch before the first tick, mLaunched is still
	 * false and launch reposts the full delay.
	 */
	public void resume() {
		if (false == this.mRunning) {
			return;
		}
		// 开始定期发送请求
		if (this.mLaunched) {
			this.startSchedule();
		} else {
			this.launch();
		}
		// 超时计时器
		for (DGAdTimer timer : mTimers.values()) {
			if (timer.isValid()) {
				timer.resume();
			}
		}
		for (DGAdTimer timer : mDiscardTimers.values()) {
			if (timer.isValid()) {
				timer.resume();
			}
		}
	}
	
	/**
	 * Clears mLaunchRunnable because the delayed launch has now fired. It then takes a slot in
	 * DGAdTimerGroup and waits the delay the group reports for it before starting the timer. A
	 * second call while a slot is held does nothing.
	 */
	private void startSchedule()
	{
		mLaunchRunnable = null;
		if (-1 == mTimerIndex)
		{
			mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
			long delayMS = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
			DGAdLog.INSTANCE.d(TAG, "delayMsFromNowByIndex:" + mTimerIndex + " => " + delayMS);
			if (delayMS <= 0)
			{
				_startSchedule();
			}
			else
			{
				if (null == mScheduleRunnable)
				{
					mScheduleRunnable = new Runnable(){
						@Override
						public void run() {
							DGAdRequestMgr.this._startSchedule();
						}
					};
					DGAdHandler.INSTANCE.postInMain(mScheduleRunnable, delayMS);
				}
			}
		}
	}
	
	/**
	 * Returns if destroy has run or the timer already exists, so repeated calls do not create two
	 * repeating timers.
	 */
	private void _startSchedule()
	{
		if (false == this.mRunning) {
			return;
		}
		if (this.mScheduleTimer != null) {
			DGAdLog.INSTANCE.d(TAG, "schedule has already started!");
			return;
		}
		DGAdLog.INSTANCE.d(TAG, "startSchedule: " + mScheduleInterval);
		this.mScheduleTimer = new DGAdTimer(
			new DGAdTimer.TimerRunnable() {
				@Override
				public void run(DGAdTimer timer) {
					DGAdRequestMgr.this.onSchedule(timer);
				}
			}, 
			mScheduleInterval, 
			true
		);
		this.mScheduleTimer.scheduleNow();
		// 首次启动时立即处理请求
		if (this.mLaunched == false) {
			this.mLaunched = true;
			this.onSchedule(this.mScheduleTimer);
		}
	}

	/**
	 * Each tick sends at most one waiting request and does nothing while the number in flight is
	 * at or above the limit. With limits at 1, nothing new is sent until the current request
	 * loads, fails or is dropped by a timer.
	 */
	private void onSchedule(DGAdTimer timer)
	{
		if (DataTransferStation.getSettings().isDebuggerEnabled())
		{
			long now = System.currentTimeMillis();
			DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr onSchedual:" + (now - dSchedual));
			dSchedual = now;
		}
		int limits = 1;
		DGAdLog.INSTANCE.d(TAG, "总请求数量限制数:" + limits);
		if (mRequestings.size() >= limits) {
			DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr reqs:paused as " + mRequestings.size() + " >= " + limits );
			return;
		}
		if (DataTransferStation.getSettings().isDebuggerEnabled())
		{
			String ids = "[";
			for (DGAdRequest req : mWaitings)
			{
				ids += req.getAdapter().getPlatformId() + ",";
			}
			ids += "]";
			DGAdLog.INSTANCE.d(TAG, "AdTag 等待的请求: " + ids);
		}
		int count = mWaitings.size();
		// An index loop is used because entries are removed while scanning. After a removal, i--
		// and count-- keep the index on the next element. For example, with count 3, a discard at
		// i 0 sets i to -1 and count to 2, and the next pass reads the former second element at
		// index 0.
		for (int i = 0; i < count; i++) {
			DGAdRequest req = mWaitings.get(i);
			// Requests of the two platforms excluded by this check may run alongside one of the
			// same type and platform; other platforms are skipped while such a request is in
			// flight.
			if (req.getAdapter().getPlatform() != DGAdPlatform.Admob && req.getAdapter().getPlatform() != DGAdPlatform.Facebook) {
				if (hasRequestAd(req.getAdapter().getAdType(), req.getAdapter().getPlatform())) {
					DGAdLog.INSTANCE.d(TAG, "1 skip req:" + req.getAdapter().getPlatformId() + " adtype=" + req.getAdapter().getAdType());
					DGAdRequestCacheTracker.markQueueNotInQueue(req.getAdapter().getAdType(), req.getAdapter().getPlatformId());
					continue;
				}
			}

			// Requests without a listener are always sent.
			DGAdRequest.Code code = DGAdRequest.Code.Send;
			if (req.getListener() != null) {
				//询问用户
				code = req.getListener().onRequestWillSent(req);
			}
			//跳过
			if (DGAdRequest.Code.Skip == code) {
				DGAdLog.INSTANCE.d(TAG, "2 skip req:" + req.getAdapter().getPlatformId() + " adtype=" + req.getAdapter().getAdType());
				DGAdRequestCacheTracker.markQueueNotInQueue(req.getAdapter().getAdType(), req.getAdapter().getPlatformId());
				continue;
			}
			//从队列中移除
			mWaitings.remove(i);
			count--;
			i--;
			// Any code other than Skip or Discard sends. Discarded requests are dropped and the
			// scan continues to look for one to send.
			if (DGAdRequest.Code.Discard != code) {
				sendAdRequest(req);
				//发送一个就返回
				break;
			} else {
				DGAdType adType = requestAdType(req);
				//取消请求
				DGAdLog.INSTANCE.d(TAG, "discard req:" + req.getAdapter().getPlatformId() + " " + req.getAdapter().getAdType());
				req.invalidate();
				AdRequestMgrSyncQueueCacheState(adType);
			}
		}
	}
	
	/**
	 * Releases the posted start, the DGAdTimerGroup slot and the repeating timer, so a later
	 * startSchedule registers again from scratch.
	 */
	private void stopSchedule() {
		// 取消
		if (mScheduleRunnable != null) {
			DGAdHandler.INSTANCE.cancelRunnable(mScheduleRunnable);
			mScheduleRunnable = null;
		}
		// 清理
		if (mTimerIndex != -1) {
			DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
			mTimerIndex = -1;
		}
		// 关闭定时计时器
		_stopSchedule();
	}
	
	private void _stopSchedule() {
		if (null != mScheduleTimer) {
			mScheduleTimer.invalidate();
			mScheduleTimer = null;
		}
	}

	/**
	 * The request joins mRequestings before loadAd is called, so a result callback, even one made
	 * inside loadAd, can find it through queryRequestByAdapter.
	 */
	private void sendAdRequest(DGAdRequest req) {
		if (DataTransferStation.getSettings().isDebuggerEnabled()) {
			long now = System.currentTimeMillis();
			DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr sendAdRequest:adType=" + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId() + " " + (now - dReq));
			dReq = now;
		} else {
			DGAdLog.INSTANCE.d(TAG, "DGAdRequestMgr sendAdRequest:adType=" + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId());
		}
		DGAdLog.INSTANCE.d(TAG, "AdTag " + req.getAdapter().getAdType() + " " + req.getAdapter().getPlatformId() + " 发送请求!");

		//正在请求队列中添加
		mRequestings.add(req);
		DGAdRequestCacheTracker.onRequestStart(req.getAdapter().getAdType(), req.getAdapter().getPlatformId());
		AdRequestMgrSyncQueueCacheState();
		// 添加超时计时器
		if (req.getTimeout() > 0) {
			DGAdTimer timer = new DGAdTimer(
				new DGAdTimer.TimerRunnable() {
					@Override
					public void run(DGAdTimer timer) {
						DGAdRequestMgr.this.onTimeout(timer);
					}
				}, 
				req.getTimeout(), 
				false, 
				req
			);
			mTimers.put(req, timer);
			timer.scheduleNow();
		} else if (req.getDiscardTimeout() > 0) {
			DGAdTimer timer = new DGAdTimer(
				new DGAdTimer.TimerRunnable() {
					@Override
					public void run(DGAdTimer timer) {
						DGAdRequestMgr.this.onDiscardTimeout(timer);
					}
				}, 
				req.getDiscardTimeout(), 
				false, 
				req
			);
			mDiscardTimers.put(req, timer);
			timer.scheduleNow();
		}

		// 执行请求
		req.loadAd();
	}
	
	/**
	 * The listener hears of the timeout first. Without an adapter the request is simply dropped as
	 * failed. Otherwise it stays in flight until the discard deadline measured from the send time.
	 * For example, timeout 10000 and discard timeout 30000 give 20000 ms more, and a load arriving
	 * in that window is still delivered.
	 */
	private void onTimeout(DGAdTimer timer) {
		DGAdRequest req = (DGAdRequest) timer.getUserInfo();
		DGAdType adType = requestAdType(req);
		String adUnitName = requestAdUnitName(req);
		DGAdLog.INSTANCE.d(TAG, adType + " onTimeout:" + adUnitName);

		mTimers.remove(req);
		timer.invalidate();
		if (req.getListener() != null) {
			req.getListener().onRequestTimeout(req);
		}

		if (req.getAdapter() == null) {
			mRequestings.remove(req);
			DGAdRequestCacheTracker.onRequestFail(adType, adUnitName);
			AdRequestMgrSyncQueueCacheState(adType);
		} else { //检测请求是否被废弃
			long discardTime = req.getDiscardTimeout() - req.getTimeout();
			if (discardTime > 0) {
				DGAdTimer discardTimer = new DGAdTimer(
					new DGAdTimer.TimerRunnable() {
						@Override
						public void run(DGAdTimer timer) {
							DGAdRequestMgr.this.onDiscardTimeout(timer);
						}
					},
					discardTime,
					false,
					req
				);
				mDiscardTimers.put(req, discardTimer);
				discardTimer.scheduleNow();
			} else {
				mRequestings.remove(req);
				//废弃请求，关闭广告资源
				if (req.getListener() != null) {
					req.getListener().onRequestDiscard(req);
				}
				DGAdRequestCacheTracker.onRequestFail(adType, adUnitName);
				req.invalidate();
				AdRequestMgrSyncQueueCacheState(adType);
			}
		}
	}

	/**
	 * Final deadline: the request is counted as failed, the listener gets onRequestDiscard, and
	 * the request is invalidated.
	 */
	private void onDiscardTimeout(DGAdTimer timer) {
		DGAdRequest req = (DGAdRequest) timer.getUserInfo();
		DGAdType adType = requestAdType(req);
		String adUnitName = requestAdUnitName(req);
		DGAdLog.INSTANCE.d(TAG, adType + " onDiscardTimeout:" + adUnitName);
		mDiscardTimers.remove(req);
		timer.invalidate();

		mRequestings.remove(req);
		DGAdRequestCacheTracker.onRequestFail(adType, adUnitName);
		AdRequestMgrSyncQueueCacheState(adType);
		//废弃请求
		if (req.getListener() != null) {
			req.getListener().onRequestDiscard(req);
		}
		req.invalidate();
	}

	/**
	 * Stops and forgets whichever timer the request holds; calling it for a request with no timer
	 * is harmless.
	 */
	private void clearRequestTimer(DGAdRequest req) {
		if (mTimers.containsKey(req)) {
			DGAdTimer timer = mTimers.get(req);
			timer.invalidate();
			mTimers.remove(req);
		}
		if (mDiscardTimers.containsKey(req)) {
			DGAdTimer timer = mDiscardTimers.get(req);
			timer.invalidate();
			mDiscardTimers.remove(req);
		}
	}

	/**
	 * Returns null for a null request or adapter, and the snapshot and type-collection code skip
	 * such requests.
	 */
	private DGAdType requestAdType(DGAdRequest req) {
		if (req != null && req.getAdapter() != null) {
			return req.getAdapter().getAdType();
		}
		return null;
	}

	private String requestAdUnitName(DGAdRequest req) {
		if (req != null && req.getAdapter() != null) {
			return req.getAdapter().getPlatformId();
		}
		return null;
	}

	/**
	 * Covers both lists, so cancelAll can clear the snapshot of every type that had a queued
	 * request.
	 */
	private Set<DGAdType> collectActiveAdTypes() {
		Set<DGAdType> adTypes = new HashSet<DGAdType>();
		for (DGAdRequest req : mWaitings) {
			DGAdType adType = requestAdType(req);
			if (adType != null) {
				adTypes.add(adType);
			}
		}
		for (DGAdRequest req : mRequestings) {
			DGAdType adType = requestAdType(req);
			if (adType != null) {
				adTypes.add(adType);
			}
		}
		return adTypes;
	}

	private void AdRequestMgrSyncQueueCacheState() {
		AdRequestMgrSyncQueueCacheState(null);
	}

	/**
	 * Rebuilds, per ad type, the platform ids waiting and in flight. The seed type is included
	 * even when no request of it remains, so the tracker receives null lists for it. A type
	 * present in only one list also gets null for the other.
	 */
	private void AdRequestMgrSyncQueueCacheState(DGAdType seedAdType) {
		Map<DGAdType, ArrayList<String>> waitingMap = new HashMap<DGAdType, ArrayList<String>>();
		Map<DGAdType, ArrayList<String>> requestingMap = new HashMap<DGAdType, ArrayList<String>>();
		Set<DGAdType> adTypes = new HashSet<DGAdType>();
		if (seedAdType != null) {
			adTypes.add(seedAdType);
		}

		for (DGAdRequest req : mWaitings) {
			DGAdType adType = requestAdType(req);
			String adUnitName = requestAdUnitName(req);
			if (adType == null || adUnitName == null) {
				continue;
			}
			adTypes.add(adType);
			if (!waitingMap.containsKey(adType)) {
				waitingMap.put(adType, new ArrayList<String>());
			}
			waitingMap.get(adType).add(adUnitName);
		}

		for (DGAdRequest req : mRequestings) {
			DGAdType adType = requestAdType(req);
			String adUnitName = requestAdUnitName(req);
			if (adType == null || adUnitName == null) {
				continue;
			}
			adTypes.add(adType);
			if (!requestingMap.containsKey(adType)) {
				requestingMap.put(adType, new ArrayList<String>());
			}
			requestingMap.get(adType).add(adUnitName);
		}

		for (DGAdType adType : adTypes) {
			DGAdRequestCacheTracker.updateQueueSnapshot(adType, waitingMap.get(adType), requestingMap.get(adType));
		}
	}
}
