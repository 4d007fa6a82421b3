/*
 * Calls the page-facing functions directly and checks their results. It then checks that a
 * permission-guarded command aimed at another module is stopped and a dialog is shown. textos
 * walks a view tree depth first and collects the text of every TextView, using an empty string for
 * any other leaf. This lets the tests look for shown text without knowing the layout.
 */
package com.solnolor.doyob.ui.main

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnolor.doyob.encriptar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The JsObject functions that pages call, and the guard on permiso=true commands. */
@RunWith(RobolectricTestRunner::class)
class PuenteJsObjectTest : Puente() {

    private fun textos(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) } else listOf((v as? TextView)?.text?.toString() ?: "")

    @Test
    fun funcionesDirectas() {
        // Lower-case hex digests of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", js.md5("abc"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", js.sha256("abc"))
        assertEquals(encriptar().aid_encriptado(act), js.doyob_token())
        assertEquals("hola", js.b64_decodifica(js.b64_codifica("hola")))
        // Text that is not valid Base64 gives an empty string instead of throwing.
        assertEquals("", js.b64_decodifica("%%%"))
        assertEquals(act.packageManager.getPackageInfo(act.packageName, 0).longVersionCode, js.version())
        assertEquals(Build.VERSION.SDK_INT, js.sdkVersion())
        assertEquals(Build.VERSION.RELEASE, js.androidVersion())
        assertTrue(js.esversionPRO())
        assertEquals("", js.IpLocal()) // the first IPv4 of a wlan / ap interface; the test host has none (lo, eth0)
        archivo("a.txt", "abc")
        // LongiArch takes a path that starts with the module name and returns the file length, 3
        // for abc. A missing file gives -1, and so does a path that climbs out with ..
        assertEquals(3L, js.LongiArch("$mod/a.txt"))
        assertEquals(-1L, js.LongiArch("$mod/nada.txt"))
        assertEquals(-1L, js.LongiArch("../../secreto"))
    }

    @Test
    fun avisosEnPantalla() {
        js.Toast("listo")
        assertEquals("listo", ShadowToast.getTextOfLatestToast())
        js.Snackbar("guardado")
        // idle runs before the search, after which the Snackbar text can be found in the window's
        // view tree.
        idle()
        assertTrue(textos(act.window.decorView).contains("guardado"))
    }

    @Test
    fun comandoConPermisoHaciaOtroModuloSeBloquea() {
        // The file is placed in the sibling module folder otro.
        archivo("../otro/a.txt")
        // EXISTE toward otro sends no reply, so pide returns null, and a dialog containing Acceso
        // Restringido is shown instead.
        assertNull(pide(cmd("EXISTE", "modulo" to "otro", "almacen" to "", "nombre" to "a.txt", "dir" to false)))
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        assertTrue(textos(dialogo.window!!.decorView).any { it.contains("Acceso Restringido") })
        // permiso=false commands still reach another module, as the code allows
        assertEquals("abc", obj(cmd("ARCH-LEER", "modulo" to "otro", "almacen" to "", "nombre" to "a.txt")).getString("texto"))
    }
}
