package com.solnolor.doyob.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.solnolor.doyob.AjaxDoyobWorker
import com.solnolor.doyob.DescargarArchivoWorker
import com.solnolor.doyob.encriptar
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.launch

// This excerpt of PageViewModel holds the work-manager jobs, the image-to-script conversion,
// and the GPS and network location checks. The other parts of the class declare the members below.
//   var locationByGps: Location
//   var locationByNetwork: Location
//   fun mandapatras(ob: Int, fnn: String, tx: String)
@SuppressLint("MissingPermission")
class PageViewModel : ViewModel() {
    /**
     * These flags gate every read of locationByGps and locationByNetwork in the location checks.
     */
    private var haydatogps = false
    private var haydatonet = false
    /**
     * Unless this is set, the worker receives "0" as the app version.
     */
    private var versionApp = 0L

    private val gpsLocationListener: LocationListener
    private val networkLocationListener: LocationListener

    fun enviarAjaxDoyobConWorkManager(
        context: Context, obnum:Int,
        selectedPath: String,
        ret: String,
        fnrvars: String,
        ip: String,
        modulo: String,
        rutaScript: String,
        narch: String,
        parametros: String,
        fecharch: String
    ): UUID {
        val aid_employ = encriptar().aid_encriptado(context)
        val parametros1 = aid_employ
        // NO_WRAP keeps the encoded parameters on one line with no trailing newline, so the header
        // and its hash stay stable for the same input.
        val parametros64 =   Base64.encodeToString(parametros.toByteArray(Charsets.UTF_8),Base64.NO_WRAP)
        val parametros2 = aid_employ
        // The checksum covers this exact pipe-delimited string, so changing the field order, the
        // separators or the Base64 flags changes shachequeo. With aid "X" and parametros "ab", the
        // header is "|X|YWI=|X|".
        val tkncabecera = "|"+parametros1+"|"+parametros64+"|"+parametros2+"|"
        val shachequeo = encriptar().sha256(tkncabecera)

        val appVersion = versionApp.toString()

        // Crear un mapa con los datos que deseas pasar como Data
        val data: Data = Data.Builder()
            .putInt("KEY_OBNUM", obnum)
            .putString("KEY_SELECTED_PATH", selectedPath)
            .putString("KEY_RET", ret)
            .putString("KEY_FNRVARS", fnrvars)
            .putString("KEY_IP", ip)
            .putString("KEY_MODULO", modulo)
            .putString("KEY_RUTA_SCRIPT", rutaScript)
            .putString("KEY_NARCH", narch)
            .putString("KEY_PARAMETROS", parametros)
            .putString("KEY_FECHARCH", fecharch)
            .putString("KEY_APP_VERSION", appVersion)
            .putString("KEY_TKN", aid_employ)
            .putString("KEY_CHEQUEO", shachequeo)
            .build()

        // Restricción para que el Worker se ejecute solo si hay una conexión a Internet
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Crea una instancia de OneTimeWorkRequest con la clase AjaxDoyobWorker como el Worker a ejecutar
        val ajaxdoyobWorkRequest = OneTimeWorkRequestBuilder<AjaxDoyobWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS
            ) // Configura la política de reintentos
            .build()

        // Enqueue de la solicitud de trabajo en WorkManager
        WorkManager.getInstance(context).enqueue(ajaxdoyobWorkRequest)

