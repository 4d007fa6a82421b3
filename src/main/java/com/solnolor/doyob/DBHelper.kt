package com.solnolor.doyob

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the "DATOS" database, whose single table holds at most one code row.
 */
class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // se crean las tablas iniciales de la base de datos
        val CREAR_CELL_TABLA = ("CREATE TABLE " + TABLA_CELL + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_CODIGO + " TEXT,"
                + COLUMN_FECHA + " TEXT,"
                + COLUMN_ESTADO + " TEXT"
                + ")")
        db.execSQL(CREAR_CELL_TABLA)
    }

    /**
     * Upgrading discards the stored code; changing DATABASE_VERSION wipes the table on existing
     * installs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // se borra la tabla y se vuelve a crear
        db.execSQL("DROP TABLE IF EXISTS $TABLA_CELL")
        onCreate(db)
    }

    // CRUDL OPERACIONES
    // CREATE: Agregar un nuevo elemento
    fun addCod(codi: String,timeStamp: String) {

        // 1. Prepara los valores
        val valores = ContentValues()
        // A new code always starts with estado "0".
        valores.put(COLUMN_CODIGO, codi)
        valores.put(COLUMN_FECHA, timeStamp)
        valores.put(COLUMN_ESTADO, "0")

        // 2. Consigue referencia a la base de datos para ESCRIBIR
        val bd = writableDatabase

        //se borra por si acaso habia algo
        bd.delete(TABLA_CELL, null, null)
        // 3. inserta
        bd.insert(TABLA_CELL, null, valores)

        // cierra la base
        bd.close()
    }

    fun delCod() {

        // 1. Consigue referencia a la base de datos (Escribe)
        val bd = writableDatabase

        // 2. Borra
        bd.delete(TABLA_CELL, null, null)

        // 3. cierra
        bd.close()
    }

    // READ: Simplemente leer// devuelve un cursor
    fun getCod(): Cursor {
        val db = readableDatabase

        // Returns every row; the caller must close the cursor, and the table name must stay equal
        // to TABLA_CELL.
        return db.rawQuery("SELECT * FROM CELLCOD", null)
    }

    fun salva_estado(est: String) {
        val valores = ContentValues()
        valores.put(COLUMN_ESTADO, est)
        val bd = readableDatabase
        // AUTOINCREMENT ids start at 1, so "id > 0" updates every row.
        bd.update(TABLA_CELL,valores,"$COLUMN_ID > ?", arrayOf("0"))

        bd.close()
    }

    companion object {
        /**
         * Raising this value triggers onUpgrade, which drops and recreates the table.
         */
        private const val DATABASE_VERSION = 3
        private const val DATABASE_NAME = "DATOS"
        private const val TABLA_CELL = "CELLCOD"

        //nombres de las columnas
        private const val COLUMN_ID = "id"
        private const val COLUMN_CODIGO = "codigo"
        private const val COLUMN_FECHA = "fecha"
        private const val COLUMN_ESTADO = "estado"
    }
}
