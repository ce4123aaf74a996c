package com.melteno.googlead.common.listener

/**
 * Request-parameter encryption handler, registered through DGAdMediationManager.setAdCryptoHandler.
 */
interface DGAdCryptoHandler
