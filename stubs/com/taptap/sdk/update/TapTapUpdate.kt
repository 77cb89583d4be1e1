// Stand-in for the TapTap app store's forced-update check, which can't be reached here: it never
// requires an update, so it shows nothing.
package com.taptap.sdk.update

object TapTapUpdate {
    fun checkForceUpdate() {}
}
