/*
 * Process-wide GDPR consent flag, false until set; @JvmStatic exposes it as a static to Java.
 */
package com.melteno.googlead.common.model

object DGPrivacySettings {
    @JvmStatic
    var isAgreeGDPR: Boolean = false
}
