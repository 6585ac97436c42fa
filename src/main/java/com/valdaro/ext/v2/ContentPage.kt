package com.valdaro.ext.v2

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.valdaro.ext.widgets.ClientProxy
import com.valdaro.ext.widgets.PasskeyBridge
import com.valdaro.ext.widgets.WebViewDownloadListener
import com.valdaro.ext.widgets.WindowMessageListener
import happy.newyear.lib.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * A full screen web page. Its WebView comes from [WebviewFactory]; a page that takes a new window
 * loads nothing of its own.
 */
class ContentPage : DialogFragment(), ClientProxy {
    override val fragment: Fragment get() = this

    // Built with the page: the client registers for an activity result, which must happen before
    // the fragment is created.
    private val chromeClient = PageChromeClient(this)
    private val scope = MainScope()
    private var progressBar: ProgressBar? = null

    var webView: WebView? = null
        private set

    /**
     * The page's messages: the registered pre-message handler answers first, else the message is
     * logged as an event and the page's callback gets the result.
     */
    private val messageListener = object : WindowMessageListener {
        @JavascriptInterface
        override fun onMessage(key: String, message: String, msgId: String, callbackMethodName: String): String? {
            PreMessageHandler.preMessageHandler?.onMessage(requireContext(), key, message)?.let { return it }
            PreMessageHandler.logEvent(
                requireContext(), key, message, scope, webView!!, msgId, callbackMethodName
            )
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val root = inflater.inflate(R.layout.lib_content_page, container, false)
        root.findViewById<View>(R.id.lib_page_drawer)?.isVisible = args.getBoolean(ARG_SHOW_DRAWER)
        root.findViewById<View>(R.id.lib_page_close)?.setOnClickListener { dismiss() }
        progressBar = root.findViewById(R.id.lib_page_progress)
        val web = WebviewFactory.obtain(requireActivity())
        webView = web
        root.findViewById<FrameLayout>(R.id.lib_page_container)?.addView(web)
        web.webChromeClient = chromeClient
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                PreMessageHandler.onPageStarted(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                PasskeyBridge.inject(view)
                PreMessageHandler.onPageFinished(url)
            }
        }
        web.setDownloadListener(WebViewDownloadListener(requireContext(), web))
        web.addJavascriptInterface(PasskeyBridge(requireActivity()), PasskeyBridge.NAME)
        web.addJavascriptInterface(messageListener, MESSAGE_NAME)
        if (!WebviewFactory.takePendingWindow(web)) {
            (args.getString(ARG_URL) ?: args.getString(ARG_BASE_URL))?.let { web.loadUrl(it) }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireDialog() as ComponentDialog).onBackPressedDispatcher.addCallback(viewLifecycleOwner) { onBack() }
    }

    /**
     * The registered back handler first, then the WebView's history, then the page closes.
     */
    private fun onBack() {
        val web = webView ?: return dismiss()
        if (PreMessageHandler.onBackPressHandler?.onBackPress(web.url.orEmpty()) == true) return
        if (web.canGoBack()) web.goBack() else dismiss()
    }

    override fun onProgressChange(progress: Int) {
        progressBar?.run {
            this.progress = progress
            isVisible = progress < 100
        }
    }

    override fun onCloseWindow(window: WebView?) {
        if (window != null && window == webView) dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        progressBar = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The JS interface of the page's messages.
         */
        const val MESSAGE_NAME = "__AndroidMessage"
        private const val ARG_URL = "url"
        private const val ARG_SHOW_DRAWER = "showDrawer"
        private const val ARG_BASE_URL = "baseUrl"

        /**
         * @param showDrawer shows a bar with a close control above the page
         * @param baseUrl the opener's address, loaded when there is neither [url] nor a new window
         */
        fun instance(url: String?, showDrawer: Boolean = false, baseUrl: String? = null) =
            ContentPage().apply {
                arguments = bundleOf(ARG_URL to url, ARG_SHOW_DRAWER to showDrawer, ARG_BASE_URL to baseUrl)
            }
    }
}
