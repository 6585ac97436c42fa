/*
 * Robolectric tests of the WebView upgrade prompt and of the page that the example activity opens.
 * Each prompt test sets the shadow WebView package version before it starts the page. The page
 * test then drives the shadow WebView's chrome client, its web view client and the page dialog's
 * back key directly. PreMessageHandler's back handler is registered through a static call, so
 * tearDown clears it after every test, even one that fails before its own unregister.
 */
package com.valdaro.ext

import android.app.Dialog
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import com.valdaro.example.ExampleActivity
import com.valdaro.ext.v2.PageChromeClient
import com.valdaro.ext.v2.PreMessageHandler
import com.valdaro.ext.widgets.WebViewDownloadListener
import happy.newyear.lib.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** The WebView upgrade prompt and the web page. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @After
    fun tearDown() {
        PreMessageHandler.unregisterOnBackHandler()
    }

    /** Starts the example with the given WebView version; the upgrade prompt it shows, if any. */
    private fun promptFor(version: String): Pair<ExampleActivity, Dialog?> {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = version
        })
        val activity = startPage().first
        // Shown dialogs pile up over the whole test, and the page itself is a dialog. So the
        // prompt is the last dialog that is still showing and holds the checkbox, and a prompt
        // dismissed earlier in the same test is not found again.
        return activity to ShadowDialog.getShownDialogs()
            .lastOrNull { it.isShowing && it.findViewById<View>(R.id.lib_webview_cb) != null }
    }

    @Test
    fun `an old WebView is logged and prompted to upgrade in the market`() {
        val (activity, dialog) = promptFor("110.0.5481.154")
        // afEvents() gives the logged events as pairs of name and values, and the last wv_version
        // entry must carry the raw version string as "v".
        assertEquals("wv_version" to mapOf("v" to "110.0.5481.154"), afEvents().last { it.first == "wv_version" })
        dialog!!.findViewById<View>(R.id.lib_btn_webview_positive)!!.performClick()
        assertEquals("market://details?id=com.google.android.webview",
            shadowOf(activity).nextStartedActivity.data.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `no prompt for a current or unparsable version, nor once the box was ticked`() {
        assertNull(promptFor("120.0.1").second)
        assertNull(promptFor("beta").second)
        val dialog = promptFor("99.0").second!!
        // Ticking the box before pressing negative must last past this dialog: the later start
        // with the same old version 99.0 then shows no prompt.
        dialog.findViewById<CheckBox>(R.id.lib_webview_cb)!!.isChecked = true
        dialog.findViewById<View>(R.id.lib_btn_webview_negative)!!.performClick()
        assertFalse(dialog.isShowing)
        assertNull(promptFor("99.0").second)
    }

    @Test
    fun `the page loads its url, shows progress, reports page loads and goes back`() {
        val (_, page, web) = startPage()
        val shadow = shadowOf(web)
        assertEquals(ExampleActivity.HOME, shadow.lastLoadedUrl)
        assertTrue(shadow.webChromeClient is PageChromeClient)
        assertTrue(shadow.downloadListener is WebViewDownloadListener)

        val progress = page.requireView().findViewById<ProgressBar>(R.id.lib_page_progress)!!
        // Progress below 100 shows the bar with that value, here 40, and reaching 100 hides it.
        shadow.webChromeClient.onProgressChanged(web, 40)
        assertEquals(40 to View.VISIBLE, progress.progress to progress.visibility)
        shadow.webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)

        val loads = mutableListOf<String>()
        PreMessageHandler.registerWebviewClientListener(object : PreMessageHandler.WebviewClientListener {
            override fun onPageStarted(url: String) { loads += "started $url" }
            override fun onPageFinished(url: String) { loads += "finished $url" }
        })
        shadow.webViewClient.onPageStarted(web, ExampleActivity.HOME, null)
        shadow.webViewClient.onPageFinished(web, ExampleActivity.HOME)
        assertEquals(listOf("started ${ExampleActivity.HOME}", "finished ${ExampleActivity.HOME}"), loads)

        val asked = mutableListOf<String>()
        PreMessageHandler.registerOnBackHandler { url -> asked += url; true }
        // The handler returns true, so it takes the back press, and it must be asked with the
        // WebView's current URL.
        page.requireDialog().onBackPressed()
        assertEquals(listOf(web.url), asked)
        PreMessageHandler.unregisterOnBackHandler()

        // When the WebView can go back, a back press steps its history once and keeps the page;
        // when it cannot, the press closes the page.
        shadow.setCanGoBack(true)
        page.requireDialog().onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(page.isAdded)
        shadow.setCanGoBack(false)
        page.requireDialog().onBackPressed()
        // idle() runs the main looper so that the fragment removal finishes before isAdded is
        // read.
        idle()
        assertFalse(page.isAdded)
    }
}
