/*
 * Runs the file, database, archive, preference, notification and sync-queue commands, then checks
 * the JSON answer and what each command left on disk, in a database or in system state. Each test
 * first lays out a known tree under the module folder carpeta, often with archivo. It then builds
 * a command with cmd and reads the answer as an object or an array with obj or arr. Where a
 * command sends no reply, it uses pide, which then returns null. Error fields are decoded with b64
 * before their text is compared, and an empty error field means the command succeeded.
 */
package com.solnolor.doyob.ui.main

import android.app.NotificationManager
import android.content.Context
import com.solnolor.doyob.DBNoti
import com.solnolor.doyob.DBSincro
import com.solnolor.doyob.cosas
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.mimeboundary
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Files and data commands, on the module folder internas/prueba. */
@RunWith(RobolectricTestRunner::class)
class PuenteArchivosTest : Puente() {

    @Test
    fun ecoTokenYTokenDeRegistro() {
        assertEquals("hola", obj("""{"com":"ECO","txt":"hola","fnr":"fn"}""").getString("echo"))
        // DOYOB-TOKEN answers with the same value that encriptar computes for the activity. The
        // fnrvars sent with the command come back with it, with k equal to 1.
        val token = obj(cmd("DOYOB-TOKEN"))
        assertEquals(encriptar().aid_encriptado(act), token.getString("token"))
        assertEquals(1, token.getJSONObject("fnrvars").getInt("k"))
        // The token stored by guardarToken is what TKN-REG LEER returns, and LIMPIAR then answers
        // with an empty tokenregistro.
        vm.guardarToken("tk9")
        assertEquals("tk9", obj(cmd("TKN-REG", "accion" to "LEER")).getString("tokenregistro"))
        assertEquals("", obj(cmd("TKN-REG", "accion" to "LIMPIAR")).getString("tokenregistro"))
    }

    @Test
    fun sqlCreaInsertaYLee() {
        // The almacen folder is created first, and SQL places b.db inside it.
        File(carpeta, "datos").mkdirs()
        // Each SQL answer is an array: element 0 holds the status fields (error, rows, ultimo_id),
        // and the result rows follow from element 1.
        fun sql(q: String) = arr(cmd("SQL", "almacen" to "datos", "dbf" to "b.db", "qry" to q))
        sql("CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, n INTEGER)")
        // The value ana is written between backticks and still gets stored, as the SELECT below
        // shows. The first AUTOINCREMENT row gets id 1, which comes back as ultimo_id.
        assertEquals(1, sql("INSERT INTO t (nombre, n) VALUES (`ana`, 7)").getJSONObject(0).getInt("ultimo_id"))
        val r = sql("SELECT nombre, n FROM t")
        assertEquals("", r.getJSONObject(0).getString("error"))
        // One row matches, so rows is 1 and element 1 holds that row by column name, with n read
        // back as an integer.
        assertEquals(1, r.getJSONObject(0).getInt("rows"))
        assertEquals("ana", r.getJSONObject(1).getString("nombre"))
        assertEquals(7, r.getJSONObject(1).getInt("n"))
        // A query on a missing table does not throw. Its decoded error text names the table.
        assertTrue(b64(sql("SELECT * FROM nada").getJSONObject(0).getString("error")).contains("nada"))
    }

    @Test
    fun existeYExisteArr() {
        // a.txt holds three bytes, so EXISTE reports largo as the string 3.
        archivo("alm/a.txt", "abc")
        File(carpeta, "alm/sub").mkdirs()
        val uno = obj(cmd("EXISTE", "almacen" to "alm", "nombre" to "a.txt", "dir" to false))
        assertTrue(uno.getBoolean("existe")); assertEquals("3", uno.getString("largo"))
        // EXISTE-ARR checks each entry of arr and answers in the same order. The folder sub exists
        // and the file z does not.
        val lista = JSONArray().put(JSONObject(mapOf("nombre" to "sub", "dir" to true))).put(JSONObject(mapOf("nombre" to "z", "dir" to false)))
        val r = obj(cmd("EXISTE-ARR", "almacen" to "alm", "arr" to lista)).getJSONArray("resultado")
        assertTrue(r.getJSONObject(0).getBoolean("existe")); assertFalse(r.getJSONObject(1).getBoolean("existe"))
    }

    @Test
    fun creaYLeeArchivoDeTexto() {
        File(carpeta, "notas").mkdirs()
        // ARCH-CREAR writes into a folder that already exists and answers with the file name.
        assertEquals("n.txt", obj(cmd("ARCH-CREAR", "almacen" to "notas", "nombre" to "n.txt", "texto" to "hola mundo")).getString("nombre"))
        assertEquals("hola mundo", File(carpeta, "notas/n.txt").readText())
        assertEquals("hola mundo", obj(cmd("ARCH-LEER", "almacen" to "notas", "nombre" to "n.txt")).getString("texto"))
        // Reading a missing file gives an error whose decoded text contains NO EXISTE.
        assertTrue(b64(obj(cmd("ARCH-LEER", "almacen" to "notas", "nombre" to "x.txt")).getString("error")).contains("NO EXISTE"))
    }

