/*
 * Holds process-wide hooks for the web layer: a message handler that returns a reply, a back-press
 * handler and a page-load listener, each kept in a single field so registering replaces the
 * previous one. The lambda overloads only wrap the function in the matching interface, and the
 * message and back handlers can be cleared by their unregister calls. Event logging parses an
 * optional JSON message into plain Maps and Lists before handing it to AppLogEvent, and one
 * variant reports the outcome to the page by calling a named JavaScript function.
 */
package com.valdaro.ext.v2

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.appsflyer.share.attribution.AppsFlyerRequestListener
import com.valdaro.ext.AppLogEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object PreMessageHandler {
    interface OnMessageListener {
        /**
         * @return reply
         */
        fun onMessage(context: Context, key: String, message: String): String
    }

    /**
     * Null means no message handler is installed.
     */
    internal var preMessageHandler: OnMessageListener? = null

    fun registerPreMessageHandler(onMessageListener: OnMessageListener) {
        preMessageHandler = onMessageListener
    }

    fun registerPreMessageHandler(action: (Context, String, String) -> String) {
        registerPreMessageHandler(object : OnMessageListener {
            override fun onMessage(context: Context, key: String, message: String): String {
                return action(context, key, message)
            }
        })
    }

    interface OnBackPressHandler {
        /**
         * @return true handled and consumed; false, not handled.
         */
        fun onBackPress(url: String): Boolean
    }

    internal var onBackPressHandler: OnBackPressHandler? = null

    fun registerOnBackHandler(onBackPressHandler: OnBackPressHandler) {
        this.onBackPressHandler = onBackPressHandler
    }

    fun registerOnBackHandler(action: (String) -> Boolean) {
        registerOnBackHandler(object : OnBackPressHandler {
            override fun onBackPress(url: String): Boolean {
                return action(url)
            }
        })
    }

    fun unregisterPreMessageHandler() {
        preMessageHandler = null
    }

    fun unregisterOnBackHandler() {
        onBackPressHandler = null
    }

    /**
     * A null message or the literal "undefined" logs the event without parameters; any other text
     * must be a JSON object, since JSONObject throws on anything else and the exception reaches
     * the caller.
     */
    fun logEvent(context: Context, key: String, message: String?) {
        Log.d("Event", "$key,$message")
        var parsedParams: Map<String, Any?>? = null
        message?.takeIf { "undefined" != it }?.trim()?.let { parsed ->
            parsedParams = parseJson(JSONObject(parsed))
        }
        AppLogEvent.log(context, key, parsedParams)
    }

    /**
     * Parses like the simpler overload; the listener's result is reported to the page as
     * callbackMethodName(msgId, code, ""), with code 0 on success and errorCode on failure, e.g.
     * error 40 for message "m1" with callback cb runs cb("m1", 40, "").
     */
    fun logEvent(
        context: Context, key: String, message: String?,
        scope: CoroutineScope, webview: WebView, msgId: String,
        callbackMethodName: String
    ) {
        var parsedParams: Map<String, Any?>? = null
        message?.takeIf { "undefined" != it }?.trim()?.let { parsed ->
            parsedParams = parseJson(JSONObject(parsed))
        }
        AppLogEvent.log(
            context, key, parsedParams,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    // Switched to the main dispatcher because WebView methods must be called on
                    // the UI thread; an empty callback name means the page asked for no reply.
                    scope.launch(Dispatchers.Main) {
                        if (callbackMethodName.isEmpty()
                        ) return@launch
                        webview.evaluateJavascript(
                            "javascript:${callbackMethodName}(\"$msgId\", 0, \"\");"
                        ) {
                        }
                    }
                }

                override fun onError(errorCode: Int, errorDesc: String) {
                    scope.launch(Dispatchers.Main) {
                        if (callbackMethodName.isEmpty()
                        ) {
                            return@launch
                        }
                        webview.evaluateJavascript(
                            "javascript:${callbackMethodName}(\"$msgId\", $errorCode, \"\");"
                        ) {
                        }
                    }
                }
            }
        )
    }

    /**
     * Recursively turns nested JSONObject and JSONArray values into Maps and Lists; other values,
     * including JSONObject.NULL, are kept as they are.
     */
    private fun parseJson(jsonObject: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject[key]
            map[key] = parseValue(value!!)
        }
        return map
    }

    private fun parseJsonArray(jsonArray: JSONArray): List<Any> {
        val list = mutableListOf<Any>()
        // 0..<length covers every index exactly once, so an empty array gives an empty list.
        for (i in 0..<jsonArray.length()) {
            val value = jsonArray[i]
            list.add(parseValue(value!!))
        }
        return list
    }

    private fun parseValue(value: Any): Any {
        return when (value) {
            is JSONObject -> {
                parseJson(value)
            }

            is JSONArray -> {
                parseJsonArray(value)
            }

            else -> {
                value
            }
        }
    }

    internal var webviewClientListener: WebviewClientListener? = null

    interface WebviewClientListener {
        fun onPageStarted(url: String)
        fun onPageFinished(url: String)
    }

    fun registerWebviewClientListener(listener: WebviewClientListener) {
        webviewClientListener = listener
    }

    /**
     * Calls are dropped silently when no listener is registered.
     */
    fun onPageStarted(url: String) {
        webviewClientListener?.onPageStarted(url)
    }

    fun onPageFinished(url: String) {
        webviewClientListener?.onPageFinished(url)
    }
}
