package com.solnolor.doyob

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Leaf rules: zip / unzip (modules, first-run assets) and encriptar's digests. */
class HojasTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun zipYUnzipDeUnaCarpetaConDosArchivos() {
        val origen = tmp.newFolder("origen")
        File(origen, "sub").mkdir()
        File(origen, "a.txt").writeText("uno")
        File(origen, "sub/b.html").writeText("<p>dos ñ</p>")
        val archivo = File(tmp.root, "m.zip")
        zip().zipAll(origen.path, archivo.path)

        // unzipea crea una carpeta por entrada: la de "sub/" llega antes que su archivo
        val destino = tmp.newFolder("destino")
        zip().unzipea(destino.path, ZipInputStream(archivo.inputStream()))
        assertEquals("uno", File(destino, "a.txt").readText())
        assertEquals("<p>dos ñ</p>", File(destino, "sub/b.html").readText())

        // ZIP-REGEX: solo los nombres que casan con la lista (sin distinguir mayusculas)
        val filtrado = File(tmp.root, "f.zip")
        zip().zipFiltered(origen.path, filtrado.path, "*.TXT, nada.js")
        assertEquals(setOf("a.txt", "sub/"), ZipFile(filtrado).use { z -> z.entries().toList().map { it.name }.toSet() })
    }

    @Test
    fun unzipNoEscribeFueraDeLaBase() {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z -> z.putNextEntry(ZipEntry("../fuera.txt")); z.write(1) }
        val base = tmp.newFolder("base")
        zip().unzipea(base.path, ZipInputStream(ByteArrayInputStream(bytes.toByteArray())))
        assertFalse(File(tmp.root, "fuera.txt").exists())
    }

    @Test
    fun md5YSha256DeEntradasConocidas() {
        val e = encriptar()
        assertEquals("900150983cd24fb0d6963f7d28e17f72", e.md5("abc"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", e.sha256("abc"))
        // con ceros a la izquierda el texto sigue teniendo 32 / 64 cifras
        assertEquals("001d071789df6438cc946f134d26754d", e.md5("doyob32"))
        assertEquals("000a4ebb9bf0e9bf4af20e3b2d0acb9f76db2911f40b8090df1328d182733b3f", e.sha256("doyob31"))
        assertEquals("97e5094e8302a2129151f075165779e2", e.md5("ñandú"))
    }
}
