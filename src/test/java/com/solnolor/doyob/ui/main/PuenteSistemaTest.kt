/*
 * Sends screen, browser, mail, sharing, capture and speech commands, then checks the state they
 * leave behind: views, window flags, started intents, written images and Robolectric shadow
 * records. siguiente pops the next activity intent the application started, so each call consumes
 * one launch, in order. Commands that reply nothing, shown by pide returning null, are checked
 * through their effects instead.
 */
package com.solnolor.doyob.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import com.solnolor.doyob.R
import com.solnolor.doyob.editor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

/** Screen and system commands. */
@RunWith(RobolectricTestRunner::class)
class PuenteSistemaTest : Puente() {
    private fun siguiente(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun atrasPantallaYGiro() {
        // With canGoBack true, BACK calls goBack exactly once and sends no reply.
        shadowOf(wv).setCanGoBack(true)
        assertNull(pide(cmd("BACK")))
        assertEquals(1, shadowOf(wv).goBackInvocations)
        // PANTA modo 0 hides the title bar.
        assertEquals("", obj(cmd("PANTA", "modo" to 0)).getString("error"))
        assertEquals(View.GONE, act.findViewById<View>(R.id.barradetitulodeapp).visibility)
        // modo 91 sends no reply and sets FLAG_KEEP_SCREEN_ON on the window.
        assertNull(pide(cmd("PANTA", "modo" to 91)))
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // GIRO answers with an array that holds the status first, and modo 2 sets landscape.
        assertEquals("", arr(cmd("GIRO", "modo" to 2)).getJSONObject(0).getString("error"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.requestedOrientation)
    }

    @Test
    fun barrasYBrujula() {
        // The color and flag are stored as EstadoBarra, and the status bar is painted with full
        // alpha, 0xFF112233.
        obj(cmd("BARRA-SUP", "colorfondo" to "#112233", "controloscuro" to true))
        assertEquals(EstadoBarra("#112233", true), vm.estadoBarra.value)
        assertEquals(0xFF112233.toInt(), act.window.statusBarColor)
        obj(cmd("BARRA-DOYOB", "colorfondo" to "#000000", "iconososcuros" to false, "titulo" to "Mi modulo", "colortitulo" to "#FFFFFF", "logo" to ""))
        assertEquals("Mi modulo", vm.estiloBarra.value!!.titulo)
        // With the compass marked present and a rotation of 45, LEE reports the angle as the text
        // 45.0.
        vm.indicaBrujula(true); vm.updateRotation(45f)
        assertEquals("45.0", obj(cmd("BRUJULA", "accion" to "LEE")).getString("angulo"))
        vm.indicaBrujula(false)
        // With the compass marked absent, ACTIVA answers NO-BRUJULA.
        assertEquals("NO-BRUJULA", b64(obj(cmd("BRUJULA", "accion" to "ACTIVA")).getString("error")))
    }

    @Test
    fun abreUrlPestanaYEditor() {
        assertEquals("", obj(cmd("URL", "url" to "https://ejemplo.test/a")).getString("error"))
        // The page address becomes the data of the started intent.
        assertEquals(Uri.parse("https://ejemplo.test/a"), siguiente().data)
        // CHROME-TAB sends no reply and starts an intent aimed at one browser package.
        assertNull(pide(cmd("CHROME-TAB", "url" to "https://ejemplo.test/b")))
        assertEquals("com.android.chrome", siguiente().`package`)
        assertNull(pide(cmd("EDITOR", "almacen" to "js", "archivo" to "a.js")))
        val ed = siguiente()
        // EDITOR starts the editor activity, passing the module and file name as extras.
        assertEquals(editor::class.java.name, ed.component!!.className)
        assertEquals(mod, ed.getStringExtra("MODULO")); assertEquals("a.js", ed.getStringExtra("ARCHIVO"))
    }

    @Test
    fun correoYCompartirConArchivo() {
        archivo("docs/r.pdf", "%PDF")
        assertEquals("", obj(cmd("EMAIL", "correo" to "a@b.test", "asunto" to "s", "texto" to "t", "almacen" to "docs", "archivo" to "r.pdf")).getString("error"))
        val correo = siguiente()
        assertEquals(Intent.ACTION_SEND, correo.action)
        // The attachment goes out as a content URI, not as a file path.
        assertEquals("content", (correo.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!.scheme)
        assertEquals("", obj(cmd("COMPARTIR", "almacen" to "docs", "archivo" to "r.pdf")).getString("error"))
        // COMPARTIR wraps its send intent inside another intent, so the file is read from
        // EXTRA_INTENT.
        val dentro = siguiente().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(dentro.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("r.pdf"))
        // A missing attachment gives a non-empty error.
        assertTrue(obj(cmd("EMAIL", "correo" to "a", "asunto" to "s", "texto" to "t", "almacen" to "docs", "archivo" to "no.pdf")).getString("error").isNotEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun capturaDeLaPaginaRecortadaASuTamano() {
        // WebView.setFrame hands its frame to the web engine (absent here), which sets it through PrivateAccess:
        // the test does so with the frame its FrameLayout gives; a crop past its right edge is clamped to it.
        val padre = wv.parent as View
        wv.PrivateAccess().super_setFrame(0, 0, padre.width, padre.height)
        File(carpeta, "cap").mkdirs()
        // The crop starts 20 pixels from the right edge and asks for a width of 100, so it is
        // clamped to 20 by 50.
        val r = obj(cmd("IMGWEB", "almacen" to "cap", "nombre" to "w.png", "x" to padre.width - 20, "y" to 0, "ancho" to 100, "alto" to 50))
        assertEquals("", r.getString("error")); assertEquals("w.png", r.getString("archivo"))
        // Only the bounds are decoded, which is enough to read the PNG's size.
        val png = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(carpeta, "cap/w.png").path, png)
        assertEquals(listOf(20, 50), listOf(png.outWidth, png.outHeight))
    }

    @Test
    fun vozATextoYTextoAVoz() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // VOZATXT sends no immediate reply; the answer comes once recognition results arrive.
        assertNull(pide(cmd("VOZATXT")))
        val resultados = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hola")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(resultados)
        // The recognized string hola becomes texto in the delayed answer.
        assertEquals("hola", (respuesta(1000) as JSONObject).getString("texto"))

        val tts = vm.textToSpeech
        // The engine's initialization is reported as SUCCESS before TXTAVOZ runs.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // the speech engine ends the utterance at once here, and the page gets FIN
        assertEquals("FIN", obj(cmd("TXTAVOZ", "texto" to "buenos dias", "timbre" to "1.0", "velocidad" to "1.0")).getString("codigo"))
        // The shadow records the text that was spoken.
        assertEquals("buenos dias", shadowOf(tts).lastSpokenText)
    }
}
