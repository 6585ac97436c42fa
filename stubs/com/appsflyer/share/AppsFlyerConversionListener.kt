// Stand-in for the AppsFlyer SDK's conversion listener (see stubs/com/appsflyer/AppsFlyerLib.kt).
package com.appsflyer.share

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionDataMap: MutableMap<String, Any>?)

    fun onConversionDataFail(error: String?)
}
