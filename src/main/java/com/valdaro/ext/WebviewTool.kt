/*
 * Checks the installed WebView provider's major version against a minimum and, when it is older,
 * logs the version and shows a dialog offering to open the store page for that provider package.
 * The dialog's negative button can save a flag in private preferences that makes every later
 * checkUpdate call return at once, so the prompt stays suppressed while that flag is stored.
 */
package com.valdaro.ext

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import androidx.core.content.edit
import androidx.webkit.WebViewCompat
import com.valdaro.ext.widgets.AButton
import happy.newyear.lib.R

object WebviewTool {
    private const val SP_CONFIG = "_lib_webview_upg_"
    private const val SP_KEY = "show"

    /**
     * Example: versionName "119.0.6045.193" splits to major 119, which is below the default 120,
     * so the event is logged and the dialog is shown; a null or non-numeric versionName yields
     * null and nothing happens.
     */
    fun checkUpdate(activity: Activity, minRequired: Int = 120) {
        val sp = activity.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE)
        val show = sp.getBoolean(SP_KEY, true)
        if (!show) {
            return
        }
        // Null when no WebView provider is available, in which case there is nothing to compare.
        val pkg = WebViewCompat.getCurrentWebViewPackage(activity)
        if (null == pkg) {
            return
        }
        // major version of the installed WebView, null if it can't be parsed
        val majorVersion = runCatching {
            pkg.versionName?.split(".")?.get(0)?.toInt()
        }.getOrNull()
        if (null != majorVersion && majorVersion < minRequired) {
            AppLogEvent.logWithoutFirebase(
                activity, "wv_version",
                mapOf(
                    "v" to pkg.versionName
                )
            )
            showDialog(activity, pkg.packageName)
        }
    }

    private fun showDialog(context: Context, pkg: String) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.lib_webview_upgrade)
        dialog.findViewById<View>(R.id.lib_btn_webview_positive)?.run {
            setOnClickListener {
                goToMarket(context, pkg)
                dialog.dismiss()
            }
        }
        dialog.findViewById<View>(R.id.lib_btn_webview_negative)?.run {
            background = AButton.createRoundedGradientRipple(
                Color.parseColor("#3A4142"),
                Color.parseColor("#3A4142"),
                diyRip = 0x67FFFFFF,
                diyRadius = context.resources.displayMetrics.density * 8
            )
            setOnClickListener {
                // The opt-out is written only when the dialog is left through this button with the
                // box ticked; the positive button never writes it.
                dialog.findViewById<CheckBox>(R.id.lib_webview_cb)?.let { cb ->
                    if (cb.isChecked) {
                        val sp = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE)
                        sp.edit {
                            putBoolean(SP_KEY, false)
                        }
                    }
                }
                dialog.dismiss()
            }
        }
        // Clearing the window background leaves only the layout's own drawing visible; width is
        // that fraction of the screen width, e.g. 1080 px gives 994 px after truncation.
        dialog.window?.run {
            setBackgroundDrawable(null)
            val width = context.resources.displayMetrics.run {
                widthPixels.times(0.9203980099502488)
            }.toInt()
            attributes.width = width
        }
        dialog.show()
    }

    private fun goToMarket(context: Context, pkg: String) {
        val uri = Uri.parse("market://details?id=$pkg")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // Starting the intent throws when no app handles market links; the exception is printed
        // and the dialog still closes.
        try {
            context.startActivity(goToMarket)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
