/*
 * Builds the Camera2 capture requests and surface lists used for preview and for recording.
 * Preview sends frames only to the viewfinder surface. Recording sends them to the viewfinder and
 * to the encoder's input surface. A request may only target surfaces configured in its session, so
 * a session built from getRecordTargets can take both requests.
 */
package com.solnolor.doyob

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.view.Surface

import com.solnolor.doyob.utils.AutoFitSurfaceView

class SoftwarePipeline(
    width: Int,
    height: Int,
    fps: Int,
    filterOn: Boolean,
    dynamicRange: Long,
    characteristics: CameraCharacteristics,
    encoder: EncoderWrapper,
    viewFinder: AutoFitSurfaceView) :
        Pipeline(width,height,fps,filterOn,dynamicRange,characteristics,encoder,viewFinder) {

    override fun createPreviewRequest(session: CameraCaptureSession, previewStabilization: Boolean)
            : CaptureRequest = session.device.createCaptureRequest(
        CameraDevice.TEMPLATE_PREVIEW).apply {
        // Fuente: Buffer del Surface
        addTarget(viewFinder.holder.surface)
        // Stabilization is set only when the caller asks for it. VideoFragment asks only if the
        // camera lists the preview stabilization mode.
        if (previewStabilization) set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION)
    }.build()

    override fun createRecordRequest(session: CameraCaptureSession, previewStabilization: Boolean)
            : CaptureRequest = session.device.createCaptureRequest(
        CameraDevice.TEMPLATE_RECORD).apply {
        //Le indicamos que haremos el filtrado con el surface y las salidas con el codec
        addTarget(viewFinder.holder.surface)
        addTarget(encoder.getInputSurface())
        //configuramos con los fps elegidos
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
        if (previewStabilization) {
            set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION)
        }
    }.build()

    override fun getPreviewTargets(): List<Surface> = listOf(viewFinder.holder.surface )

    /**
     * This is a superset of getPreviewTargets, so switching from preview to recording only needs a
     * new repeating request, not a new session.
     */
    override fun getRecordTargets(): List<Surface>  = listOf( viewFinder.holder.surface,
        encoder.getInputSurface())
}
