/*
 * Sends network commands to servers the tests start themselves: a loopback HTTP server and, in one
 * test, a UDP echo thread. It then checks the decoded answers, what the server received and the
 * files written. servidor runs before each test and binds port 0 so the system picks a free port,
 * which url reads back; para stops the server after each test. The handler stores each request
 * body under its path in recibido and the last Authorization header under auth. It replies R:
 * followed by the query string, or by the body length when there is no query. ejecutaTrabajos is
 * set to true for this class.
 */
package com.solnolor.doyob.ui.main

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/** Network commands against servers the test starts on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PuenteRedTest : Puente() {
    private lateinit var srv: HttpServer
    /**
     * url is computed at each use, because the port is known only once srv is bound.
     */
    private val url get() = "http://127.0.0.1:${srv.address.port}"
    private val recibido = mutableMapOf<String, String>()
    override val ejecutaTrabajos = true

    @Before
    fun servidor() {
        srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/") { ex ->
            val cuerpo = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            recibido[ex.requestURI.path] = cuerpo
            recibido["auth"] = ex.requestHeaders.getFirst("Authorization") ?: ""
            // A POST of b=22 with no query gets the reply R:4, the length of b=22.
            val r = ("R:" + (ex.requestURI.query ?: cuerpo.length.toString())).toByteArray()
            ex.sendResponseHeaders(200, r.size.toLong()); ex.responseBody.use { it.write(r) }
        }
        srv.start()
    }

    @After
    fun para() = srv.stop(0)

    @Test
    fun ajaxGetPostYError() {
        val r = obj(cmd("AJAX", "url" to "$url/eco", "tipo" to "GET", "parametros" to "?a=1"), 5000)
        // The parameters ?a=1 reach the server as the query, so the reply is R:a=1.
        assertEquals("", r.getString("error")); assertEquals("R:a=1", b64(r.getString("respuesta")))
        val p = obj(cmd("AJAX", "url" to "$url/post", "tipo" to "POST", "parametros" to "b=22"), 5000)
        assertEquals("", p.getString("error")); assertEquals("R:4", b64(p.getString("respuesta")))
        assertEquals("b=22", recibido["/post"])
        // Once the server has stopped, the same GET fails with a non-empty error.
        srv.stop(0)
        assertTrue(obj(cmd("AJAX", "url" to "$url/eco", "tipo" to "GET", "parametros" to ""), 5000).getString("error").isNotEmpty())
    }

    @Test
    fun subeArchivoMultipart() {
        archivo("up/f.txt", "contenido")
        // SUBE posts up/f.txt to script. The answer names the file in imagen, and the server body
        // contains the file text.
        val r = obj(cmd("SUBE", "archivo" to "f", "extension" to "txt", "almacen" to "up", "script" to "$url/sube"), 5000)
        assertEquals("f.txt", r.getString("imagen")); assertEquals("", r.getString("error"))
        assertTrue(recibido["/sube"]!!.contains("contenido"))
    }

    @Test
    fun ajax2ConBearer() {
        // The bearer value goes out as the header Bearer BB, and the parameters go in the body.
        val r = obj(cmd("AJAX-2", "archivo" to "", "parametros" to "p=1", "almacen" to "", "script" to "$url/a2", "bearer" to "BB"), 5000)
        assertTrue(b64(r.getString("mensaje")).startsWith("R:"))
        assertEquals("Bearer BB", recibido["auth"]); assertTrue(recibido["/a2"]!!.contains("p=1"))
    }

    @Test
    fun bajaArchivoAlModulo() {
        // The query x=1 reaches the server, and the reply R:x=1 is saved as desc/d.txt under the
        // module.
        val r = obj(cmd("BAJA-ARCHIVO", "almacen" to "desc", "nombre" to "d", "extension" to "txt", "url" to "$url/d?x=1"), 5000)
        assertEquals("", r.getString("error")); assertEquals("d", r.getString("nombre"))
        assertEquals("R:x=1", File(carpeta, "desc/d.txt").readText())
    }

    @Test
    fun udpRespuestaYTiempoAgotado() {
        // The thread answers only one datagram, so the second UDP call below gets no reply.
        val eco = DatagramSocket(0, InetAddress.getLoopbackAddress())
        Thread {
            val p = DatagramPacket(ByteArray(100), 100); eco.receive(p)
            val r = ("OK:" + String(p.data, 0, p.length)).toByteArray()
            eco.send(DatagramPacket(r, r.size, p.socketAddress))
        }.start()
        val r = obj(cmd("UDP", "server" to "127.0.0.1", "puerto" to eco.localPort, "maxtiempo" to 3000, "dato" to "hola"), 5000)
        assertEquals("", r.getString("error")); assertEquals("OK:hola", b64(r.getString("respuesta")))
        // With maxtiempo 200 and no echo left, the error is TIMEOUT.
        val t = obj(cmd("UDP", "server" to "127.0.0.1", "puerto" to eco.localPort, "maxtiempo" to 200, "dato" to "x"), 5000)
        assertEquals("TIMEOUT", b64(t.getString("error")))
        eco.close()
    }

    @Test
    fun trabajosEnSegundoPlano() {
        // a validated Wi-Fi network: AJAX-3 waits for an unmetered one, AJAX-3-BAJAR for a connected one
        val cm = act.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // R: plus q= plus 60 x is 64 bytes, whose Base64 runs to 88 chars. That is past the
        // 76-char width at which Android's Base64.DEFAULT breaks lines, so the one-line check
        // below means something.
        val q = "q=" + "x".repeat(60)
        // Each command answers at once with the id of its queued work.
        val ids = listOf(cmd("AJAX-3", "archivo" to "", "parametros" to "p=1", "almacen" to "", "script" to "$url/w?$q"),
            cmd("AJAX-3-BAJAR", "url" to "$url/b", "almacen" to "b", "archivo" to "b.txt")).map { obj(it).getString("id") }
        fun estados() = ids.map { obj(cmd("AJAX-3-ESTADO", "id" to it)).getInt("estado") }
        val limite = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds, until neither state is below 2.
        while (estados().any { it < 2 } && System.currentTimeMillis() < limite) Thread.sleep(50)
        assertEquals(listOf(2, 2), estados()) // SUCCEEDED
        // AJAX-3 posted the parameters as a text data part, with boundary *****.
        assertEquals("--*****\r\nContent-Disposition: form-data; name=\"data\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\np=1\r\n", recibido["/w"])
        // The download sent no query and an empty body, so the saved reply is R:0.
        assertEquals("R:0", File(carpeta, "b/b.txt").readText())
        // AJAX-3's result is JSON text: its Base64 answer stays on one line
        val comando = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(ids[0])).get()!!.outputData.getString("RESULT_COMANDO")!!
        assertFalse(comando, comando.contains('\n'))
        assertEquals("R:$q", b64(JSONObject(comando).getString("mensaje")))
        // An unknown id answers -1.
        assertEquals(-1, obj(cmd("AJAX-3-ESTADO", "id" to UUID.randomUUID().toString())).getInt("estado"))
    }

    @Test
    fun downloadManagerYEstado() {
        val id = obj(cmd("DOWNLOAD-MANAGER", "url" to "$url/x", "almacen" to "dm", "archivo" to "x.bin", "notificacion" to true)).getLong("id")
        val dm = act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id))
        // The request's destination is the dm folder inside the module.
        assertEquals(File(carpeta, "dm/x.bin").path, req.destination.path)
        // A pending request reports estado 0. Once its status is set to STATUS_SUCCESSFUL, it
        // reports 1.
        assertEquals(0, obj(cmd("DOWNLOAD-MANAGER-ESTADO", "id" to id)).getInt("estado"))
        req.status = DownloadManager.STATUS_SUCCESSFUL
        assertEquals(1, obj(cmd("DOWNLOAD-MANAGER-ESTADO", "id" to id)).getInt("estado"))
    }

    @Test
    fun wifiEstadoSugerenciaYConexion() {
        val wm = act.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.isWifiEnabled = true
        assertTrue(obj(cmd("ESTADOWIFI", "presentar" to false)).getBoolean("wifiactivo"))
        // WIFISUG with accion A answers with an array whose first element has an empty error.
        val sug = arr(cmd("WIFISUG", "wifinombre" to "red", "wificlave" to "clave123", "accion" to "A", "oculta" to false))
        assertEquals("", sug.getJSONObject(0).getString("error"))
        // WIFI does not reply at once; the outcome arrives later through a network callback.
        assertEquals(null, pide(cmd("WIFI", "wifinombre" to "red", "wificlave" to "clave123", "oculta" to false)))
        val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Exactly one ConnectToWifiNetworkCallback is registered. Firing onUnavailable sends the
        // delayed answer, which respuesta reads.
        shadowOf(cm).networkCallbacks.filterIsInstance<ConnectToWifiNetworkCallback>().single().onUnavailable()
        assertEquals("CONEXION WIFI FALLIDA", b64((respuesta(2000) as JSONObject).getString("error")))
    }
}
