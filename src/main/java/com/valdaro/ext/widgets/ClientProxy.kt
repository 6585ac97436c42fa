package com.valdaro.ext.widgets

import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * The page that a WebChromeClient works for.
 */
interface ClientProxy {
    val fragment: Fragment

    fun onProgressChange(progress: Int)

    fun onCloseWindow(window: WebView?)
}
