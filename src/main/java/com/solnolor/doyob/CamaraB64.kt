/*
 * Shows a camera preview and returns the captured picture to the page as Base64 text. onCreate
 * reads the bundle written by newInstance and builds a CamaraFoto helper: a capture goes to
 * procesaFoto, and a camera error goes to responde with estado 1. onViewCreated connects the
 * preview and the capture button. procesaFoto rotates, stamps, re-encodes and optionally saves the
 * image, then calls responde, which sends the JSON through the shared PageViewModel and pops this
 * fragment. The view model's engatget flag is raised while the screen is shown and cleared in
 * onDetach.
 */
package com.solnolor.doyob

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import com.solnolor.doyob.utils.CamaraFoto
import java.io.ByteArrayOutputStream
import java.io.File

//PARA CAMARA B64
private const val ARG_PARAM_CAMARA = "camara"
/**
 * These keys are file-private, so the same names in other files never clash; readers must use
 * identical strings.
 */
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_ANCHO = "ancho"
private const val ARG_PARAM_ALTO = "alto"
private const val ARG_PARAM_NOMBRE = "nombre"
private const val ARG_PARAM_SALVAR = "salvar"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_GRADOS = "grados"
private const val ARG_PARAM_MARCAAGUA = "marcaagua"
private const val ARG_PARAM_TEXTOAGUA = "textoagua"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"

/**
 * Foto para la pagina en Base64: vista previa de la camara `camara` (Camera2), captura del JPEG mas
 * chico que cubre ancho x alto, giro de `grados`, marca de agua opcional (textoagua) y, si salvar,
 * copia en internas/<modulo>/<almacen>/<nombre>.
 */
class camaraB64 : Fragment() {

    /**
     * Shared with the inicio activity so mandapatras and focusea reach the page; assigned only in
     * onViewCreated, hence the isInitialized check in onDetach.
     */
    lateinit var viewModel: PageViewModel
    private var camara: Int = 0
    private var objeto: Int = 0
    private var funcionret: String = ""
    /**
     * These 640 x 480 defaults apply only when there is no arguments bundle; with a bundle, a
     * missing int key reads as 0.
     */
    private var ancho: Int = 640
    private var alto: Int = 480
    private var nombre: String = ""
    private var salvar: Boolean = false
    private var fnrvars: String = ""
    private var grados: Int = 0
    private var marcaagua: Boolean = false
    private var textoagua: String = ""
    private var modulo: String = ""
    private var almacen: String = ""

    private lateinit var camaraFoto: CamaraFoto

