/*
 * Runs the router flow under Robolectric with a fake device side. EquipoVpn registers a proxy for
 * the system VPN manager, so establish() opens whatever file `vpn.f` names at that moment. It also
 * answers the Wi-Fi join requests that a call leaves behind, and feeds each intent started for
 * RuteadorVpnService through a single ServiceController. RuteadorTest drives RuteadorActivity
 * through consent, connect and stop, then checks the per-minute usage report against a local HTTP
 * server, and a tunnel that fails and is started again. Each test gets a fresh EquipoVpn, and
 * `apaga` tears it down afterwards.
 */
package com.solnolor.doyob

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IVpnManager
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.internal.net.VpnConfig
import com.solnolor.doyob.service.RuteadorVpnService
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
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
 * The device side of the router jobs through Robolectric's shadows: the Wi-Fi join answer, and the
 * system's VPN manager answering establish() with a file as TUN, whose bytes the libruteador_core
 * stand-in counts.
 */
class EquipoVpn {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tunnel's backing file: tests write packets into it before the service starts, and
     * `apaga` deletes it.
     */
    val tun: File = File.createTempFile("tun", ".bin")
    /**
     * Null until the first `alServicio`; after that the same controller is reused, so a later
     * disconnect intent reaches the service instance that connected.
     */
    var servicio: ServiceController<RuteadorVpnService>? = null

    /** [f]: the file that establish() hands as TUN. */
    class Vpn(var f: File) {
        /**
         * Opens `f` each time it is called, so assigning a new file to `f` changes only the next
         * establish(); the delegating proxy routes the manager's establishVpn call here by
         * matching signature.
         */
        fun establishVpn(c: VpnConfig): ParcelFileDescriptor = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }
    val vpn = Vpn(tun)

    init {
        // Runs when the test class builds its EquipoVpn field, so the binder is in place before
        // any activity or service asks for the VPN manager.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java,
            ReflectionHelpers.createDelegatingProxy(IVpnManager::class.java, vpn))
    }

    /**
     * Runs only the main-looper tasks that are already due; delayed tasks need idleFor, as the
     * usage test does.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The Wi-Fi join requests that WifiConnector keeps registered. */
    fun pedidosWifi() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .networkCallbacks.filter { it.javaClass.name.contains("connectToWifi") }.toSet()

    /** [pedir] asks to join a Wi-Fi network; the system answers that request (false: the user cancels it). */
    fun unirse(ok: Boolean = true, pedir: () -> Unit) {
        // Taking a snapshot first means only the request registered by `pedir` is answered, and
        // the assertion demands exactly one new request.
        val antes = pedidosWifi()
        pedir(); idle()
        (pedidosWifi() - antes).also { assertEquals(1, it.size) }
            .forEach { if (ok) it.onAvailable(ShadowNetwork.newInstance(7)) else it.onUnavailable() }
        // Lets the activity's reaction to the answer (the consent request or the toast) run before
        // the caller checks for it.
        idle()
    }

    /** The next intent handed to RuteadorVpnService, run through the service. */
    fun alServicio(): Intent {
        // Drains started services until one targets RuteadorVpnService; other intents are dropped,
        // and `first` throws if none was started.
        val i = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RuteadorVpnService::class.java.name }
        // The service is created only on the first call; every intent is delivered with flags 0
        // and startId 1.
        servicio = (servicio ?: Robolectric.buildService(RuteadorVpnService::class.java).create()).withIntent(i).startCommand(0, 1)
        idle()
        return i
    }

    /**
     * reset() clears the static prepare result, otherwise the next test would start with consent
     * already required.
     */
    fun apaga() { servicio?.destroy(); tun.delete(); ShadowVpnService.reset() }   // the consent answer outlives the test

    /** The JVM's InetAddress lacks Android's parseNumericAddress, which the Builder's String forms call. */
    @Implements(VpnService.Builder::class)
    class Builder {
        /**
         * Only the String overloads are replaced; each one resolves its text to an InetAddress and
         * calls the real InetAddress overload on this Builder.
         */
        @RealObject lateinit var real: VpnService.Builder
        /**
         * getByName parses numeric text without a lookup; a host name here would trigger a DNS
         * query.
         */
        @Implementation fun addAddress(a: String, p: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(a), p)
        @Implementation fun addRoute(a: String, p: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(a), p)
        @Implementation fun addDnsServer(a: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(a))
    }
}

