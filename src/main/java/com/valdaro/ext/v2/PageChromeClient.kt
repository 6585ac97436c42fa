/*
 * Implements the Chrome-client side of a WebView hosted by the fragment in clientProxy. New
 * windows opened by a user gesture either load plain http(s) anchors in place or become a
 * ContentPage shown in that fragment's activity, with resultMsg handed to WebviewFactory. Web
 * permission requests are turned into Android runtime permissions, asked through PermissionX, and
 * only resources whose permissions are held are granted back. File choosers store the page's
 * callback and launch an activity-result intent whose result is fed back to it.
 */
package com.valdaro.ext.v2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.valdaro.ext.Logger
import com.valdaro.ext.widgets.ClientProxy
import com.permissionx.guolindev.PermissionX

class PageChromeClient(
    private val clientProxy: ClientProxy
) : WebChromeClient() {

    /**
     * Set by onShowFileChooser before launching and read by intentLauncher's result handler; only
     * one pending chooser is tracked, so a newer request replaces the older callback.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered while the client is constructed, since AndroidX requires
     * registerForActivityResult before the fragment starts; only the single data Uri of an OK
     * result is delivered, and a cancelled result or one without data sends null.
     */
    private val intentLauncher = clientProxy.fragment
        .registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                var results: Array<Uri>? = null
                it.data?.data?.let { uri -> results = arrayOf(uri) }
                filePathCallback?.onReceiveValue(results)
            } else {
                Logger.e("INVALID INTENT RESULT")
                filePathCallback?.onReceiveValue(null)
            }
        }

    override fun onCreateWindow(
        view: WebView?, isDialog: Boolean,
        isUserGesture: Boolean, resultMsg: Message?
    ): Boolean {
        if (!isUserGesture) {
            return false
        }
        view?.run {
            // plain http(s) links are loaded in the current view
            if (hitTestResult.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                hitTestResult.extra?.let { url ->
                    if (url.startsWith("http")) {
                        loadUrl(url)
                        return false
                    }
                }
            }
            // The child page gets the current page's url and a tag numbered by the existing
            // fragment count, e.g. two fragments give "child:2"; returning true commits to
            // completing resultMsg, which is left with WebviewFactory.
            clientProxy.fragment.activity?.supportFragmentManager?.let {
                val count = it.fragments.size
                val page = ContentPage.instance(
                    null, showDrawer = true,
                    baseUrl = url
                )
                WebviewFactory.setPendingResultMessage(resultMsg)
                page.show(it, "child:$count")
                return true
            }
            return false
        }
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (null == request || null == request.resources) return
        val requestedResources = request.resources
        Log.d("Permission", "Web permission request: ${requestedResources.joinToString(",")}")
        // 建立映射
        val resourceToPermissions = LinkedHashMap<String, List<String>>()
        // Each requested resource is mapped to the runtime permissions it needs, protected media
        // to none; a single unrecognised resource denies the whole request at once.
        for (r in requestedResources) {
            when (r) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    resourceToPermissions[r] = listOf(
                        Manifest.permission.CAMERA
                    )

                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    resourceToPermissions[r] = listOf(
                        Manifest.permission.RECORD_AUDIO
                    )

                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID ->
                    resourceToPermissions[r] = emptyList()

                PermissionRequest.RESOURCE_MIDI_SYSEX ->
                    resourceToPermissions[r] = listOf(
                        "android.permission.midi"
                    )

                else -> {
                    Log.w("Permission", "unknown permissions: $r")
                    request.deny()
                    return
                }
            }
        }
        // Example: video and audio capture give CAMERA and RECORD_AUDIO; a request for protected
        // media alone gives an empty list and is granted without asking.
        val allManifestPermissions =
            resourceToPermissions.values.flatten().distinct()
        if (allManifestPermissions.isEmpty()) {
            request.grant(requestedResources)
            return
        }
        val context = clientProxy.fragment.context ?: run {
            request.deny()
            return
        }
        // Only permissions not already held are asked for; if all are held, the resources are
        // granted immediately.
        val needRequest = allManifestPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needRequest.isEmpty()) {
            request.grant(requestedResources)
            return
        }
        // 触发权限请求
        PermissionX.init(clientProxy.fragment)
            .permissions(needRequest)
            .request { allGranted, _, _ ->
                if (allGranted) {
                    // 所有权限授予
                    request.grant(requestedResources)
                    Log.d("Permission", "all permission granted")
                } else {
                    // 根据实际授予结果组装可返回给 WebView 的资源
                    val grantedResources = requestedResources.filter { webRes ->
                        val perms = resourceToPermissions[webRes].orEmpty()
                        if (perms.isEmpty()) {
                            // 不需要权限 直接授予
                            true
                        } else {
                            // State is re-read from the system rather than from PermissionX's
                            // lists, so permissions held before this request count too; e.g. video
                            // plus audio with only CAMERA allowed grants video capture alone.
                            perms.all { p ->
                                ContextCompat.checkSelfPermission(
                                    context,
                                    p
                                ) == PackageManager.PERMISSION_GRANTED
                            }
                        }
                    }.toTypedArray()
                    if (grantedResources.isNotEmpty()) {
                        request.grant(grantedResources)
                        Log.d("Permission", "part granted: ${grantedResources.joinToString()}")
                    } else {
                        request.deny()
                        Log.d("Permission", "all denied")
                    }
                }
            }
    }

    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        try {
            // The callback is stored first so the launcher's result handler can answer it.
            this.filePathCallback = filePathCallback
            try {
                // createIntent honours the page's accept types; the image-only GET_CONTENT intent
                // is used only when no params were passed.
                fileChooserParams?.run {
                    intentLauncher.launch(createIntent())
                    return true
                }
                val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                intentLauncher.launch(fileIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                filePathCallback?.onReceiveValue(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        clientProxy.onProgressChange(newProgress)
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        clientProxy.onCloseWindow(window)
    }
}
