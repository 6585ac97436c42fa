/*
 * Handles WebView download requests by choosing between two save paths. onDownloadStart sends http
 * and https URLs to the system DownloadManager, which saves into the public Downloads folder and
 * notifies on completion. It sends blob: and data:image URLs to onBlob, which runs a script in the
 * page to fetch the data and read it as a data URL. The script hands that string back through the
 * BlobHandler registered in init, which decodes it and writes the bytes to Downloads itself.
 */
package com.valdaro.ext.widgets

import android.app.DownloadManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class WebViewDownloadListener(val context: Context,private val webView: WebView) : DownloadListener {

    companion object {
        /**
         * Must match the global the injected script calls (_and_bi_blobCallback.onBlobData).
         * Renaming one without the other makes blob downloads do nothing.
         */
        const val BLOB_HANDLER_NAME = "_and_bi_blobCallback"
    }

    init {
        // Registered at construction so the handler exists before any blob script runs. WebView
        // only exposes newly added interfaces to a page after it next loads.
        webView.addJavascriptInterface(BlobHandler(context), BLOB_HANDLER_NAME)
    }


    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (url == null) {
            return
        }
        // The scheme is lowercased, so BLOB: or HTTPS: match too. Data URLs are matched by a
        // case-sensitive prefix instead, so only image data URLs take the blob path, and others
        // such as data:text are only logged.
        val scheme = Uri.parse(url)?.scheme?.lowercase()
        if(scheme == "blob"){
            onBlob(url, userAgent, contentDisposition, mimetype, contentLength)
        }else if(scheme == "http" || scheme == "https"){
            onHttp(url, userAgent, contentDisposition, mimetype, contentLength)
        }else if(url.startsWith("data:image")){
            onBlob(url, userAgent, contentDisposition, mimetype, contentLength)
        }else{
            Log.e("DListener",  "Unknown request:$url")
        }
    }


    /**
     * 处理 HTTP 下载,使用 Android 系统 DownloadManager
     */
    private fun onHttp(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading...")
        // Title and file name come from the same guess. For example, a URL ending in /report.pdf
        // with no Content-Disposition gives report.pdf.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, contentDisposition, mimetype)
        )
        //start Download
        try {
            // Enqueue errors are only printed, so the user sees no message and nothing is
            // downloaded.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 处理 Blob / data URL 下载
     * 1. 通过 JavaScript 注入获取 Blob 数据
     * 2. 使用 FileReader 转换为 Base64
     * 3. 通过 JavascriptInterface 回调 Android 层
     */
    private fun onBlob(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // 参数以 JSON 字符串字面量写入脚本,避免引号等字符破坏或注入脚本
        val js = """
            (function n(url){
                fetch(url,{
                    headers:{
                        "Content-Type":${JSONObject.quote(mimetype.toString())},
                        "User-Agent":${JSONObject.quote(userAgent.toString())},
                    }
                })
                .then(res=>res.blob())
                .then(blob=>{
                    const reader = new FileReader();
                    reader.onloadend = function(){
                        console.log("result","reader.result");
                        _and_bi_blobCallback.onBlobData(reader.result);
                    }
                    reader.readAsDataURL(blob);
                })
        })(${JSONObject.quote(url)})
        """.trimIndent()
        // The evaluation result is ignored because the script's work finishes later, in
        // FileReader.onloadend, which delivers the data to onBlobData. A null mimetype or
        // userAgent is sent in the fetch headers as the text "null", produced by toString.
        webView.evaluateJavascript(js) { result ->

        }
    }

    /**
     * Exposed to the page, so onBlobData runs on a WebView bridge thread with whatever string the
     * script passes.
     */
    private class BlobHandler(val context: Context) {
        @JavascriptInterface
        fun onBlobData(dataUrl: String) {
            try {
                // 解析 data URL 中的 mime 类型
                val split = dataUrl.split(",")
                // Example: "data:image/png;base64,iVBOR..." splits into "data:image/png;base64"
                // and the payload, and the header yields "image/png". A string without a comma or
                // colon throws here, and the catch below leaves nothing saved.
                val mimeStr = split[0].split(":")[1].split(";")[0]
                // 解析 Base64 数据
                val imageBytes = Base64.decode(split[1], Base64.DEFAULT)

                // 保存到下载目录
                val imageFileName = "download_" + System.currentTimeMillis() + "." + getFileExtension(mimeStr)
                // Files are named download_<current millis>.<ext>, for example
                // download_<millis>.png, in the public Downloads folder.
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val imageFile = File(imagesDir, imageFileName)
                FileOutputStream(imageFile).use { fos ->
                    fos.write(imageBytes)
                    // The scan request is made after flush but inside use, so it runs before the
                    // stream is closed.
                    fos.flush()

                    // 通知系统媒体库更新
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(imageFile.absolutePath),
                        null,
                        null
                    )
                }

                // 显示提示
                Toast.makeText(context, "saved to " + imageFile.absolutePath, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Only PNG and JPEG get a real extension; any other type, including null, is saved as
         * .bin.
         */
        private fun getFileExtension(mimeType: String?): String {
            return when (mimeType?.lowercase()) {
                "image/png" -> "png"
                "image/jpeg" -> "jpg"
                else -> "bin"
            }
        }
    }

}
