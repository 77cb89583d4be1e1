// Stand-in for the TapTap SDK: the error its calls report.
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String) : Exception(message)