    @Test
    fun dirYModulos() {
        // pro.conf at the module root supplies the nombre and index that DIRPRO reports for this
        // module.
        archivo("pro.conf", "nombre=Prueba\nindex=inicio.html")
        archivo("d/uno.txt"); archivo("d/dos.png")
        // filtro is a regular expression, so only uno.txt matches. The array starts with a leading
        // element, which puts the single match at index 1 and makes the length 2.
        val dir = arr(cmd("DIR", "almacen" to "d", "filtro" to "\\.txt$"))
        assertEquals(2, dir.length()); assertEquals("uno.txt", dir.getJSONObject(1).getString("archivo"))
        val pro = arr(cmd("DIRPRO"))
        // Modules are read from index 1 on. single fails the test if this module appears zero
        // times or more than once.
        val m = (1 until pro.length()).map { pro.getJSONObject(it) }.single { it.getString("modulo") == mod }
        assertEquals("Prueba", m.getString("nombre")); assertEquals("inicio.html", m.getString("index"))
    }

    @Test
    fun eliminaPorNombreYPorExpresion() {
        archivo("t/a.tmp"); archivo("t/b.tmp"); archivo("t/c.txt")
        // With regex true, archivo is a pattern that matches a.tmp and b.tmp, so borrados is the
        // string 2.
        assertEquals("2", obj(cmd("ELIMFILE", "almacen" to "t", "archivo" to "\\.tmp$", "regex" to true)).getString("borrados"))
        // With regex false, archivo is taken as the whole name and only c.txt is deleted. Together
        // the two calls empty the folder.
        assertEquals("1", obj(cmd("ELIMFILE", "almacen" to "t", "archivo" to "c.txt", "regex" to false)).getString("borrados"))
        assertEquals(0, File(carpeta, "t").list()!!.size)
    }

    @Test
    fun zipUnzipYZipFiltrado() {
        archivo("f/a.txt", "uno"); archivo("f/b.log", "dos")
        // The leading slash in resultado puts the archive under raiz rather than under the module
        // folder, as the next check shows.
        assertEquals("", obj(cmd("ZIP", "almacen" to "f", "resultado" to "/copia.zip", "mediadownload" to false)).getString("error"))
        // Entry names are relative to the zipped folder and carry no folder prefix.
        assertEquals(setOf("a.txt", "b.log"), ZipFile(File(raiz, "copia.zip")).entries().toList().map { it.name }.toSet())
        // lista is a wildcard pattern, so only a.txt goes into s.zip, which is written inside
        // almacen.
        assertEquals("", obj(cmd("ZIP-REGEX", "almacen" to "f", "nombrezip" to "s.zip", "lista" to "*.txt")).getString("error"))
        assertEquals(listOf("a.txt"), ZipFile(File(carpeta, "f/s.zip")).entries().toList().map { it.name })
        // The archive is built by hand: a folder entry and a file entry, both prefixed with the
        // module name.
        ZipOutputStream(File(carpeta, "z/m.zip").apply { parentFile!!.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("$mod/nuevo/")); it.putNextEntry(ZipEntry("$mod/nuevo/x.txt")); it.write("zz".toByteArray())
        }
        // The entry mod/nuevo/x.txt lands at carpeta/nuevo/x.txt, and elim true deletes m.zip
        // afterwards.
        assertEquals("m", obj(cmd("UNZIP", "almacen" to "z", "nombre" to "m", "extension" to "zip", "elim" to true)).getString("nombre"))
        assertEquals("zz", File(carpeta, "nuevo/x.txt").readText())
        assertFalse(File(carpeta, "z/m.zip").exists())
    }

    @Test
    fun empaquetaYDesempaquetaMime() {
        // Non-ASCII text and a nested js folder check that UTF-8 content and relative names
        // survive the round trip.
        archivo("fuente/a.txt", "año ñandú"); archivo("fuente/js/b.js", "var b=1;\n")
        val fuente = byteArrayOf(0, 1, 0xFF.toByte(), 0x80.toByte()) // a font: not UTF-8, extension not listed
        File(carpeta, "fuente/f.ttf").writeBytes(fuente)
        File(carpeta, "paq").mkdirs()
        // MIMEBOU-CREA packs every file of fuente into the single file p.mime inside the paq
        // folder created above.
        assertEquals("", obj(cmd("MIMEBOU-CREA", "almacen" to "fuente", "destino" to "paq", "archivo" to "p.mime")).getString("error"))
        // With desbin true, MIMEBOU-INSTA unpacks into copia, and the raw bytes of f.ttf come back
        // unchanged.
        assertEquals("", obj(cmd("MIMEBOU-INSTA", "almacen" to "paq", "archivo" to "p.mime", "destino" to "copia", "desbin" to true)).getString("error"))
        assertEquals("año ñandú", File(carpeta, "copia/a.txt").readText())
        assertEquals("var b=1;\n", File(carpeta, "copia/js/b.js").readText())
        assertTrue(fuente.contentEquals(File(carpeta, "copia/f.ttf").readBytes()))
        // Exactly these three relative paths are written, and nothing else.
        assertEquals(setOf("a.txt", "js/b.js", "f.ttf"), File(carpeta, "copia").walk().filter { it.isFile }.map { it.relativeTo(File(carpeta, "copia")).path }.toSet())
    }

