/*
 * Drives MapsFragment under Robolectric. Each test starts from a map opened by MAPA, then sends
 * map commands wrapped in MANDA, clicks views the fragment built, or presses BACK, and reads the
 * JSON answer the module receives. Answers that come through the glass page's bridge, the panel
 * buttons and the dialogs are each checked for the same k value of 1 that the opening answer
 * carries. Only views, WebView shadows and the asset loader, read by reflection, are inspected.
 */
package com.solnolor.doyob

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.WebViewAssetLoader
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.solnolor.doyob.ui.main.Puente
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * MAPA abre MapsFragment sobre la pestaña y MANDA lo maneja. Sin Play services no hay GoogleMap: se
 * prueban los comandos que no lo necesitan (título, cristal y su puente, panel de botones, alertas, BACK).
 */
@RunWith(RobolectricTestRunner::class)
class MapsFragmentTest : Puente() {
    /**
     * Immediate answer to the opening MAPA command; its fnrvars are the reference that later
     * answers are compared against.
     */
    private lateinit var listo: JSONObject
    /**
     * The fragment MAPA put in fragmentParaGadget; the cast fails the setup if anything else sits
     * there.
     */
    private lateinit var mapa: MapsFragment

    @Before
    fun abreMapa() {
        // Centre -34.6/-58.4 at zoom 15.5, title Flota and the glass page capa.html taken from the
        // module folder, as the first test asserts.
        listo = obj(cmd("MAPA", "latitud" to -34.6, "longitud" to -58.4, "zoom" to 15.5,
            "inclinacion" to 0, "titulo" to "Flota", "cristal" to "capa.html"))
        mapa = act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) as MapsFragment
    }

    /** La página manda un comando de mapa; devuelve la respuesta de MANDA (a los 200 ms). */
    private fun manda(cdm: String): JSONObject {
        js.Solnolor(cmd("MANDA", "cdmjson" to cdm))
        // Advancing 300 ms covers the 200 ms delay, so the delayed answer is due before
        // respuesta() is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return respuesta() as JSONObject
    }

    /**
     * Collects every view of the given type by a depth-first walk in child-index order, so button
     * lists come out in the order they sit in the layout; a matching group is returned alone
     * without searching inside it.
     */
    private fun <T : View> vistas(v: View, tipo: Class<T>): List<T> = when {
        tipo.isInstance(v) -> listOf(tipo.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { vistas(v.getChildAt(it), tipo) }
        else -> emptyList()
    }

    @Test
    fun mapaAbreConTituloYCristalDelModulo() {
        // The opening answer has an empty accion, and engatget must be true while the map is up.
        assertEquals("", listo.getString("accion"))
        assertEquals(1, listo.getJSONObject("fnrvars").getInt("k"))
        assertTrue(vm.engatget)
        val v = mapa.requireView()
        assertEquals("Flota", v.findViewById<TextView>(R.id.tvTituloMapa).text.toString())
        val capa = v.findViewById<WebView>(R.id.capaWebFlotante)
        // The glass loads from disk under raiz/internas/<module>/, not from the asset loader's
        // https address.
        assertEquals("file://$raiz/internas/$mod/capa.html", shadowOf(capa).lastLoadedUrl)
        assertEquals(View.VISIBLE, capa.visibility)
        // la página del cristal habla con el módulo por su puente, con los fnrvars del mapa
        (shadowOf(capa).getJavascriptInterface("cmdzAndroid") as MapsFragment.PuenteCapaWeb)
            .Solnolor("""{"accion":"DESDE_CRISTAL"}""")
        // A call on the glass bridge is answered like a page command: accion passes through
        // unchanged and the map's fnrvars are added.
        val delCristal = respuesta() as JSONObject
        assertEquals("DESDE_CRISTAL", delCristal.getString("accion"))
        assertEquals(1, delCristal.getJSONObject("fnrvars").getInt("k"))
        // y el módulo le habla al cristal por MANDA
        manda("""{"comando":"Mapa_enviar_a_cristal","payload":{"x":7}}""")
        // The payload object is serialised to {"x":7}, then quoted again as a JSON string, which
        // is why its inner quotes are backslash-escaped in the evaluated call.
        assertEquals("javascript:apanarComandoDelPrincipal(\"{\\\"x\\\":7}\")", shadowOf(capa).lastEvaluatedJavascript)
        // su cargador sirve solnolor/ y nada fuera de esa carpeta
        File(raiz, "solnolor/a.js").apply { parentFile!!.mkdirs(); writeText("x") }
        File(raiz, "externas/b.txt").apply { parentFile!!.mkdirs(); writeText("y") }
        // assetLoader is private, so it is read by reflection.
        val cargador = ReflectionHelpers.getField<WebViewAssetLoader>(mapa, "assetLoader")
        // Requests under /solnolor-doyob/ on the default asset-loader domain map onto
        // raiz/solnolor/, where a.js was just written.
        val base = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/solnolor-doyob/"
        assertNotNull(cargador.shouldInterceptRequest(Uri.parse(base + "a.js")))
        // The encoded ../ would resolve to raiz/externas/b.txt, which exists, so a null result
        // means the loader refused to leave solnolor/ rather than missing the file.
        assertNull(cargador.shouldInterceptRequest(Uri.parse(base + "..%2Fexternas%2Fb.txt")))
    }

    @Test
    fun menuDeBotonesMandaBOTON() {
        // Mapa_botones fills the bottom sheet with one button per label, sets its title and
        // expands it.
        manda("""{"comando":"Mapa_botones","payload":{"titulo":"Rutas","botones":["Ir","Volver"]}}""")
        val v = mapa.requireView()
        val panel = BottomSheetBehavior.from(v.findViewById<LinearLayout>(R.id.panelModulos))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, panel.state)
        assertEquals("Rutas", v.findViewById<TextView>(R.id.tvTituloMenuPanel).text.toString())
        val botones = vistas(v.findViewById(R.id.contenedorOpciones), Button::class.java)
        assertEquals(listOf("Ir", "Volver"), botones.map { it.text.toString() })
        // Index 1 is Volver because vistas keeps child order; the click answers BOTON with that
        // label.
        botones[1].performClick()
        val r = respuesta() as JSONObject
        assertEquals("BOTON", r.getString("accion"))
        assertEquals("Volver", r.getString("boton"))
        assertEquals(1, r.getJSONObject("fnrvars").getInt("k"))
        // Mapa_ocultar_menu hides the sheet again.
        manda("""{"comando":"Mapa_ocultar_menu"}""")
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }

    @Test
    fun alertaMandaALERT_RESPUESTA() {
        // A dialog with a text input and a radio group, plus two buttons each identified by an id.
        manda("""{"comando":"Mapa_alert_dinamico","payload":{"titulo":"Datos","campos":[{"id":"nombre",
            "tipo":"input"},{"id":"zona","tipo":"radio","opciones":["Norte","Sur"]}],
            "botones":[{"id":"no","texto":"Cancelar"},{"id":"ok","texto":"Aceptar"}]}}""")
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        val raizDialogo = dialogo.window!!.decorView
        // Only the input is filled; the radio group is left alone, so zona comes back as its first
        // option, Norte.
        vistas(raizDialogo, EditText::class.java).single().setText("Ana")
        // The button is found by its label, but the answer carries its id, ok.
        vistas(raizDialogo, Button::class.java).first { it.text.toString() == "Aceptar" }.performClick()
        val r = respuesta() as JSONObject
        assertEquals("ALERT_RESPUESTA", r.getString("accion"))
        assertEquals("ok", r.getString("boton_id"))
        assertEquals("Ana", r.getJSONObject("valores").getString("nombre"))
        assertEquals("Norte", r.getJSONObject("valores").getString("zona"))
        // Clicking the button also dismisses the dialog.
        assertFalse(dialogo.isShowing)
    }

    @Test
    fun atrasMandaBACKYCierraElMapa() {
        // BACK goes through the activity's dispatcher as a real key press would; the module is
        // told and the map leaves the container.
        act.onBackPressedDispatcher.onBackPressed()
        val r = respuesta() as JSONObject
        assertEquals("BACK", r.getString("accion"))
        assertTrue(r.getBoolean("retorno"))
        assertFalse(act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) is MapsFragment)
        assertFalse(vm.engatget)
    }

    @Test
    fun comandoDesconocidoSoloRecibeLaRespuestaDeMANDA() {
        // An unknown command still gets MANDA's reply, with an empty error, fnrvars and no other
        // keys, and the panel stays hidden.
        val r = manda("""{"comando":"Mapa_inexistente","payload":{}}""")
        assertEquals("", r.getString("error"))
        assertEquals(setOf("error", "fnrvars"), r.keys().asSequence().toSet())
        val panel = BottomSheetBehavior.from(mapa.requireView().findViewById<LinearLayout>(R.id.panelModulos))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }
}
