// Stand-in for the AppsFlyer SDK (an ad attribution service; the served SDK has neither these
// packages nor these calls). It keeps the listeners it is given, runs a session-ready block that is
// registered after init (this app start's block, never an earlier app's), answers start and
// logEvent with success, and after start reports an organic install. Other conversion data or a
// deep link result reach the app only when a test or run hands them to conversionListener or
// deepLinkListener, as the server would.
package com.appsflyer

import android.content.Context
import com.appsflyer.share.AppsFlyerConversionListener
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.appsflyer.share.deeplink.DeepLinkResult

class AppsFlyerLib private constructor() {
    var conversionListener: AppsFlyerConversionListener? = null
        private set
    var deepLinkListener: ((DeepLinkResult) -> Unit)? = null
        private set
    private var initialized = false

    /**
     * The in-app events logged, in order: name and values.
     */
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

    fun setDebugLog(debug: Boolean) {}

    fun setDeepLinkTimeout(timeoutMillis: Long) {}

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        conversionListener = listener
        initialized = true
        return this
    }

    fun subscribeForDeepLink(listener: (DeepLinkResult) -> Unit) {
        deepLinkListener = listener
    }

    fun registerSessionReadyListener(listener: () -> Unit) {
        if (initialized) listener()
    }

    fun start(listener: AppsFlyerRequestListener) {
        listener.onSuccess()
        conversionListener?.onConversionDataSuccess(mutableMapOf("af_status" to "Organic"))
    }

    fun logEvent(
        context: Context, name: String, values: Map<String, Any?>?,
        listener: AppsFlyerRequestListener? = null
    ) {
        synchronized(events) { events += name to values }
        listener?.onSuccess()
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
