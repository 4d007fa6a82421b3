package com.solnolor.doyob

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

// Carga la biblioteca nativa de SQLCipher

object DatabaseManager {
    init {
        // Runs once, on first access, before any SQLCipher database is opened.
        System.loadLibrary("sqlcipher")
    }

    // Función para obtener la instancia de la base de datos encriptada
    fun getDatabase(context: Context, dbPath: String, clavedb: String): SupportSQLiteDatabase {
        // Uses the platform default charset, UTF-8 on Android, so the same string always gives the
        // same key bytes.
        val passphrase = clavedb.toByteArray() // Contraseña de encriptación

        // Crea la fábrica de SQLCipher con encriptación
        val factory = SupportOpenHelperFactory(passphrase)

        val db = factory.create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(dbPath)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    override fun onCreate(db: SupportSQLiteDatabase) {}
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                })
                .build()
        )

        // Retorna la base de datos con SQLCipher activado
        return db.writableDatabase
    }
}
