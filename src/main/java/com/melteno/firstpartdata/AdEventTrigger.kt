/*
 * Receives ad and SDK lifecycle callbacks through the Trigger interface and runs each one's work
 * inside eventTrigger. Request and load callbacks build an Ad row themselves and insert it through
 * adRepository, stamping it with login days for FirstPartyData.currentCountry. The other callbacks
 * hand their arguments to a matching Action function. Source, order and load-time fields are kept
 * only when FirstPartyData.isLeopard() returns true.
 */
package com.melteno.firstpartdata

import com.melteno.firstpartdata.common.eventTrigger
import com.melteno.firstpartdata.data.AdRepository
import com.melteno.firstpartdata.listener.Trigger
import com.melteno.firstpartdata.model.Ad
import com.melteno.firstpartdata.model.AdAction
import com.melteno.firstpartdata.model.Log
import com.melteno.firstpartdata.usecase.GetLoginDaysUsecase
import kotlinx.coroutines.runBlocking

internal class AdEventTrigger(
  private val adRepository: AdRepository,
  private val getLoginDaysUsecase: GetLoginDaysUsecase
) : Trigger {
  override fun onSdkInitStart(sdkName: String) = eventTrigger({
    onSdkInitStartAction(sdkName)
  })

  override fun onSdkInitComplete(sdkName: String) = eventTrigger({
    onSdkInitCompleteAction(sdkName)
  })

  override fun onAdRequest(
    adFormat: String,
    adSource: String?
  ) = eventTrigger({
    Log.important("onAdRequest: adFormat: $adFormat, adSource: $adSource")
    // Blocks the calling thread until the login-days lookup and the insert both finish, so the row
    // is written before the callback returns.
    runBlocking {
      // The source is stored lowercased, for example "AdMob" becomes "admob", only when
      // isLeopard() is exactly true; false or null stores null. A request carries no order, so an
      // empty string is written.
      adRepository.insert(
        Ad(
          u_adFormat = adFormat,
          u_adSource = if (FirstPartyData.isLeopard() == true) adSource?.lowercase() else null,
          u_adOrder = "",
          u_adAction = AdAction.REQUEST.action,
          u_adLoadTime = null,
          u_loginDays = getLoginDaysUsecase(FirstPartyData.currentCountry)
        )
      )
    }
  })

  override fun onAdLoad(
    adFormat: String,
    adSource: String?,
    adLevel: String?,
    adLoadTime: Double?
  ) = eventTrigger({
    Log.important("onAdLoad: $adFormat, $adSource, $adLevel, $adLoadTime")
    runBlocking {
      // Read once so that source, order and load time in one row are all kept or all dropped
      // together.
      val isLeopard = FirstPartyData.isLeopard()
      adRepository.insert(
        Ad(
          u_adFormat = adFormat,
          u_adSource = if (isLeopard == true) adSource?.lowercase() else null,
          u_adOrder = if (isLeopard == true) adLevel else null,
          u_adAction = AdAction.LOAD.action,
          u_adLoadTime = if (isLeopard == true) adLoadTime else null,
          u_loginDays = getLoginDaysUsecase(FirstPartyData.currentCountry)
        )
      )
    }
  })


  /**
   * No row is built here; arguments go straight to onAdIsReadyAction, as in the callbacks below.
   */
  override fun onAdIsReady(
    adFormat: String,
    adFill: Boolean
  ) = eventTrigger({
    onAdIsReadyAction(adFormat, adFill)
  })

  override fun onAdShow(
    adNetwork: String,
    adFormat: String,
    adUnit: String,
    adValue: Double,
    adUnitId: String,
    adCurrency: String,
    adSource: String?,
    adLevel: String?
  ) = eventTrigger({
    onAdShowAction(
      adNetwork,
      adFormat,
      adUnit,
      adValue,
      adUnitId,
      adCurrency,
      adSource,
      adLevel
    )
  })

  override fun onAdClick(
    adNetwork: String,
    adFormat: String,
    adUnitId: String,
    adUnit: String
  ) = eventTrigger({
    onAdClickAction(
      adNetwork,
      adFormat,
      adUnitId,
      adUnit
    )
  })

  override fun onAdClose(
    adNetwork: String,
    adFormat: String,
    adUnitId: String,
    adUnit: String,
    adDuration: Float
  ) = eventTrigger({
    onAdCloseAction(
      adNetwork,
      adFormat,
      adUnitId,
      adUnit,
      adDuration
    )
  })

  override fun onAdReward(
    adNetwork: String,
    adFormat: String,
    adUnitId: String,
    adUnit: String
  ) = eventTrigger({
    onAdRewardAction(
      adNetwork,
      adFormat,
      adUnitId,
      adUnit
    )
  })
}
