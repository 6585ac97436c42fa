/*
 * Sends named events with optional parameters through one interface to Firebase Analytics, or to
 * AppsFlyer with or without a request listener. The Firebase object also stores the AppsFlyer
 * media source in its own shared preferences and sets it as a user property. Because of that,
 * initFromSP can set the source again on a later start, before any new attribution arrives.
 */
package com.valdaro.ext

import android.content.Context
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.google.firebase.analytics.FirebaseAnalytics

interface Event {
    fun log(context: Context, name: String, params: Map<String, Any?>?)

    /**
     * Firebase Analytics. The AppsFlyer media source is kept as a user property, and stored so the
     * next start sets it again.
     */
    object GoogleEvent : Event {
        private const val SP_NAME = "_lib_event_"
        private const val KEY_MEDIA_SOURCE = "media_source"

        override fun log(context: Context, name: String, params: Map<String, Any?>?) {
            // Each map entry becomes a bundle entry through bundleOf, which throws for a value
            // type a Bundle cannot hold. A null map logs the event with a null bundle.
            FirebaseAnalytics.getInstance(context)
                .logEvent(name, params?.let { bundleOf(*it.toList().toTypedArray()) })
        }

        fun onAfInitialized(context: Context, mediaSource: String) {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit {
                putString(KEY_MEDIA_SOURCE, mediaSource)
            }
            FirebaseAnalytics.getInstance(context).setUserProperty(KEY_MEDIA_SOURCE, mediaSource)
        }

        fun initFromSP(context: Context) {
            // Nothing is set when no source was ever stored.
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MEDIA_SOURCE, null)?.let {
                    FirebaseAnalytics.getInstance(context).setUserProperty(KEY_MEDIA_SOURCE, it)
                }
        }
    }

    /**
     * AppsFlyer in-app events.
     */
    object Normal : Event {
        override fun log(context: Context, name: String, params: Map<String, Any?>?) {
            AppsFlyerLib.getInstance().logEvent(context, name, params)
        }
    }

    class NormalWithListener(private val listener: AppsFlyerRequestListener) : Event {
        override fun log(context: Context, name: String, params: Map<String, Any?>?) {
            // The listener hears whether AppsFlyer accepted or failed the request.
            AppsFlyerLib.getInstance().logEvent(context, name, params, listener)
        }
    }
}
