package com.solnolor.doyob

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Notificaciones de la app en el canal "DOYOB": el titulo es el modulo, y al tocarla abre inicio
 * con los extras noti_id (Int) y noti_url (String).
 */
class cosas {

    private val CHANNEL_ID = "DOYOB"

    private fun manejador(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // El servicio o el worker pueden avisar antes de que inicio cree el canal
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val canal = NotificationChannel(CHANNEL_ID, "DOYOB", NotificationManager.IMPORTANCE_DEFAULT)
            canal.description = "APP DOYOB"
            nm.createNotificationChannel(canal)
        }
        return nm
    }

    fun agreganotificacion(ctx: Context, id: Int, modulo: String, mensaje: String, url: String): Int {
        val abre = Intent(ctx, inicio::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("noti_id", id)
            putExtra("noti_url", url)
        }
        val pendiente = PendingIntent.getActivity(ctx, id, abre, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val noti = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.para_notificaciones)
            .setContentTitle(modulo)
            .setContentText(mensaje)
            .setContentIntent(pendiente)
            .setAutoCancel(true)
            .build()
        manejador(ctx).notify(id, noti)
        return id
    }

    fun quitanotificacion(ctx: Context, id: Int) {
        manejador(ctx).cancel(id)
    }

    // Titulo (modulo) de la notificacion activa con ese id, o null si ya no esta
    fun dametitulosdenotificacion(ctx: Context, id: Int): String? {
        val activa = manejador(ctx).activeNotifications.firstOrNull { it.id == id } ?: return null
        return activa.notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString()
    }

    fun cancelanotificacionesportitulo(ctx: Context, titulo: String) {
        val nm = manejador(ctx)
        for (activa in nm.activeNotifications) {
            if (activa.notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() == titulo) {
                nm.cancel(activa.tag, activa.id)
            }
        }
    }

    // Cuantas notificaciones activas hay por modulo: [ { "modulo": "...", "cantidad": n }, ... ]
    fun conteo_de_notificaciones(ctx: Context): String {
        val conteo = linkedMapOf<String, Int>()
        for (activa in manejador(ctx).activeNotifications) {
            val titulo = activa.notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() ?: ""
            conteo[titulo] = (conteo[titulo] ?: 0) + 1
        }
        val listado = JSONArray()
        for ((modulo, cantidad) in conteo) {
            listado.put(JSONObject().put("modulo", modulo).put("cantidad", cantidad))
        }
        return listado.toString()
    }
}