    @Test
    fun zipYPaqueteMimeNoEscribenFueraDeSuCarpeta() {
        archivo("f/a.txt", "uno")
        // A resultado that climbs above raiz is refused with a non-empty error, and nothing is
        // written outside raiz.
        assertTrue(obj(cmd("ZIP", "almacen" to "f", "resultado" to "/../fuera.zip", "mediadownload" to false)).getString("error").isNotEmpty())
        assertFalse(File(File(raiz).parentFile, "fuera.zip").exists())
        // The package is built directly with mimeboundary: one part whose name climbs out of the
        // module folder, with boundary B.
        archivo("paq/p.mime", mimeboundary().pack(listOf(mimeboundary.MimePart("/../../otro/x.txt", "text/plain", "hola")), "B"))
        assertTrue(obj(cmd("MIMEBOU-INSTA", "almacen" to "paq", "archivo" to "p.mime", "destino" to "copia", "desbin" to true)).getString("error").isNotEmpty())
        assertFalse(File(raiz, "internas/otro/x.txt").exists())
    }

    @Test
    fun preferenciasDelModulo() {
        // SALVAR answers with the stored value, and LEER returns it afterwards.
        assertEquals("azul", obj(cmd("PREFEMOD", "accion" to "SALVAR", "variable" to "color", "valor" to "azul")).getString("valor"))
        assertEquals("azul", obj(cmd("PREFEMOD", "accion" to "LEER", "variable" to "color")).getString("valor"))
        // The preference is stored under the module name, an underscore and the variable name,
        // here mod_color.
        assertEquals("azul", js.Preferencias("${mod}_color"))
    }

    @Test
    fun notificacionesDelModulo() {
        // creacion 4242 is the key that actions C and Q and the checks at the end use to find this
        // notification.
        val v = JSONObject(mapOf("creacion" to 4242L, "url" to "u.html", "fecha" to "2026-01-01 10:00:00", "texto" to "aviso",
            "enlace1" to 0, "enlace2" to 0, "enlace3" to 0, "estado" to "P")).toString()
        // Action A stores the notification. C reads it back by creacion and returns estado and
        // creacion as strings.
        assertEquals("", obj(cmd("NOTIFICA", "accion" to "A", "variables" to v)).getString("error"))
        val c = obj(cmd("NOTIFICA", "accion" to "C", "variables" to """{"creacion":4242}"""))
        assertEquals("P", c.getString("estado")); assertEquals("4242", c.getString("creacion"))
        // One entry is added for this module, so the Z listado shows the module with cantidad 1.
        cosas().agreganotificacion(act, 4242, mod, "aviso", "u.html")
        val z = obj(cmd("NOTIFICA", "accion" to "Z", "variables" to "{}")).getJSONArray("listado").getJSONObject(0)
        assertEquals(mod, z.getString("modulo")); assertEquals(1, z.getInt("cantidad"))
        // After Q, no notification is showing and no stored row remains for 4242.
        obj(cmd("NOTIFICA", "accion" to "Q", "variables" to "{}"))
        val nm = act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(nm).allNotifications.size)
        DBNoti(act, null).leeCod(4242).use { assertEquals(0, it.count) }
    }

    @Test
    fun colaDeSincronizacion() {
        // SINCRO queues the entry without replying, so pide returns null.
        val r = pide(cmd("SINCRO", "de" to 1L, "para" to 2L, "tipo" to "T", "codmod" to "cm1", "texto" to "x",
            "parametros" to "p", "tiempo" to 0L, "estado" to ""))
        assertEquals(null, r)
        // leeSiguiente returns the queued entry, identified by its codmod column.
        DBSincro(act, null).leeSiguiente().use { assertTrue(it.moveToFirst()); assertEquals("cm1", it.getString(it.getColumnIndexOrThrow("codmod"))) }
        // SINCROLIMPIA removes the entries for cm1, which leaves the queue empty.
        pide(cmd("SINCROLIMPIA", "codmod" to "cm1"))
        DBSincro(act, null).leeSiguiente().use { assertEquals(0, it.count) }
    }
}
