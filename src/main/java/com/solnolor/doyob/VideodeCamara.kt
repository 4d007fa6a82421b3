/*
 * Plays a video and, when the user accepts, copies it into the app's storage and replies to the
 * page. onCreate reads the bundle from newInstance. onViewCreated starts playback and wires the
 * replay, pause and accept buttons. acepta stops playback, copies the source, deletes a recorded
 * temporary file, sends the JSON reply and unwinds the back stack. The view binding exists only
 * between onCreateView and onDestroyView.
 */
package com.solnolor.doyob

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.databinding.FragmentVideodeCamaraBinding
import com.solnolor.doyob.ui.main.PageViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

private const val ARG_PARAM_PATH = "path"
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_NOMBREVIDEO = "nombrevideo"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_DESDE = "desde"

/**
 * Muestra un video (desde "F": archivo grabado por VideoFragment; "G": Uri de la galeria), pide el
 * comentario y, al aceptar, lo copia a internas/<modulo>/<almacen>/<nombrevideo> y contesta a la
 * pagina como AudiodeCamara y FotodeCamara.
 */
class VideodeCamara : Fragment() {

    lateinit var viewModel: PageViewModel
    private var _binding: FragmentVideodeCamaraBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!

    /**
     * Both onViewCreated and acepta need this set; it holds a plain path or a content Uri string,
     * depending on desde.
     */
    private var path: String? = null
    private var objeto: Int = 0
    private var modulo: String = ""
    private var almacen: String = ""
    private var nombrevideo: String = ""
    private var funcionret: String = ""
    private var fnrvars: String = ""
    private var desde: String = ""

    /**
     * Back pops only this screen and sends no reply, leaving the files untouched.
     */
    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            path = it.getString(ARG_PARAM_PATH)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombrevideo = it.getString(ARG_PARAM_NOMBREVIDEO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            desde = it.getString(ARG_PARAM_DESDE)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVideodeCamaraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true

        // Una ruta sin esquema ("F") o un content:// ("G"): VideoView acepta los dos
        binding.videoView.setVideoURI(Uri.parse(path))
        // Playback starts as soon as the view is ready.
        binding.videoView.start()

        binding.botonplay.setOnClickListener {
            // Seeking to 0 first makes the button replay from the start instead of resuming.
            binding.videoView.seekTo(0)
            binding.videoView.start()
        }
        binding.imageButton2.setOnClickListener {
            binding.videoView.pause()
        }
        binding.aceptavideo.setOnClickListener { acepta() }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    private fun acepta() {
        // Playback stops before the source is read and, for "F", deleted.
        binding.videoView.stopPlayback()
        // With modulo "m", almacen "a" and nombrevideo "v.mp4" the target is internas/m/a/v.mp4;
        // an empty modulo or almacen drops that segment.
        var camino = activity?.getExternalFilesDir("")?.absolutePath + "/internas/"
        val rutabase = camino
        if (modulo.compareTo("") > 0) {
            camino = "$camino$modulo/"
        }
        if (almacen.compareTo("") > 0) {
            camino = "$camino$almacen/"
        }
        Log.d("RESPUESTA", "CAMINO VIDEO: $camino$nombrevideo")

        // Defaults describe success; on any failure before the copy finishes, bytes stays 0 and
        // the catch sets estado 1.
        var estado = 0
        var errormsg = ""
        var bytes = 0L
        try {
            val destino = File(camino, nombrevideo)
            // Como FotodeCamara: un nombre que sale de internas/ se rechaza
            if (!destino.canonicalPath.startsWith(File(rutabase).canonicalPath + File.separator)) {
                throw SecurityException("Ruta fuera del almacen: $nombrevideo")
            }
            // "G" reads through the ContentResolver because a gallery Uri is not a file path; any
            // other value opens path as a plain file.
            val entrada = if (desde == "G") {
                requireContext().contentResolver.openInputStream(Uri.parse(path))!!
            } else {
                FileInputStream(path!!)
            }
            destino.parentFile?.mkdirs()
            // use closes both streams even when the copy throws.
            entrada.use { i -> FileOutputStream(destino).use { o -> i.copyTo(o) } }
            bytes = destino.length()
            // El archivo grabado era temporal; el de la galeria no se toca
            if (desde == "F") {
                File(path!!).delete()
            }
        } catch (ex: Exception) {
            estado = 1
            errormsg = Base64.encodeToString((ex.message ?: ex.toString()).toByteArray(), Base64.DEFAULT)
        }

        // The comment is sent even when the copy failed, Base64-encoded so it can sit in the JSON.
        val comentario = binding.comentarioVideo.text.toString().trim().toByteArray()
        val comData = Base64.encodeToString(comentario, Base64.DEFAULT)
        viewModel.mandapatras(objeto, funcionret, "{ \"estado\": $estado, \"error\": \"$errormsg\", \"archivo\":\"$nombrevideo\", " +
                "\"bytes\":\"$bytes\", \"fnrvars\":$fnrvars, \"comentario\":\"$comData\" }")

        // Se cierra todo menos la entrada de abajo, como los otros visores
        val pila = parentFragmentManager.backStackEntryCount
        // The range runs pila-1 times: 3 entries pop 2, leaving the bottom one; with 0 or 1
        // entries the range is empty and nothing pops.
        for (i in 0..pila - 2) {
            parentFragmentManager.popBackStack()
        }
        // Selects the page object's tab, and engatget is cleared here because the unwound
        // fragments may not have detached yet.
        viewModel.pestana = objeto
        viewModel.engatget = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not held after this point.
        _binding = null
    }

    companion object {
        @JvmStatic
        fun newInstance(path: String, orientacion: Int, depth: Boolean, objeto: Int, modulo: String,
                        almacen: String, nombrevideo: String, funcionret: String, fnrv: String, desde: String) =
            VideodeCamara().apply {
                // Only path, target names, reply data and desde are stored; each key must match
                // its read in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_PATH, path)
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREVIDEO, nombrevideo)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrv)
                    putString(ARG_PARAM_DESDE, desde)
                }
            }
    }
}
