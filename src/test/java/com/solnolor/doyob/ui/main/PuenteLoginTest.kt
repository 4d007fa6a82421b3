/*
 * Runs both login commands, first with no account and then with an account registered through
 * ShadowCredentialManager.cuenta, and checks each answer field by field.
 */
package com.solnolor.doyob.ui.main

import com.solnolor.doyob.ShadowCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LOGIN-GOOGLE and LOGIN-GOOGLE-VALIDA against the credential service's stand-in. */
@RunWith(RobolectricTestRunner::class)
class PuenteLoginTest : Puente() {
    @Test
    fun loginGoogle() {
        val sin = obj(cmd("LOGIN-GOOGLE"), 5000)
        // With no account, the error carries the credential failure text and fnrvars still comes
        // back.
        assertEquals("Error al obtener credenciales: No credentials available", b64(sin.getString("error")))
        assertEquals(1, sin.getJSONObject("fnrvars").getInt("k"))
        ShadowCredentialManager.cuenta("ana@x.com", "Ana", "tk1")
        val r = obj(cmd("LOGIN-GOOGLE"), 5000)
        // After cuenta, the answer holds an empty error followed by the registered correo, nombre
        // and token.
        assertEquals(listOf("", "ana@x.com", "Ana", "tk1"), listOf("error", "correo", "nombre", "token").map(r::getString))
    }

    @Test
    fun loginGoogleValida() {
        ShadowCredentialManager.cuenta("ana@x.com", "Ana", "tk1")
        assertEquals("ana@x.com", obj(cmd("LOGIN-GOOGLE-VALIDA", "correo" to "ana@x.com"), 5000).getString("correo"))
        // A correo other than the registered account gives an error that starts with Discrepancia
        // de cuentas.
        val r = obj(cmd("LOGIN-GOOGLE-VALIDA", "correo" to "eva@x.com"), 5000)
        assertTrue(b64(r.getString("error")).startsWith("Discrepancia de cuentas"))
    }
}