        // The id lets callers poll progress through obtenerEstadoNumericoPorId.
        return ajaxdoyobWorkRequest.id
    }



    fun obtenerEstadoNumericoPorId(context: Context, workId: UUID): Int {
        val workManager = WorkManager.getInstance(context)
        val workInfoFuture = workManager.getWorkInfoById(workId)

        return try {
            // get() blocks the calling thread until WorkManager answers.
            val workInfo = workInfoFuture.get() // Espera hasta que el resultado esté disponible
            // The ordinal follows WorkInfo.State order: ENQUEUED 0, RUNNING 1, SUCCEEDED 2, FAILED
            // 3, BLOCKED 4, CANCELLED 5. -1 means an unknown id, and -2 means the lookup failed or
            // was interrupted.
            workInfo?.state?.ordinal ?: -1 // Devuelve el ordinal del estado o -1 si workInfo es null
        } catch (e: Exception) {
            -2 // En caso de error, devuelve -2
        }
    }



    fun descargarArchivoConWorkManager(
        context: Context,
        url: String,
        rutaDirectorio: String,
        nombreArchivo: String,
        bearer: String
    ): UUID {
        // Datos de entrada para el Worker
        val data = Data.Builder()
            .putString("KEY_URL", url)
            .putString("KEY_RUTA_DIRECTORIO", rutaDirectorio)
            .putString("KEY_NOMBRE_ARCHIVO", nombreArchivo)
            .putString("KEY_BEARER_TOKEN", bearer)
            .build()

        // Configurar el WorkRequest y ejecutarlo
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // No backoff is set here, so a retrying download uses WorkManager's default backoff.
        val descargaWorkRequest = OneTimeWorkRequestBuilder<DescargarArchivoWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        // The timestamp makes each name unique per millisecond. If two calls land in the same
        // millisecond, KEEP leaves the first queued and drops this one, while its id is still
        // returned.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "descarga_unique_" + System.currentTimeMillis(),
            ExistingWorkPolicy.KEEP,
            descargaWorkRequest
        )
        return descargaWorkRequest.id
    }



    /**
     * mensa is placed raw inside a JSON string, so it must not contain quotes or backslashes.
     */
    fun mensajeconteo(ob:Int, mensa:String, hh: Handler){
        var ventanamensajes = Message()
        ventanamensajes.what = 999
        val b = Bundle()
        b.putInt("objeto", ob)
        val cdd = "{ \"mensaje\" : \"${mensa}\" }"
        b.putString("comando", cdd)
        b.putBoolean("permiso", false)
        ventanamensajes.data = b
        hh.sendMessage(ventanamensajes)

    }
    /**
     * This runs on a new thread and always answers through the Handler with what = 201. error is
     * empty on success and Base64 text on failure. fnrvars is inserted unquoted, so it must
     * already be a JSON value.
     */
    fun imagen_a_pos(objeto: Int, dirbase: String, fnretorno:String, fnrvars:String,  hH: Handler, file:String, salida:String, arreglo:String, contraste:Boolean, negativo:Boolean,
                     voltear_h:Boolean, voltear_v:Boolean, escala_x:Int, escala_y:Int) {
        var thread: Thread
        thread = Thread {
            var haygato = 0
            var codiidi = ""
            try {
                img2pos(objeto, dirbase, fnretorno, fnrvars, hH, file, salida, arreglo, contraste, negativo, voltear_h, voltear_v, escala_x, escala_y)
            } catch (exe: Exception) {
                // The exception text is Base64-encoded so quotes in it cannot break the JSON
                // reply.
                codiidi = Base64.encodeToString(exe.message.toString().toByteArray(Charsets.UTF_8), 0) // Convierte el mensaje en base64
                haygato = 1
            }
            if (haygato > 0) {
                var comandito = "{ \"error\":\"${codiidi}\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
                var comando = Message()
                comando.what = 201
                val b = Bundle()
                b.putString("dirbase", dirbase)
                b.putInt("objeto", objeto)
                b.putString("comando", comandito)
                b.putBoolean("permiso", false)
                comando.data = b
                hH.sendMessage(comando)
            }
        }
        thread.start()
    }

    private fun img2pos(objeto: Int, dirbase: String, fnretorno:String, fnrvars:String,  h: Handler,
                        file:String, salida:String, arreglo:String, contraste:Boolean, negativo:Boolean, voltear_h:Boolean, voltear_v:Boolean, escala_x:Int, escala_y:Int

    ){
        var f= File(file)
        if(f.exists()) {
            // The output file is created or truncated before the bitmap is decoded, so it exists
            // even when decoding fails.
            val s = FileOutputStream(salida)
            var sal = "var " + arreglo + " = [ "

            // decodeFile returns null for unreadable images. The width access then throws, and
            // imagen_a_pos reports that as an error message.
            val bmp = BitmapFactory.decodeFile(file)
            var sizeX = bmp.width
            var sizeY = bmp.height
            val wd = sizeX
            val hg = sizeY
            // escala_x and escala_y must be positive, or createScaledBitmap throws. Passing false
            // gives nearest-neighbour scaling, which keeps colours unblended.
            val scaled = if(hg != escala_y || wd != escala_x) Bitmap.createScaledBitmap(bmp, escala_x, escala_y, false) else bmp
            // Solo se libera el original cuando se creó una copia escalada
            if (scaled !== bmp) bmp.recycle()


            var WIDTH = scaled.width
            var HEIGHT = scaled.height

            var start =0
            var inc = 1
            var startY = 0
            var incY = 1

            // The loops compare with != rather than <, so a reversed scan must end at -1. With
            // width 4, x goes 3, 2, 1, 0 and stops at -1.
            var endX = WIDTH
            if(voltear_h){
                start = WIDTH -1
                inc= -1
                endX = -1;
            }

            var endY = HEIGHT
            if(voltear_v){
                startY = HEIGHT -1
                incY= -1
                endY = -1;
            }



            var x: Int = 0
            var y: Int = 0
            var pixel: Int = 0
            var red: Int = 0
            var blue: Int = 0
            var green: Int = 0
            var abrev: String = ""
            var sepa: String = ""

            var luma: Int = 0
            var dibo: String = " "


            y = startY

            // Each row becomes one single-quoted string, and rows after the first are preceded by
            // ",\n". A 2x2 result looks like var a = [ '* ',\n' *' ];
            while(y!=endY){
                sal+= sepa+"'"
                x=start
                while(x!=endX ){
                    pixel = scaled.getPixel(x, y)
                    red = Color.red(pixel)
                    blue = Color.blue(pixel)
                    green = Color.green(pixel)
                    // Rec. 601 weights keep luma within 0..255.
                    luma = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                    if (green > red && green > blue) abrev = "G"
                    else if (red > green && red > blue) abrev = "R"
                    else abrev = ""

                    // This is checked after red and green, so a strict blue maximum wins. Any tie
                    // leaves abrev empty.
                    if (blue > red && blue > green) abrev = "B"

                    // tamanio runs from 1 (luma 0–29) to 9 (luma 240–255), so darker pixels get a
                    // denser grid. For example, luma 100 gives 4, and a star appears only where x
                    // and y are both multiples of 4.
                    var tamanio = luma / 30 + 1

                    if (!contraste) {
                        // The modulo uses source coordinates, not output columns, so flipping
                        // changes the scan order but keeps the dot grid anchored to the image.
                        if (x % tamanio == 0 && y % tamanio == 0) {
                            dibo = "*"
                        } else dibo = " "
                    } else {
                        if (abrev != "") {
                            if (abrev == "B" && x % tamanio == 0 && y % tamanio == 0) {
                                dibo = "*"
                            } else dibo = " "
                            if (abrev == "R" && x % tamanio == 0) {
                                dibo = "*"
                            }
                            if (abrev == "G" && y % tamanio == 0) {
                                dibo = "*"
                            }
                        } else {
                            // With neutral colour, tamanio 9 (luma 240 or more) is always blank
                            // before negation.
                            if (x % tamanio == 0 && y % tamanio == 0 && tamanio < 9) {
                                dibo = "*"
                            } else dibo = " "
                        }
                    }

                    if (negativo && dibo == "*") {
                        dibo = " "
                    } else if (negativo && dibo == " ") {
                        dibo = "*"
                    }

                    sal+=dibo
                    x+=inc
                }
                sal+="'"
                y+=incY
                sepa =",\n"
            }


            sal +=" ];"



            s.write(sal.toByteArray(), 0, sal.toByteArray().size)
            s.flush()
            s.close()
            // When no scaling happened, scaled is bmp, so the original is recycled here in either
            // case.
            scaled.recycle()
            var comandito = "{\"error\":\"\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
            var comando = Message()

            comando.what = 201
            var b = Bundle()
            b.putString("dirbase", dirbase )
            b.putInt("objeto", objeto )
            b.putString("comando", comandito )
            b.putBoolean("permiso", false )
            comando.data = b
            h.sendMessage(comando)
        }
        else{
            var comando = Message()
            comando.what = 201
            var b = Bundle()
            b.putString("dirbase", dirbase )
            b.putInt("objeto", objeto )
            var mensaje = "IMAGEN NO EXISTE"
            var comandito = "{ \"error\":\""+Base64.encodeToString(mensaje.toByteArray(), 0)+"\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
            b.putString("comando", comandito )
            b.putBoolean("permiso", false )
            comando.data = b
            h.sendMessage(comando)
        }
    }



    fun valida_permiso_gps(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(
                cc,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission nothing is sent back, so the caller receives no reply.
            return // Si no hay permisos de ubicación, sal del método
        }

        // Crear FusedLocationProviderClient
        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(cc)

        // viewModelScope cancels this block when the ViewModel is cleared.
        viewModelScope.launch {
            validaPermisoGpsBlock(fusedLocationProviderClient,  this@PageViewModel, obj, fnretorno, fnrvars)
        }
    }



    fun  valida_permiso_gps_sat(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(cc,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        else {
            // Crear LocationManager
            val locationManager = cc.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Verificar si el proveedor GPS está habilitado
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (isGpsEnabled) {
                // Solicitar actualizaciones de ubicación de GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, gpsLocationListener)

                // Obtener la última ubicación conocida del GPS
                val lastKnownLocationFromGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (lastKnownLocationFromGps != null) {
                    locationByGps = lastKnownLocationFromGps
                }
                // 99999.99 lies outside every valid latitude and longitude, so it marks a missing
                // fix. The reply goes out at once and does not wait for the listener.
                var lati = 99999.99
                var long = 99999.99
                // Coordinates are read only when haydatogps is true. Assigning a last known
                // location above does not change the flag, so the sentinel values can still be
                // sent.
                if (haydatogps) {
                    lati = locationByGps.latitude
                    long = locationByGps.longitude
                }
                // lat and lon are sent as JSON strings, not numbers.
                var mensaje = "{ \"error\":\"\", \"lat\": \"${lati}\", \"lon\": \"${long}\", \"fnrvars\": ${fnrvars} }"
                mandapatras(obj, fnretorno, mensaje)
            } else {
                var mensaje = "GPS DESACTIVADO"
                mandapatras(obj, fnretorno,  "{ \"error\": \"" + Base64.encodeToString(mensaje.toByteArray(), 0) + "\", \"fnrvars\": " + fnrvars + " }")
            }
        }
    }

    fun  valida_permiso_gps_red(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(cc,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        else {
            // Crear LocationManager
            val locationManager = cc.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Verificar si el proveedor de red está habilitado
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isNetworkEnabled) {
                // Solicitar actualizaciones de ubicación del proveedor de red
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, networkLocationListener)
            }

            // Sin proveedor de red se informa el error
            if (!isNetworkEnabled) {
                // A disabled network provider reports the same text as a disabled GPS, so the
                // receiver cannot tell the two cases apart.
                val mensaje = "GPS DESACTIVADO"
                mandapatras(obj, fnretorno, "{ \"error\": \"" + Base64.encodeToString(mensaje.toByteArray(), 0) + "\", \"fnrvars\": " + fnrvars + " }")
                return
            }

            // Obtener la última ubicación conocida del proveedor de red
            val lastKnownLocationFromNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lastKnownLocationFromNetwork != null) {
                locationByNetwork = lastKnownLocationFromNetwork
            }
            var lati = 99999.99
            var long = 99999.99
            if (haydatonet) {
                lati = locationByNetwork.latitude
                long = locationByNetwork.longitude
            }
            val mensaje = "{ \"error\":\"\", \"lat\": \"${lati}\", \"lon\": \"${long}\", \"fnrvars\": ${fnrvars} }"
            mandapatras(obj, fnretorno, mensaje)

        }
    }

}
