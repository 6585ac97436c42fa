/*
 * Runs the example activity under Robolectric and waits up to ten seconds for the first non-null
 * attribution state. It then prints that state and the URL the page's WebView last loaded.
 */
package com.valdaro.example

import android.os.Looper
import com.valdaro.ext.v2.ContentPage
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example app and its activity under Robolectric and prints what came of it:
 * mvn -B -ntp test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Drains the main looper so work posted during setup runs before the page is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val app = activity.application as ExampleApp
        // True prints non-organic and false prints organic; a timeout fails the run.
        val nonOrganic = runBlocking { withTimeout(10_000) { app.afState.filterNotNull().first() } }
        val page = activity.supportFragmentManager.findFragmentByTag(ExampleActivity.PAGE_TAG) as ContentPage
        println("attribution: " + if (nonOrganic) "non-organic" else "organic")
        println("page loaded: " + shadowOf(page.webView).lastLoadedUrl)
    }
}
