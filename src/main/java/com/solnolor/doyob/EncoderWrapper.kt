package com.solnolor.doyob

import android.media.MediaCodec
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import java.io.File

/**
 * Codifica a MP4 (H.264 + AAC del microfono) lo que la camara dibuja en su superficie de entrada.
 * La superficie existe desde el inicio para que la sesion de la camara la pueda incluir antes de
 * empezar a grabar.
 */
class EncoderWrapper(
    width: Int,
    height: Int,
    bitRate: Int,
    frameRate: Int,
    orientationHint: Int,
    outputFile: File) {

    private val superficie: Surface = MediaCodec.createPersistentInputSurface()

    private val grabador = MediaRecorder().apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setOutputFile(outputFile.absolutePath)
        setVideoEncodingBitRate(bitRate)
        setVideoFrameRate(frameRate)
        setVideoSize(width, height)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setOrientationHint(orientationHint)
        setInputSurface(superficie)
        prepare()
    }

    fun getInputSurface(): Surface = superficie

    fun start() {
        grabador.start()
    }

    // Cierra el archivo; false si no llego a grabarse nada valido
    fun shutdown(): Boolean {
        var bien = true
        try {
            grabador.stop()
        } catch (e: RuntimeException) {
            Log.d("EncoderWrapper", "stop: " + e.message)
            bien = false
        }
        grabador.release()
        superficie.release()
        return bien
    }
}
