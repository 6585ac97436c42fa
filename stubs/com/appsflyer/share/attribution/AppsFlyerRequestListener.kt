// Stand-in for the AppsFlyer SDK's request listener (see stubs/com/appsflyer/AppsFlyerLib.kt).
package com.appsflyer.share.attribution

interface AppsFlyerRequestListener {
    fun onSuccess()

    fun onError(errorCode: Int, errorDesc: String)
}
