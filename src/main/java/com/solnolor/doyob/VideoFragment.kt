/*
 * Once the surface exists, the camera is opened on a background handler thread. One capture
 * session is built with both the viewfinder and the encoder surfaces, and a preview request runs
 * first. Pressing the button swaps in the record request and starts the encoder. Stopping shuts
 * the encoder down and closes the camera. A finished file goes to the viewer, while an empty take
 * reopens the camera. Every failure is reported to PageViewModel.mandapatras as JSON and the
 * fragment pops itself. If detcan is still true in onDestroy, a cancellation is reported instead.
 */
package com.solnolor.doyob

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.DynamicRangeProfiles
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.databinding.FragmentVideoBinding
import com.solnolor.doyob.ui.main.PageViewModel
import com.solnolor.doyob.utils.AutoFitSurfaceView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * newInstance writes these keys and onCreate reads them, so both must use the same names.
 */
private const val ARG_PARAM_CAMARA   = "camara"
private const val ARG_PARAM_CONFIG   = "config"
private const val ARG_PARAM_ALMACEN  = "almacen"
private const val ARG_PARAM_FNRVARS  = "fnrvars"
private const val ARG_PARAM_DETCAN   = "detcan"
private const val ARG_PARAM_OBJETO   = "objeto"
private const val ARG_PARAM_MODULO   = "modulo"
private const val ARG_PARAM_NOMBREVIDEO = "nombrevideo"
private const val ARG_PARAM_FUNCIONRET = "funcionret"

/**
 * Graba video con la camara `camara` (Camera2 + SoftwarePipeline + EncoderWrapper). `config` da el
 * tamano y los cuadros por segundo como "<ancho>x<alto>[@<fps>]" (1280x720@30 si falta). El boton
 * capture_button empieza y termina la grabacion, capture_timer cuenta el tiempo, y el MP4 pasa a
 * VideodeCamara (desde "F"), que lo muestra, pide el comentario, lo guarda y contesta a la pagina.
 */
class VideoFragment : Fragment() {

    lateinit var viewModel: PageViewModel
    private var _fragmentBinding: FragmentVideoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val fragmentBinding get() = _fragmentBinding!!

    private var camara: Int = 0
    private var config: String = ""
    private var almacen: String = ""
    private var fnrvars: String = ""
    /**
     * While true, onDestroy sends a cancellation reply. It is cleared as soon as a video or a
     * failure is handed on, so the page gets only one answer.
     */
    private var detcan: Boolean = false
    private var objeto: Int = 0
    private var modulo: String = ""
    private var nombrevideo: String = ""
    private var funcionret: String = ""

    /**
     * Camera callbacks run on this thread. It starts in onCreate and quits in onDestroy.
     */
    private lateinit var hiloCamara: HandlerThread
    private lateinit var manejadorCamara: Handler
    private var dispositivo: CameraDevice? = null
    private var sesion: CameraCaptureSession? = null
    private var pipeline: Pipeline? = null
    private var encoder: EncoderWrapper? = null
    /**
     * Output file of the current session. Each creaSesion creates a new one, and it is deleted
     * when nothing was recorded.
     */
    private var archivoVideo: File? = null
    private var orientacion: Int = 0
    private var estabiliza: Boolean = false
    var recordingStarted: Boolean = false

