/*
 * Lets page script run the Android Credential Manager passkey flows through a JavaScript bridge
 * and get Promises back. inject writes a window._AndroidPasskey wrapper whose methods call the
 * native getPasskey and createPasskey on the object at window.__AndroidPasskey, parse the JSON
 * string they return, and resolve with data when code is 0 or reject with msg otherwise. Each
 * native method blocks its calling thread until Credential Manager answers. It then folds success
 * or any failure into the same code/msg/data envelope built by responseBody.
 */
package com.valdaro.ext.widgets

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * WebView Passkey 桥接。
 *
 * 注入到 H5 的 JS 接口:
 * - `window._AndroidPasskey.getPasskey(requestJson)` -> data(authenticationResponseJson)
 * - `window._AndroidPasskey.createPasskey(requestJson)` -> data(registrationResponseJson)
 *
 * 成功:`{"code":0,"msg":null,"data":{ ... }}`
 * 失败:`{"code":负数,"msg":"...","data":null}`
 */
class PasskeyBridge(val context: Context) {

    companion object {
        /**
         * The wrapper reaches the native object by this name (window.__AndroidPasskey, two
         * underscores), so the bridge instance must be exposed to the page under exactly NAME. The
         * public wrapper uses a single underscore.
         */
        const val NAME = "__AndroidPasskey"

        /**
         * 注入 `window._AndroidPasskey` 代理对象,Promise 风格 resolve/reject。
         */
        fun inject(view: WebView) {
            // A throwing native call or an unparsable result also rejects, because the try/catch
            // turns thrown errors into reject(e). The code is compared with ==, so both 0 and "0"
            // resolve.
            val js = """
                window._AndroidPasskey = {
                    getPasskey: function(requestJson){
                        return new Promise((resolve, reject) => {
                            try{
                                let result = window.$NAME.getPasskey(requestJson);
                                result = JSON.parse(result);
                                console.log("result",JSON.stringify(result));
                                if(result && result.code == 0){
                                    resolve(result.data);
                                }else{
                                    reject(result.msg)
                                }
                            }catch(e){
                                reject(e);
                            }
                        });
                    },
                    createPasskey: function(requestJson){
                        return new Promise((resolve, reject) => {
                            try{
                                let result = window.$NAME.createPasskey(requestJson);
                                result = JSON.parse(result);
                                if(result && result.code == 0){
                                    resolve(result.data);
                                }else{
                                    reject(result.msg)
                                }
                            }catch(e){
                                reject(e);
                            }
                        });
                    }
                }
            """.trimIndent()
            // The wrapper lives on the current page's window, so a later navigation leaves a page
            // without it until inject runs again.
            view.loadUrl("javascript:$js")
        }
    }

    // ===============响应封装===============

    private fun responseBody(code: Int = 0, msg: String? = null, data: Any? = null): String {
        val obj = JSONObject()
        obj.put("code", code)
        // JSONObject.put with a null value drops the key, so JSONObject.NULL keeps "msg":null in
        // the output, as the documented success shape shows.
        obj.put("msg", msg ?: JSONObject.NULL)
        // An error body gets "data":null. Otherwise data is stored as given: a JSONObject nests as
        // an object and a String as a quoted string.
        if (data == null) obj.put("data", JSONObject.NULL) else obj.put("data", data)
        return obj.toString()
    }

    private fun errorBody(code: Int, msg: String): String {
        return responseBody(code = code, msg = msg)
    }

    /**
     * Example: raw {"id":"a"} returns a JSONObject, so the body reads "data":{"id":"a"}. Anything
     * that is not a JSON object, such as an array or malformed text, is returned unchanged and
     * ends up as a quoted string.
     */
    private fun jsonOrString(raw: String): Any {
        return try {
            // 用 JSONObject 包一下,保证 data 内部是 JSON 对象而不是转义字符串
            JSONObject(raw)
        } catch (_: Exception) {
            raw
        }
    }

    // ==================== JS 调用 =================
    @JavascriptInterface
    fun getPasskey(requestJson: String): String {
        Log.d(NAME, "get passkey: $requestJson")
        // runBlocking makes the JavaScript call wait on this thread until the credential flow
        // finishes, which is what lets the method hand back its result synchronously as a String.
        val result = runBlocking {
            // The specific catches must stay ahead of GetCredentialException, which they extend.
            // Codes are -1 cancel, -2 nothing stored, -4 request rejected, -5 other Credential
            // Manager errors and -99 any other exception.
            try {
                val credentialManager = CredentialManager.create(context)
                val option = GetPublicKeyCredentialOption(requestJson)
                val request = GetCredentialRequest(listOf(option))
                val response = credentialManager.getCredential(context, request)

                // Only a PublicKeyCredential carries an authentication response, so any other
                // credential type comes back as code -3 with its type in msg.
                when (val credential = response.credential) {
                    is PublicKeyCredential -> {
                        responseBody(
                            code = 0,
                            data = jsonOrString(credential.authenticationResponseJson)
                        )
                    }

                    else -> {
                        errorBody(-3, "unexpected credential type: ${credential.type}")
                    }
                }
            } catch (e: GetCredentialCancellationException) {
                Log.e(NAME, "user cancel")
                errorBody(-1, "user cancel")
            } catch (e: NoCredentialException) {
                Log.e(NAME, "no credential found")
                errorBody(-2, "no credential found")
            } catch (e: GetPublicKeyCredentialDomException) {
                Log.e(NAME, "dom exception: ${e.errorMessage}", e)
                // errorMessage is a nullable CharSequence, hence the toString with a fallback
                // text.
                errorBody(-4, e.errorMessage?.toString() ?: "request validation failed")
            } catch (e: GetCredentialException) {
                Log.e(NAME, "get credential exception: ${e.type}", e)
                // Falls back to the exception's type string when it has no message.
                errorBody(-5, e.errorMessage?.toString() ?: e.type)
            } catch (e: Exception) {
                Log.e(NAME, "get passkey failed", e)
                errorBody(-99, e.message ?: "unknown error")
            }
        }
        Log.d(NAME, "getPasskey result: $result")
        return result
    }

    @JavascriptInterface
    fun createPasskey(requestJson: String): String {
        Log.d(NAME, "create passkey: $requestJson")
        val result = runBlocking {
            // Mirrors getPasskey but has no DOM-specific branch. Every CreateCredentialException
            // other than cancellation becomes -5 with msg "type: message", which has an empty tail
            // when errorMessage is null.
            try {
                val credentialManager = CredentialManager.create(context)
                val request = CreatePublicKeyCredentialRequest(requestJson)
                val response: CreateCredentialResponse =
                    credentialManager.createCredential(context, request)

                // Only CreatePublicKeyCredentialResponse holds registrationResponseJson, so other
                // response types report -3.
                when (response) {
                    is CreatePublicKeyCredentialResponse -> {
                        responseBody(
                            code = 0,
                            data = jsonOrString(response.registrationResponseJson)
                        )
                    }
                    else -> errorBody(-3, "unexpected credential type: ${response.type}")
                }
            } catch (e: CreateCredentialCancellationException) {
                Log.e(NAME, "user cancel create")
                errorBody(-1, "user cancel")
            } catch (e: CreateCredentialException) {
                Log.e(NAME, "create credential exception: ${e.type}", e)
                errorBody(-5, "${e.type}: ${e.errorMessage ?: ""}")
            } catch (e: Exception) {
                Log.e(NAME, "create passkey failed", e)
                errorBody(-99, e.message ?: "unknown error")
            }
        }
        Log.d(NAME, "createPasskey result: $result")
        return result
    }
}
