/*
 * Keeps a local SQLite table, AVISOS, of notification rows and lets the app add, query, mark and
 * delete them. addCod stores a row and turns its date string into epoch milliseconds in tiempo;
 * dameAvisos later selects rows due by that time with a given estado. Most updates and deletes
 * match on creacion rather than id, so they touch every row that shares that value. Write methods
 * open the writable database and close it before returning, while read methods return an open
 * Cursor for the caller to read and close.
 */
package com.solnolor.doyob

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.text.SimpleDateFormat

                //  ========================================================================= DATOS LOCALES DE LAS NOTIFICACIONES
                //  ========================================================================= TABLA LOCAL 'AVISOS'
                //  ========================================================================= COLUMNAS: 'id','modulo','url','creacion','tiempo','texto','enlace1','enlace2','enlace3','estado','tocado'



class DBNoti(context: Context, factory: SQLiteDatabase.CursorFactory?) : SQLiteOpenHelper(context, "NOTIFICACIONES", factory, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this number makes onUpgrade run, which drops and recreates AVISOS.
         */
        private const val DATABASE_VERSION = 3
    }


    override fun onCreate(db: SQLiteDatabase) {
        // Every column is NOT NULL with a default, so a column left out of an insert is stored as
        // '' or 0, never null; AUTOINCREMENT keeps new ids rising, which the ORDER BY id queries
        // rely on.
        val CREATE_TABLE_S = "CREATE TABLE AVISOS (id INTEGER PRIMARY KEY AUTOINCREMENT, modulo TEXT NOT NULL DEFAULT '',url TEXT NOT NULL DEFAULT '',creacion INTEGER NOT NULL DEFAULT 0,tiempo INTEGER NOT NULL DEFAULT 0,texto TEXT NOT NULL DEFAULT '',enlace1 INTEGER NOT NULL DEFAULT 0,enlace2 INTEGER NOT NULL DEFAULT 0,enlace3 INTEGER NOT NULL DEFAULT 0,estado TEXT NOT NULL DEFAULT '',tocado TEXT NOT NULL DEFAULT '')"
        db.execSQL(CREATE_TABLE_S)

        val INDICE = "CREATE INDEX 'indice' ON 'AVISOS' ('modulo')"  //               PARA QUE DEJE CREAR VARIOS POR MODULO
        db.execSQL(INDICE)

        // These indexes back the WHERE clauses on creacion (leeCod, updates, borrala) and on
        // estado (dameAvisos, borra_usadas).
        val INDICE2 = "CREATE INDEX 'indice2' ON 'AVISOS' ('creacion')"
        db.execSQL(INDICE2)
        val INDICE3 = "CREATE INDEX 'indice3' ON 'AVISOS' ('estado')"
        db.execSQL(INDICE3)
    }


    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // There is no migration step: any version change deletes every stored notification.
        db.execSQL("DROP TABLE IF EXISTS AVISOS")
        onCreate(db)
    }



    /**
     * fecha must match the pattern below or parse throws and nothing is inserted; the return is
     * the new row id, or -1 if the insert fails.
     */
    fun addCod(modulo:String, creacion:Long, fecha:String, url:String, texto:String, enl1:Int, enl2:Int, enl3:Int, estado:String) : Long
    {
        // Ajusta el formato según lo que viene
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // SimpleDateFormat uses the device's default time zone, so the same fecha string yields
        // different millisecond values on devices set to different zones.
        val tdate = formato.parse(fecha).time
        Log.d("RESPUESTA ADDCOD", fecha+"|"+tdate+"|"+formato.parse(fecha))

        val values = ContentValues()
        values.put("modulo",modulo)
        values.put("url", url)
        values.put("creacion", creacion)
        values.put("tiempo", tdate)
        values.put("texto", texto)
        values.put("enlace1",enl1)
        values.put("enlace2",enl2)
        values.put("enlace3",enl3)
        values.put("estado", estado)

        val db = this.writableDatabase
        // tocado is not put, so new rows start with tocado = ''.
        val rsp = db.insert("AVISOS", null, values)
        db.close()

        return rsp
    }



    /**
     * Several rows may share one creacion; ORDER BY id DESC LIMIT 1 returns only the newest of
     * them, or an empty cursor if there is none.
     */
    fun leeCod(creacion:Long) : Cursor
    {
        Log.d("RESPUESTA LEECOD", creacion.toString())
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM AVISOS where creacion = '"+creacion+"' order by id desc limit 1", null)
    }



    fun dameAvisos(ts:String, estado:String) : Cursor
    {
        val db = this.readableDatabase
        // ts is bound as text, but compared with the INTEGER column tiempo SQLite converts it to a
        // number, so ts should be epoch milliseconds in decimal; no ORDER BY is given.
        val consulta = "SELECT * FROM AVISOS where tiempo <= ? and estado = ? "
        Log.d("RESPUESTA DAMEAVISOS", consulta+"| "+ts+" | "+estado)

        return db.rawQuery(consulta, arrayOf(ts, estado))
    }



    fun salva_estado(num:Long, est:String){
        val values = ContentValues()
        values.put("estado", est)
        val db = this.writableDatabase
        // Every row with this creacion gets the new estado, not just one.
        db.update("AVISOS",values, "creacion = ?", arrayOf(num.toString()))
        db.close()
    }



    fun marca_tocado(num:Long, est:String){
        Log.d("MARCA TOCADO", num.toString()+" :: "+est)

        val values = ContentValues()
        values.put("tocado", est)
        val db = this.writableDatabase
        // rsp is the number of rows changed; 0 means no row had that creacion.
        val rsp = db.update("AVISOS",values, "creacion = ?", arrayOf(num.toString()))
        Log.d("MARCA TOCADO", rsp.toString())
        db.close()
    }




    //SOLO SE BORRAN LAS QUE NO SEAN ESTADO 'P'
    fun borra_usadas()
    {
        Log.d("RESPUESTA BORRA USADAS","BORRANDO")
        val db = this.writableDatabase
        // Any estado other than 'P', including the default '', is deleted.
        db.delete("AVISOS", "estado <> 'P' ", null)
        db.close()
    }



    //Borra las notificaciones de un MODULO
    fun borrala_x_modulo(modulo:String)
    {
        Log.d("RESPUESTA BORRAR","POR MODULO $modulo")
        val db = this.writableDatabase
        db.delete("AVISOS", "modulo = ?", arrayOf(modulo))
        db.close()
    }



    fun borrala(num:Long)
    {
        Log.d("RESPUESTA BORRALA", num.toString())

        val db = this.writableDatabase
        // Deletes all rows sharing this creacion, not only a single row.
        db.delete("AVISOS", "creacion = ?", arrayOf(num.toString()))
        db.close()
    }


    fun leeTocado() : Cursor
    {
        //Abrimos la bbdd

        val db = this.readableDatabase

        // Returns the oldest row, the one with the lowest id, whose tocado is 'X'.
        return db.rawQuery("SELECT * FROM AVISOS where tocado = 'X' order by id limit 1", null)
    }



    //Libera el tocado; se queda en blanco
    fun desmarca_tocados()
    {
        val values = ContentValues()
        values.put("tocado", "")

        val db = this.writableDatabase
        // The where clause has no placeholders, so the argument array is empty; every row marked
        // 'X' goes back to ''.
        db.update("AVISOS",values, "tocado = 'X'", arrayOf())
        db.close()
    }





}
