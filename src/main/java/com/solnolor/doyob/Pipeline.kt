package com.solnolor.doyob

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.solnolor.doyob.utils.AutoFitSurfaceView

/**
 * Camino de los cuadros de la camara para VideoFragment: que superficies recibe la sesion y que
 * peticiones se le hacen en vista previa y al grabar. SoftwarePipeline es la implementacion.
 */
abstract class Pipeline(
    width: Int,
    height: Int,
    protected val fps: Int,
    filterOn: Boolean,
    dynamicRange: Long,
    characteristics: CameraCharacteristics,
    protected val encoder: EncoderWrapper,
    protected val viewFinder: AutoFitSurfaceView) {

    abstract fun createPreviewRequest(session: CameraCaptureSession, previewStabilization: Boolean): CaptureRequest

    abstract fun createRecordRequest(session: CameraCaptureSession, previewStabilization: Boolean): CaptureRequest

    abstract fun getPreviewTargets(): List<Surface>

    abstract fun getRecordTargets(): List<Surface>
}
