/*
 * Shared Robolectric helpers for the library tests. They drain the main looper, wait for the
 * example app to settle, start the example activity with its page, and copy the events AppsFlyer
 * and Firebase recorded.
 */
package com.valdaro.ext

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.valdaro.example.ExampleActivity
import com.valdaro.example.ExampleApp
import com.valdaro.ext.v2.ContentPage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the tasks queued on the main looper, including fragment transactions and posted callbacks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The example app once AppsFlyer has started and its first (organic) result is saved. */
fun startedApp(): ExampleApp = (RuntimeEnvironment.getApplication() as ExampleApp).also { app ->
    val sp = app.getSharedPreferences(app.conf.afSPName, 0)
    // Blocks up to ten seconds for a non-null state, then polls every 5 ms until the conversion
    // data appears in preferences.
    runBlocking {
        withTimeout(10_000) {
            app.afState.filterNotNull().first()
            while (sp.getString(AFApp.SP_KEY_CONVERSATION, null) == null) delay(5)
        }
    }
}

/** The example activity with the page it shows. */
fun startPage(intent: Intent? = null): Triple<ExampleActivity, ContentPage, WebView> {
    startedApp()
    val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
    idle()
    val page = activity.supportFragmentManager.findFragmentByTag(ExampleActivity.PAGE_TAG) as ContentPage
    // The WebView exists once idle has run the show transaction and onCreateView.
    return Triple(activity, page, page.webView!!)
}

/** Names of the events AppsFlyer and Firebase were given, in order. */
fun afEvents() = AppsFlyerLib.getInstance().events.let { synchronized(it) { it.toList() } }
/**
 * Copied under the list's own lock, so an event added meanwhile cannot change the list while it is
 * read.
 */
fun firebaseEvents() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events
    .let { synchronized(it) { it.toList() } }
