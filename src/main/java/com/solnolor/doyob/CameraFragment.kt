/*
 * Shows a camera preview and hands the captured photo on to FotodeCamara instead of replying
 * itself. onCreate reads the bundle and builds a CamaraFoto helper: a captured JPEG goes to
 * guardaFoto, and an error goes to fallaCamara. guardaFoto writes the JPEG to a timestamped file
 * and replaces this fragment with FotodeCamara on the back stack. The detcan flag controls whether
 * leaving without a photo tells the page CANCELADO: both callbacks clear it, and onDestroy replies
 * only if it is still set.
 */
package com.solnolor.doyob

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import com.solnolor.doyob.utils.CamaraFoto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//PARA CAMERA FRMENT
private const val ARG_PARAM_ANCHO = "ancho"
/**
 * File-private bundle keys; each must match the string used when the argument is read.
 */
private const val ARG_PARAM_ALTO = "alto"
private const val ARG_PARAM_NOMBREFOTO = "nombrefoto"
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_CAMARA = "camara"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_DETCAN = "detcan"
private const val ARG_PARAM_FNRVARS = "fnrvars"

/**
 * Toma una foto con la camara `camara` (Camera2): vista previa en view_finder y, con capture_button,
 * un JPEG del tamano mas chico que cubre ancho x alto. La foto se entrega a FotodeCamara (desde "F"),
 * que la muestra, pide el comentario, la guarda y contesta a la pagina.
 */
class CameraFragment : Fragment() {

    lateinit var viewModel: PageViewModel
    private var objeto: Int = 0
    private var modulo: String = ""
    private var almacen: String = ""
    private var nombrefoto: String = ""
    private var funcionret: String = ""
    private var fnrvars: String = ""
    /**
     * Starts as the caller's wish to hear about cancellation; cleared once a photo or an error is
     * handled, so onDestroy sends no second reply.
     */
    private var detcan: Boolean = false
    private var camara: Int = 0
    /**
     * These defaults apply only without a bundle; a missing int key in the bundle reads as 0.
     */
    private var ancho: Int = 640
    private var alto: Int = 480

    private lateinit var camaraFoto: CamaraFoto

    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombrefoto = it.getString(ARG_PARAM_NOMBREFOTO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            detcan = it.getBoolean(ARG_PARAM_DETCAN)
            camara = it.getInt(ARG_PARAM_CAMARA)
            ancho = it.getInt(ARG_PARAM_ANCHO)
            alto = it.getInt(ARG_PARAM_ALTO)
        }
        // Created before the view exists; the view is attached later in conecta.
        camaraFoto = CamaraFoto(this, "CameraFragment", ::guardaFoto, ::fallaCamara)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        // Raised while the camera is shown and cleared in onDetach.
        viewModel.engatget = true

        camaraFoto.conecta(view.findViewById(R.id.view_finder), camara, ancho, alto)
        view.findViewById<ImageButton>(R.id.capture_button).setOnClickListener { camaraFoto.toma() }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    // El JPEG que entrega la camara va a un archivo temporal que FotodeCamara muestra y luego borra
    internal fun guardaFoto(bytes: ByteArray) {
        // Millisecond precision keeps quick successive captures in distinct files, and Locale.US
        // keeps the digits ASCII on any device language.
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
        val archivo = File(requireContext().filesDir, "IMG_" + sdf.format(Date()) + ".jpg")
        archivo.writeBytes(bytes)
        // Cleared before navigating, because this fragment stays on the back stack and is
        // destroyed later, when the viewer unwinds it.
        detcan = false
        val fragment = FotodeCamara.newInstance(archivo.absolutePath, camaraFoto.orientacion, false, objeto,
            modulo, almacen, nombrefoto, funcionret, fnrvars, "F")
        // addToBackStack means back from FotodeCamara returns to this preview instead of closing
        // both.
        parentFragmentManager.commit {
            replace(R.id.fragmentParaGadget, fragment)
            addToBackStack(fragment::class.java.name)
        }
    }

    /**
     * Replies with estado 1 and an empty archivo, then closes the screen.
     */
    private fun fallaCamara(mensaje: String) {
        detcan = false
        val error = Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT)
        viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        parentFragmentManager.popBackStack()
    }

    override fun onStop() {
        super.onStop()
        camaraFoto.cierra()
    }

    override fun onDestroy() {
        super.onDestroy()
        camaraFoto.termina()
        // Salir sin foto: como galeria, la pagina se entera si lo pidio
        if (detcan && ::viewModel.isInitialized) {
            // Same shape as the fallaCamara reply, with CANCELADO as the Base64 error; the
            // isInitialized check skips it when no view was ever created.
            val error = Base64.encodeToString("CANCELADO".toByteArray(), Base64.DEFAULT)
            viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Runs for every exit path, so the flag set in onViewCreated is always cleared and focus
        // returns to the page object.
        if (::viewModel.isInitialized) {
            viewModel.engatget = false
            viewModel.focusea(objeto)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, modulo: String, almacen: String, nombrefoto: String, funcionret: String,
                        fnrvars: String, detcan: Boolean, camara: Int, ancho: Int, alto: Int) =
            CameraFragment().apply {
                // Each key must match its read in onCreate; detcan is stored here and later
                // cleared by the callbacks.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREFOTO, nombrefoto)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrvars)
                    putBoolean(ARG_PARAM_DETCAN, detcan)
                    putInt(ARG_PARAM_CAMARA, camara)
                    putInt(ARG_PARAM_ANCHO, ancho)
                    putInt(ARG_PARAM_ALTO, alto)
                }
            }
    }
}
