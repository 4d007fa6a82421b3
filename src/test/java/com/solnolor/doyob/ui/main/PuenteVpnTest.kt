/*
 * Robolectric tests that drive the SER-VPN command through the Puente base class, using a shared
 * EquipoVpn whose shadow builder is registered in @Config. The first test runs connect (C), status
 * (E) and stop (D) in order and checks the status after each step, plus the intent sent to
 * RuteadorVpnService. The second test has the user refuse VPN consent.
 */
package com.solnolor.doyob.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.solnolor.doyob.EquipoVpn
import com.solnolor.doyob.service.RuteadorVpnService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** SER-VPN C / D / E from a module page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EquipoVpn.Builder::class])
class PuenteVpnTest : Puente() {
    private val dis = EquipoVpn()

    @Before
    fun ubicacion() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * JUnit runs this after every test, even one that fails.
     */
    @After
    fun apaga() = dis.apaga()

    private fun conecta() = dis.unirse {
        // C gives no immediate reply, so pide returns null and the answer is read afterwards with
        // respuesta().
        assertNull(pide(cmd("SER-VPN", "accion" to "C", "ssid" to "RedPag", "clave" to "clave1234")))
    }

    @Test
    fun conectaEstadoYDetiene() {
        ShadowVpnService.setPrepareResult(null)   // the user consented before
        conecta()
        val r = respuesta() as JSONObject
        assertEquals("", r.getString("error")); assertEquals("conectado", r.getJSONObject("fnrvars").getString("status"))
        // The service intent carries the ssid sent in the C command.
        assertEquals("RedPag", dis.alServicio().getStringExtra(RuteadorVpnService.EXTRA_SSID))

        var e = obj(cmd("SER-VPN", "accion" to "E")).getJSONObject("fnrvars")
        assertEquals("conectado", e.getString("status")); assertEquals("RedPag", e.getString("ssid"))
        assertEquals("detenido", obj(cmd("SER-VPN", "accion" to "D")).getJSONObject("fnrvars").getString("status"))
        assertTrue(dis.pedidosWifi().isEmpty())   // D releases the Wi-Fi that C joined
        assertEquals(RuteadorVpnService.ACTION_DISCONNECT, dis.alServicio().action)
        e = obj(cmd("SER-VPN", "accion" to "E")).getJSONObject("fnrvars")
        assertEquals("detenido", e.getString("status")); assertEquals(false, e.getBoolean("activo"))
    }

    @Test
    fun consentimientoNegado() {
        // A non-null prepare result means consent is still needed, so C starts that intent for a
        // result.
        ShadowVpnService.setPrepareResult(Intent("consentimiento"))
        conecta()
        // Answering the started consent activity with RESULT_CANCELED is what yields the
        // "denegado" status.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val r = respuesta() as JSONObject
        // The error is compared only after passing through b64.
        assertEquals("denegado", r.getString("status")); assertEquals("Permiso de VPN denegado por el usuario", b64(r.getString("error")))
    }
}
