// Stand-in for the TapTap SDK, which is not available here: the init callback that TapBridge implements.
package com.taptap.sdk.initializer.api

interface TapInitCallback {
    fun onInitSuccess()
    fun onInitFail(code: Int, m: String)
}
