/*
 * Tests recibiendo_compartido, which reads a pipe-separated text of kind, name, url and logo. The
 * text is either handed in directly as TEXTO_QR_DIRECTO or decoded from a QR image shared by
 * another app. A MOD text fills the form and, on accept or with AUTO_DESCARGA, downloads the zip
 * from a local HttpServer, unpacks it under internas/ and sends the user back to inicio with a
 * request to reload modules. A URL text appends a row to the sitios table in
 * externas/sitios_externos.db, and any other text raises an alert. Each test first launches inicio
 * from the launcher so those folders and the database exist.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RecibiendoCompartidoTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter: the app's external files dir, root of internas/ and externas/.
     */
    private val base get() = ctx.getExternalFilesDir(null)!!

    @Before
    fun estructura() {
        // inicio's first start from the launcher lays down internas/ and externas/ (with sitios_externos.db).
        preparaDispositivo(ctx)
        Robolectric.buildActivity(inicio::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, inicio::class.java)).setup()
    }

    /**
     * setup() creates, starts and resumes the activity, so it has already read its intent when
     * returned.
     */
    private fun abre(intent: Intent) = Robolectric.buildActivity(recibiendo_compartido::class.java, intent).setup().get()

    /**
     * AUTO_DESCARGA is added only when asked for; otherwise the extra is absent.
     */
    private fun directo(texto: String, auto: Boolean = false) = Intent(ctx, recibiendo_compartido::class.java)
        .putExtra("TEXTO_QR_DIRECTO", texto).also { if (auto) it.putExtra("AUTO_DESCARGA", true) }

    /**
     * ProgressDialog extends AlertDialog, so a progress dialog is skipped and only the result
     * dialog is returned; up to 200 tries of 25 ms, about 5 s.
     */
    private fun esperaAlerta(): AlertDialog {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !is ProgressDialog }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("sin alerta")
    }

    private fun sirveZip(cuerpo: (ZipOutputStream) -> Unit): HttpServer {
        // The zip is built fully in memory first, so its length can be sent as the response size.
        val bytes = ByteArrayOutputStream().also { b -> ZipOutputStream(b).use(cuerpo) }.toByteArray()
        // Port 0 takes any free port, read back through address.port; callers stop the server in
        // finally.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/demo.zip") { ex ->
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /**
     * A name ending in / with no text makes a folder entry.
     */
    private fun ZipOutputStream.entrada(nombre: String, texto: String? = null) {
        putNextEntry(ZipEntry(nombre)); texto?.let { write(it.toByteArray()) }; closeEntry()
    }

    @Test
    fun modDescargaYDescomprimeElModuloYVuelveAInicio() {
        // pro.conf, inicio.html and img/logo.png under demo/; there is a demo/ entry but none for
        // demo/img/.
        val servidor = sirveZip { it.entrada("demo/"); it.entrada("demo/pro.conf", "pro=Demo\n"); it.entrada("demo/inicio.html", "<h1>demo</h1>"); it.entrada("demo/img/logo.png", "png") }
        try {
            // Fields: kind MOD, name Demo, the zip url and logo logo.png; the name fills rc_modulo
            // and the button reads BAJAR MODULO.
            val act = abre(directo("MOD|Demo|http://127.0.0.1:${servidor.address.port}/demo.zip|logo.png"))
            val rc = act.findViewById<android.widget.EditText>(R.id.rc_modulo)
            assertEquals("Demo", rc.text.toString())
            val boton = act.findViewById<android.widget.Button>(R.id.rc_aceptar)
            assertEquals("BAJAR MODULO", boton.text.toString())
            boton.performClick()
            val alerta = esperaAlerta()
            assertEquals("MODULO BAJADO CON EXITO", shadowOf(alerta).message)
            assertEquals("pro=Demo\n", File(base, "internas/demo/pro.conf").readText())
            assertEquals("png", File(base, "internas/demo/img/logo.png").readText()) // no entry for demo/img/
            // No compartido.zip is left in internas/ once unpacking finishes.
            assertFalse(File(base, "internas/compartido.zip").exists())
            // Confirming the alert starts inicio with RECARGAR_MODULOS set.
            alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
            val siguiente = shadowOf(act).nextStartedActivity
            assertEquals(inicio::class.java.name, siguiente.component!!.className)
            assertTrue(siguiente.getBooleanExtra("RECARGAR_MODULOS", false))
        } finally { servidor.stop(0) }
    }

    @Test
    fun autoDescargaMarcaElModuloInicialSinPreguntar() {
        val servidor = sirveZip { it.entrada("ini/"); it.entrada("ini/inicio.html", "ok") }
        try {
            val act = abre(directo("MOD|Ini|http://127.0.0.1:${servidor.address.port}/demo.zip|x", auto = true))
            var siguiente: Intent? = null
            // No dialog is clicked here; the loop idles every 25 ms, up to 200 times, until an
            // activity start is recorded.
            repeat(200) { if (siguiente == null) { shadowOf(Looper.getMainLooper()).idle(); siguiente = shadowOf(act).nextStartedActivity; Thread.sleep(25) } }
            assertTrue(siguiente!!.getBooleanExtra("RECARGAR_MODULOS", false))
            assertTrue(File(base, "internas/ini/inicio.html").exists())
            // The automatic download also sets modulo_inicial_instalado in doyob_prefs.
            assertTrue(ctx.getSharedPreferences("doyob_prefs", Context.MODE_PRIVATE).getBoolean("modulo_inicial_instalado", false))
        } finally { servidor.stop(0) }
    }

    @Test
    fun urlAgregaElSitioALaTablaSitios() {
        val act = abre(directo("URL|Mi sitio|https://sitio.example/|logo.png"))
        // URL texts label the button AGREGAR WEB.
        act.findViewById<android.widget.Button>(R.id.rc_aceptar).apply { assertEquals("AGREGAR WEB", text.toString()) }.performClick()
        assertEquals("SITIO EXTERNO AGREGADO CON EXITO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The same database inicio laid down, opened read-only; the test takes the last row
        // returned.
        SQLiteDatabase.openDatabase(File(base, "externas/sitios_externos.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select url, nombre, logo from sitios", null).use { c ->
                assertTrue(c.moveToLast())
                // The columns url, nombre and logo match fields three, two and four of the text.
                assertEquals(listOf("https://sitio.example/", "Mi sitio", "logo.png"), (0..2).map { c.getString(it) })
            }
        }
    }

    @Test
    fun textoConFormatoEquivocadoDaAlerta() {
        // A text without the expected fields gets an alert.
        abre(directo("HOLA MUNDO"))
        assertEquals("QR CON FORMATO EQUIVOCADO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * Native graphics make setPixel and PNG compression real, so the shared picture can be
     * decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagenCompartidaConQrSeDecodifica() {
        val texto = "MOD|Foto|http://127.0.0.1:1/foto.zip|f.png"
        // QRCodeWriter gives a 240x240 bit matrix of the text; each set bit becomes a black pixel
        // and the rest stay white.
        val matriz = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 240, 240)
        val bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) bmp.setPixel(x, y, if (matriz[x, y]) Color.BLACK else Color.WHITE)
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // What another app's share sheet hands over: a content Uri of the image.
        val uri = Uri.parse("content://otra.app/compartida/qr.png")
        // The resolver hands these PNG bytes to whoever opens the Uri.
        shadowOf(ctx.contentResolver).registerInputStream(uri, png.inputStream())
        // ACTION_SEND with EXTRA_STREAM is the share path: the activity opens the image, decodes
        // the QR and fills the form.
        val act = abre(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri))
        assertEquals("Foto", act.findViewById<android.widget.EditText>(R.id.rc_modulo).text.toString())
        // Port 1 is never contacted; the form is only filled, not submitted.
        assertEquals("http://127.0.0.1:1/foto.zip", act.findViewById<android.widget.EditText>(R.id.rc_url).text.toString())
    }
}
