// Stand-in (tests only): Robolectric shadow of the platform credential service, which never answers
// under Robolectric. It has no Google account and answers "no credential", unless a test calls
// cuenta(); then it answers that account as a Google ID token credential. Registered in
// src/test/resources/robolectric.properties.
package com.solnolor.doyob

import android.app.Application
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?,
                                executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val c = cuenta?.takeIf { it.first === RuntimeEnvironment.getApplication() }?.second
        executor.execute {
            if (c == null) callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"))
            else callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, c.data)))
        }
    }

    companion object {
        // Robolectric calls no @Resetter of a shadow named in robolectric.properties: the account is
        // kept with the test's Application, which Robolectric makes anew for each test.
        private var cuenta: Pair<Application, GoogleIdTokenCredential>? = null

        /** Gives the stand-in one Google account for the running test only. */
        @JvmStatic
        fun cuenta(correo: String, nombre: String, token: String) {
            cuenta = RuntimeEnvironment.getApplication() to
                GoogleIdTokenCredential.Builder().setId(correo).setDisplayName(nombre).setIdToken(token).build()
        }
    }
}
