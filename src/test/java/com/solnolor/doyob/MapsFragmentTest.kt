package com.solnolor.doyob

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.solnolor.doyob.ui.main.PageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

// MAPA abre MapsFragment sobre la pestaña y MANDA lo maneja; Robolectric no tiene Play services, así que
// se prueban los comandos que no necesitan un GoogleMap (título, cristal, panel, alertas, BACK).
@RunWith(RobolectricTestRunner::class)
class MapsFragmentTest {
    private lateinit var act: inicio
    private lateinit var pagina: WebView
    private lateinit var mapa: MapsFragment
    private lateinit var dir: File

    private fun avanza(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun respuesta() = shadowOf(pagina).lastLoadedUrl
    private fun manda(comando: String) {
        val cdm = org.json.JSONObject.quote(comando)
        ViewModelProvider(act).get(PageViewModel::class.java).objetoparajs[0]
            .Solnolor("""{"com":"MANDA","fnr":"alMandar","fnrvars":{"v":1},"cdmjson":$cdm}""")
        avanza(300)
    }
    private fun botones(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { botones(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Before
    fun abreMapa() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        act = Robolectric.buildActivity(inicio::class.java).setup().get()
        avanza()
        val vm = ViewModelProvider(act).get(PageViewModel::class.java)
        pagina = vm.objetoparajs[0].wb
        dir = act.getExternalFilesDir(null)!!
        pagina.loadUrl("file://$dir/internas/mimod/index.html")
        vm.objetoparajs[0].Solnolor("""{"com":"MAPA","fnr":"alMapa","fnrvars":{"v":1},"latitud":-34.6,
            "longitud":-58.4,"zoom":15.5,"inclinacion":0,"titulo":"Flota","cristal":"capa.html"}""")
        avanza()
        mapa = act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) as MapsFragment
    }

    @Test
    fun mapaAbreConTituloYCristalDelModulo() {
        val v = mapa.requireView()
        assertEquals("Flota", v.findViewById<TextView>(R.id.tvTituloMapa).text.toString())
        assertTrue(ViewModelProvider(act).get(PageViewModel::class.java).engatget)
        assertTrue(respuesta().contains("alMapa(data)") && respuesta().contains("\"accion\":\"\""))
        val capa = v.findViewById<WebView>(R.id.capaWebFlotante)
        assertEquals("file://$dir/internas/mimod/capa.html", shadowOf(capa).lastLoadedUrl)
        assertEquals(View.VISIBLE, capa.visibility)
        // la página del cristal habla con el módulo por su puente, con los fnrvars del mapa
        (shadowOf(capa).getJavascriptInterface("cmdzAndroid") as MapsFragment.PuenteCapaWeb)
            .Solnolor("""{"accion":"DESDE_CRISTAL"}""")
        avanza()
        assertTrue(respuesta().contains("DESDE_CRISTAL") && respuesta().contains("\"fnrvars\":{\"v\":1}"))
        // y el módulo le habla al cristal con MANDA
        manda("""{"comando":"Mapa_enviar_a_cristal","payload":{"x":7}}""")
        assertTrue(shadowOf(capa).lastEvaluatedJavascript.contains("apanarComandoDelPrincipal(\"{\\\"x\\\":7}\")"))
    }

    @Test
    fun menuDeBotonesMandaBOTON() {
        manda("""{"comando":"Mapa_botones","payload":{"titulo":"Rutas","botones":["Ir","Volver"]}}""")
        val v = mapa.requireView()
        val panel = BottomSheetBehavior.from(v.findViewById<LinearLayout>(R.id.panelModulos))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, panel.state)
        assertEquals("Rutas", v.findViewById<TextView>(R.id.tvTituloMenuPanel).text.toString())
        val b = botones(v.findViewById(R.id.contenedorOpciones))
        assertEquals(listOf("Ir", "Volver"), b.map { it.text.toString() })
        b[1].performClick()
        assertTrue(respuesta().contains("\"accion\": \"BOTON\", \"boton\": \"Volver\", \"fnrvars\": {\"v\":1}"))
        manda("""{"comando":"Mapa_ocultar_menu"}""")
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }

    @Test
    fun alertaMandaALERT_RESPUESTA() {
        manda("""{"comando":"Mapa_alert_dinamico","payload":{"titulo":"Datos","campos":[{"id":"nombre",
            "tipo":"input"},{"id":"zona","tipo":"radio","opciones":["Norte","Sur"]}],
            "botones":[{"id":"no","texto":"Cancelar"},{"id":"ok","texto":"Aceptar"}]}}""")
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        val raiz = dialogo.window!!.decorView
        fun editables(v: View): List<EditText> = when (v) {
            is EditText -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { editables(v.getChildAt(it)) }
            else -> emptyList()
        }
        editables(raiz).single().setText("Ana")
        botones(raiz).first { it.text.toString() == "Aceptar" }.performClick()
        assertTrue(respuesta().contains("\"accion\": \"ALERT_RESPUESTA\""))
        assertTrue(respuesta().contains("\"boton_id\": \"ok\", \"valores\": {\"nombre\":\"Ana\",\"zona\":\"Norte\"}") ||
            respuesta().contains("\"boton_id\": \"ok\", \"valores\": {\"zona\":\"Norte\",\"nombre\":\"Ana\"}"))
        assertFalse(dialogo.isShowing)
    }

    @Test
    fun atrasMandaBACKYCierraElMapa() {
        act.onBackPressedDispatcher.onBackPressed()
        avanza()
        assertTrue(respuesta().contains("\"accion\": \"BACK\", \"retorno\": true"))
        assertFalse(act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) is MapsFragment)
        assertFalse(ViewModelProvider(act).get(PageViewModel::class.java).engatget)
    }

    @Test
    fun comandoDesconocidoSoloRecibeLaRespuestaDeMANDA() {
        manda("""{"comando":"Mapa_inexistente","payload":{}}""")
        assertTrue(respuesta().contains("""alMandar(data)""") && respuesta().contains("""{ "error":"", "fnrvars": {"v":1} }"""))
        val panel = BottomSheetBehavior.from(mapa.requireView().findViewById<LinearLayout>(R.id.panelModulos))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }
}
