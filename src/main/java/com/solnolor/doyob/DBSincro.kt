/*
 * Keeps two local SQLite queues: SINCRO for items to upload and SINCRO_BAJA for items received.
 * Callers insert with addRegistro or addRegistro_bajada, fetch the next entry whose estado matches
 * (lowest id first), then either change its estado or delete it by that local id. valida_bajada
 * counts stored incoming rows for one server number, codmod and tabla. limpia empties both queues
 * for one codmod. Writes open and close the database on each call; reads return open cursors.
 */
package com.solnolor.doyob

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DBSincro(context: Context, factory: SQLiteDatabase.CursorFactory?) : SQLiteOpenHelper(context, "SINCRONIZACION", factory, DATABASE_VERSION) {


    companion object {
        /**
         * Raising this number drops and recreates both queue tables.
         */
        private const val DATABASE_VERSION = 5
    }



    override fun onCreate(db: SQLiteDatabase) {
        // CREAMOS COLA DE SUBIDAS
        val CREATE_TABLE_S = "CREATE TABLE SINCRO (id INTEGER PRIMARY KEY AUTOINCREMENT, de INTEGER NOT NULL DEFAULT 0," +
                "para INTEGER NOT NULL DEFAULT 0,tipo TEXT NOT NULL DEFAULT '',codmod TEXT NOT NULL DEFAULT ''," +
                "texto TEXT NOT NULL DEFAULT '',parametros TEXT NOT NULL DEFAULT '',tiempo INTEGER NOT NULL DEFAULT 0," +
                "estado TEXT NOT NULL DEFAULT '')"
        db.execSQL(CREATE_TABLE_S)

        // The estado index serves the leeSiguiente* lookups, which filter by estado and take the
        // lowest id.
        val INDICE = "CREATE INDEX 'indice' ON 'SINCRO' ('estado')"
        db.execSQL(INDICE)





        //CREAMOS COLA DE BAJADAS
        val CREATE_TABLE_B = "CREATE TABLE SINCRO_BAJA (id INTEGER PRIMARY KEY AUTOINCREMENT, num_en_server INTEGER NOT NULL DEFAULT 0," +
                "de INTEGER NOT NULL DEFAULT 0,para INTEGER NOT NULL DEFAULT 0,tipo TEXT NOT NULL DEFAULT ''," +
                "codmod TEXT NOT NULL DEFAULT '',tabla TEXT NOT NULL DEFAULT '',texto TEXT NOT NULL DEFAULT '',parametros TEXT NOT NULL DEFAULT ''," +
                "tiempo INTEGER NOT NULL DEFAULT 0,estado TEXT NOT NULL DEFAULT '')"
        db.execSQL(CREATE_TABLE_B)
        val INDICE_B = "CREATE INDEX 'indice_baja' ON 'SINCRO_BAJA' ('estado')"
        db.execSQL(INDICE_B)

        // This composite index covers the num_en_server and tabla filters in valida_bajada; the
        // codmod test is applied to the rows it finds.
        val INDICE_B2 = "CREATE INDEX 'indice_baja_2' ON 'SINCRO_BAJA' ('num_en_server', 'tabla')"
        db.execSQL(INDICE_B2)
    }



    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Both queues are dropped whatever oldVersion is, so any pending uploads and downloads are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS SINCRO")
        db.execSQL("DROP TABLE IF EXISTS SINCRO_BAJA")
        onCreate(db)
    }


    // FUNCIONES PARA SINCRONIZACION DE SUBIDA
    fun addRegistro(de:Long, para:Long, tipo:String, codmod:String, texto:String, parametros:String, tiempo:Long, estado:String) : Long
    {

        // Returns the new local id, which salva_estado and borrala take, or -1 if the insert
        // fails.
        val values = ContentValues()
        values.put("de",de)
        values.put("para",para)
        values.put("tipo",tipo)
        values.put("codmod", codmod)
        values.put("texto", texto)
        values.put("parametros",parametros)
        values.put("tiempo", tiempo)
        values.put("estado", estado)

        val db = this.writableDatabase
        val rsp = db.insert("SINCRO", null, values)
        db.close()

        return rsp
    }


    //FUNCIONES PARA SINCRONIZACION DE BAJADA
    fun addRegistro_bajada(numenserver:Long, de:Long, para:Long, tipo:String, codmod:String, tabla:String, texto:String, parametros:String, tiempo:Long, estado:String) : Long
    {
        // num_en_server keeps the server's number for the record, separate from the local id that
        // salva_estado_bajada and borrala_bajada match on.
        val values = ContentValues()
        values.put("num_en_server",numenserver)
        values.put("de", de)
        values.put("para",para)
        values.put("tipo",tipo)

        values.put("codmod", codmod)
        values.put("tabla", tabla)
        values.put("texto", texto)
        values.put("parametros",parametros)
        values.put("tiempo", tiempo)

        values.put("estado", estado)

        val db = this.writableDatabase
        val rsp = db.insert("SINCRO_BAJA", null, values)
        db.close()

        return rsp
    }





    fun leeSiguiente() : Cursor
    {
        Log.d("RESPUESTA LEESIGUIENTES", "SIGUIENTES")
        //Abrimos la bbdd

        val db = this.readableDatabase

        // estado defaults to '', so this returns the oldest upload that has not been given a state
        // yet; it matches leeSiguienteporEstado("").
        return db.rawQuery("SELECT * FROM SINCRO where estado = '' order by id limit 1", null)
    }



    fun leeSiguienteporEstado(estado:String) : Cursor
    {
        Log.d("RESPUESTA LEESUBIDA", estado)
        //Abrimos la bbdd

        val db = this.readableDatabase
        // ORDER BY id LIMIT 1 serves entries in insertion order: the first one added with this
        // estado comes back first.
        return db.rawQuery("SELECT * FROM SINCRO where estado = ? order by id limit 1", arrayOf(estado))
    }



    fun leeSiguienteporEstado_bajada(estado:String) : Cursor
    {
        Log.d("RESPUESTA LEEBAJADA", estado)
        //Abrimos la bbdd

        val db = this.readableDatabase

        // Same first-in-first-out lookup as for uploads, on the download table.
        return db.rawQuery("SELECT * FROM SINCRO_BAJA where estado = ? order by id limit 1", arrayOf(estado))
    }



    fun salva_estado(num:Long, est:String){

        val values = ContentValues()
        values.put("estado", est)

        val db = this.writableDatabase
        // Matches the primary key, so at most one row changes.
        db.update("SINCRO",values, "id = ?", arrayOf(num.toString()))
        db.close()

    }



    fun salva_estado_bajada(num:Long, est:String){
        val values = ContentValues()
        values.put("estado", est)

        val db = this.writableDatabase
        db.update("SINCRO_BAJA",values, "id = ?", arrayOf(num.toString()))
        db.close()
    }



    fun borrala(num:Long)
    {
        Log.d("RESPUESTA BORRALA", num.toString())

        val db = this.writableDatabase

        db.delete("SINCRO", "id = ?", arrayOf(num.toString()))

        db.close()
    }



    fun borrala_bajada(num:Long)
    {
        Log.d("RESPUESTA BORRALA", num.toString())

        val db = this.writableDatabase

        db.delete("SINCRO_BAJA", "id = ?", arrayOf(num.toString()))
        db.close()
    }






    // Cuenta las bajadas ya guardadas para ese registro del servidor, codmod y tabla
    fun valida_bajada(regi:Long, codmod:String, tabla:String): Int
    {
        val db = this.readableDatabase
        // regi is embedded as quoted text, but compared with the INTEGER column SQLite converts it
        // to a number; every matching row is fetched only to be counted.
        val consulta = "SELECT * FROM SINCRO_BAJA where num_en_server = '"+regi+"' and codmod = ? and tabla = ? "
        val sw = db.rawQuery(consulta, arrayOf(codmod, tabla))

        // Returns 0 when no matching download is stored. The sw is closed once counted.
        return sw.use { it.count }
    }





    //SE BORRA TODA LA SINCRO DEL CODMOD A LIMPIAR
    fun limpia(codmod:String)
    {
        Log.d("RESPUESTA LIMPIA", codmod)
        val db = this.writableDatabase
        // Uploads are deleted first, then downloads, each in its own statement.
        db.delete("SINCRO", "codmod = ?", arrayOf(codmod))
        db.delete("SINCRO_BAJA", "codmod = ?", arrayOf(codmod))
        db.close()
    }

}
