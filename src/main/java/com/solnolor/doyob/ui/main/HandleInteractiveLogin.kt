package com.solnolor.doyob.ui.main

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// ---------------------------------------------------------------------------
// handleInteractiveLogin
//
// Muestra el selector de cuentas de Google.
// El usuario ve las cuentas disponibles y elige con cuál autenticarse.
//
// GetCredentialCancellationException indica que el usuario cerró el selector
// sin elegir cuenta — esto es un caso esperado, no un error real.
//
// Respuesta:
//   - Éxito:    { "error":"", "correo":CORREO, "nombre":NOMBRE, "token":TOKEN, "fnrvars":FNRVARS }
//   - Usuario cancela: { "error":B64, "cancelado":true, "fnrvars":FNRVARS }
//   - Otro error:  { "error":B64, "fnrvars":FNRVARS }
// ---------------------------------------------------------------------------
internal suspend fun handleInteractiveLogin(
    credentialManager: CredentialManager,
    context: Context,
    request: GetCredentialRequest,
    fnrvars: String,
    model: PageViewModel,
    objeto: Int,
    fnretorno: String
) {
    // Every path, failures included, ends in exactly one mandapatras call with fnretorno. An
    // "error" value of "" means success, and any other value is a Base64 message.
    try {
        // 1. getCredential con el contexto del usuario → abre el selector de cuentas
        val result = credentialManager.getCredential(context, request)
        val credential = result.credential

        // 2. Sólo se acepta el tipo TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // Any exception from createFrom or the fields below that is not a
            // GetCredentialException falls to the last catch and gets the generic reply.
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val correo = googleCredential.id        // email principal — clave de identidad
            val token  = googleCredential.idToken    // tokenId firmado por Google
            // Double quotes are escaped so the name stays inside its JSON string: Ana "Lu" becomes
            // Ana \"Lu\". A missing display name gives "".
            val nombre = googleCredential.displayName?.replace("\"", "\\\"") ?: ""
            Log.d("AUTH_GOOGLE", "Login interactivo exitoso: $correo ($nombre)")
            // fnrvars goes in raw, without quotes, so the caller must pass a complete JSON value
            // (object, number or quoted string).
            val devolver = "{ \"error\":\"\", \"correo\":\"$correo\", \"nombre\":\"$nombre\", " +
                    "\"token\":\"$token\", \"fnrvars\":$fnrvars }"
            model.mandapatras(objeto, fnretorno, devolver)
        } else {
            // Tipo de credencial no reconocido
            val b64 = Base64.encodeToString("Tipo de credencial no soportado".toByteArray(), Base64.NO_WRAP)
            model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\":$fnrvars }")
        }
    } catch (e: GetCredentialCancellationException) {
        // El usuario cerró el selector sin elegir — no es un error real
        Log.w("AUTH_GOOGLE", "El usuario canceló la selección de cuenta")
        // This catch must stay above the GetCredentialException one. The cancellation exception is
        // a subclass and would otherwise be taken by that branch. "cancelado":true appears only in
        // this reply.
        val b64 = Base64.encodeToString("Selección cancelada por el usuario".toByteArray(), Base64.NO_WRAP)
        model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"cancelado\":true, \"fnrvars\":$fnrvars }")
    } catch (e: GetCredentialException) {
        Log.e("AUTH_GOOGLE", "Error en CredentialManager: ${e.message}", e)
        // When e.message is null, the template inserts the text "null".
        val b64 = Base64.encodeToString("Error al obtener credenciales: ${e.message}".toByteArray(), Base64.NO_WRAP)
        model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\":$fnrvars }")
    } catch (e: Exception) {
        Log.e("AUTH_GOOGLE", "Error inesperado en login interactivo", e)
        val b64 = Base64.encodeToString("Error inesperado en login interactivo: ${e.message}".toByteArray(), Base64.NO_WRAP)
        model.mandapatras(objeto, fnretorno, "{ \"error\":\"$b64\", \"fnrvars\":$fnrvars }")
    }
}
