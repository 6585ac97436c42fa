/*
 * Checks how the page's WebView clients answer requests from web content: new windows, web
 * permissions, the file chooser and downloads. Each test drives the chrome client, the download
 * listener or a JavaScript interface through Robolectric shadows. It then drains the main looper
 * so fragment transactions and posted callbacks finish before the assertions.
 */
package com.valdaro.ext

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import com.valdaro.ext.v2.ContentPage
import com.valdaro.ext.widgets.WebViewDownloadListener
import happy.newyear.lib.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** What the page's WebView asks for: new windows, web permissions, file chooser, downloads. */
@RunWith(RobolectricTestRunner::class)
class PageWindowTest {
    private val started = startPage()
    private val activity = started.first
    private val web = started.third
    private val chrome = shadowOf(web).webChromeClient

    @Test
    fun `a new window opens in a child page and window close closes it`() {
        val transport = web.WebViewTransport()
        var sent = false
        // The handler records that the transport was sent back to the WebView.
        val msg = Message.obtain(Handler(Looper.getMainLooper()) { sent = true; true }, 0, transport)
        // Without a user gesture, no window is created and false is returned.
        assertFalse(chrome.onCreateWindow(web, false, false, msg))

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/a"))
        // A user gesture on a link loads the link in the same WebView and still returns false.
        assertFalse(chrome.onCreateWindow(web, false, true, msg))
        assertEquals("https://example.com/a", shadowOf(web).lastLoadedUrl)

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // With no link under the touch, a child page takes the window: it is shown as child:1 and
        // its WebView goes into the transport.
        assertTrue(chrome.onCreateWindow(web, false, true, msg))
        idle()
        val child = activity.supportFragmentManager.findFragmentByTag("child:1") as ContentPage
        val childWeb = child.webView!!
        assertSame(childWeb, transport.webView)
        assertTrue(sent)
        assertEquals(View.VISIBLE, child.requireView().findViewById<View>(R.id.lib_page_drawer)!!.visibility)

        // Closing the child's own WebView dismisses only that page.
        shadowOf(childWeb).webChromeClient.onCloseWindow(childWeb)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("child:1"))
    }

    /**
     * A PermissionRequest that records what it was granted or whether it was denied.
     */
    private class Request(vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://example.com/")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** Asks for [resources] from a new page and answers the runtime permission dialog granting [allow]. */
    private fun ask(vararg resources: String, allow: Set<String>): Request {
        // A new page per call keeps earlier permission dialogs apart from this one.
        val (activity, _, web) = startPage()
        val request = Request(*resources)
        shadowOf(web).webChromeClient.onPermissionRequest(request)
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        // Permissions are granted on the application as well as reported in the result.
        shadowOf(activity.application).grantPermissions(*allow.toTypedArray())
        // Answers each asked permission by whether it is in allow, using the request code the
        // activity asked with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map {
                if (it in allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }.toIntArray())
        idle()
        return request
    }

    @Test
    fun `the camera is asked for and granted to the page`() {
        val request = ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, allow = setOf(Manifest.permission.CAMERA))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
    }

    @Test
    fun `web permissions are part granted, none granted, protected media granted, unknown denied`() {
        // Video capture with the camera refused is denied as a whole.
        assertTrue(ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, allow = emptySet()).denied)
        // With audio allowed and the camera refused, only the audio resource is granted.
        val part = ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            allow = setOf(Manifest.permission.RECORD_AUDIO))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), part.granted)

        val media = Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        // Protected media is granted with no runtime dialog, so no idling or answer is needed.
        chrome.onPermissionRequest(media)
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), media.granted)
        // One unknown resource denies the whole request, even with protected media in it.
        val unknown = Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, "android.webkit.resource.UNKNOWN")
        chrome.onPermissionRequest(unknown)
        assertTrue(unknown.denied)
        assertNull(unknown.granted)
    }

    /** Opens the file chooser and answers it with [resultCode] and [data]. */
    private fun choose(resultCode: Int, data: Intent?): Array<Uri>? {
        // Starts as an empty array, so a null result differs from a callback that never ran.
        var chosen: Array<Uri>? = arrayOf()
        chrome.onShowFileChooser(web, ValueCallback { chosen = it }, null)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The result goes back through the activity to the chooser callback the page's client
        // registered.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
        return chosen
    }

    @Test
    fun `the chosen file reaches the page, a cancel hands it null`() {
        val uri = Uri.parse("content://media/picture/1")
        assertArrayEquals(arrayOf(uri), choose(Activity.RESULT_OK, Intent().setData(uri)))
        assertNull(choose(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun `downloads go from http to DownloadManager, blob and data urls saved, the rest dropped`() {
        val listener = shadowOf(web).downloadListener
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        listener.onDownloadStart("https://example.com/files/report.pdf", "UA", null, "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
        // With no content disposition, the title is the file name at the end of the URL.
        assertEquals("report.pdf", shadowOf(downloads.getRequest(0)).title)

        listener.onDownloadStart("blob:https://example.com/1234", "UA", null, "image/png", 10)
        // A blob URL is read by script in the page, which fetches it and hands the data to the
        // blob handler interface.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fetch(url"))
        val handler = shadowOf(web).getJavascriptInterface(WebViewDownloadListener.BLOB_HANDLER_NAME)
        // The handler's class is not visible here, so onBlobData is called by reflection.
        val onBlobData = handler.javaClass.getMethod("onBlobData", String::class.java).apply { isAccessible = true }
        onBlobData.invoke(handler, "data:image/png;base64,iVBORw0K")
        // A data URL with no payload after the comma saves nothing, so only the png file exists.
        onBlobData.invoke(handler, "data:image/jpeg;base64")
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!
        assertEquals(listOf("png"), saved.map { it.extension })
        assertArrayEquals(android.util.Base64.decode("iVBORw0K", 0), saved[0].readBytes())

        // An ftp URL is neither http, blob nor data, so no request is added.
        listener.onDownloadStart("ftp://example.com/file.bin", "UA", null, "application/octet-stream", 10)
        assertEquals(1, downloads.requestCount)
    }
}
