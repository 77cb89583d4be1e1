// Stand-in for TapTap sign-in, which can't be reached here: a login succeeds with an account,
// reported later on the main Looper, and stays the current account from then on.
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback

class TapTapAccount(val name: String?)

object TapTapLogin {
    const val ACCOUNT_NAME = "TapTap 玩家"

    // Public so that a test can start logged out.
    var account: TapTapAccount? = null

    fun getCurrentTapAccount(): TapTapAccount? = account

    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        Handler(Looper.getMainLooper()).post {
            val acc = TapTapAccount(ACCOUNT_NAME)
            account = acc
            callback.onSuccess(acc)
        }
    }
}
