package com.melteno.strategy.max.placement

import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo

/**
 * What one MAX ad object reports to its placement.
 */
interface DGMaxListener {
    fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>)
    fun onAdLoadFailed(strategy: BaseStrategy<*>)
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDisplayFailed(strategy: BaseStrategy<*>)
    fun onAdHidden(strategy: BaseStrategy<*>)
}
