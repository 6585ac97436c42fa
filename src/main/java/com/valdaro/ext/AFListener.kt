/*
 * Receives AppsFlyer conversion data, hands the organic verdict to the callback given by AFApp and
 * stores the data through saveAttrs. On a first launch with Non-organic status, it records a
 * deep-link value and logs whether one was present.
 */
package com.valdaro.ext

import com.appsflyer.share.AppsFlyerConversionListener

class AFListener(val afApp: AFApp, val action: (Boolean) -> Unit) :
    AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionDataMap: MutableMap<String, Any>?) {
        val afStatus = conversionDataMap?.get("af_status") as String?
        Logger.d("onConversionDataSuccess," + conversionDataMap)
        // Only the exact string "Organic" counts as organic; a missing status or "Non-organic"
        // yields false.
        val organic = afStatus.organic()
        action(organic)
        afApp.saveAttrs(conversionDataMap)
        // Matches only a Boolean true; a string "true" would not match.
        if (conversionDataMap?.get("is_first_launch") == true) {
            AppLogEvent.log(afApp, "af_first_open", null)
            if (conversionDataMap["af_status"] == "Non-organic") {
                // af_dp wins whenever it is a String, so an empty af_dp hides deep_link_value and
                // leads to the ad_deep_link_no branch.
                val deepLinkValue: String? = conversionDataMap?.get("af_dp") as? String ?: conversionDataMap?.get("deep_link_value") as? String
                if (!deepLinkValue.isNullOrEmpty()) {
                    afApp.deeplinkValue = deepLinkValue
                    AppLogEvent.logWithoutFirebase(
                        afApp,
                        "ad_deep_link_yes",
                        mapOf(
                            "af_dp" to conversionDataMap?.get("af_dp"),
                            "deep_link_value" to conversionDataMap?.get("deep_link_value"),
                            "media_source" to conversionDataMap?.get("media_source"),
                            "campaign" to conversionDataMap?.get("campaign"),
                            "af_channel" to conversionDataMap?.get("af_channel"),
                        )
                    )
                } else {
                    AppLogEvent.logWithoutFirebase(
                        afApp,
                        "ad_deep_link_no",
                        mapOf(
                            "media_source" to conversionDataMap?.get("media_source"),
                            "campaign" to conversionDataMap?.get("campaign"),
                            "af_channel" to conversionDataMap?.get("af_channel"),
                        )
                    )
                }
            }
        }
    }

    /**
     * Failure is only logged; the organic verdict and afState are left as they are.
     */
    override fun onConversionDataFail(p0: String?) {
        Logger.e("onConversionDataFail,$p0")
        AppLogEvent.log(afApp, "af_init_fail", null)
    }

    private fun String?.organic() = "Organic" == this
}
