/*
 * Generates and decodes QR codes and turns images into script text or smaller PNGs. The class runs
 * in Robolectric's native graphics mode so that real pixels are processed. png writes an all-black
 * 8 by 8 PNG, which holds no code and gives IMG2POS a uniform input.
 */
package com.solnolor.doyob.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Image commands (QRGEN, QRDEC, IMG2POS, IMGREDIMB64) with real pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PuenteImagenesTest : Puente() {

    /**
     * Parent folders are created first, so any relative path under carpeta can be written.
     */
    private fun png(ruta: String) = File(carpeta, ruta).apply {
        parentFile!!.mkdirs()
        val b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun generaYLeeUnQr() {
        File(carpeta, "qr").mkdirs()
        assertEquals("", obj(cmd("QRGEN", "almacen" to "qr", "archivo" to "q.png", "texto" to "DOYOB-123")).getString("error"))
        assertEquals("DOYOB-123", obj(cmd("QRDEC", "almacen" to "qr", "nombre" to "q.png")).getString("texto"))
        // Double and single quotes in texto survive generation and decoding unchanged.
        obj(cmd("QRGEN", "almacen" to "qr", "archivo" to "c.png", "texto" to "Di \"hola\" y 'chao'"))
        assertEquals("Di \"hola\" y 'chao'", obj(cmd("QRDEC", "almacen" to "qr", "nombre" to "c.png")).getString("texto"))
        png("qr/negro.png")
        // The all-black image holds no code, so QRDEC answers IMAGEN NO DECODIFICADA.
        assertEquals("IMAGEN NO DECODIFICADA", b64(obj(cmd("QRDEC", "almacen" to "qr", "nombre" to "negro.png")).getString("error")))
    }

    @Test
    fun imagenAScriptYReducida() {
        png("img/i.png")
        // The black 8 by 8 image is reduced to dim_x by dim_y, 4 by 2. This yields two rows of
        // four asterisks, written as the array dib in i.js.
        val r = obj(cmd("IMG2POS", "almacen" to "img", "archivo" to "i.png", "script" to "i.js", "arreglo" to "dib", "contraste" to false,
            "negativo" to false, "voltear_h" to false, "voltear_v" to false, "dim_x" to 4, "dim_y" to 2), 5000)
        assertEquals("", r.getString("error"))
        assertEquals("var dib = [ '****',\n'****' ];", File(carpeta, "img/i.js").readText())
        // The resized PNG comes back as Base64 text. Decoding it gives exactly 2 by 3, so ancho
        // and alto are applied as given, not kept in proportion.
        val b = Base64.decode(obj(cmd("IMGREDIMB64", "almacen" to "img", "archivo" to "i.png", "ancho" to 2, "alto" to 3)).getString("resultado"), Base64.DEFAULT)
        val red = BitmapFactory.decodeByteArray(b, 0, b.size)
        assertEquals(2, red.width); assertEquals(3, red.height)
        // A missing source file gives an error whose decoded text contains no existe.
        assertTrue(b64(obj(cmd("IMGREDIMB64", "almacen" to "img", "archivo" to "no.png", "ancho" to 2, "alto" to 2)).getString("error")).contains("no existe"))
    }
}
