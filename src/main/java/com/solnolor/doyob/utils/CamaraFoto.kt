/*
 * Runs a Camera2 preview and single JPEG captures on a background thread of its own. conecta waits
 * for the preview surface. abre then picks the photo size through resoluciones, fits the visor to
 * a preview of the same ratio, and opens the camera with a repeating preview request. toma sends
 * one still capture to the ImageReader, whose listener copies the bytes and passes them to alFoto
 * on the UI thread. The callbacks fill dispositivo, sesion and lector, and cierra empties them, so
 * toma does nothing until a session is configured.
 */
package com.solnolor.doyob.utils

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.SurfaceHolder
import androidx.fragment.app.Fragment
import com.solnolor.doyob.resoluciones
import org.json.JSONObject

/**
 * La camara de CameraFragment y camaraB64 (Camera2): vista previa en el visor y, con toma(), un JPEG
 * del tamano mas chico que cubre ancho x alto. La foto (alFoto) y los errores (alFallar) llegan en el
 * hilo de la UI.
 */
class CamaraFoto(
    private val fragmento: Fragment,
    nombreHilo: String,
    private val alFoto: (ByteArray) -> Unit,
    private val alFallar: (String) -> Unit
) {
    /**
     * Every camera, session and image callback is posted here through manejadorCamara. The thread
     * starts at construction and runs until termina.
     */
    private val hiloCamara = HandlerThread(nombreHilo).apply { start() }
    private val manejadorCamara = Handler(hiloCamara.looper)
    private var dispositivo: CameraDevice? = null
    private var sesion: CameraCaptureSession? = null
    private var lector: ImageReader? = null
    /**
     * Sensor rotation in degrees, read in abre and sent by toma as JPEG_ORIENTATION. It stays 0
     * until abre reads it.
     */
    var orientacion: Int = 0
        private set

    /** La camara se abre cuando la superficie de la vista previa existe. */
    fun conecta(visor: AutoFitSurfaceView, camara: Int, ancho: Int, alto: Int) {
        // Opening waits for surfaceCreated because the capture session needs visor.holder.surface
        // to exist. Each call to conecta adds another callback.
        visor.holder.addCallback(object : SurfaceHolder.Callback {
            // abre is posted to the UI thread, so it and its direct alFallar calls run there.
            override fun surfaceCreated(holder: SurfaceHolder) { visor.post { abre(visor, camara, ancho, alto) } }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
    }

    private fun abre(visor: AutoFitSurfaceView, camara: Int, ancho: Int, alto: Int) {
        // The integer index is used as the Camera2 id string, so 1 becomes "1".
        val id = camara.toString()
        val contexto = fragmento.requireContext()
        // {"width","height","status"}: el JPEG mas chico que cubre ancho x alto, o el mayor
        val tam = JSONObject(resoluciones().obtenerJsonResolucionSegura(contexto, id, ancho, alto))
        // An error status stops before the camera is touched. Only message is passed on, and
        // optString gives an empty string if it is absent.
        if (tam.getString("status") == "error") {
            alFallar(tam.optString("message"))
            return
        }
        val w = tam.getInt("width")
        val h = tam.getInt("height")
        val manager = contexto.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val caracteristicas = manager.getCameraCharacteristics(id)
            orientacion = caracteristicas.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Vista previa con la misma proporcion que la foto
            val previa = caracteristicas.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceHolder::class.java)
                ?.filter { it.width * h == it.height * w && it.width <= 1920 && it.height <= 1080 }
                ?.maxByOrNull { it.width * it.height } ?: Size(w, h)
            // previa keeps only preview sizes whose ratio equals the photo's, compared by
            // cross-multiplying so there is no float rounding. It also caps them at 1920x1080 and
            // takes the largest area. For a 4000x3000 photo, 1440x1080 qualifies and 1920x1080
            // does not. With no match, w x h itself is used.
            visor.setAspectRatio(previa.width, previa.height)

            // With maxImages 1, each image must be closed before the reader can deliver the next
            // capture.
            val elLector = ImageReader.newInstance(w, h, ImageFormat.JPEG, 1)
            elLector.setOnImageAvailableListener({ reader ->
                val imagen = reader.acquireNextImage()
                // A JPEG image has one plane holding the compressed bytes, and remaining() is
                // their length.
                val buffer = imagen.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                // The image is closed once the bytes are copied, which frees the reader's only
                // slot.
                imagen.close()
                // If the fragment has no activity, the photo is dropped and alFoto is not called.
                fragmento.activity?.runOnUiThread { alFoto(bytes) }
            }, manejadorCamara)
            // Until lector and sesion are both set, toma returns early.
            lector = elLector

            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    dispositivo = device
                    // Both outputs must be declared when the session is created. The preview
                    // request targets only the visor and the still capture only the reader.
                    device.createCaptureSession(listOf(visor.holder.surface, elLector.surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                sesion = session
                                val previo = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                    addTarget(visor.holder.surface)
                                }.build()
                                // The preview repeats until the session is closed. No capture
                                // callback is needed.
                                session.setRepeatingRequest(previo, null, manejadorCamara)
                            }
                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                fragmento.activity?.runOnUiThread { alFallar("NO SE PUDO CONFIGURAR LA CAMARA") }
                            }
                        }, manejadorCamara)
                }
                // Only the device is closed here. dispositivo and sesion keep their references
                // until cierra.
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                }
                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    fragmento.activity?.runOnUiThread { alFallar("ERROR DE CAMARA $error") }
                }
            }, manejadorCamara)
        } catch (e: Exception) {
            // Catches synchronous failures from the characteristics lookup, the reader or
            // openCamera, such as an unknown camera id.
            alFallar(e.message ?: e.toString())
        }
    }

    fun toma() {
        // Before onConfigured stores the session, or after cierra, a call does nothing.
        val laSesion = sesion ?: return
        val elLector = lector ?: return
        val pedido = laSesion.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
            addTarget(elLector.surface)
            set(CaptureRequest.JPEG_ORIENTATION, orientacion)
        }.build()
        // The capture is asynchronous: the bytes reach alFoto later through the reader's listener.
        laSesion.capture(pedido, null, manejadorCamara)
    }

    fun cierra() {
        // The session is closed first, then the device, then the reader. Each reference is reset,
        // so a second cierra or a later toma does nothing.
        sesion?.close()
        sesion = null
        dispositivo?.close()
        dispositivo = null
        lector?.close()
        lector = null
    }

    fun termina() {
        // Messages already due still run, then the looper that manejadorCamara posts to ends.
        hiloCamara.quitSafely()
    }
}
