// Stand-in for the AppsFlyer SDK's deep link result and its deep link (see
// stubs/com/appsflyer/AppsFlyerLib.kt): the deep link reads its values from the click's JSON.
package com.appsflyer.share.deeplink

import org.json.JSONObject

class DeepLinkResult(val deepLink: DeepLink?, val status: Status) {
    enum class Status { FOUND, NOT_FOUND, ERROR }
}

class DeepLink(private val clickEvent: JSONObject) {
    val mediaSource: String? get() = getStringValue("media_source")
    val campaign: String? get() = getStringValue("campaign")

    fun getStringValue(key: String): String? = clickEvent.opt(key) as? String

    override fun toString() = clickEvent.toString()
}