    /**
     * Back pops the fragment without calling responde, so leaving this way sends the page no
     * reply.
     */
    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            camara = it.getInt(ARG_PARAM_CAMARA)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            // The !! requires every String argument to be present; newInstance puts all of them.
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            ancho = it.getInt(ARG_PARAM_ANCHO)
            alto = it.getInt(ARG_PARAM_ALTO)
            nombre = it.getString(ARG_PARAM_NOMBRE)!!
            salvar = it.getBoolean(ARG_PARAM_SALVAR)
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            grados = it.getInt(ARG_PARAM_GRADOS)
            marcaagua = it.getBoolean(ARG_PARAM_MARCAAGUA)
            textoagua = it.getString(ARG_PARAM_TEXTOAGUA)!!
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
        }
        // Built before any view exists; the failure lambda replies with the camera's message, an
        // empty image and 0 bytes.
        camaraFoto = CamaraFoto(this, "camaraB64", ::procesaFoto) { responde(1, it, "", 0L) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camara_b64, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        // Raised while this screen is up and cleared in onDetach.
        viewModel.engatget = true

        camaraFoto.conecta(view.findViewById(R.id.view_finder), camara, ancho, alto)
        view.findViewById<ImageButton>(R.id.capture_button).setOnClickListener { camaraFoto.toma() }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    // Del JPEG de la camara a la respuesta: giro, marca de agua, Base64 y, si se pidio, el archivo
    internal fun procesaFoto(bytes: ByteArray) {
        var b64 = ""
        var total = 0L
        try {
            var foto = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // The modulo skips the extra bitmap for 0, 360, -360 and similar values; for 90 or 270
            // the new bitmap has width and height swapped, e.g. 640x480 becomes 480x640.
            if (grados % 360 != 0) {
                val giro = Matrix().apply { postRotate(grados.toFloat()) }
                foto = Bitmap.createBitmap(foto, 0, 0, foto.width, foto.height, giro, true)
            }
            if (marcaagua) {
                // el sello de FotodeCamara, sin fecha
                foto = FotodeCamara().drawTextToBitmap(requireContext(), foto, textoagua, "")
            }
            val salida = ByteArrayOutputStream()
            // The image is always re-encoded at quality 90, even with no rotation or stamp, so the
            // returned bytes are not the camera's original JPEG.
            foto.compress(Bitmap.CompressFormat.JPEG, 90, salida)
            val jpeg = salida.toByteArray()
            b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)

            if (salvar) {
                // The !! throws when external storage is unavailable, and the catch turns that
                // into estado 1.
                var ruta = requireActivity().getExternalFilesDir("")!!.absolutePath + "/internas/"
                val rutabase = ruta
                // compareTo("") > 0 holds for any non-empty string; with modulo "m", almacen "a"
                // and nombre "f.jpg" the file is internas/m/a/f.jpg, and an empty part drops its
                // segment. File(ruta, nombre) adds the separator that almacen lacks.
                if (modulo.compareTo("") > 0) {
                    ruta += "$modulo/"
                }
                if (almacen.compareTo("") > 0) {
                    ruta += almacen
                }
                val archivo = File(ruta, nombre)
                // Como FotodeCamara: un nombre que sale de internas/ se rechaza
                if (!archivo.canonicalPath.startsWith(File(rutabase).canonicalPath + File.separator)) {
                    throw SecurityException("Ruta fuera del almacen: $nombre")
                }
                archivo.parentFile?.mkdirs()
                archivo.writeBytes(jpeg)
                // Stays 0 when salvar is false, so bytes reports only what was written to disk.
                total = archivo.length()
            }
        } catch (ex: Exception) {
            // b64 and total keep whatever was set before the error, so a failure while saving
            // still returns the encoded image with bytes 0.
            responde(1, ex.message ?: ex.toString(), b64, total)
            return
        }
        responde(0, "", b64, total)
    }

    private fun responde(estado: Int, mensaje: String, b64: String, bytes: Long) {
        // The error text is Base64-encoded so it can sit inside JSON quotes; with no message, the
        // error field is empty.
        val error = if (mensaje == "") "" else Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT)
        // fnrvars goes in unquoted and must be a JSON value; bytes is sent as a quoted string.
        viewModel.mandapatras(objeto, funcionret, "{ \"estado\": $estado, \"error\": \"$error\", \"resultado\": \"$b64\", " +
                "\"archivo\":\"$nombre\", \"bytes\":\"$bytes\", \"fnrvars\":$fnrvars }")
        // Each reply ends the screen, so the page gets exactly one answer per capture or camera
        // error.
        parentFragmentManager.popBackStack()
    }

    override fun onStop() {
        super.onStop()
        camaraFoto.cierra()
    }

    override fun onDestroy() {
        super.onDestroy()
        camaraFoto.termina()
    }

    override fun onDetach() {
        super.onDetach()
        // If the fragment detaches before onViewCreated, viewModel was never set, and the flag and
        // focus are left alone.
        if (::viewModel.isInitialized) {
            viewModel.engatget = false
            viewModel.focusea(objeto)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, funcionret: String, fnrvars: String, camara: Int, ancho: Int, alto: Int,
                        grados: Int, marcaagua: Boolean, textoagua: String, salvar: Boolean,
                        modulo: String, almacen: String, nombre: String) =
            camaraB64().apply {
                // Arguments live in a Bundle so they survive re-creation of the fragment; each key
                // must match its read in onCreate.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrvars)
                    putInt(ARG_PARAM_CAMARA, camara)
                    putInt(ARG_PARAM_ANCHO, ancho)
                    putInt(ARG_PARAM_ALTO, alto)
                    putInt(ARG_PARAM_GRADOS, grados)
                    putBoolean(ARG_PARAM_MARCAAGUA, marcaagua)
                    putString(ARG_PARAM_TEXTOAGUA, textoagua)
                    putBoolean(ARG_PARAM_SALVAR, salvar)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBRE, nombre)
                }
            }
    }
}