    /**
     * Back pops this fragment. The callback is tied to viewLifecycleOwner, so it stops applying
     * once the view is gone.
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
            // newInstance always puts every string. A bundle without one of them throws here,
            // while a null bundle leaves all defaults unchanged.
            config = it.getString(ARG_PARAM_CONFIG)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            detcan = it.getBoolean(ARG_PARAM_DETCAN)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            nombrevideo = it.getString(ARG_PARAM_NOMBREVIDEO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
        }
        hiloCamara = HandlerThread("VideoFragment").apply { start() }
        manejadorCamara = Handler(hiloCamara.looper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _fragmentBinding = FragmentVideoBinding.inflate(inflater, container, false)
        return fragmentBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is shared with the activity. engatget stays true until onDetach resets
        // it.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true

        val visor = fragmentBinding.viewFinder
        visor.holder.addCallback(object : SurfaceHolder.Callback {
            // The camera opens only once a surface exists, posted so it runs on the UI thread.
            // Every new surface, for example after returning from onStop, opens the camera again.
            override fun surfaceCreated(holder: SurfaceHolder) { visor.post { abreCamara(visor) } }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
        fragmentBinding.captureButton.setOnClickListener {
            // The single button toggles on recordingStarted.
            if (!recordingStarted) empiezaGrabacion() else terminaGrabacion()
        }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    private fun abreCamara(visor: AutoFitSurfaceView) {
        val id = camara.toString()
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val caracteristicas = manager.getCameraCharacteristics(id)
            // A missing orientation becomes 0 degrees.
            orientacion = caracteristicas.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            estabiliza = caracteristicas.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
                ?.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION) == true
            // The first three numbers in config are taken as width, height and fps. "1920x1080@60"
            // gives 1920, 1080, 60. "640x480" gives fps 30. A string with no digits gives 1280x720
            // at 30.
            val numeros = Regex("\\d+").findAll(config).map { it.value.toInt() }.toList()
            val pedido = Size(numeros.getOrElse(0) { 1280 }, numeros.getOrElse(1) { 720 })
            val fps = numeros.getOrElse(2) { 30 }
            // El tamano de video que la camara ofrece mas parecido al pedido
            val tam = caracteristicas.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java)
                ?.minByOrNull { abs(it.width * it.height - pedido.width * pedido.height) } ?: pedido
            // The size is picked by area alone, not aspect ratio. If 1280x720 (921600) is asked
            // for and only 1440x1080 (diff 633600) and 960x720 (diff 230400) exist, 960x720 wins.
            // With no map or no sizes, the requested size is used.
            visor.setAspectRatio(tam.width, tam.height)

            // These callbacks run on manejadorCamara, so failures switch to the UI thread before
            // touching the fragment.
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    dispositivo = device
                    try {
                        creaSesion(device, caracteristicas, tam, fps, visor)
                    } catch (e: Exception) {
                        // p.ej. el grabador no acepta el tamano o los fps pedidos
                        activity?.runOnUiThread { fallaCamara(e.message ?: e.toString()) }
                    }
                }
                override fun onDisconnected(device: CameraDevice) {
                    // A disconnect only closes the device and sends no reply.
                    device.close()
                }
                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    activity?.runOnUiThread { fallaCamara("ERROR DE CAMARA $error") }
                }
            }, manejadorCamara)
        } catch (e: Exception) {
            // Synchronous failures, such as an unknown id or a SecurityException without camera
            // permission, are already on the UI thread.
            fallaCamara(e.message ?: e.toString())
        }
    }

    private fun creaSesion(device: CameraDevice, caracteristicas: CameraCharacteristics, tam: Size, fps: Int,
                           visor: AutoFitSurfaceView) {
        // Millisecond timestamps keep files from separate sessions apart. Files go in app-private
        // storage.
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
        val archivo = File(visor.context.filesDir, "VID_" + sdf.format(Date()) + ".mp4")
        // Bit rate is width × height × fps / 8. For 1280x720 at 30 this is 3,456,000.
        val elEncoder = EncoderWrapper(tam.width, tam.height, tam.width * tam.height * fps / 8, fps, orientacion, archivo)
        val elPipeline = SoftwarePipeline(tam.width, tam.height, fps, false, DynamicRangeProfiles.STANDARD,
            caracteristicas, elEncoder, visor)
        // These are stored before the session is configured so empiezaGrabacion and cierraCamara
        // can reach them.
        encoder = elEncoder
        pipeline = elPipeline
        archivoVideo = archivo
        // La sesion lleva desde el inicio la superficie del encoder: grabar solo cambia la peticion
        device.createCaptureSession(elPipeline.getRecordTargets(), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                sesion = session
                // Preview targets only the viewfinder, so the encoder gets no frames until
                // recording starts.
                session.setRepeatingRequest(elPipeline.createPreviewRequest(session, estabiliza), null, manejadorCamara)
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                activity?.runOnUiThread { fallaCamara("NO SE PUDO CONFIGURAR LA CAMARA") }
            }
        }, manejadorCamara)
    }

    private fun empiezaGrabacion() {
        // Until the session is configured, the button does nothing.
        val laSesion = sesion ?: return
        recordingStarted = true
        // The same session is reused, so starting a recording never reconfigures the camera.
        laSesion.setRepeatingRequest(pipeline!!.createRecordRequest(laSesion, estabiliza), null, manejadorCamara)
        encoder!!.start()
        fragmentBinding.captureButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_shutter_pressed)
        // The timer counts from zero at this press.
        fragmentBinding.captureTimer.base = SystemClock.elapsedRealtime()
        fragmentBinding.captureTimer.visibility = View.VISIBLE
        fragmentBinding.captureTimer.start()
    }

    private fun terminaGrabacion() {
        recordingStarted = false
        fragmentBinding.captureButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_shutter_normal)
        fragmentBinding.captureTimer.stop()
        fragmentBinding.captureTimer.visibility = View.GONE
        // Frames stop before the encoder shuts down.
        sesion?.stopRepeating()
        // A true result from shutdown means a usable file. Clearing encoder stops cierraCamara
        // from shutting it down a second time.
        val grabado = encoder?.shutdown() == true
        encoder = null
        cierraCamara()
        if (grabado) {
            muestraVideo(archivoVideo!!)
        } else {
            // Nada valido grabado: se descarta y la camara vuelve a la vista previa
            archivoVideo?.delete()
            // Reopening creates a new file, encoder and session.
            abreCamara(fragmentBinding.viewFinder)
        }
    }

    // El MP4 terminado pasa al visor
    internal fun muestraVideo(archivo: File) {
        // The viewer answers from now on, so onDestroy must not send a cancellation.
        detcan = false
        val fragment = VideodeCamara.newInstance(archivo.absolutePath, orientacion, false, objeto, modulo,
            almacen, nombrevideo, funcionret, fnrvars, "F")
        parentFragmentManager.commit {
            // The viewer replaces this fragment in fragmentParaGadget and is put on the back
            // stack, so back returns here.
            replace(R.id.fragmentParaGadget, fragment)
            addToBackStack(fragment::class.java.name)
        }
    }

    private fun fallaCamara(mensaje: String) {
        detcan = false
        // The message is Base64-encoded so quotes in it cannot break the JSON string. fnrvars is
        // inserted raw, so it must already be valid JSON.
        val error = Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT)
        viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        parentFragmentManager.popBackStack()
    }

    private fun cierraCamara() {
        // The session closes before the device, and the encoder is handled last.
        sesion?.close()
        sesion = null
        dispositivo?.close()
        dispositivo = null
        // Un encoder que no grabo deja un archivo vacio
        if (encoder?.shutdown() == false) {
            archivoVideo?.delete()
        }
        encoder = null
    }

    override fun onStop() {
        super.onStop()
        // Stopping mid-recording only resets the controls. The file is not handed to the viewer.
        if (recordingStarted) {
            recordingStarted = false
            fragmentBinding.captureTimer.stop()
            fragmentBinding.captureTimer.visibility = View.GONE
            fragmentBinding.captureButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_shutter_normal)
        }
        // The camera is released on every stop and reopened when the surface returns.
        cierraCamara()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _fragmentBinding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets already queued camera callbacks finish.
        hiloCamara.quitSafely()
        // viewModel is set only in onViewCreated, so a fragment destroyed before that sends
        // nothing.
        if (detcan && ::viewModel.isInitialized) {
            val error = Base64.encodeToString("CANCELADO".toByteArray(), Base64.DEFAULT)
            viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Same guard as onDestroy, because onDetach can run without a view ever created.
        if (::viewModel.isInitialized) {
            viewModel.engatget = false
            viewModel.focusea(objeto)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, modulo: String, almacen: String, nombrevideo: String, funcionret: String,
                        fnrvars: String, detcan: Boolean, camara: Int, config: String) =
            VideoFragment().apply {
                // A Bundle survives fragment recreation, unlike constructor arguments.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREVIDEO, nombrevideo)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrvars)
                    putBoolean(ARG_PARAM_DETCAN, detcan)
                    putInt(ARG_PARAM_CAMARA, camara)
                    putString(ARG_PARAM_CONFIG, config)
                }
            }
    }
}
