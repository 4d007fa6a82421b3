/*
 * Robolectric tests for the editor activity, opened on demo/app.js under internas, which is
 * rewritten before each test to three lines of foo. The tests drive the find and replace bar, and
 * the popup menu behind btn_run for save, save as, open, go to line and rotate. They also cover
 * the auto-closing of brackets and quotes, indentation, snippet expansion and auto scroll. Checks
 * look at the CodeView text and cursor, at toasts and at the files written to disk. Every click
 * helper idles the main looper, so work the activity posted has run before the next assertion.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.amrdeveloper.codeview.CodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * The application context resolves the same external files folder the activity writes to.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var dir: File
    private lateinit var ed: editor
    private lateinit var code: CodeView

    @Before
    fun abre() {
        dir = File(ctx.getExternalFilesDir(null), "internas/demo").apply { mkdirs() }
        File(dir, "app.js").writeText("foo\nfoo\nfoo")
        // As PageViewModel.abreeditor starts it.
        val intent = Intent(ctx, editor::class.java).putExtra("MODULO", "demo").putExtra("ALMACEN", "").putExtra("ARCHIVO", "app.js")
        // visible attaches the window so the popup menu and dialogs can be shown.
        ed = Robolectric.buildActivity(editor::class.java, intent).setup().visible().get()
        code = ed.findViewById(R.id.codeView)
    }

    private fun boton(id: Int) { ed.findViewById<Button>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The popup is opened with btn_run. The item is found by its title and its listener is called
     * directly.
     */
    private fun menu(titulo: String) {
        boton(R.id.btn_run)
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == titulo }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun abreBuscaReemplazaGuardaYGuardaComo() {
        assertEquals("foo\nfoo\nfoo", code.text.toString())
        assertTrue(ed.findViewById<TextView>(R.id.text_file_name).text.endsWith("/internas/demo/app.js"))

        boton(R.id.btn_find)
        // The term is upper case while the text is lower case, so the matches below show that
        // search ignores case.
        ed.findViewById<EditText>(R.id.et_find_term).setText("FOO")
        boton(R.id.btn_find_next); boton(R.id.btn_find_next)
        // The first find selects offset 0 and the second selects offset 4, just after "foo\n".
        assertEquals(4, code.selectionStart)
        boton(R.id.btn_close_find) // closing the bar starts the search over
        boton(R.id.btn_find); boton(R.id.btn_find_next)
        // After the bar is reopened, the search starts again at offset 0.
        assertEquals(0, code.selectionStart)
        ed.findViewById<EditText>(R.id.et_replace_term).setText("bar")
        // Only the selected match is replaced.
        boton(R.id.btn_replace_current)
        assertEquals("bar\nfoo\nfoo", code.text.toString())
        boton(R.id.btn_replace_all)
        assertEquals("bar\nbar\nbar", code.text.toString())

        menu("Guardar Archivo")
        assertEquals("bar\nbar\nbar", File(dir, "app.js").readText())

        menu("Guardar Como")
        val guardar = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(guardar).view as EditText).setText("copia.js")
        guardar.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        // A bare name is saved directly under internas, not in the file's folder demo.
        assertEquals("bar\nbar\nbar", File(ctx.getExternalFilesDir(null), "internas/copia.js").readText())
        assertTrue(ed.findViewById<TextView>(R.id.text_file_name).text.endsWith("/internas/copia.js"))

        code.setText("baz")
        menu("Guardar Como")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // 📄 copia.js: its name goes to the field
        val otra = ShadowAlertDialog.getLatestAlertDialog()
        // After the pick a dialog is still showing. Its positive button then overwrites copia.js
        // with "baz".
        assertTrue(otra.isShowing)
        otra.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("baz", File(ctx.getExternalFilesDir(null), "internas/copia.js").readText())

        menu("Abrir Archivo")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // 📁 demo (after "Volver atrás")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // 📄 app.js
        // Opening demo/app.js again sets the shown file name back.
        assertTrue(ed.findViewById<TextView>(R.id.text_file_name).text.endsWith("/internas/demo/app.js"))
    }

    /**
     * Inserts one character at a time at the cursor, like typing, so per-keystroke handling in the
     * editor runs for each one.
     */
    private fun teclea(texto: String) = texto.forEach { code.text.insert(code.selectionStart, it.toString()) }

    @Test
    fun cierresYBorradoDeSangria() {
        code.setText("")
        // An opening parenthesis adds its closer and leaves the cursor between the two.
        teclea("f(")
        assertEquals("f()", code.text.toString()); assertEquals(2, code.selectionStart)
        // Typing ")" just before an existing ")" steps over it instead of inserting another.
        teclea(")")
        assertEquals("f()", code.text.toString()); assertEquals(3, code.selectionStart)
        teclea(" \"")
        teclea("\"")
        // The first quote inserts a pair and the second steps over the closer, leaving the cursor
        // at 6, after both.
        assertEquals("f() \"\"", code.text.toString()); assertEquals(6, code.selectionStart)

        code.setText("  a\n  b")
        code.setSelection(6)
        code.text.delete(5, 6); code.text.delete(4, 5)
        assertEquals("  a\nb", code.text.toString()); assertEquals(4, code.selectionStart)
    }

    @Test
    fun sangriaFragmentosLineaGiroYAutoScroll() {
        code.setText("")
        code.text.insert(0, "lo"); code.text.insert(2, "g")
        // "log" typed in pieces is not expanded by itself, so longer words that begin with it can
        // still be typed.
        assertEquals("log", code.text.toString()) // "login" can still be typed
        code.text.insert(3, " ")
        // The space after log expands the word into console.log(); and the space does not stay.
        assertEquals("console.log();", code.text.toString())

        code.setSelection(0)
        boton(R.id.btn_tab)
        // With the cursor at 0, the tab button inserts four spaces, and unindent removes them
        // again.
        assertEquals("    console.log();", code.text.toString())
        boton(R.id.btn_unindent)
        assertEquals("console.log();", code.text.toString())

        code.setText("a\nb\nc")
        menu("Ir a Linea")
        val ir = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ir).view as EditText).setText("3")
        ir.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, code.selectionStart)

        menu("Girar")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ed.requestedOrientation)

        val auto = ed.findViewById<Button>(R.id.btn_auto_scroll)
        auto.performClick()
        // "II" shows while scrolling. After idling, the short text has reached its end, so the
        // button shows "▶" again and a toast reports the end.
        assertEquals("II", auto.text.toString())
        shadowOf(Looper.getMainLooper()).idle() // a short text: the scroll stops at its end
        assertEquals("▶", auto.text.toString())
        assertEquals("Fin del documento", ShadowToast.getTextOfLatestToast())

        ed.findViewById<EditText>(R.id.et_find_term).setText("")
        boton(R.id.btn_replace_all)
        // An empty search term makes replace all stop with a toast.
        assertEquals("Ingrese qué buscar", ShadowToast.getTextOfLatestToast())
    }
}
