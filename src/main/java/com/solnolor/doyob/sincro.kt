/*
 * A WorkManager Worker that shows pending notices while the app's notifications are enabled. It
 * asks DBNoti.dameAvisos for rows, passing the current time in milliseconds and "P". Each row's
 * creacion, modulo, texto and url go to cosas().agreganotificacion. It always returns success,
 * even when nothing is shown.
 */
package com.solnolor.doyob

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.sql.Timestamp

// Tarea periódica que muestra los avisos pendientes guardados en DBNoti
class sincro(val cc:Context, workerParams: WorkerParameters) : Worker(cc, workerParams) {

    private val CHANNEL_ID = "DOYOB"
    /**
     * Overwritten by each row's creacion value; 6 remains only when no row is read.
     */
    var noti_id = 6

    override fun doWork(): Result {

        val tiempo= System.currentTimeMillis()
        Log.d("RESPUESTA WORK", "SINCRO TIEMPO ACTUAL ("+tiempo+") "+ Timestamp(tiempo))

        // When notifications are disabled, the database is not opened at all.
        if (NotificationManagerCompat.from(cc).areNotificationsEnabled() ) {

            val base_noti = DBNoti(cc, null)
            val avisos = base_noti.dameAvisos(tiempo.toString(), "P")
            if (avisos != null) {
                while (avisos.moveToNext()) {

                    // The creacion column serves as the notification id, so two rows with the same
                    // value get the same id.
                    noti_id = avisos.getInt(avisos.getColumnIndex("creacion"))
                    val modulo = avisos.getString(avisos.getColumnIndex("modulo"))
                    val texto = avisos.getString(avisos.getColumnIndex("texto"))
                    val url = avisos.getString(avisos.getColumnIndex("url"))


                    Log.d("RESPUESTA WORK", "id: $noti_id  titulo: $modulo  texto: $texto URL: $url")

                    val base = cosas()
                    base.agreganotificacion(applicationContext, noti_id, modulo!!, texto!!, url!!)
                }
            }

            // Closed after the cursor has been read to its end.
            base_noti.close()
        }

        // Indicate success or failure with your return value:
        return Result.success()
    }
}
