/*
 * Receives Firebase Cloud Messaging events: on a token change it writes the "fcm_token" key in the
 * "doyob_prefs" preferences, and each data message is turned into a notification through
 * cosas.agreganotificacion.
 */
package com.solnolor.doyob

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FireBaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val sharedPref = getSharedPreferences("doyob_prefs", Context.MODE_PRIVATE)
        sharedPref.edit { putString("fcm_token", "") }
        Log.d("FIREBASE","Token CAMBIADO")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing or non-numeric notiid becomes 0, and any missing text field becomes an empty
        // string, so every message passes all four values on.
        val notiid:Int=remoteMessage.data["notiid"]?.toIntOrNull() ?: 0
        val modulo:String = remoteMessage.data["modulo"]?: ""
        val mensaje:String = remoteMessage.data["mensaje"]?:""
        val url:String = remoteMessage.data["url"]?:""

        // Al recibir un mensaje se agrega la notificación
        val TAG = "FIREBASE"
        Log.d(TAG,"MENSAJE NUEVO")
        val mcosas = cosas()
        mcosas.agreganotificacion(applicationContext,notiid,modulo,mensaje,url)
    }
}
