/*
 * Drives the scanning gadgets a page asks for through its bridge object (QR, QRFOTO, MLK-QR,
 * MLK-OCR, WEBVIEW and APPS) inside a Robolectric inicio, and checks the JSON reply each one loads
 * back into the requesting tab's WebView. Each test sends a command with pide and feeds the open
 * reader what a device would deliver. It then moves the main looper clock with avanza and parses
 * the tab's last loaded URL with respuesta. The setup must run first: it starts the activity,
 * grants the camera and shows a page of the mimod module, so relative paths and photo folders
 * resolve under internas/mimod.
 */
package com.solnolor.doyob

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.SourceData
import com.solnolor.doyob.ui.main.PageViewModel
import com.solnolor.doyob.ui.main.Puente
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

// QR, QRFOTO, MLK-QR, MLK-OCR, WEBVIEW y APPS pedidos por una página; la cámara no existe aquí, así que
// cada lector recibe lo que el dispositivo le daría (un código leído, bloques de texto, un cuadro).
@RunWith(RobolectricTestRunner::class)
class EscaneoTest {
    private lateinit var act: inicio
    private lateinit var vm: PageViewModel
    /**
     * The app's external files folder; every module path below, such as internas/mimod/fotos, is
     * relative to it.
     */
    private lateinit var dir: File

    /**
     * Moves the paused main looper's clock forward by ms and runs each task that falls due, so
     * delays such as demora elapse without real waiting; with the default 0 it only runs what is
     * already queued.
     */
    private fun avanza(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The fragment now in the gadget container, which tells which reader is open or whether it has
     * closed.
     */
    private fun gadget() = act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget)
    /**
     * Hands the JSON command to the bridge object of tab ob (0 or 1) and runs the work it posts,
     * so the gadget is on screen when pide returns.
     */
    private fun pide(ob: Int, json: String) { vm.objetoparajs[ob].Solnolor(json); avanza() }

    // La respuesta que mandapatras da a la página: javascript: var data = JSON.parse('<json>'); fnr(data);
    // leída como la lee la página (Puente.lee)
    private fun respuesta(w: WebView, fnr: String): JSONObject {
        val url = shadowOf(w).lastLoadedUrl
        // Fails with the URL as message when the last load is not a reply to this callback, for
        // instance when no reply arrived at all.
        assertTrue(url, url.endsWith("$fnr(data); "))
        // The callback name is swapped for fn, so Puente.lee parses a reply to any fnr the same
        // way.
        return Puente.lee(url.removeSuffix("$fnr(data); ") + "fn(data); ") as JSONObject
    }
    /**
     * Fields such as error and ocr arrive Base64 encoded; this decodes them with the platform
     * default charset.
     */
    private fun b64(s: String) = String(Base64.decode(s, Base64.DEFAULT))

