/*
 * An activity that inflates its generated view binding, shows it as its content, and then
 * registers a default-importance notification channel. Notifications posted to this app can then
 * use that channel through CHANNEL_ID. The channel is registered on every creation, after the
 * layout is set.
 */
package com.solnolor.doyob

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class limpia  : AppCompatActivity() {
    private lateinit var binding: com.solnolor.doyob.databinding.ActivityLimpiaBinding
    lateinit var myWebView: WebView
    /**
     * The ID the channel is registered under; a notification builder must pass the same string to
     * post on this channel.
     */
    private val CHANNEL_ID = "DOYOB"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = com.solnolor.doyob.databinding.ActivityLimpiaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registering a channel again with an ID that already exists does not create a second
        // channel, so repeating this on each creation is harmless.
        createNotificationChannel()

    }
    private fun createNotificationChannel() {
        val name = "DOYOB"
        val descriptionText = "APP DOYOB"
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        Log.d("RESPUESTA","*******************************************************" )
        // Registrar el canal en el sistema
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    Log.d("RESPUESTA","*******************************************************" )
    }

}
