/*
 * Records microphone audio into a timestamped .mp4a file in the app's private files directory
 * while the capture button is held, then hands the file name to an AudiodeCamara fragment that
 * replaces this one. newInstance packs the arguments into a bundle, onCreate unpacks them, and
 * salva_audio forwards them unchanged to AudiodeCamara together with "A". A recording is kept only
 * once the on-screen timer reaches 00:03; a shorter press leaves the recorder running until the
 * next touch. The activity-scoped PageViewModel is flagged while the view exists and is told which
 * objeto to focus when the fragment detaches.
 */
package com.solnolor.doyob

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.solnolor.doyob.databinding.FragmentAudioBinding
import com.solnolor.doyob.ui.main.PageViewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_NOMBREAUDIO = "nombreaudio"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"

class AudioFragment : Fragment() {
    lateinit var viewModel: PageViewModel
    private var _fragmentBinding: FragmentAudioBinding? = null
    /**
     * Throws if read before onCreateView has set the binding.
     */
    private val fragmentBinding get() = _fragmentBinding!!

    private var objeto: Int = 0
    private var modulo: String= ""
    private var almacen: String = ""
    private var nombreaudio: String=""
    private var funcionret: String=""
    private var fnrvars: String=""

    /**
     * Full path of the current recording; arch_tempo holds only the file name, which is what
     * salva_audio passes on to AudiodeCamara.
     */
    var output=""
    var arch_tempo=""
    private var recorder: MediaRecorder? = null
    var recordingStarted: Boolean = false;
    var recordingStartMillis: Long = 0

    companion object {
        private const val TAG = "Respuesta AudioFragment"
        /**
         * Builds the same AUD_ plus millisecond-timestamp name that startRecording builds inline,
         * placed directly in filesDir.
         */
        private fun createFile(context: Context, extension: String): File {
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
            return File(context.filesDir, "AUD_${sdf.format(Date())}.${extension}")
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         */

        @JvmStatic
        fun newInstance(objeto: Int, modulo: String,almacen:String,nombreaudio:String,funcionret:String,fnrv:String) =
            AudioFragment().apply {
                // Every string key is written here, which is what lets onCreate unwrap them with
                // !!.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREAUDIO, nombreaudio)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrv)
                }
            }
    }

    /**
     * Enabled from the start; onViewCreated registers it with viewLifecycleOwner, so it is removed
     * when the view is destroyed.
     */
    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Log.d("*BACK* ","AUDIO FRAGMENT DENTRO DE ONBACK ")

            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the fields keep their empty defaults; a bundle that lacks one of the
        // string keys throws a NullPointerException instead.
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombreaudio = it.getString(ARG_PARAM_NOMBREAUDIO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _fragmentBinding = FragmentAudioBinding.inflate(inflater, container, false)
        Log.d(TAG, "ONCREATE VIEW")

        // Clears .mp4a files left by earlier sessions, including one abandoned when onDestroy
        // released a recorder mid-recording.
        borrarArchivosPorExtension(context!!.filesDir, "mp4a")

        return fragmentBinding.root
   }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The ViewModel lookup below casts the host to inicio and throws a ClassCastException
        // under any other activity.
        super.onViewCreated(view, savedInstanceState)

        // ViewModel compartido con la actividad inicio
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true

