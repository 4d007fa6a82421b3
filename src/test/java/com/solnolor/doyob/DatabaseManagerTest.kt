package com.solnolor.doyob

import android.content.Context
import android.database.sqlite.SQLiteException
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    @Test
    fun creaTablaInsertaDosFilasYLasLeeUnaSentenciaMalaDaSuError() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        val db = DatabaseManager.getDatabase(ctx, File(ctx.filesDir, "prueba.db").path, "clave")
        db.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)")
        db.execSQL("INSERT INTO t (nombre) VALUES (?)", arrayOf("uno"))
        db.execSQL("INSERT INTO t (nombre) VALUES (?)", arrayOf("dos"))
        val nombres = db.query("SELECT nombre FROM t ORDER BY id").use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("uno", "dos"), nombres)
        val error = assertThrows(SQLiteException::class.java) { db.execSQL("SELEC * FROM t") }
        assertTrue(error.message, error.message!!.contains("syntax error"))
        db.close()
    }
}
