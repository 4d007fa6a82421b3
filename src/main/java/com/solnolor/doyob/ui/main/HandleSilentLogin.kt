package com.solnolor.doyob.ui.main

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// ---------------------------------------------------------------------------
// handleSilentLogin
//
// Verifica si la cuenta esperada sigue disponible en este dispositivo.
//
// Parámetros nuevos además de los de handleInteractiveLogin:
//   - correo: email esperado (debe coincidir exactamente con el "id" retornado)
//
// Respuesta:
//   - Éxito:           { "error":"", "correo":CORREO, "fnrvars":FNRVARS }
//   - Discrepancia:    { "error":B64, "fnrvars":FNRVARS }   ← correo esperado ≠ correo devuelto
//   - Cuenta ausente:  { "error":B64, "fnrvars":FNRVARS }   ← fallo de CredentialManager
//   - Otro error:      { "error":B64, "fnrvars":FNRVARS }
// ---------------------------------------------------------------------------
internal suspend fun handleSilentLogin(
    credentialManager: CredentialManager,
    context: Context,
    request: GetCredentialRequest,
    correo: String,
    model: PageViewModel,
    objeto: Int,
    fnretorno: String,
    fnrvars: String
) {
    // The reply contract is the same as in handleInteractiveLogin, but success carries only
    // "correo", with no token or name.
    try {
        // 1. getCredential; si no hay cuenta disponible → lanza GetCredentialException
        val result = credentialManager.getCredential(context, request)
        val credential = result.credential

        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // This is compared with ==, an exact and case-sensitive match, so the same address
            // with different letter case counts as a discrepancy.
            val correoActivo = googleCredential.id  // email de la cuenta devuelta
            googleCredential.idToken // tokenId firmado por Google
            // 2. Comparar el correo devuelto con el esperado
            if (correoActivo == correo) {
                Log.d("AUTH_SILENT", "Verificación silenciosa exitosa para: $correoActivo")
                model.mandapatras(objeto, fnretorno, "{ \"error\":\"\", \"correo\": \"$correoActivo\", \"fnrvars\": $fnrvars }")
            } else {
                // La cuenta devuelta es diferente a la esperada
                Log.d("AUTH_SILENT", "VDiscrepancia de cuentas. Esperada: $correo Encontrada: $correoActivo")
                // The mismatch message carries both the expected and the returned address back to
                // the caller.
                val b64 = Base64.encodeToString(
                    "Discrepancia de cuentas. Esperada: $correo Encontrada: $correoActivo".toByteArray(),
                    Base64.NO_WRAP
                )
                model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\": $fnrvars }")
            }
        } else {
            val b64 = Base64.encodeToString("Tipo de credencial no soportado".toByteArray(), Base64.NO_WRAP)
            model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\": $fnrvars }")
        }
    } catch (e: GetCredentialException) {
        // No se pudo obtener la credencial de la cuenta
        Log.w("AUTH_SILENT", "Fallo silencioso o cuenta inexistente: ${e.message}")
        // Missing accounts, cancellations and every other CredentialManager failure share this one
        // reply shape. Only the decoded text tells them apart.
        val b64 = Base64.encodeToString("Fallo silencioso o cuenta inexistente: ${e.message}".toByteArray(), Base64.NO_WRAP)
        model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\": $fnrvars }")
    } catch (e: Exception) {
        Log.e("AUTH_SILENT", "Error inesperado en login silencioso", e)
        // Unlike the interactive path, the exception message is left out here.
        val b64 = Base64.encodeToString("Error inesperado en login silencioso".toByteArray(), Base64.NO_WRAP)
        model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\": $fnrvars }")
    }
}
