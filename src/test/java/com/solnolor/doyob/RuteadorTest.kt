package com.solnolor.doyob

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IVpnManager
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.internal.net.VpnConfig
import com.solnolor.doyob.service.RuteadorVpnService
import com.solnolor.doyob.ui.main.Puente
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * V1-V3 of JOBS.md: RuteadorActivity, SER-VPN C/D/E from a page, the service's usage report and ticket
 * check. The device answers (Wi-Fi join, VPN consent, TUN) come through Robolectric's shadows; the TUN
 * is a file whose bytes the libruteador_core stand-in counts.
 */
@RunWith(RobolectricTestRunner::class)
class RuteadorTest : Puente() {
    private val tun = File.createTempFile("tun", ".bin")
    private var servicio: ServiceController<RuteadorVpnService>? = null

    /** The system's VPN manager answers establish() with the TUN file. */
    class Tun(private val f: File) {
        fun establishVpn(c: VpnConfig): ParcelFileDescriptor = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @Before
    fun tunel() = ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java,
        ReflectionHelpers.createDelegatingProxy(IVpnManager::class.java, Tun(tun)))

    @After
    fun apaga() { servicio?.destroy(); tun.delete() }

    /** [pedir] asks to join a Wi-Fi network; the system answers that request (false: the user cancels it). */
    private fun unirse(ok: Boolean = true, pedir: () -> Unit) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val antes = cm.networkCallbacks
        pedir(); idle()
        (cm.networkCallbacks - antes).filter { it.javaClass.name.contains("connectToWifi") }
            .also { assertEquals(1, it.size) }
            .forEach { if (ok) it.onAvailable(ShadowNetwork.newInstance(7)) else it.onUnavailable() }
        idle()
    }

    /** The last intent handed to RuteadorVpnService, run through the service (started once). */
    private fun alServicio(): Intent {
        val i = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RuteadorVpnService::class.java.name }
        servicio = (servicio ?: Robolectric.buildService(RuteadorVpnService::class.java).create()).withIntent(i).startCommand(0, 1)
        idle()
        return i
    }

    private fun textos(a: Activity): List<String> {
        fun vistas(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { vistas(g.getChildAt(it)) } } ?: emptySequence())
        fun nodos(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodos(it) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val raizC = vistas(a.window.decorView).filterIsInstance<ViewRootForTest>().first()
        return nodos(raizC.semanticsOwner.unmergedRootSemanticsNode).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    private fun ruteador() = Robolectric.buildActivity(RuteadorActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RuteadorActivity::class.java)).setup().get()

    @Test
    fun pantallaArrancaYDetiene() {
        ShadowVpnService.setPrepareResult(Intent("consentimiento"))
        val a = ruteador()
        assertTrue(textos(a).containsAll(listOf("Enrutador WiFi no Persistente", "Sin servicio activo")))
        unirse { a.initiateConnection("MiRed", "clave1234") }
        val pide = shadowOf(a).nextStartedActivityForResult
        assertEquals("consentimiento", pide.intent.action)
        shadowOf(a).receiveResult(pide.intent, Activity.RESULT_OK, null)
        val i = alServicio()
        assertEquals("MiRed", i.getStringExtra(RuteadorVpnService.EXTRA_SSID))
        assertTrue(RuteadorVpnService.isRunning); assertEquals("MiRed", RuteadorVpnService.currentSsid)
        assertTrue(a.isRouterRunning)
        assertTrue(textos(a).contains("Conexión activa con el SSID: MiRed"))

        a.stopRouter()
        assertEquals(RuteadorVpnService.ACTION_DISCONNECT, alServicio().action)
        assertFalse(RuteadorVpnService.isRunning); assertTrue(shadowOf(servicio!!.get()).isStoppedBySelf)
        assertTrue(textos(a).contains("Sin servicio activo"))
    }

    @Test
    fun errores() {
        // refused VPN consent from a page
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowVpnService.setPrepareResult(Intent("consentimiento"))
        unirse { assertNull(pide(cmd("SER-VPN", "accion" to "C", "ssid" to "RedPag", "clave" to "clave1234"))) }
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val r = respuesta() as JSONObject
        assertEquals("denegado", r.getString("status")); assertEquals("Permiso de VPN denegado por el usuario", b64(r.getString("error")))
        // the user cancels the Wi-Fi join on the screen, then refuses the VPN consent
        val a = ruteador()
        unirse(ok = false) { a.initiateConnection("MiRed", "clave1234") }
        assertEquals("El usuario canceló la conexión o no se encontró la red Wi-Fi.", ShadowToast.getTextOfLatestToast())
        unirse { a.initiateConnection("MiRed", "clave1234") }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permiso de VPN denegado", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isRouterRunning)
    }

    @Test
    fun serVpnDesdeLaPagina() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        unirse { assertNull(pide(cmd("SER-VPN", "accion" to "C", "ssid" to "RedPag", "clave" to "clave1234"))) }
        var r = respuesta() as JSONObject
        assertEquals("", r.getString("error"))
        assertEquals("conectado", r.getJSONObject("fnrvars").getString("status"))
        assertEquals("RedPag", alServicio().getStringExtra(RuteadorVpnService.EXTRA_SSID))

        r = obj(cmd("SER-VPN", "accion" to "E")).getJSONObject("fnrvars")
        assertEquals("conectado", r.getString("status")); assertEquals("RedPag", r.getString("ssid"))
        assertEquals("detenido", obj(cmd("SER-VPN", "accion" to "D")).getJSONObject("fnrvars").getString("status"))
        alServicio()
        assertEquals(false, obj(cmd("SER-VPN", "accion" to "E")).getJSONObject("fnrvars").getBoolean("activo"))
    }

    @Test
    fun reporteDeUsoYTicketVencido() {
        var recibido = ""
        var auth = ""
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/uso") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization") ?: ""
            recibido = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val r = """{"ticket_activo":false}""".toByteArray()
            ex.sendResponseHeaders(200, r.size.toLong()); ex.responseBody.use { it.write(r) }
        }
        srv.start()
        try {
            tun.writeBytes(ByteArray(60).also { it[0] = 0x45; it[9] = 17 })   // one IPv4/UDP packet
            app.startForegroundService(Intent(app, RuteadorVpnService::class.java).setAction(RuteadorVpnService.ACTION_CONNECT)
                .putExtra(RuteadorVpnService.EXTRA_SSID, "RedUso").putExtra(RuteadorVpnService.EXTRA_TICKET, "T1")
                .putExtra(RuteadorVpnService.EXTRA_EMAIL, "a@b.c").putExtra(RuteadorVpnService.EXTRA_BEARER, "BB")
                .putExtra(RuteadorVpnService.EXTRA_SCRIPT_URL, "http://127.0.0.1:${srv.address.port}/uso"))
            alServicio()
            assertTrue(RuteadorVpnService.isRunning)
            Thread.sleep(400)   // the tunnel thread reads the packet
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            val limite = System.currentTimeMillis() + 5000
            while (RuteadorVpnService.isRunning && System.currentTimeMillis() < limite) { Thread.sleep(20); idle() }
            assertFalse(RuteadorVpnService.isRunning); assertTrue(shadowOf(servicio!!.get()).isStoppedBySelf)
            assertEquals("Bearer BB", auth)
            val datos = JSONObject(recibido.substringAfter("\r\n\r\n").substringBefore("\r\n--"))
            assertEquals("trafico_minuto", datos.getString("evento")); assertEquals("T1", datos.getString("ticket"))
            assertEquals("RedUso", datos.getString("ssid")); assertEquals(60L, datos.getLong("bytes"))
        } finally {
            srv.stop(0)
        }
    }
}
