// Stand-in for Firebase Analytics (an analytics service that this machine can't reach): it keeps
// the events and user properties it is given in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events += name to params }
    }

    fun setUserProperty(name: String, value: String?) {
        synchronized(userProperties) { userProperties[name] = value }
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
