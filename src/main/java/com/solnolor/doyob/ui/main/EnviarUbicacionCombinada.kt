package com.solnolor.doyob.ui.main

import android.annotation.SuppressLint
import android.util.Base64
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * GPS (300): ubicacion del proveedor combinado. valida_permiso_gps ya reviso el permiso.
 * Responde { error, lat, lon, fnrvars } como GPS-SAT / GPS-RED; error en Base64 si no hay ubicacion.
 */
@SuppressLint("MissingPermission")
suspend fun enviarUbicacionCombinada(client: FusedLocationProviderClient, model: PageViewModel, obj: Int, fnretorno: String, fnrvars: String) {
    try {
        // La ultima conocida, y si no hay, una nueva
        val ubicacion = client.lastLocation.await()
            ?: client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
        if (ubicacion != null) {
            model.mandapatras(obj, fnretorno, "{ \"error\":\"\", \"lat\": \"${ubicacion.latitude}\", \"lon\": \"${ubicacion.longitude}\", \"fnrvars\": ${fnrvars} }")
        } else {
            val mensaje = Base64.encodeToString("UBICACION NO DISPONIBLE".toByteArray(), Base64.DEFAULT)
            model.mandapatras(obj, fnretorno, "{ \"error\":\"${mensaje}\", \"fnrvars\": ${fnrvars} }")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val mensaje = Base64.encodeToString(("ERROR DE UBICACION (" + e.message.toString() + ")").toByteArray(), Base64.DEFAULT)
        model.mandapatras(obj, fnretorno, "{ \"error\":\"${mensaje}\", \"fnrvars\": ${fnrvars} }")
    }
}
