package com.solnolor.doyob.ui.main

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.R
import com.solnolor.doyob.inicio
import com.solnolor.doyob.preparaDispositivo
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * inicio started from its launcher intent; its first tab's WebView carries the JsObject that
 * inicia() bound as "cmdzAndroid". A page of module [mod] calls Solnolor as the page would, and the
 * reply is the javascript: text that mandapatras handed that WebView.
 */
abstract class Puente {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val raiz: String get() = app.getExternalFilesDir(null)!!.absolutePath
    protected val mod = "prueba"
    protected val carpeta: File get() = File(raiz, "internas/$mod").apply { mkdirs() }
    protected lateinit var act: inicio
    protected lateinit var vm: PageViewModel
    protected lateinit var wv: WebView
    protected lateinit var js: PageViewModel.JsObject

    /** WorkManager runs the enqueued work, as in the app's default process. */
    protected open val ejecutaTrabajos = false

    @Before
    fun arranca() {
        preparaDispositivo(app, ejecutaTrabajos)
        act = Robolectric.buildActivity(inicio::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, inicio::class.java)).setup().get()
        idle()
        vm = ViewModelProvider(act)[PageViewModel::class.java]
        wv = vm.objetoparajs[0].wb
        js = shadowOf(wv).getJavascriptInterface("cmdzAndroid") as PageViewModel.JsObject
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An item of inicio's menu, as the user picks it. */
    protected fun menu(id: Int) {
        act.findViewById<View>(R.id.btn_menu_opciones).performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(id))
        idle()
    }

    protected fun archivo(ruta: String, texto: String = "abc") =
        File(carpeta, ruta).apply { parentFile!!.mkdirs(); writeText(texto) }

    /** The module page calls Solnolor(json); waits up to [esperaMs] for a reply (null if none). */
    protected fun pide(json: String, esperaMs: Long = 0): Any? {
        wv.loadUrl("file://${carpeta.path}/index.html")
        js.Solnolor(json)
        return respuesta(esperaMs)
    }

    protected fun respuesta(esperaMs: Long = 0): Any? {
        val limite = System.currentTimeMillis() + esperaMs
        while (true) {
            idle()
            val url = shadowOf(wv).lastLoadedUrl ?: ""
            if (url.startsWith(INI)) return lee(url)
            if (System.currentTimeMillis() >= limite) return null
            Thread.sleep(20)
        }
    }

    /** A page's command: com, fnr "fn", fnrvars {"k":1}, plus the given keys. */
    protected fun cmd(com: String, vararg kv: Pair<String, Any>): String =
        JSONObject(mapOf("com" to com, "fnr" to "fn", "fnrvars" to JSONObject(mapOf("k" to 1))) + kv).toString()

    protected fun obj(json: String, esperaMs: Long = 0) = pide(json, esperaMs) as JSONObject
    protected fun arr(json: String, esperaMs: Long = 0) = pide(json, esperaMs) as JSONArray
    protected fun b64(s: String) = String(Base64.decode(s, Base64.DEFAULT))

    companion object {
        const val INI = "javascript: var data = JSON.parse('"
        const val FIN = "'); fn(data); "

        /** Reads the reply as the page would: newlines dropped from the URL, JS escapes, JSON.parse. */
        fun lee(url: String): Any? {
            assertTrue(url, url.endsWith(FIN))
            val texto = url.substring(INI.length, url.length - FIN.length).filterNot { it == '\n' || it == '\r' }
            val sb = StringBuilder()
            var i = 0
            while (i < texto.length) {
                if (texto[i] == '\\' && i + 1 < texto.length) i++
                sb.append(texto[i++])
            }
            return JSONTokener(sb.toString()).nextValue()
        }
    }
}
