/*
 * Tests the local module server as a page uses it. Each test starts inicio through
 * preparaDispositivo with WorkManager running work, takes the JsObject bound as cmdzAndroid on the
 * first tab's WebView, and sends commands through Solnolor. Replies are read back from the
 * javascript: URL that WebView loaded last. arranca sends DOYOB-SERVER iniciar, builds
 * ServerForegroundService from the intent that branch started, and waits until port 8080 accepts
 * connections. Scripts are written under internas/prueba beforehand, then reached by POST, raw
 * sockets or the AJAX commands.
 */
package com.solnolor.doyob.network

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.inicio
import com.solnolor.doyob.preparaDispositivo
import com.solnolor.doyob.ui.main.PageViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import javax.crypto.Cipher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * DOYOB-SERVER desde la pagina, scripts del modulo por POST en 127.0.0.1:8080,
 * AJAX-DOYOB-SERVER y AJAX-4 con ip 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ServidorDoyobTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access; the !! throws if the external files directory is unavailable.
     */
    private val raiz get() = app.getExternalFilesDir(null)!!
    /**
     * The folder name matches the /prueba/ path prefix of every POST and the "modulo":"prueba" of
     * the AJAX commands.
     */
    private val modulo get() = File(raiz, "internas/prueba")
    private lateinit var wv: WebView
    private lateinit var js: PageViewModel.JsObject
    /**
     * Stays null in tests that never call arranca, so despues has nothing to destroy.
     */
    private var servicio: ServiceController<ServerForegroundService>? = null

    @Before
    fun antes() {
        preparaDispositivo(app, ejecutaTrabajos = true)   // AJAX-4 corre en WorkManager
        // setup() takes the activity to resumed, and idle() drains what onCreate posted, so the
        // view model's first WebView exists before it is read.
        val act = Robolectric.buildActivity(inicio::class.java).setup().get()
        idle()
        wv = ViewModelProvider(act)[PageViewModel::class.java].objetoparajs[0].wb
        js = shadowOf(wv).getJavascriptInterface("cmdzAndroid") as PageViewModel.JsObject
        // Created before any test writes scripts; escribe also creates nested parent folders such
        // as datos/ or envio/.
        modulo.mkdirs()
    }

    @After
    fun despues() {
        servicio?.destroy()
    }

    /**
     * Main-looper tasks, including the loadUrl that carries a reply, run only when this drains the
     * queue.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun escribe(ruta: String, texto: String) =
        File(modulo, ruta).apply { parentFile!!.mkdirs(); writeText(texto) }

    /** La pagina llama cmdzAndroid.Solnolor(json) y espera su callback `fnr(data)`. */
    private fun pagina(json: String): JSONObject {
        // The callback name is read first because the reply is recognised by the text " fnr(data)"
        // in the loaded URL.
        val fnr = JSONObject(json).getString("fnr")
        js.Solnolor(json)
        // At most 300 rounds of 50 ms sleep, about 15 seconds plus idle time, before failing.
        repeat(300) {
            idle()
            val url = shadowOf(wv).lastLoadedUrl ?: ""
            // The payload between JSON.parse(' and '); fnr(data) goes straight to JSONObject,
            // without undoing JavaScript escapes.
            if (url.contains(" $fnr(data)")) return JSONObject(url.substringAfter("JSON.parse('").substringBefore("'); $fnr(data)"))
            Thread.sleep(50)
        }
        // fail is typed as returning Unit, so the throw gives the function a value of type
        // JSONObject.
        fail("sin callback $fnr"); throw AssertionError()
    }

    /** DOYOB-SERVER iniciar sin puerto, y el arranque del servicio que pide la rama. */
    private fun arranca(): JSONObject {
        val r = pagina("""{"com":"DOYOB-SERVER","accion":"iniciar","fnr":"alIniciar","fnrvars":{}}""")
        // Drains the queue of started services until ServerForegroundService appears; first()
        // throws if the queue empties without it.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ServerForegroundService::class.java.name }
        // The intent the page branch started is passed on, with start id 1, so onStartCommand
        // receives the same extras.
        servicio = Robolectric.buildService(ServerForegroundService::class.java, intent).create().startCommand(0, 1)
        // Up to 100 tries 50 ms apart, about 5 seconds; the iniciar reply is returned once a
        // connection succeeds.
        repeat(100) { try { Socket("127.0.0.1", 8080).close(); return r } catch (e: ConnectException) { Thread.sleep(50) } }
        fail("el servidor no escucha en 8080"); throw AssertionError()
    }

    private class Resp(val code: Int, val cuerpo: String, val con: HttpURLConnection)

    /**
     * Writing to outputStream sends the body. For codes of 400 and up the body is read from
     * errorStream, which may be null, giving "".
     */
    private fun post(ruta: String, cuerpo: String): Resp {
        val c = URL("http://127.0.0.1:8080$ruta").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(cuerpo.toByteArray()) }
        val code = c.responseCode
        val s = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        return Resp(code, s, c)
    }

    /**
     * Reply fields such as mensaje arrive Base64 encoded.
     */
    private fun b64(s: String) = String(Base64.decode(s, Base64.DEFAULT))

    @Test
    fun doyobServerIniciaInformaYTermina() {
        val r = arranca()
        assertEquals(true, r.getBoolean("activo"))
        assertEquals("8080", r.getString("puerto"))

        // estado: el sistema lista el servicio en marcha
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, ServerForegroundService::class.java)
        }))
        val e = pagina("""{"com":"DOYOB-SERVER","accion":"estado","fnr":"alEstado","fnrvars":{}}""")
        assertEquals("Activo", b64(e.getString("mensaje")))
        assertEquals("8080", e.getString("puerto"))

        val t = pagina("""{"com":"DOYOB-SERVER","accion":"terminar","fnr":"alTerminar","fnrvars":{}}""")
        assertEquals(false, t.getBoolean("activo"))
        val parar = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ServerForegroundService::class.java.name }
        // The terminar intent is delivered to the same service instance as start id 2.
        servicio!!.withIntent(parar).startCommand(0, 2)
        // The reverse of arranca's wait: this passes as soon as a connection is refused within 40
        // tries, about 2 seconds.
        repeat(40) { try { Socket("127.0.0.1", 8080).close(); Thread.sleep(50) } catch (_: ConnectException) { return } }
        fail("sigue escuchando")
    }

    @Test
    fun postEjecutaLosScriptsDelModulo() {
        // Expected output Ana|Ana|1: the file's text, then r[1].n, the first row because query
        // rows start at index 1, then ins[0].ultimo_id, 1 for the first autoincrement row.
        escribe("api.js", """
            http_response_code(201);
            header("X-Prueba: si");
            file_put_contents("datos/nota.txt", ${'$'}_POST.nombre);
            sql("p.db", "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT, n TEXT)");
            var ins = sql("p.db", "INSERT INTO t (n) VALUES (?)", [${'$'}_POST.nombre]);
            var r = sql("p.db", "SELECT n FROM t", []);
            echo(file_get_contents("datos/nota.txt") + "|" + r[1].n + "|" + ins[0].ultimo_id);
        """.trimIndent())
        escribe("inc.js", """include("lib.js"); echo(" y sigue");""")
        escribe("lib.js", """die("fin en lib");""")
        // .dybz: cifrado como lo espera encriptar, con la llave de su nombre y modulo
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, encriptar().obtenerLlaveDesdeNombre("secreto.dybz", "prueba"))
        // The script text is encrypted whole with AES in ECB mode and PKCS5 padding, and the raw
        // bytes are written without any encoding.
        File(modulo, "secreto.dybz").writeBytes(c.doFinal("echo('secreto ' + \$_POST.nombre);".toByteArray()))
        // Placed in the files root, outside internas, as the target of the ../ request below.
        File(raiz, "fuera.js").writeText("echo('fuera');")
        arranca()

        val r = post("/prueba/api.js", """{"nombre":"Ana"}""")
        assertEquals(201, r.code)
        assertEquals("si", r.con.getHeaderField("X-Prueba"))
        assertEquals("Ana|Ana|1", r.cuerpo)
        // el cuerpo en Base64, como lo mandan los clientes
        assertEquals("secreto Ana", post("/prueba/secreto.dybz", Base64.encodeToString("""{"nombre":"Ana"}""".toByteArray(), Base64.NO_WRAP)).cuerpo)
        // exit()/die() en un archivo incluido termina el script
        assertEquals("fin en lib", post("/prueba/inc.js", "{}").cuerpo)

        // errores: ruta fuera de internas y script que no existe
        val f = post("/prueba/../../fuera.js", "{}")
        assertEquals(404, f.code)
        assertFalse(f.cuerpo.contains("fuera"))
        val n = post("/prueba/noexiste.js", "{}")
        assertEquals(404, n.code)
        assertEquals("Script no encontrado: noexiste.js", JSONObject(n.cuerpo).getString("mensaje"))
    }

    @Test
    fun scriptRecibeYDevuelveLosDatosTalCual() {
        // un servidor en 127.0.0.1 que responde 404 sin cuerpo, para fetch()
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends the 404 with no body, which is all fetch needs to report status
        // 404.
        srv.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        srv.start()
        // The reply checks four things: text with quotes comes back unchanged; a null blob comes
        // back as "" with nulo 1; a stored blob comes back as Base64 text; and IS ? with null
        // counts one row.
        escribe("datos.js", """
            sql("d.db", "CREATE TABLE t (n TEXT, b BLOB)");
            sql("d.db", "INSERT INTO t VALUES (?, ?)", [${'$'}_POST.tel, null]);
            sql("d.db", "INSERT INTO t VALUES (?, X'414243')", [${'$'}_POST.url]);
            var r = sql("d.db", "SELECT n, b, b IS NULL AS nulo FROM t", []);
            var c = sql("d.db", "SELECT count(*) AS c FROM t WHERE b IS ?", [null]);
            echo(JSON.stringify([r[1], r[2], c[1].c, fetch("http://127.0.0.1:${srv.address.port}/no").status]));
        """.trimIndent())
        arranca()
        // finally stops the helper server even when the assertion fails.
        try {
            assertEquals("""[{"n":"O'Neil \"+34\"","b":"","nulo":1},{"n":"a%20b","b":"QUJD","nulo":0},1,404]""",
                post("/prueba/datos.js", """{"tel":"O'Neil \"+34\"","url":"a%20b"}""").cuerpo)
        } finally { srv.stop(0) }
    }

    @Test
    fun longitudEnormeRespondeErrorYSigueAtendiendo() {
        arranca()
        Socket("127.0.0.1", 8080).use { s ->
            s.soTimeout = 5000
            // Only headers are sent, declaring the largest Int as the length. The first line read
            // must be the 413 status line, and the 404 below shows the server still answers
            // afterward.
            s.getOutputStream().write("POST /prueba/eco.js HTTP/1.1\r\nContent-Length: 2147483647\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 413 Payload Too Large", s.getInputStream().bufferedReader().readLine())
        }
        assertEquals(404, post("/prueba/noexiste.js", "{}").code)
    }

    @Test
    fun ajaxDoyobServerYAjax4LleganAlServidor() {
        // move_uploaded_file takes the upload sent with AJAX-DOYOB-SERVER to destino; filesize
        // then reports its length in bytes.
        escribe("sube.js", """
            var ok = move_uploaded_file(${'$'}_FILES.tmp_name, ${'$'}_POST.destino);
            echo("subido " + ok + " " + filesize(${'$'}_POST.destino));
        """.trimIndent())
        // The reply is long enough that its Base64 spans several lines. This is why the test
        // checks that RESULT_COMANDO holds no raw newline.
        escribe("eco.js", """file_put_contents("ajax4.txt", ${'$'}_POST.nombre); echo("hola " + ${'$'}_POST.nombre + ", esta respuesta ocupa mas de una linea de Base64 con saltos");""")
        // Four bytes of text, so the expected filesize is 4.
        escribe("envio/foto.png", "PNG!")
        arranca()

        // AJAX-DOYOB-SERVER con archivo: upload_doyob -> move_uploaded_file
        val s = pagina("""{"com":"AJAX-DOYOB-SERVER","modulo":"prueba","ip":"127.0.0.1","script":"sube.js","almacen":"envio",
            "archivo":"foto.png","parametros":"{\"destino\":\"subidas/foto.png\"}","fnr":"alSubir","fnrvars":{"n":1}}""")
        assertEquals("subido true 4", b64(s.getString("mensaje")))
        // fnrvars comes back unchanged in the reply.
        assertEquals(1, s.getJSONObject("fnrvars").getInt("n"))
        assertEquals("PNG!", File(modulo, "subidas/foto.png").readText())

        // El dispositivo esta en una red validada (restriccion CONNECTED del trabajo)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the INTERNET and VALIDATED capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // AJAX-4: la pagina recibe el id; AjaxDoyobWorker lo manda al servidor
        val a = pagina("""{"com":"AJAX-4","modulo":"prueba","ip":"127.0.0.1","script":"/eco.js","almacen":"","archivo":"",
            "parametros":"{\"nombre\":\"Luis\"}","fnr":"alEncolar","fnrvars":{}}""")
        // An empty error means the work was enqueued; id holds its UUID.
        assertEquals("", a.getString("error"))
        val wm = WorkManager.getInstance(app)
        var info = wm.getWorkInfoById(UUID.fromString(a.getString("id"))).get()!!
        // Polls the work state up to 300 times, 50 ms apart, draining the main looper between
        // reads.
        for (i in 1..300) {
            if (info.state.isFinished) break
            idle(); Thread.sleep(50)
            info = wm.getWorkInfoById(info.id).get()!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // The worker's output holds the command meant for the page, with fnretorno set to the
        // original callback name.
        val comando = info.outputData.getString("RESULT_COMANDO")!!
        assertFalse(comando, comando.contains('\n'))   // JSON: sin saltos de linea crudos dentro de un texto
        assertEquals("hola Luis, esta respuesta ocupa mas de una linea de Base64 con saltos", b64(JSONObject(comando).getString("mensaje")))
        assertTrue(comando.contains("\"fnretorno\":\"alEncolar\""))
        // The file eco.js wrote shows the script ran on the server, not only that a reply came
        // back.
        assertEquals("Luis", File(modulo, "ajax4.txt").readText())
    }
}
