/*
 * Checks two standalone helpers without Android: unpacking a zip stream into a folder, and
 * encriptar's hex digests.
 */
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
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Leaf rules: zip / unzip (modules, first-run assets) and encriptar's digests. */
class HojasTest {
    @get:Rule
    val tmp = TemporaryFolder()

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
        // con ceros a la izquierda el texto sigue teniendo 32 / 64 cifras
        assertEquals("001d071789df6438cc946f134d26754d", e.md5("doyob32"))
        assertEquals("000a4ebb9bf0e9bf4af20e3b2d0acb9f76db2911f40b8090df1328d182733b3f", e.sha256("doyob31"))
        assertEquals("97e5094e8302a2129151f075165779e2", e.md5("ñandú"))
    }
}
