/*
 * Constants for the config request endpoints and the local config file path, filled by country.
 */
package com.melteno.griffin

object GriffinConfig {
    const val AD_CONFIG_URL = "https://ads-api.example/config/bid?"
    const val AD_CONFIG_TEST_URL = "http://192.168.100.140:3560/config/bid?"

    const val DEFAULT_LOCAL_AD_CONFIG = "ad_config/ad_config_%s.txt"
}
