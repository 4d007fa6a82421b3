/*
 * Runs as a started foreground service of media projection type. It shows a low-importance
 * notification on the "cap_channel" channel and does nothing else.
 */
package com.solnolor.doyob

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat

class ScreenCaptureService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before the notification that uses it is posted. Creating it
        // again on each start with the same values has no effect.
        crearCanalDeNotificacion()

        val notification = NotificationCompat.Builder(this, "cap_channel")
            .setContentTitle("Captura activa")
            .setContentText("Tu aplicación está lista para tomar capturas.")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .build()

        // Servicio en primer plano con el tipo media projection.
        startForeground(
            1,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        )

        // If the system kills the service it is not recreated, so a new start command is needed.
        return START_NOT_STICKY
    }

    private fun crearCanalDeNotificacion() {
        val channel = NotificationChannel(
            "cap_channel",
            "Servicio de Captura",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
