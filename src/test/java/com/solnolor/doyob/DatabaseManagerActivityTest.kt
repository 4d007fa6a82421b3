/*
 * Robolectric tests that drive DatabaseManagerActivity only through its buttons, dialogs and
 * result table. prepara creates demo/datos.db under the internas folder with a clientes table of
 * two rows, opened with the password clave. Each test selects that file through the project dialog
 * and runs queries, record edits or table changes, then checks the rendered TableLayout, the table
 * spinner, toasts or files on disk. Every helper that clicks idles the main looper afterwards, so
 * posted work and newly shown dialogs exist before the next step.
 */
package com.solnolor.doyob

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerActivityTest {
    private lateinit var act: DatabaseManagerActivity
    private lateinit var internas: File

    @Before
    fun prepara() {
        // setup creates, starts and resumes the activity. visible attaches its window so clicks
        // and dialogs behave as on screen.
        act = Robolectric.buildActivity(DatabaseManagerActivity::class.java).setup().visible().get()
        // This is the folder the project dialog lists, so "📁 demo" appears in it.
        internas = File(act.getExternalFilesDir(null), "internas")
        File(internas, "demo").mkdirs()
        // The tests type the same password into et_encryption_password before choosing the file.
        DatabaseManager.getDatabase(act, File(internas, "demo/datos.db").path, "clave").apply {
            execSQL("CREATE TABLE clientes (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)")
            // The rows get ids 1 and 2. With the header row, a full query renders 3 table rows.
            execSQL("INSERT INTO clientes (nombre) VALUES ('Ana'), ('Beto')")
            close()
        }
    }

    /**
     * Robolectric keeps posted main-thread work queued until the looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun elige(texto: String) {
        val lista = dialogo().listView
        // The item is matched by its exact text, emoji included. first throws if no item matches.
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it).toString() == texto }
        lista.performItemClick(null, i, 0); idle()
    }
    private fun pulsa() { dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Collects the dialog's EditTexts depth-first in view order. The tests use index 1 for the
     * nombre column of a record and index 0 for a name.
     */
    private fun campos(v: View = dialogo().window!!.decorView): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { campos(v.getChildAt(it)) } else emptyList()
    private fun boton(id: Int) { act.findViewById<Button>(id).performClick(); idle() }
    private val tabla get() = act.findViewById<TableLayout>(R.id.table_layout_data)
    /**
     * Row 0 is the header, so fila 1 is the first record. col counts from 0, the id column.
     */
    private fun celda(fila: Int, col: Int) = ((tabla.getChildAt(fila) as TableRow).getChildAt(col) as TextView).text.toString()
    private fun consulta(sql: String) { act.findViewById<EditText>(R.id.edit_text_query).setText(sql); boton(R.id.btn_run_query) }

    @Test
    fun eligeLaBdConClaveConsultaAgregaEditaYModificaTablas() {
        // The password is set before the file is chosen, so it is in place when the database
        // opens.
        act.findViewById<EditText>(R.id.et_encryption_password).setText("clave")
        boton(R.id.btn_select_project)
        elige("📁 demo"); elige("🗃️ datos.db")
        // The active database is shown relative to internas.
        assertEquals("demo/datos.db", act.findViewById<TextView>(R.id.tv_active_database).text.toString())
        idle()
        // Opening the database pre-fills the query for its only table with a 100-row limit.
        assertEquals("SELECT * FROM clientes LIMIT 100", act.findViewById<EditText>(R.id.edit_text_query).text.toString())

        boton(R.id.btn_run_query)
        // The header plus Ana and Beto.
        assertEquals(3, tabla.childCount)
        assertEquals("Beto", celda(2, 1))

        // The new record is appended as row 3.
        boton(R.id.btn_add_record)
        campos()[1].setText("Caro"); pulsa()
        assertEquals(4, tabla.childCount)
        assertEquals("Caro", celda(3, 1))

        // Clicking a data row opens it for editing. Row 1 holds Ana.
        tabla.getChildAt(1).performClick()
        campos()[1].setText("Anita"); pulsa()
        assertEquals("Anita", celda(1, 1))

        boton(R.id.btn_add_table)
        campos()[0].setText("productos"); pulsa()
        boton(R.id.btn_run_query)
        val tablas = act.findViewById<Spinner>(R.id.spinner_tables)
        assertEquals(2, tablas.adapter.count)

        consulta("CREATE TABLE malo (x TEXT)")
        // A CREATE TABLE with no AUTOINCREMENT column is refused with this toast, and the table
        // count stays at 2.
        assertEquals("Bloqueado: Toda tabla nueva DEBE incluir un campo con AUTOINCREMENT.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, tablas.adapter.count)

        tablas.setSelection(0)
        // The add-column choice prepares a statement that the next run executes. The new column
        // then shows at index 2 with the placeholder name nombre_columna.
        boton(R.id.btn_alter_table); elige("➕ Agregar nueva columna")
        boton(R.id.btn_run_query)
        consulta("SELECT * FROM clientes")
        assertEquals("nombre_columna", celda(0, 2))

        tablas.setSelection(1)
        // Dropping a table asks for confirmation, hence pulsa. Afterwards one table remains.
        boton(R.id.btn_alter_table); elige("🗑️ Eliminar tabla completa"); pulsa()
        assertEquals(1, tablas.adapter.count)
    }

    @Test
    fun editaLaTablaDeLaConsultaSinRedondearSusDecimales() {
        // A second table is written into the same file before the activity opens it.
        DatabaseManager.getDatabase(act, File(internas, "demo/datos.db").path, "clave").apply {
            execSQL("CREATE TABLE precios (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, valor REAL)")
            // A value with 14 decimal digits. The edit below must write it back exactly as stored,
            // without rounding.
            execSQL("INSERT INTO precios (nombre, valor) VALUES ('pan', 3.14159265358979)")
            close()
        }
        act.findViewById<EditText>(R.id.et_encryption_password).setText("clave")
        boton(R.id.btn_select_project); elige("📁 demo"); elige("🗃️ datos.db")
        consulta("SELECT * FROM precios") // the spinner stays on clientes
        tabla.getChildAt(1).performClick()
        // Only nombre is changed, so valor passes through the edit untouched.
        campos()[1].setText("leche"); pulsa()
        assertEquals("leche", celda(1, 1))
        assertEquals("3.14159265358979", celda(1, 2))
    }

    @Test
    fun creaUnaBdNuevaEnLaCarpeta() {
        boton(R.id.btn_select_project)
        elige("➕ Crear nueva BD aquí...")
        // From the root list, the name nueva becomes the file internas/nueva.db.
        campos()[0].setText("nueva"); pulsa()
        assertTrue(File(internas, "nueva.db").isFile)
    }
}
