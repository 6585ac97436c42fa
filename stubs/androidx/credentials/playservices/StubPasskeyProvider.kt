// Stand-in for a passkey provider (a sign-in service, as credentials-play-services-auth would
// bring). CredentialManager finds it through the <meta-data> of a <service> in the manifest. It
// keeps the passkeys that create makes, per relying party, and answers get with them; it signs
// nothing.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executor

class StubPasskeyProvider(private val context: Context) : CredentialProvider {

    /**
     * This stub always gives true, while the Play services provider reports availability only when
     * Google Play services is usable on the device.
     */
    override fun isAvailableOnDevice() = true

    /**
     * cancellationSignal is never checked here, so a cancelled request still completes.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        if (request !is CreatePublicKeyCredentialRequest) {
            executor.execute { callback.onError(CreateCredentialUnsupportedException("passkeys only")) }
            return
        }
        val options = JSONObject(request.requestJson)
        val id = base64Url(UUID.randomUUID().toString().toByteArray())
        val userId = options.getJSONObject("user").getString("id")
        synchronized(passkeys) {
            passkeys.getOrPut(options.getJSONObject("rp").getString("id")) { mutableListOf() } += id to userId
        }
        // The stub's response holds only id, rawId, type and clientDataJSON. A real passkey
        // response also carries authenticator data and an attestation or a signature.
        val response = credentialJson(id, "webauthn.create", options.getString("challenge"))
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(response.toString())) }
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val options = option?.let { JSONObject(it.requestJson) }
        val passkey = options?.let { synchronized(passkeys) { passkeys[it.optString("rpId")]?.lastOrNull() } }
        if (options == null || passkey == null) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val response = credentialJson(passkey.first, "webauthn.get", options.getString("challenge"))
        response.getJSONObject("response").put("userHandle", passkey.second)
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(response.toString()))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        synchronized(passkeys) { passkeys.clear() }
        executor.execute { callback.onResult(null) }
    }

    private fun credentialJson(id: String, type: String, challenge: String): JSONObject {
        val clientData = JSONObject().put("type", type).put("challenge", challenge)
            .put("origin", "android:apk:${context.packageName}")
        return JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", base64Url(clientData.toString().toByteArray())))
    }

    private fun base64Url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /**
         * Relying party id to its passkeys, each a credential id and a user handle.
         */
        private val passkeys = mutableMapOf<String, MutableList<Pair<String, String>>>()
    }
}
