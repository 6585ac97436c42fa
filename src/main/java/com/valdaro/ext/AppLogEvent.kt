/*
 * Sends each event to both Event.GoogleEvent and Event.Normal, with variants that skip
 * Event.GoogleEvent or attach an AppsFlyer request listener to the Normal path.
 */
package com.valdaro.ext

import android.content.Context

import com.appsflyer.share.attribution.AppsFlyerRequestListener

object AppLogEvent:Event {
    override fun log(context: Context, name: String, params: Map<String, Any?>?) {
        Event.GoogleEvent.log(context, name, params)
        Event.Normal.log(context, name, params)
    }

    fun logWithoutFirebase(context: Context, name: String, params: Map<String, Any?>?) {
        Event.Normal.log(context, name, params)
    }


    fun log(
        context: Context,
        name: String,
        params: Map<String, Any?>?,
        afRequestListener: AppsFlyerRequestListener
    ) {
        Event.GoogleEvent.log(context, name, params)
        // A new NormalWithListener is built per call, so the listener applies to this event only.
        Event.NormalWithListener(afRequestListener).log(context, name, params)
    }

}