        inicializa()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    /**
     * Every touch is consumed because the listener returns true, and only ACTION_DOWN and
     * ACTION_UP act, each in its own IO coroutine. Example: a two-second hold starts recording on
     * DOWN; on UP, salva_audio sees "00:02" and returns, so recording continues; the next DOWN
     * takes the else branch and saves if the timer now shows at least 00:03.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun inicializa() =lifecycleScope.launch(Dispatchers.Main) {

        recordingStarted=false
        fragmentBinding.captureButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> lifecycleScope.launch(Dispatchers.IO) {
                    Log.d("RESPUESTA", "ACTION_DOWN RecordingStarted: "+recordingStarted)

                    if (!recordingStarted){
                        recordingStarted=true;
                        // The drawable change, startRecording and the timer start run in a
                        // runnable posted to the button's view, not in the IO coroutine.
                        fragmentBinding.captureButton.post{
                            fragmentBinding.captureButton.background =
                                context?.let { ContextCompat.getDrawable(it, R.drawable.ic_shutter_pressed) }
                            recordingStartMillis = System.currentTimeMillis()

                            startRecording()

                            fragmentBinding.captureTimer?.setVisibility(View.VISIBLE)
                            fragmentBinding.captureTimer?.start()
                        }
                    }else{
                        Log.d("RESPUESTA", "(else) ACTION_DOWN RecordingStarted: "+recordingStarted)

                        try {
                            salva_audio()
                        }catch (e: Exception) {
                            Log.d(TAG,"ACTION_DOWN - ERROR: " + e.message)
                        }
                    }

                }
                MotionEvent.ACTION_UP -> lifecycleScope.launch(Dispatchers.IO) {
                    Log.d("RESPUESTA", "ACTION_UP")

                    try {
                        salva_audio()
                    }catch (e: Exception) {
                        Log.d(TAG,"ACTION_UP - ERROR: " + e.message)
                        // Reached when stopping fails, for example when MediaRecorder.stop throws
                        // because prepare failed or no audio was captured; the user is then sent
                        // back.
                        parentFragmentManager.popBackStack()
                    }

                }
            }
            true
        }
    }

    internal fun startRecording() {
        // MediaRecorder needs this order: source, then format, then encoder, then output file,
        // then prepare before start.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
            arch_tempo= "AUD_" + sdf.format(Date())+ ".mp4a"
            output =  requireContext().filesDir.path +"/"+ arch_tempo
            Log.d(TAG, " * OUTPUT * " + output)
            setOutputFile(output)

            // Only IOException is caught; the recorder stays assigned but unstarted, so the later
            // stop() in stopRecording throws and the ACTION_UP handler pops the back stack.
            try {
                prepare()
                start()
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d(TAG, " * prepare() failed * " + Unit)
            }
        }
    }

    private fun stopRecording() {
        recorder?.apply {
            stop()
            release()
        }
        // Clearing the reference makes a second call a no-op and leaves nothing for onDestroy to
        // release.
        recorder = null
    }

    fun salva_audio(){
       // The timer text is compared as a string, which orders fixed-width MM:SS values correctly:
       // "00:02" sorts below "00:03" and returns, while "00:10" does not. A null captureTimer
       // gives the text "null", which sorts above "00:03" and lets the save proceed.
       if ( fragmentBinding.captureTimer?.text.toString().trim() < "00:03" ){
            return
       }

        Log.d(TAG," * SALVA AUDIO *")

        // Removing the listener stops later touches from starting or saving again while the
        // fragment is being replaced.
        fragmentBinding.captureButton.setOnTouchListener(null)
        fragmentBinding.captureButton.post{
            fragmentBinding.captureButton.background =
                context?.let { ContextCompat.getDrawable(it, R.drawable.ic_shutter_normal) }
            fragmentBinding.captureTimer?.setVisibility(View.GONE)
            fragmentBinding.captureTimer?.stop()
        }
        stopRecording()
        // Only the file name in arch_tempo is passed, not the full path held in output.
        val fragment: Fragment = AudiodeCamara.newInstance(arch_tempo,objeto, modulo, almacen,nombreaudio,funcionret,fnrvars,"A")
        Log.i(TAG, "* * * " + (Companion.javaClass.name))
        // Because of the back-stack entry, popping it brings this recorder screen back in place of
        // AudiodeCamara.
        parentFragmentManager.commit {
            replace(R.id.fragmentParaGadget, fragment)
            addToBackStack(fragment::class.java.name)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This undoes engatget = true from onViewCreated and passes objeto back through the
        // shared ViewModel.
        viewModel.engatget = false
        // viewModel is lateinit, so a detach that comes before onViewCreated has run throws
        // UninitializedPropertyAccessException here.
        viewModel.focusea(objeto)
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "*** ON RESUME ***")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "*** ON DESTROY ***")
        // Leaving while recording frees the microphone; the file is left for the next view to delete.
        recorder?.release()
        recorder = null
    }

    /**
     * Deletes only top-level files whose extension matches exactly, case included; it does not
     * enter subdirectories, and it ignores any delete that fails. listFiles returns null when the
     * directory cannot be read, which takes the inner else branch.
     */
    fun borrarArchivosPorExtension(directorio: File, extension: String) {
        if (directorio.isDirectory) {
            val archivos = directorio.listFiles()
            if (archivos != null) {
                for (archivo in archivos) {
                    Log.d(TAG,"ARCH:"+ archivo.name)
                    if (archivo.extension == extension) {
                        archivo.delete()
                        println("Borrado: ${archivo.absolutePath}")
                    }
                }
            } else {
                println("Error: El directorio está vacío o no se pudo listar los archivos.")
            }
        } else {
            println("Error: El directorio no es válido.")
        }
    }

    override fun onDestroyView() {
        Log.d(TAG, "*** ON DESTROY VIEW ***")
        super.onDestroyView()
    }
}
