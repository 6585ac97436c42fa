/*
 * Starts the AppsFlyer SDK on an IO coroutine at app creation and turns its callbacks into shared
 * state: an organic verdict on afState, deep-link strings in launchLink, deeplinkParams and
 * deeplinkValue, and stored attribution JSON. AFListener feeds conversion data back through
 * updateOrganic and saveAttrs, and the deep-link subscription can also force the non-organic
 * verdict. The verdict is kept in SharedPreferences named by conf, so a stored non-organic result
 * outlasts later organic ones.
 */
package com.valdaro.ext

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.appsflyer.share.deeplink.DeepLinkResult
import com.valdaro.ext.v2.WebviewFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONObject

abstract class AFApp : Application() {
    abstract val conf: Conf

    open val pushId: String = ""
    open val onesignalId: String = ""
    @Deprecated("use launchLink")
    open val deeplink: String = ""
// Params
    open val launchUrl: String = "bcx://launch"
    open val loadingIconSize = 32
// Deep link url
    var launchLink: String? = null
    var deeplinkParams: String? = null
    var deeplinkValue: String? = null
    /**
     * Null until attribution resolves; then true for non-organic now or before, and false for
     * organic or a failed SDK start.
     */
    internal val afStateFlow = MutableStateFlow<Boolean?>(null)
    val appScope = CoroutineScope(Dispatchers.Unconfined)

//#Deprecated
    @Deprecated("使用默认的pushId，不再使用用户系统登陆")
    val pushIdFlow = MutableStateFlow<String?>(null)

    private val _url = MutableStateFlow<String?>(null)
    /**
     * A new collector first gets the latest value, which is null before any updateUrl call.
     */
    val url = _url.asSharedFlow()
    val afState = afStateFlow.asSharedFlow()


    private val activityLifecycleCallback = object :
        ActivityLifecycleCallbacksAdapter() {
        // The data URI of the most recently created activity that has one overwrites launchLink.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activity.intent?.data?.let {
                val link = it.toString()
                Logger.d("deeplink: $link")
                launchLink = link
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        DurationTool.start()
        // SDK setup runs off the main thread; preInit and callback registration below do not wait
        // for it.
        CoroutineScope(Dispatchers.IO).launch {
            AppsFlyerLib.getInstance().apply {
                setDebugLog(conf.debug)
                // Deep-link resolution waits at most 8000 ms.
                setDeepLinkTimeout(8000)
                init(
                    conf.afKey,
                    AFListener(this@AFApp) { organic ->
                        updateOrganic(this@AFApp, conf, organic)
                    }, this@AFApp
                )
                subscribeForDeepLink {
                    // A non-empty media source marks the install non-organic; an empty one is
                    // still recorded and forwarded.
                    it.deepLink?.mediaSource?.let { source ->
                        if (source.isNotEmpty()) {
                            updateOrganic(this@AFApp, conf = conf, organic = false)
                        }
                        deeplinkParams = it.deepLink.toString()
                        onMediaSource(source)
                    }

                    // Any status but FOUND is logged as cb_deep_link_no; a FOUND result with an
                    // empty value is stored but not logged.
                    if (it.status == DeepLinkResult.Status.FOUND) {
                        val value = it.deepLink?.getStringValue("deep_link_value")
                        Logger.d("deep link value:$value")
                        deeplinkValue = value
                        if (!value.isNullOrEmpty()) {
                            AppLogEvent.logWithoutFirebase(this@AFApp, "cb_deep_link_yes", mapOf(
                                "media_source" to it.deepLink?.mediaSource,
                                "campaign" to it.deepLink?.campaign,
                            ))
                        }
                    } else {
                        AppLogEvent.logWithoutFirebase(this@AFApp, "cb_deep_link_no", mapOf(
                        ))
                    }
                }
                registerSessionReadyListener {
                    start(object : AppsFlyerRequestListener {
                        override fun onSuccess() {
                            Logger.d("af start success")
                        }

                        // Collectors see this false the same as an organic verdict.
                        override fun onError(p0: Int, p1: String) {
                            Logger.d("af start error : $p0,  $p1")
                            appScope.launch {
                                afStateFlow.emit(false)
                            }
                        }
                    })
                }
            }
            Event.GoogleEvent.initFromSP(this@AFApp)
        }
        WebviewFactory.preInit(this)
        registerActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    open fun onUid(uid: String) {}

    fun updateUrl(url: String) {
        appScope.launch {
            _url.emit(url)
        }
    }

    /**
     * A stored flag of 1 means non-organic was seen before; it is written once, and the emitted
     * value is !organic || stored. For example, stored 0 with organic true emits false, stored 0
     * with organic false writes 1 and emits true, and stored 1 with organic true still emits true.
     */
    private fun updateOrganic(context: Context, conf: Conf, organic: Boolean) {
        val currentLocalOrganic =
            context
                .getSharedPreferences(conf.afSPName, Context.MODE_PRIVATE)
                .getInt(conf.afStatusKey, 0) == 1
        if (!currentLocalOrganic && !organic) {
            context.getSharedPreferences(conf.afSPName, Context.MODE_PRIVATE).edit()
                .putInt(conf.afStatusKey, 1).apply()
        }
        appScope.launch {
            val ok = !organic || currentLocalOrganic
            afStateFlow.emit(ok)
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities =
            activeNetwork?.let { connectivityManager.getNetworkCapabilities(activeNetwork) }
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Null values are dropped, so {"a":1,"b":null} is stored as {"a":1}, and a null map stores {}.
     */
    fun saveAttrs(data: Map<String, Any?>?) {
        val attrs = JSONObject().apply {
            data?.forEach { (key, value) ->
                value?.let {
                    put(key, it)
                }
            }
        }.toString()
        saveAfAttrs(SP_KEY_CONVERSATION, attrs)
        // Only a String media_source reaches onMediaSource, which ignores null.
        onMediaSource(data?.get("media_source") as? String)
    }


    private fun onMediaSource(mediaSource: String?) {
        if (mediaSource != null) {
            Event.GoogleEvent.onAfInitialized(this, mediaSource)
        }
    }

    /**
     * Shares the preferences file used for the organic flag.
     */
    private fun saveAfAttrs(key: String, json: String) {
        getSharedPreferences(conf.afSPName, MODE_PRIVATE).edit().putString(key, json).apply()
    }

    companion object {
        const val SP_KEY_CONVERSATION = "_af_conv_"
    }
}
