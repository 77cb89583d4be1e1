// Stand-in for the TapTap SDK, which is not available here: the result callback of its calls.
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onFail(error: TapTapException)
}
