/*
 * Runs the tab start page externas/index2.html outside a browser. `pagina` evaluates the page's
 * script in Rhino, with a minimal `document` whose getElementById hands back one cached plain
 * object per id, and with the tab's real JsObject as cmdzAndroid. Each javascript: reply the app
 * loads into the WebView is evaluated back in that same scope, and the final innerHTML of the two
 * lists is returned. One test installs two modules through the create menu and a site through a
 * shared QR text, then checks their links; the other expects the empty-list messages.
 */
package com.solnolor.doyob.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.solnolor.doyob.R
import com.solnolor.doyob.recibiendo_compartido
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as RhinoContext
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** externas/index2.html, the tabs' start page: its script runs in Rhino against the tab's JsObject. */
@RunWith(RobolectricTestRunner::class)
class PaginaInicioTest : Puente() {

    /** The page's script, then the two javascript: replies (DIRPRO, SQL); what it wrote in its two lists. */
    private fun pagina(): String {
        wv.loadUrl("$raiz/externas/index2.html")
        val script = File(raiz, "externas/index2.html").readText().substringAfter("<script>").substringBefore("</script>")
        val cx = RhinoContext.enter()
        try {
            // Level -1 makes Rhino interpret the script instead of generating classes.
            cx.optimizationLevel = -1
            val scope = cx.initStandardObjects()
            ScriptableObject.putProperty(scope, "cmdzAndroid", RhinoContext.javaToJS(js, scope))
            cx.evaluateString(scope, "var document = { e: {}, getElementById: function (id) { return this.e[id] = this.e[id] || {}; } };", "document", 1, null)
            cx.evaluateString(scope, script, "index2.html", 1, null)
            repeat(2) {
                idle()
                // Each reply ends by calling the page's callback, which fills the cached elements.
                cx.evaluateString(scope, shadowOf(wv).lastLoadedUrl.removePrefix("javascript:"), "respuesta", 1, null)
            }
            return RhinoContext.toString(cx.evaluateString(scope, "document.e.modulos.innerHTML + document.e.sitios.innerHTML", "", 1, null))
        } finally { RhinoContext.exit() }
    }

    @Test
    fun muestraLosModulosYSitiosInstalados() {
        for (nombre in listOf("Ventas", "Agenda")) {
            menu(R.id.menu_opcion_crear)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(d).view as EditText).setText(nombre)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Accepting the shared "URL|…" text adds the site to the list.
        Robolectric.buildActivity(recibiendo_compartido::class.java, Intent(app, recibiendo_compartido::class.java)
            .putExtra("TEXTO_QR_DIRECTO", "URL|Mi sitio|https://sitio.example/|logo.png")).setup().get()
            .findViewById<Button>(R.id.rc_aceptar).performClick()
        val html = pagina()
        for ((dir, pro) in listOf("ventas" to "Ventas", "agenda" to "Agenda")) assertTrue(html,
            html.contains("<a href=\"../internas/$dir/inicio.html\"><img src=\"../internas/$dir/$dir.svg\"> $pro</a>"))
        assertTrue(html, html.contains("<a href=\"https://sitio.example/\">Mi sitio</a>"))
    }

    @Test
    fun sinNadaInstaladoDiceQueNoHay() {
        val html = pagina()
        assertTrue(html, html.contains("Todavía no hay módulos") && html.contains("Todavía no hay sitios"))
    }
}
