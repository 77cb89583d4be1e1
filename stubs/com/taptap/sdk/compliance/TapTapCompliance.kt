// Stand-in for the TapTap SDK's real-name / play-time check, which can't be reached here:
// startup passes the check for the given user, issues an access token for it and reports 500
// to every registered callback, later on the main Looper.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {
    const val PASSED = 500
    const val REMAINING_TIME = 3600
    const val AGE_RANGE = 18

    // Public so that a test can start from no token and no callbacks.
    val callbacks = mutableListOf<TapTapComplianceCallback>()
    var accessToken: String? = null

    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.add(callback)
    }

    // The stand-in shows no check window, so there is no switch-account button to hide.
    fun setShowSwitchAccount(show: Boolean) {}

    fun startup(activity: Activity, userId: String) {
        Handler(Looper.getMainLooper()).post {
            accessToken = userId + ":" + UUID.randomUUID()
            for (cb in callbacks.toList()) cb.onComplianceResult(PASSED, mapOf("userId" to userId))
        }
    }

    fun getCurrentAccessToken(): String? = accessToken

    fun getRemainingTime(): Int = if (accessToken == null) 0 else REMAINING_TIME

    fun getAgeRange(): Int = if (accessToken == null) -1 else AGE_RANGE
}
