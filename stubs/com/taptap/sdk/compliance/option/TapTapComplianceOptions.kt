// Stand-in for the TapTap SDK, which is not available here: the compliance options that TapBridge hands to init.
package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
