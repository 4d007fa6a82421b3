/*
 * Exercises the module manager through the activity's menu and dialogs: creating a module,
 * browsing and editing a module's files through a chain of AlertDialogs, and opening the editor
 * from the programmer icon. Each helper acts on the latest dialog shown, so steps must follow the
 * order in which dialogs open, and idle runs the posted work between steps. Results are checked
 * directly on disk under internas.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.solnolor.doyob.ui.main.Puente
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

/** GestorModulos as inicio joins it: the menu's Crear and Modificar items and the programmer's icon. */
@RunWith(RobolectricTestRunner::class)
class GestorModulosTest : Puente() {
    /**
     * Modules live in this folder under raiz.
     */
    private val internas get() = File(raiz, "internas")

    private fun ultima(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun items() = shadowOf(ultima()).items.map { it.toString() }
    /**
     * Looks an item up by its label; the assert names a missing label instead of letting a -1
     * index reach clickOnItem.
     */
    private fun clic(texto: String) = shadowOf(ultima()).clickOnItem(items().indexOf(texto).also { assertTrue(texto, it >= 0) })
    /**
     * Defaults to the positive button, then runs the posted work.
     */
    private fun pulsa(boton: Int = AlertDialog.BUTTON_POSITIVE) {
        ultima().getButton(boton).performClick(); idle()
    }
    /**
     * The actions dialog shows its choices as TextViews in a LinearLayout; the one with exactly
     * this text is clicked.
     */
    private fun opcion(acciones: AlertDialog, texto: String) {
        val capa = shadowOf(acciones).view as LinearLayout
        (0 until capa.childCount).map { capa.getChildAt(it) as TextView }.first { it.text == texto }.performClick()
    }

    /**
     * An empty name is refused with a toast and the dialog stays open. The folder takes the
     * lower-cased name while pro.conf keeps the typed case. The page in wv reloads and the
     * explorer opens at the new module's root.
     */
    @Test
    fun crearModuloRechazaNombreVacioYLuegoEscribeProConfInicioEIcono() {
        menu(R.id.menu_opcion_crear)
        val dialogo = ultima()
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Error: Solo letras y números, sin espacios.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialogo.isShowing)

        (shadowOf(dialogo).view as EditText).setText("Ventas2026")
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dir = File(internas, "ventas2026")
        assertTrue(File(dir, "pro.conf").readText().lines().containsAll(listOf("pro=Ventas2026", "index=inicio.html", "img=ventas2026.svg")))
        assertTrue(File(dir, "inicio.html").readText().contains("Ventas2026"))
        assertTrue(File(dir, "ventas2026.svg").exists())
        assertEquals("javascript: location.reload(); ", shadowOf(wv).lastLoadedUrl)
        assertEquals("Raíz: ventas2026", shadowOf(ultima()).title)
    }

    /**
     * The listing shows the export entry, then folders, then files, each with an icon by type.
     * Paste writes the clipboard into b.js and keeps the old text as b.js followed by a number.
     * Rollback puts it back and deletes that copy. The same actions dialog serves paste, rollback
     * and delete.
     */
    @Test
    fun exploradorPegaConRespaldoReversaEliminaRenombraCreaYExporta() {
        val dir = File(internas, "tienda").apply { mkdirs() }
        File(dir, "a.html").writeText("<p>a</p>"); File(dir, "b.js").writeText("v1"); File(dir, "css").mkdir()
        menu(R.id.menu_opcion_modificar)
        clic("📁 tienda")
        assertEquals(listOf("📦 Exportar Módulo (ZIP)", "📁 css", "🌐 a.html", "📜 b.js"), items())

        act.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "v2"))
        clic("📜 b.js")
        val acciones = ultima()
        opcion(acciones, "📋 Pegar y Respaldar"); pulsa()
        assertEquals("v2", File(dir, "b.js").readText())
        val respaldo = dir.listFiles()!!.single { it.name.matches(Regex("b\\.js\\.\\d+")) }
        assertEquals("v1", respaldo.readText())
        opcion(acciones, "⏪ Reversar (Rollback)"); pulsa()
        assertEquals("v1", File(dir, "b.js").readText())
        assertFalse(respaldo.exists())
        opcion(acciones, "🗑️ Eliminar"); pulsa()
        assertFalse(File(dir, "b.js").exists())

        clic("📁 css"); clic("✏️ Renombrar")
        (shadowOf(ultima()).view as EditText).setText("estilos"); pulsa()
        assertTrue(File(dir, "estilos").isDirectory)

        // The explorer's positive button is Crear; spinner choice 2 appends .js to the name,
        // choice 0 makes a folder, and a slash in the name also makes the missing folder.
        for ((nombre, tipo) in listOf("lista" to 2, "img" to 0, "js/app" to 2)) {
            pulsa() // "Crear..."
            val nuevo = ultima()
            val capa = shadowOf(nuevo).view as LinearLayout
            (capa.getChildAt(0) as EditText).setText(nombre)
            (capa.getChildAt(1) as Spinner).setSelection(tipo)
            nuevo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertTrue(File(dir, "lista.js").isFile)
        assertTrue(File(dir, "img").isDirectory)
        assertTrue(File(dir, "js/app.js").isFile)
        clic("📁 img"); clic("🗑️ Eliminar"); pulsa()
        assertFalse(File(dir, "img").exists())

        clic("📦 Exportar Módulo (ZIP)")
        val zip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tienda.zip")
        // The archive lands in the public Downloads folder, named after the module. Its entries
        // are relative to the module, and folders, empty ones included, end in a slash.
        assertEquals(setOf("a.html", "estilos/", "js/", "js/app.js", "lista.js"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
    }

    /**
     * With programmer mode entered on a page inside a module, the icon opens the actions for the
     * shown file, and Editar starts editor with module, folder and file taken from the page's
     * path.
     */
    @Test
    fun iconoDelProgramadorAbreLasAccionesYEditarAbreElEditor() {
        File(internas, "tienda/js").mkdirs(); File(internas, "tienda/js/app.js").writeText("x")
        wv.loadUrl("file://$raiz/internas/tienda/js/app.js")
        menu(R.id.menu_opcion_prog_entrar)
        act.findViewById<View>(R.id.icono_programador).performClick(); idle()
        opcion(ultima(), "✏️ Editar")
        val abierto = shadowOf(app).nextStartedActivity
        assertEquals(editor::class.java.name, abierto.component!!.className)
        assertEquals(listOf("tienda", "js", "app.js"), listOf("MODULO", "ALMACEN", "ARCHIVO").map { abierto.getStringExtra(it) })
    }
}
