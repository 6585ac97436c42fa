/*
 * Checks what the example app does as AppsFlyer reports attribution and deep links. It covers the
 * saved conversion data, the attribution state flow, the deep link values, and the events logged
 * to both analytics backends. The tests call the conversion and deep link listeners registered on
 * the AppsFlyer instance directly.
 */
package com.valdaro.ext

import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.appsflyer.share.deeplink.DeepLink
import com.appsflyer.share.deeplink.DeepLinkResult
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App start: attribution, deep links, events, url. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * startedApp blocks until the state is set and the first conversion data is saved, so each
     * test begins from a settled app.
     */
    private val app = startedApp()
    private val af = AppsFlyerLib.getInstance()
    private val firebase = FirebaseAnalytics.getInstance(app)

    /**
     * Feeds a conversion map straight into the registered listener. The unchecked cast only
     * changes the value type, so null values such as campaign reach the code as they are.
     */
    @Suppress("UNCHECKED_CAST")
    private fun convert(vararg data: Pair<String, Any?>) =
        af.conversionListener!!.onConversionDataSuccess(mutableMapOf(*data) as MutableMap<String, Any>)

    /**
     * Fails the test through the double-bang if the state is still null.
     */
    private fun afState() = runBlocking { app.afState.first() }!!

    @Test
    fun `a non-organic first launch is saved, logged and sticks`() {
        // The saved start is organic, so the state begins false.
        assertFalse(afState())
        convert("af_status" to "Non-organic", "is_first_launch" to true, "af_dp" to "bcx://dp",
            "deep_link_value" to "value", "media_source" to "ads", "campaign" to null)
        assertTrue(afState())
        // Conversion data is saved as JSON under AFApp.SP_KEY_CONVERSATION, and a key whose value
        // was null is not kept.
        val saved = JSONObject(app.getSharedPreferences(app.conf.afSPName, 0).getString(AFApp.SP_KEY_CONVERSATION, null)!!)
        assertEquals("ads", saved.getString("media_source"))
        assertFalse(saved.has("campaign"))
        // af_dp wins over deep_link_value when both are present.
        assertEquals("bcx://dp", app.deeplinkValue)
        assertEquals("af_first_open", firebaseEvents().last().first)
        assertEquals(listOf("af_first_open", "ad_deep_link_yes"), afEvents().takeLast(2).map { it.first })
        assertEquals("ads", firebase.userProperties["media_source"])

        // Once non-organic, the state is not reset by a later organic result.
        convert("af_status" to "Organic")
        assertTrue(afState())
    }

    @Test
    fun `first launch falls back to deep_link_value, and logs no deep link without one`() {
        convert("af_status" to "Non-organic", "is_first_launch" to true, "deep_link_value" to "value")
        assertEquals("value", app.deeplinkValue)
        // Without af_dp or deep_link_value, the earlier value stays and ad_deep_link_no is logged.
        convert("af_status" to "Non-organic", "is_first_launch" to true)
        assertEquals("ad_deep_link_no", afEvents().last().first)
        assertEquals("value", app.deeplinkValue)
    }

    @Test
    fun `a failed conversion logs af_init_fail and leaves the state`() {
        af.conversionListener!!.onConversionDataFail("timeout")
        assertEquals("af_init_fail", afEvents().last().first)
        assertEquals("af_init_fail", firebaseEvents().last().first)
        assertFalse(afState())
    }

    @Test
    fun `deep links set the params and value, and a media source makes it non-organic`() {
        val click = JSONObject().put("media_source", "ads").put("campaign", "c1").put("deep_link_value", "bcx://v")
        // A found deep link carries its click JSON, and its media source makes the state
        // non-organic here.
        af.deepLinkListener!!(DeepLinkResult(DeepLink(click), DeepLinkResult.Status.FOUND))
        assertEquals(click.toString(), app.deeplinkParams)
        assertEquals("bcx://v", app.deeplinkValue)
        // The event params take media_source and campaign from the click, but not deep_link_value.
        assertEquals("cb_deep_link_yes" to mapOf("media_source" to "ads", "campaign" to "c1"), afEvents().last())
        assertTrue(afState())

        af.deepLinkListener!!(DeepLinkResult(null, DeepLinkResult.Status.NOT_FOUND))
        assertEquals("cb_deep_link_no", afEvents().last().first)

        // The data of a VIEW intent becomes launchLink.
        startPage(Intent(Intent.ACTION_VIEW, Uri.parse("bcx://launch?page=2")))
        assertEquals("bcx://launch?page=2", app.launchLink)
    }

    @Test
    fun `events go to Firebase and AppsFlyer, or AppsFlyer only, and answer a listener`() {
        AppLogEvent.log(app, "both", mapOf("n" to 1))
        assertEquals(1, firebaseEvents().last { it.first == "both" }.second!!.getInt("n"))
        assertEquals("both" to mapOf("n" to 1), afEvents().last())

        AppLogEvent.logWithoutFirebase(app, "af_only", null)
        assertEquals("af_only", afEvents().last().first)
        assertTrue(firebaseEvents().none { it.first == "af_only" })

        var answered = false
        // The listener is checked right after the call with no idling, so it must be answered
        // synchronously here.
        AppLogEvent.log(app, "listened", null, object : AppsFlyerRequestListener {
            override fun onSuccess() { answered = true }
            override fun onError(errorCode: Int, errorDesc: String) {}
        })
        assertTrue(answered)
        assertEquals("listened", firebaseEvents().last().first)
    }

    @Test
    fun `the media source is kept and set again at the next start`() {
        Event.GoogleEvent.onAfInitialized(app, "ads")
        // Cleared so that only initFromSP can put the stored source back.
        firebase.userProperties.clear()
        Event.GoogleEvent.initFromSP(app)
        assertEquals("ads", firebase.userProperties["media_source"])
    }

    @Test
    fun `updateUrl emits on url`() {
        // first() reads the value updateUrl just set.
        app.updateUrl("https://example.com/next")
        assertEquals("https://example.com/next", runBlocking { app.url.first() })
    }
}
