package com.solnolor.doyob

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import com.solnolor.doyob.utils.AutoFitSurfaceView
import org.json.JSONObject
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
    private var detcan: Boolean = false
    private var camara: Int = 0
    private var ancho: Int = 640
    private var alto: Int = 480

    private lateinit var hiloCamara: HandlerThread
    private lateinit var manejadorCamara: Handler
    private var dispositivo: CameraDevice? = null
    private var sesion: CameraCaptureSession? = null
    private var lector: ImageReader? = null
    private var orientacion: Int = 0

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
        hiloCamara = HandlerThread("CameraFragment").apply { start() }
        manejadorCamara = Handler(hiloCamara.looper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true

        val visor = view.findViewById<AutoFitSurfaceView>(R.id.view_finder)
        // La camara se abre cuando la superficie de la vista previa existe
        visor.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { visor.post { abreCamara(visor) } }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
        view.findViewById<ImageButton>(R.id.capture_button).setOnClickListener { tomaFoto() }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
    }

    private fun abreCamara(visor: AutoFitSurfaceView) {
        val id = camara.toString()
        // {"width","height","status"}: el JPEG mas chico que cubre ancho x alto, o el mayor
        val tam = JSONObject(resoluciones().obtenerJsonResolucionSegura(requireContext(), id, ancho, alto))
        if (tam.getString("status") == "error") {
            fallaCamara(tam.optString("message"))
            return
        }
        val w = tam.getInt("width")
        val h = tam.getInt("height")
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val caracteristicas = manager.getCameraCharacteristics(id)
            orientacion = caracteristicas.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Vista previa con la misma proporcion que la foto
            val previa = caracteristicas.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceHolder::class.java)
                ?.filter { it.width * h == it.height * w && it.width <= 1920 && it.height <= 1080 }
                ?.maxByOrNull { it.width * it.height } ?: Size(w, h)
            visor.setAspectRatio(previa.width, previa.height)

            val elLector = ImageReader.newInstance(w, h, ImageFormat.JPEG, 1)
            elLector.setOnImageAvailableListener({ reader ->
                val imagen = reader.acquireNextImage()
                val buffer = imagen.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                imagen.close()
                activity?.runOnUiThread { guardaFoto(bytes) }
            }, manejadorCamara)
            lector = elLector

            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    dispositivo = device
                    device.createCaptureSession(listOf(visor.holder.surface, elLector.surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                sesion = session
                                val previo = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                    addTarget(visor.holder.surface)
                                }.build()
                                session.setRepeatingRequest(previo, null, manejadorCamara)
                            }
                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                activity?.runOnUiThread { fallaCamara("NO SE PUDO CONFIGURAR LA CAMARA") }
                            }
                        }, manejadorCamara)
                }
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                }
                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    activity?.runOnUiThread { fallaCamara("ERROR DE CAMARA $error") }
                }
            }, manejadorCamara)
        } catch (e: Exception) {
            fallaCamara(e.message ?: e.toString())
        }
    }

    private fun tomaFoto() {
        val laSesion = sesion ?: return
        val elLector = lector ?: return
        val pedido = laSesion.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
            addTarget(elLector.surface)
            set(CaptureRequest.JPEG_ORIENTATION, orientacion)
        }.build()
        laSesion.capture(pedido, null, manejadorCamara)
    }

    // El JPEG que entrega la camara va a un archivo temporal que FotodeCamara muestra y luego borra
    internal fun guardaFoto(bytes: ByteArray) {
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
        val archivo = File(requireContext().filesDir, "IMG_" + sdf.format(Date()) + ".jpg")
        archivo.writeBytes(bytes)
        detcan = false
        val fragment = FotodeCamara.newInstance(archivo.absolutePath, orientacion, false, objeto,
            modulo, almacen, nombrefoto, funcionret, fnrvars, "F")
        parentFragmentManager.commit {
            replace(R.id.fragmentParaGadget, fragment)
            addToBackStack(fragment::class.java.name)
        }
    }

    private fun fallaCamara(mensaje: String) {
        detcan = false
        val error = Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT)
        viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        parentFragmentManager.popBackStack()
    }

    private fun cierraCamara() {
        sesion?.close()
        sesion = null
        dispositivo?.close()
        dispositivo = null
        lector?.close()
        lector = null
    }

    override fun onStop() {
        super.onStop()
        cierraCamara()
    }

    override fun onDestroy() {
        super.onDestroy()
        hiloCamara.quitSafely()
        // Salir sin foto: como galeria, la pagina se entera si lo pidio
        if (detcan && ::viewModel.isInitialized) {
            val error = Base64.encodeToString("CANCELADO".toByteArray(), Base64.DEFAULT)
            viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"$error\", \"archivo\":\"\", \"fnrvars\":$fnrvars }")
        }
    }

    override fun onDetach() {
        super.onDetach()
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
