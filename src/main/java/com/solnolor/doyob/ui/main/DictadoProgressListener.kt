/*
 * Reports the outcome of a text-to-speech utterance to a Handler. Start is only logged, completion
 * posts code 411 with codigo FIN, and an error posts code 412 with a Base64-encoded error text.
 * Both messages use the same bundle layout: objeto, comando built from fnretorno and fnrvars, and
 * permiso false.
 */
package com.solnolor.doyob.ui.main

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.util.Log

class DictadoProgressListener (private val texto: String,
                               private val objeto: Int,
                               private val fnretorno: String,
                               private val fnrvars: String,
                               private val elhandler: Handler) : UtteranceProgressListener() {
    /**
     * No message is sent here, so the receiver learns only of each utterance's end or failure.
     */
    override fun onStart(utteranceId: String?) {
        Log.d("RESPUESTA", "Antes de Dictar ($utteranceId): $texto")
    }

    /**
     * texto and utteranceId go only to the log, so objeto and fnretorno are what identify the
     * request to the receiver.
     */
    override fun onDone(utteranceId: String?) {
        Log.d("RESPUESTA", "Despues de Dictar ($utteranceId): $texto")

        val msg = Message()
        msg.what = 411
        val bundle: Bundle = Bundle()
        bundle.putInt("objeto", objeto)
        bundle.putString("comando", "{\"codigo\":\"FIN\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }")
        bundle.putBoolean("permiso", false)
        msg.data = bundle
        // Posting through the handler moves the follow-up work onto the handler's thread instead
        // of the thread calling this listener.
        elhandler.sendMessage(msg)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        Log.d("RESPUESTA", "ERROR al Dictar ($utteranceId): $texto")
        val msg = Message()
        msg.what = 412
        val bundle: Bundle = Bundle()
        bundle.putInt("objeto", objeto)
        bundle.putString("comando", "{\"error\":\"" + Base64.encodeToString("ERROR AL DICTAR".toByteArray(), Base64.NO_WRAP) +
                "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }")
        bundle.putBoolean("permiso", false)
        msg.data = bundle
        elhandler.sendMessage(msg)
    }
}