    @Before
    fun arranca() {
        preparaDispositivo(RuntimeEnvironment.getApplication())
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())  // lo que hace MlKitInitProvider
        // setup() takes the activity through create, start and resume.
        act = Robolectric.buildActivity(inicio::class.java).setup().get()
        avanza()
        // Granted once the activity is up, so the readers opened by later pide calls find the
        // permission already given.
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // Gives every data source a 100 ms length and no preparation delay, which the shadow
        // MediaPlayer needs for any source it is handed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        vm = ViewModelProvider(act).get(PageViewModel::class.java)
        dir = act.getExternalFilesDir(null)!!
        // Tab 0 shows a page of the mimod module, the one whose relative paths the commands below
        // use.
        vm.objetoparajs[0].wb.loadUrl("file://$dir/internas/mimod/index.html")
        // Target folder for almacen "fotos" in the QRFOTO and MLK-OCR tests.
        File(dir, "internas/mimod/fotos").mkdirs()
    }

    // ZXing entrega el código leído, con el cuadro de la cámara, al callback de decodeContinuous
    private fun leeQr(texto: String) {
        val bv = (gadget() as QRFragment).barcodeView!!.barcodeView
        // The callback that decodeContinuous registered sits in a private field and is read by
        // reflection, because no camera frame can trigger it here.
        val cb = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(bv)
        // An empty NV21 frame of 64 by 48 pixels: NV21 takes width times height times 1.5 bytes,
        // 3072 × 1.5 = 4608, and the crop covers the whole frame so it can be saved as a photo.
        val cuadro = SourceData(ByteArray(64 * 48 * 3 / 2), 64, 48, ImageFormat.NV21, 0).apply { cropRect = Rect(0, 0, 64, 48) }
        (cb as BarcodeCallback).barcodeResult(
            BarcodeResult(Result(texto, null, arrayOf(ResultPoint(5f, 5f)), BarcodeFormat.QR_CODE), cuadro))
        // Leaves 100 ms for the reply, or for any delay shorter than that, to run.
        avanza(100)
    }

    /**
     * After leeQr only 100 of the 300 ms have passed, so the reader is still open; 400 more covers
     * the delay. The quotes and backslash check that the text survives the trip into the
     * javascript: URL. fnrvars comes back unchanged, and with ciclico false the reader closes.
     */
    @Test
    fun qrRespondeAlaPaginaTrasLaDemora() {
        pide(0, """{"com":"QR","fnr":"alQr","fnrvars":{"v":1},"demora":300,"ciclico":false}""")
        leeQr("HOLA \"1\", 'a' \\b")
        assertTrue(gadget() is QRFragment)  // la demora todavía no pasa
        avanza(400)
        val r = respuesta(vm.objetoparajs[0].wb, "alQr")
        assertEquals("HOLA \"1\", 'a' \\b", r.getString("qr"))
        assertEquals(1, r.getJSONObject("fnrvars").getInt("v"))
        assertTrue(gadget() !is QRFragment)
    }

    /**
     * Going back during the 300 ms delay drops the pending reply, so no load ends with the alQr
     * call.
     */
    @Test
    fun qrDejadoDuranteLaDemoraNoResponde() {
        pide(0, """{"com":"QR","fnr":"alQr","fnrvars":{},"demora":300,"ciclico":false}""")
        leeQr("HOLA")
        act.onBackPressedDispatcher.onBackPressed()
        avanza(400)
        assertTrue(gadget() !is QRFragment)
        assertTrue(!shadowOf(vm.objetoparajs[0].wb).lastLoadedUrl.endsWith("alQr(data); "))
    }

    /**
     * With regex true, nombre is a pattern and the file name is the part of the read text it
     * matches, 4711 for pedido-4711. The 50 ms delay is shorter than leeQr's 100 ms, so each reply
     * is in when leeQr returns. The second text has no digits, so the name is blank and the reply
     * carries the error along with the read text.
     */
    @Test
    fun qrFotoGuardaElCuadroYUnTextoFueraDelRegexDaError() {
        val pideFoto = """{"com":"QRFOTO","salvar":true,"almacen":"fotos","nombre":"[0-9]+","regex":true,
            "verificar":false,"tiempo":false,"fnr":"alFoto","fnrvars":{},"demora":50,"ciclico":true}"""
        pide(0, pideFoto)
        leeQr("pedido-4711")
        assertEquals("pedido-4711", respuesta(vm.objetoparajs[0].wb, "alFoto").getString("qr"))
        assertTrue(File(dir, "internas/mimod/fotos/4711").length() > 0)
        leeQr("sin \"numeros\"}")  // cíclico: sigue leyendo
        val r = respuesta(vm.objetoparajs[0].wb, "alFoto")
        assertEquals("ERROR: NOMBRE DE ARCHIVO EN BLANCO", b64(r.getString("error")))
        assertEquals("sin \"numeros\"}", r.getString("qr"))
    }

    /**
     * The Instalar menu item opens the QR reader with no page behind it; a read text starting with
     * MOD| launches recibiendo_compartido with the whole text in TEXTO_QR_DIRECTO.
     */
    @Test
    fun menuInstalarLlevaElQrArecibiendoCompartido() {
        act.findViewById<View>(R.id.btn_menu_opciones).performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(R.id.menu_opcion_instalar))
        avanza()
        leeQr("MOD|demo|http://127.0.0.1/demo.zip|")
        val i = shadowOf(act).nextStartedActivity
        assertEquals(recibiendo_compartido::class.java.name, i.component!!.className)
        assertEquals("MOD|demo|http://127.0.0.1/demo.zip|", i.getStringExtra("TEXTO_QR_DIRECTO"))
    }

    /**
     * With esperaocr true a QR read alone sends nothing; the reply goes out once OCR text arrives
     * and carries both. OCR lines come back joined, each preceded by a bar, and ciclico false
     * closes the gadget after the posted work runs.
     */
    @Test
    fun mlkQrEsperaElTextoYrespondeConAmbos() {
        pide(0, """{"com":"MLK-QR","salvar":false,"almacen":"","nombre":"","fnr":"alMl","fnrvars":{},
            "ciclico":false,"milisegundos":0,"maximo":30,"lineasocr":1,"esperaocr":true,"tiempo":false}""")
        val ml = gadget() as MlFragment
        val antes = shadowOf(vm.objetoparajs[0].wb).lastLoadedUrl
        ml.llega_qr(listOf("ABC \"9\""), null)
        assertEquals(antes, shadowOf(vm.objetoparajs[0].wb).lastLoadedUrl)  // esperaocr: aún no responde
        ml.llega_ocr(listOf("TOTAL 12"), null)
        val r = respuesta(vm.objetoparajs[0].wb, "alMl")
        assertEquals("ABC \"9\"", r.getString("qr"))
        assertEquals("|TOTAL 12", b64(r.getString("ocr")))
        avanza()
        assertTrue(gadget() !is MlFragment)
    }

    /**
     * lineasocr 2 holds the reply until two different lines are seen: BETA read twice counts once,
     * and ALFA completes it. The expected text puts ALFA before BETA although BETA came first. The
     * bitmap sent with the last frame is saved as texto.png, and the QR read is ignored, so qr is
     * empty.
     */
    @Test
    fun mlkOcrJuntaLineasYguardaElCuadro() {
        pide(0, """{"com":"MLK-OCR","salvar":true,"almacen":"fotos","nombre":"texto.png","fnr":"alOcr",
            "fnrvars":{"k":"z"},"ciclico":false,"milisegundos":0,"maximo":30,"lineasocr":2,"tiempo":false}""")
        val ml = gadget() as MlFragment
        ml.llega_qr(listOf("NO-SE-LEE"), null)  // MLK-OCR no tiene mitad QR
        ml.llega_ocr(listOf("BETA"), null)      // una línea de dos
        ml.llega_ocr(listOf("BETA"), null)      // la misma línea en el cuadro siguiente
        ml.llega_ocr(listOf("ALFA"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val r = respuesta(vm.objetoparajs[0].wb, "alOcr")
        assertEquals("|ALFA|BETA", b64(r.getString("ocr")))
        assertEquals("", r.getString("qr"))
        assertEquals("z", r.getJSONObject("fnrvars").getString("k"))
        assertTrue(File(dir, "internas/mimod/fotos/texto.png").exists())
    }

    /**
     * Sent from tab 1, the relative url resolves under internas of the files folder; the regex
     * accepts one or more slashes after file:. The button answers BIEN to the tab that asked, and
     * that tab's bridge object keeps the same WebView.
     */
    @Test
    fun webviewAbreLaUrlYsuBotonRespondeAlaPestana() {
        val pestana1 = vm.objetoparajs[1].wb
        pide(1, """{"com":"WEBVIEW","fnr":"alVolver","fnrvars":{"paso":2},"url":"mimod/ayuda.html"}""")
        val wv = gadget() as webview
        assertTrue(shadowOf(wv.wve).lastLoadedUrl.matches(Regex("file:/+${dir.path.trimStart('/')}/internas/mimod/ayuda.html")))
        wv.requireView().findViewById<View>(R.id.capture_button_wb).performClick()
        avanza()
        val r = respuesta(pestana1, "alVolver")
        assertEquals("BIEN", r.getString("boton"))
        assertEquals(2, r.getJSONObject("fnrvars").getInt("paso"))
        assertTrue(vm.objetoparajs[1].wb === pestana1)
    }

    /**
     * Registers a package with a launcher activity and a label, so queries for ACTION_MAIN with
     * CATEGORY_LAUNCHER find it.
     */
    private fun instala(pkg: String, nombre: String) {
        val pm = shadowOf(act.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = nombre } })
        val cn = ComponentName(pkg, "$pkg.Principal")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Beta is installed before Alfa, so the order shown cannot come from installation order.
     */
    private fun listaDeApps(json: String): RecyclerView {
        instala("com.ejemplo.beta", "Beta")
        instala("com.ejemplo.alfa", "Alfa")
        pide(0, json)
        val rv = gadget()!!.requireView().findViewById<RecyclerView>(R.id.rvApps)
        // Waits up to 200 rounds of 10 ms for the list's adapter to be set, running the main
        // looper after each sleep.
        for (i in 0 until 200) { if (rv.adapter != null) break; Thread.sleep(10); avanza() }
        val ex = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        // An exact 1080 by 1080 measure and layout makes the RecyclerView bind its rows, so view
        // holders exist for the clicks.
        rv.measure(ex, ex); rv.layout(0, 0, 1080, 1080)
        return rv
    }

    /**
     * A row click only marks the app; the return button then sends the marked package names as the
     * seleccion array.
     */
    @Test
    fun appsListaDosAppsYdevuelveLaElegida() {
        val rv = listaDeApps("""{"com":"APPS","fnr":"alElegir","fnrvars":{},"titulo":"Elige"}""")
        assertEquals(2, rv.adapter!!.itemCount)
        val fila = rv.findViewHolderForAdapterPosition(1)!!.itemView  // por nombre: Alfa, Beta
        fila.performClick()
        gadget()!!.requireView().findViewById<View>(R.id.btnRetornarSeleccion).performClick()
        avanza()
        val r = respuesta(vm.objetoparajs[0].wb, "alElegir")
        assertEquals("com.ejemplo.beta", r.getJSONArray("seleccion").getString(0))
        assertEquals(1, r.getJSONArray("seleccion").length())
    }

    /**
     * paquetes limits the list to the given comma separated names and drops one that is not
     * installed, so one row remains; with lanzar true a click starts that app.
     */
    @Test
    fun appsEnModoLanzarAbreLaApp() {
        val rv = listaDeApps("""{"com":"APPS","fnr":"x","fnrvars":{},"titulo":"Abre","lanzar":true,
            "paquetes":"com.ejemplo.alfa, com.ejemplo.nada"}""")
        assertEquals(1, rv.adapter!!.itemCount)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("com.ejemplo.alfa", shadowOf(act).nextStartedActivity.component!!.packageName)
    }
}
