// Stand-in for the TapTap SDK, which is not available here: the error its calls report.
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String) : Exception(message)
