package com.valdaro.ext.v2

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Message
import android.webkit.WebView

object WebviewFactory {
    private var preloaded: WebView? = null
    private var pendingResultMessage: Message? = null

    /**
     * Makes a WebView ahead of the first page, on a context that the page then swaps for its own.
     */
    fun preInit(context: Context) {
        preloaded = create(context.applicationContext)
    }

    /**
     * Keeps the message of a new window until the page that takes it gets its WebView.
     */
    fun setPendingResultMessage(resultMsg: Message?) {
        pendingResultMessage = resultMsg
    }

    /**
     * The WebView that [preInit] made, the first time; a new one after that.
     */
    fun obtain(context: Context): WebView {
        val webView = preloaded ?: return create(context)
        preloaded = null
        (webView.context as MutableContextWrapper).baseContext = context
        return webView
    }

    /**
     * Hands [webView] to the window that is waiting for one. False when none is.
     */
    fun takePendingWindow(webView: WebView): Boolean {
        val msg = pendingResultMessage ?: return false
        pendingResultMessage = null
        (msg.obj as WebView.WebViewTransport).webView = webView
        msg.sendToTarget()
        return true
    }

    private fun create(context: Context) = WebView(MutableContextWrapper(context)).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
    }
}
