// Stand-in for the TapTap SDK (core): TapTap's services can't be reached here, so this plain
// replacement keeps the calls TapBridge makes and reports init as done, later on the main Looper.
package com.taptap.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapInitCallback

enum class TapTapLanguage { AUTO }

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val channel: String,
    val enableLog: Boolean,
    val language: TapTapLanguage,
    val orientation: Int
)

object TapTapSdk {
    // Public so that a test can start from an empty list.
    val initCallbacks = mutableListOf<TapInitCallback>()

    fun addInitCallback(callback: TapInitCallback) {
        initCallbacks.add(callback)
    }

    fun init(context: Context, options: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions) {
        Handler(Looper.getMainLooper()).post {
            for (cb in initCallbacks.toList()) cb.onInitSuccess()
        }
    }
}