/** RuteadorActivity, the service's usage report and its ticket check. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EquipoVpn.Builder::class])
class RuteadorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new class instance per test, so every test gets its own temp TUN file and
     * binder registration.
     */
    private val dis = EquipoVpn()

    @After
    fun apaga() = dis.apaga()

    /**
     * setup() takes the launcher activity through create, start and resume, so the Compose screen
     * exists.
     */
    private fun ruteador() = Robolectric.buildActivity(RuteadorActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RuteadorActivity::class.java)).setup()

    /** The texts that the Compose screen shows. */
    private fun textos(a: Activity): List<String> {
        // Walks the view tree depth-first, yielding each view before its descendants.
        fun vistas(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { vistas(g.getChildAt(it)) } } ?: emptySequence())
        fun nodos(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodos(it) }
        // Advances the paused main looper by 100 ms so that work posted just before the call is
        // reflected in the semantics tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The first ViewRootForTest under the decor view is the Compose host; `first` throws if
        // the screen has none.
        val raiz = vistas(a.window.decorView).filterIsInstance<ViewRootForTest>().first()
        // The unmerged tree keeps each Text node separate; nodes without a Text property
        // contribute nothing.
        return nodos(raiz.semanticsOwner.unmergedRootSemanticsNode).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    @Test
    fun pantallaArrancaYDetiene() {
        // A non-null prepare result makes VpnService.prepare return this intent, so the activity
        // must ask for consent before starting the service.
        ShadowVpnService.setPrepareResult(Intent("consentimiento"))
        val c = ruteador()
        val a = c.get()
        assertTrue(textos(a).containsAll(listOf("Enrutador WiFi no Persistente", "Sin servicio activo")))
        dis.unirse { a.initiateConnection("MiRed", "clave1234") }
        val pide = shadowOf(a).nextStartedActivityForResult
        assertEquals("consentimiento", pide.intent.action)
        // Pausing, delivering the result, then resuming reproduces the lifecycle order in which
        // the consent dialog returns.
        c.pause()   // the system's dialog covers the screen until the user answers
        shadowOf(a).receiveResult(pide.intent, Activity.RESULT_OK, null)
        c.resume()
        assertEquals("MiRed", dis.alServicio().getStringExtra(RuteadorVpnService.EXTRA_SSID))
        assertTrue(RuteadorVpnService.isRunning); assertEquals("MiRed", RuteadorVpnService.currentSsid)
        assertTrue(textos(a).contains("Conexión activa con el SSID: MiRed"))

        a.stopRouter()
        assertEquals(RuteadorVpnService.ACTION_DISCONNECT, dis.alServicio().action)
        assertFalse(RuteadorVpnService.isRunning); assertTrue(shadowOf(dis.servicio!!.get()).isStoppedBySelf)
        assertTrue(textos(a).contains("Sin servicio activo"))
        // the system finds the Internet network that each disconnect asks for
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The callbacks are copied first because each one unregisters itself when its network
        // appears; the empty list afterwards shows that every callback did so.
        cm.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun wifiCanceladoYConsentimientoNegado() {
        // No prepare result is set yet, so the first join is refused before consent is ever
        // needed.
        val a = ruteador().get()
        dis.unirse(ok = false) { a.initiateConnection("MiRed", "clave1234") }
        assertEquals("El usuario canceló la conexión o no se encontró la red Wi-Fi.", ShadowToast.getTextOfLatestToast())
        ShadowVpnService.setPrepareResult(Intent("consentimiento"))
        dis.unirse { a.initiateConnection("MiRed", "clave1234") }
        // Answers the consent intent with RESULT_CANCELED, which must leave the router stopped and
        // show the denial toast.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permiso de VPN denegado", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isRouterRunning)
    }

    @Test
    fun reporteDeUsoYTicketVencido() {
        // Written by the server's handler thread and read only after the service has stopped.
        var recibido = ""
        var auth = ""
        // Port 0 takes a free ephemeral port, which is then put into the script URL.
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/uso") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization") ?: ""
            recibido = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The reply reports the ticket as inactive, which is what should make the service stop
            // itself after reporting.
            val r = """{"ticket_activo":false}""".toByteArray()
            ex.sendResponseHeaders(200, r.size.toLong()); ex.responseBody.use { it.write(r) }
        }
        srv.start()
        try {
            // The expected byte count of 60 below is exactly this packet's length.
            dis.tun.writeBytes(ByteArray(60).also { it[0] = 0x45; it[9] = 17 })   // one IPv4/UDP packet
            app.startForegroundService(Intent(app, RuteadorVpnService::class.java).setAction(RuteadorVpnService.ACTION_CONNECT)
                .putExtra(RuteadorVpnService.EXTRA_SSID, "RedUso").putExtra(RuteadorVpnService.EXTRA_TICKET, "T1")
                .putExtra(RuteadorVpnService.EXTRA_BEARER, "BB")
                .putExtra(RuteadorVpnService.EXTRA_SCRIPT_URL, "http://127.0.0.1:${srv.address.port}/uso"))
            dis.alServicio()
            assertTrue(RuteadorVpnService.isRunning)
            // The tunnel runs on a real thread, not the main looper, so real time must pass.
            Thread.sleep(800)   // the tunnel thread reads the packet
            // Moves looper time a full minute ahead so the per-minute report comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            val limite = System.currentTimeMillis() + 5000
            // The HTTP reply arrives on another thread and the stop follows on the main looper, so
            // the loop polls both for up to 5 s of real time.
            while (RuteadorVpnService.isRunning && System.currentTimeMillis() < limite) { Thread.sleep(20); dis.idle() }
            assertFalse(RuteadorVpnService.isRunning); assertTrue(shadowOf(dis.servicio!!.get()).isStoppedBySelf)
            assertEquals("Bearer BB", auth)
            // The body is multipart: the JSON lies between the part headers' blank line and the
            // next boundary line that starts with "\r\n--".
            val datos = JSONObject(recibido.substringAfter("\r\n\r\n").substringBefore("\r\n--"))
            assertEquals("trafico_minuto", datos.getString("evento")); assertEquals("T1", datos.getString("ticket"))
            assertEquals("RedUso", datos.getString("ssid")); assertEquals(60L, datos.getLong("bytes"))
        } finally {
            // Stopping the server in `finally` frees the port even when an assertion fails.
            srv.stop(0)
        }
    }

    @Test
    fun tunelCaidoSeCierraYOtroArranqueLoLevanta() {
        // The native tunnel ends with an error (a TUN whose read fails)
        dis.vpn.f = File("/proc/self/mem")
        // Each call queues a connect intent and delivers it through the same controller.
        val arranca = {
            app.startForegroundService(Intent(app, RuteadorVpnService::class.java).setAction(RuteadorVpnService.ACTION_CONNECT)
                .putExtra(RuteadorVpnService.EXTRA_SSID, "RedX"))
            dis.alServicio()
        }
        arranca()
        val limite = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the failed tunnel to make the service call stopSelf.
        while (!shadowOf(dis.servicio!!.get()).isStoppedBySelf && System.currentTimeMillis() < limite) { Thread.sleep(20); dis.idle() }
        assertFalse(RuteadorVpnService.isRunning)
        // Restores a readable TUN so that the second start, on the same service instance,
        // succeeds.
        dis.vpn.f = dis.tun
        arranca()
        assertTrue(RuteadorVpnService.isRunning)
    }
}
