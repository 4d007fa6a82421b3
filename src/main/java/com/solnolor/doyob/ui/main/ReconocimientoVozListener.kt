/*
 * Turns SpeechRecognizer callbacks into Android Handler messages. Each message bundle carries the
 * caller's objeto, a JSON-like "comando" string and a "permiso" flag, which is always false.
 * Inside "comando", fnretorno is echoed as a quoted string and fnrvars is passed back unchanged,
 * so the receiving Handler can route the answer. Only onError and onResults send anything.
 * Messages are delivered on the thread that owns the Handler.
 */
package com.solnolor.doyob.ui.main

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log

/**
 * Listener del SpeechRecognizer.
 *
 * Ante errores: envía al Handler el mensaje 401 con el error en Base64,
 * junto con fnretorno y fnrvars.
 *
 * Ante resultado: envía al Handler el mensaje 402 con el texto reconocido,
 * junto con fnretorno y fnrvars.
 */
class ReconocimientoVozListener(
    val objeto: Int,
    val fnretorno: String,
    val fnrvars: String,
    val handler: Handler
) : RecognitionListener {
    /**
     * These callbacks are left empty, so no message is sent for speech start, audio levels or
     * partial results.
     */
    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onPartialResults(partialResults: Bundle) {}
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onRmsChanged(rmsdB: Float) {}

    override fun onError(error: Int) {
        val mensajeError: String = when (error) {
            SpeechRecognizer.ERROR_AUDIO             -> "Error en Grabacion"
            SpeechRecognizer.ERROR_CLIENT            -> "Error del lado del celular"
            SpeechRecognizer.ERROR_NETWORK           -> "Error de Red"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT   -> "Tiempo maximo de espera de red alcanzado"
            SpeechRecognizer.ERROR_NO_MATCH          -> "Voz no detectada"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Se necesita activar permisos de audio"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY   -> "En este momento se esta en escucha"
            SpeechRecognizer.ERROR_SERVER            -> "Error de Servidor"
            else -> "Unknown error"
        }
        Log.d("RESPUESTA", mensajeError)
        val message = Message()
        message.what = 401
        val bundle = Bundle()
        bundle.putInt("objeto", objeto)
        // The message is Base64-encoded with NO_WRAP, so it stays on one line with no quotes
        // inside the JSON string. fnrvars is inserted without quotes, so it must already be valid
        // JSON text.
        bundle.putString(
            "comando",
            "{\"error\":\"${Base64.encodeToString(mensajeError.toByteArray(), Base64.NO_WRAP)}\", " +
                    "\"fnretorno\":\"$fnretorno\", \"fnrvars\":$fnrvars }"
        )
        bundle.putBoolean("permiso", false)
        message.data = bundle
        handler.sendMessage(message)
    }

    override fun onResults(results: Bundle) {
        val items = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // If the bundle holds no result list, no 402 message is sent for this session.
        if (items != null) {
            Log.d("RESPUESTA", items[0])
            val message = Message()
            message.what = 402
            val bundle = Bundle()
            bundle.putInt("objeto", objeto)
            // Only the first entry, the top hypothesis, is sent, and it is inserted as plain text
            // without Base64 encoding.
            bundle.putString(
                "comando",
                "{ \"texto\":\"${items[0]}\", \"fnretorno\":\"$fnretorno\", \"fnrvars\":$fnrvars }"
            )
            bundle.putBoolean("permiso", false)
            message.data = bundle
            handler.sendMessage(message)
        }
    }
}
