/*
 * Checks the two JavaScript interfaces ContentPage adds to its WebView. The passkey bridge creates
 * and reads credentials. The message listener either returns a registered pre-handler's reply or
 * logs the message as an event and answers the page's callback. The pre-handler is unregistered
 * after every test so it never reaches the next one.
 */
package com.valdaro.ext

import com.valdaro.example.ExampleActivity
import com.valdaro.ext.v2.ContentPage
import com.valdaro.ext.v2.PreMessageHandler
import com.valdaro.ext.widgets.PasskeyBridge
import com.valdaro.ext.widgets.WindowMessageListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The page's bridges: passkeys and page messages. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    /**
     * Built per test instance, so each test has its own activity and page.
     */
    private val web = startPage().third

    @After
    fun tearDown() {
        // PreMessageHandler is a shared object, so a handler left registered would answer the next
        // test's messages first.
        PreMessageHandler.unregisterPreMessageHandler()
    }

    @Test
    fun `the page creates a passkey and signs in with it`() {
        // As on a device without the framework's credential service: the manifest's provider answers.
        ShadowServiceManager.setServiceAvailability("credential", false)
        // onPageFinished makes the page inject the passkey script, which shows up as the last
        // loaded javascript: URL.
        shadowOf(web).webViewClient.onPageFinished(web, ExampleActivity.HOME)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:window._AndroidPasskey = {"))
        val bridge = shadowOf(web).getJavascriptInterface(PasskeyBridge.NAME) as PasskeyBridge

        val created = JSONObject(bridge.createPasskey(
            """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"dXNlcg","name":"user"},"challenge":"Y2hh",""" +
                """"pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""))
        // Code 0 is success, and data.id is the new credential's id, which signing in must return
        // again.
        assertEquals(0, created.getInt("code"))
        val id = created.getJSONObject("data").getString("id")

        val signedIn = JSONObject(bridge.getPasskey("""{"rpId":"example.com","challenge":"bm9uY2U"}"""))
        assertEquals(0, signedIn.getInt("code"))
        assertEquals(id, signedIn.getJSONObject("data").getString("id"))
    }

    @Test
    fun `no passkey gives -2 and a request that is not JSON a negative code`() {
        ShadowServiceManager.setServiceAvailability("credential", false)
        val bridge = shadowOf(web).getJavascriptInterface(PasskeyBridge.NAME) as PasskeyBridge
        val none = JSONObject(bridge.getPasskey("""{"rpId":"nobody.example.org","challenge":"bm9uY2U"}"""))
        assertEquals(-2, none.getInt("code"))
        assertTrue(none.isNull("data"))
        // For a request that is not JSON, only the sign of the code is checked.
        assertTrue(JSONObject(bridge.createPasskey("not json")).getInt("code") < 0)
    }

    /**
     * Calls the listener as the page would, with message id 7 and reply function onReply by
     * default.
     */
    private fun message(key: String, message: String, msgId: String = "7", callback: String = "onReply") =
        (shadowOf(web).getJavascriptInterface(ContentPage.MESSAGE_NAME) as WindowMessageListener)
            .onMessage(key, message, msgId, callback)

    @Test
    fun `a page message is logged as an event and the page's callback answered`() {
        assertNull(message("purchase", """{"value":9.5,"items":["a"]}"""))
        assertEquals("purchase" to mapOf("value" to 9.5, "items" to listOf("a")), afEvents().last())
        assertEquals("purchase", firebaseEvents().last().first)
        // The reply is posted to the main looper, so the looper is drained before the reply is
        // read: id 7, code 0 and empty data.
        idle()
        assertEquals("javascript:onReply(\"7\", 0, \"\");", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun `the pre-handler's reply comes first, and undefined gives no params`() {
        PreMessageHandler.registerPreMessageHandler { _, key, message -> "$key:$message" }
        assertEquals("token:{}", message("token", "{}"))
        assertTrue(afEvents().none { it.first == "token" })

        PreMessageHandler.unregisterPreMessageHandler()
        // The text undefined logs the event with null params instead of failing to parse.
        assertNull(message("opened", "undefined"))
        assertEquals("opened" to null, afEvents().last())
    }
}
