package com.solnolor.doyob.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.network.WifiConnector
import com.solnolor.doyob.service.RuteadorVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PageViewModel : ViewModel() {

    private var versionApp: Long = 0L

    @Throws(Exception::class)
    fun upload_doyob(obnum:Int, selectedPath:String, ret:String, fnrvars:String, HA: Handler, ip: String,  modulo: String, rutaScript: String, narch: String, parametros: String, fecharch: String) {
        val numero = versionApp
        var tokenApp = ""
        val versionApp = numero.toString()
        tokenApp = encriptar().aid_encriptado(this.getContexto_fragmento())

        // 1. Empaquetamos el JSON del formulario en Base64
        val postBase64 = Base64.encodeToString(parametros.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Cadena de chequeo: el token a ambos lados de los datos, resumida con SHA-256
        val textoPlano = "|$tokenApp|$postBase64|$tokenApp|"
        val checkCifrado = encriptar().sha256(textoPlano)
        val archivoFile = if (narch.isNotBlank()) java.io.File(selectedPath) else null
        val esSoloTexto = archivoFile == null || !archivoFile.exists()
        val urlFinal = "http://$ip:8080/$modulo/${rutaScript.removePrefix("/")}"

        var connection: java.net.HttpURLConnection? = null
        var fis: java.io.FileInputStream? = null

        try {
            val url = java.net.URL(urlFinal)
            connection = url.openConnection() as java.net.HttpURLConnection
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Cabeceras base de seguridad
            connection.setRequestProperty("X-App-Tkn", tokenApp)
            connection.setRequestProperty("X-App-Version", versionApp)
            connection.setRequestProperty("X-App-Chequeo", checkCifrado)
            // CASO 1: SOLO TEXTO (JSON)
            if (esSoloTexto) {
                val datosTextoBytes = postBase64.toByteArray(Charsets.UTF_8)

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Content-Length", datosTextoBytes.size.toString())
            }
            // CASO 2: ARCHIVO + TEXTO (OctetStream)
            else {
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("X-Post-Data", postBase64)
                connection.setRequestProperty("X-Filename", narch)
                connection.setRequestProperty("Content-Length", archivoFile!!.length().toString())
            }
            val os: java.io.OutputStream = connection.outputStream
            var tamanoTotal = 0L
            var bytesEnviados = 0
            if (esSoloTexto) {
                android.util.Log.d("AJAX-DOYOB", "Enviando SOLO DATOS a $urlFinal")
                // Escribimos los datos en Base64 directamente en el cuerpo
                os.write(postBase64.toByteArray(Charsets.UTF_8))
                os.flush()
            } else {
                android.util.Log.d("AJAX-DOYOB", "Enviando ARCHIVO a $urlFinal")
                fis = java.io.FileInputStream(archivoFile)
                tamanoTotal = archivoFile!!.length()
                val buffer = ByteArray(64 * 1024)
                var bytes = fis.read(buffer)
                bytesEnviados += if (bytes > 0) bytes else 0
                while (bytes > 0) {
                    os.write(buffer, 0, bytes)
                    mensajeconteo(obnum, "Enviados $bytesEnviados Bytes de $tamanoTotal (100%)", HA)
                    bytes = fis.read(buffer)
                    bytesEnviados += if (bytes > 0) bytes else 0
                }
                os.flush()
            }
            // Cerramos el canal de salida
            os.close()
            val statusCode = connection.responseCode
            val responseMessage = connection.responseMessage
            android.util.Log.d("AJAX-DOYOB", "Respuesta Servidor: $statusCode | $responseMessage")
            // 4. LEEMOS EL CUERPO DE LA RESPUESTA
            val inputStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val responseBody = inputStream.bufferedReader().use { it.readText() }
            android.util.Log.i("AJAX-DOYOB", "Cuerpo recibido: |$responseBody|")
            if (responseBody.isNotBlank()) {
                if (!esSoloTexto) {
                    mensajeconteo(obnum, "Enviados $bytesEnviados Bytes de $tamanoTotal (100%) de $narch", HA)
                }
                val mensajeFinalB64 = Base64.encodeToString(responseBody.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val x = Message()
                x.what = 851
                val y = Bundle()
                y.putInt("objeto", obnum)
                y.putString("comando", """{ "mensaje":"$mensajeFinalB64", "fnretorno":"$ret", "imagen":"$narch", "fechahora":"$fecharch", "fnrvars":$fnrvars }""")
                y.putBoolean("permiso", false)
                x.data = y
                HA.sendMessage(x)
            }
        } finally {
            fis?.close()
            connection?.disconnect()
        }
    }

    /**
     * Responde siempre { fnretorno, error, fnrvars }, y ademas status, ssid y activo si vienen.
     * - error == "" si todo fue bien; si no, va en Base64
     */
    private fun enviarMensajePatras(ob: Int, fnn: String, fnrv: String, errorStr: String = "", status: String = "", ssidVal: String = "",activoVal: Boolean? = null, hH: Handler) {
        // Clave: si entra vacio, el error debe salir vacio (no Base64 de "")
        val errorB64 = if (errorStr.isNotEmpty()) {
            Base64.encodeToString(errorStr.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } else {
            ""
        }
        // Mantener fnrvars exactamente como se recibió, pero parseado si cabe
        val fnrvarsJson: JSONObject = try {
            if (fnrv.trim().isNotEmpty()) JSONObject(fnrv) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }

        // Se inyecta tambien el estado dentro de fnrvars
        if (status.isNotEmpty()) fnrvarsJson.put("status", status)
        if (ssidVal.isNotEmpty()) fnrvarsJson.put("ssid", ssidVal)
        if (activoVal != null) fnrvarsJson.put("activo", activoVal)

        val respuesta = JSONObject()
        respuesta.put("error", errorB64)
        respuesta.put("fnretorno", fnn)
        respuesta.put("fnrvars", fnrvarsJson)

        // Incluir status, ssid y activo tambien en la raiz
        if (status.isNotEmpty()) respuesta.put("status", status)
        if (ssidVal.isNotEmpty()) respuesta.put("ssid", ssidVal)
        if (activoVal != null) respuesta.put("activo", activoVal)

        val elmsg = Message()
        elmsg.what = 821
        val objBundle = Bundle()
        objBundle.putInt("objeto", ob)
        objBundle.putString("comando", respuesta.toString())
        objBundle.putBoolean("permiso", false)
        elmsg.data = objBundle
        hH.sendMessage(elmsg)
    }

    private val _solicitarVpnIntent = MutableLiveData<Intent?>()
    private var peticionVpnPendiente: PeticionVpn? = null

    private fun ejecutarArranqueVpn(context: Context, ssid: String, appsPermitidas: String = "", anchoBandaKbps: Int = 0, elscript: String, elTokenBearer: String = "", codigoTicket: String , emailUsuario: String) {
        val intent = Intent(context, RuteadorVpnService::class.java).apply {
            action = "com.solnolor.doyob.START_ROUTER"
            putExtra("extra_ssid", ssid)
            putExtra("extra_apps", appsPermitidas)
            putExtra("extra_ancho_banda", anchoBandaKbps)
            putExtra("extra_script_url", elscript)
            putExtra("extra_bearer", elTokenBearer)
            putExtra("extra_ticket", codigoTicket)
            putExtra("extra_email", emailUsuario)
        }
        context.startForegroundService(intent)
    }

    fun iniciar_ruteador_vpn(cc: Context, ssid: String, pass: String, obj: Int, fnretorno: String, fnrvars: String, appsPermitidas: String = "", anchoBandaKbps: Int = 0, script: String, bearer: String = "", tikete: String , email: String, elhH: Handler) {
        // --- PRIMERO: validar permiso de ubicacion ---
        if (ActivityCompat.checkSelfPermission( cc, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            mandapatras(obj, fnretorno, "{ " +
                    "\"error\":\"${Base64.encodeToString("Falta permiso de ubicacion".toByteArray(), Base64.NO_WRAP)}\", " +
                    "\"status\":\"denegado\", " +
                    "\"fnrvars\": $fnrvars " +
                    "}")
            return
        }
        WifiConnector(cc).connectToWifi(ssid, pass, { network ->
            RuteadorVpnService.activeWifiNetwork = network
            val vpnIntent = VpnService.prepare(cc)
            if (vpnIntent != null) {
                peticionVpnPendiente = PeticionVpn(context = cc, ssid = ssid, pass = pass, obj = obj, fnretorno = fnretorno, fnrvars = fnrvars, appsPermitidas = appsPermitidas, anchoBandaKbps = anchoBandaKbps, script=script, bearer=bearer, tikete = tikete, email = email  )
                _solicitarVpnIntent.postValue(vpnIntent)
            } else {
                ejecutarArranqueVpn(cc, ssid, appsPermitidas, anchoBandaKbps, script, bearer, tikete, email )
                enviarMensajePatras(obj, fnretorno, fnrvars,status = "conectado",ssidVal = ssid,activoVal = true,hH= elhH)

            }}, { msgError -> enviarMensajePatras(obj, fnretorno, fnrvars, msgError, "fallo", ssid, false, elhH) })
    }

    fun onResultadoPermisoVpn(concedido: Boolean) {
        val peticion = peticionVpnPendiente ?: return
        peticionVpnPendiente = null

        if (concedido) {
            ejecutarArranqueVpn(peticion.context, peticion.ssid, peticion.appsPermitidas, peticion.anchoBandaKbps, peticion.script, peticion.bearer, peticion.tikete, peticion.email )
            mandapatras(peticion.obj, peticion.fnretorno, "{ " +
                    "\"error\":\"\", " +
                    "\"status\":\"conectado\", " +
                    "\"ssid\":\"${peticion.ssid}\", " +
                    "\"fnrvars\": ${peticion.fnrvars} " +
                    "}")
        } else {
            val msgBase64 = android.util.Base64.encodeToString( "Permiso de VPN denegado por el usuario".toByteArray(), android.util.Base64.NO_WRAP)
            mandapatras(peticion.obj, peticion.fnretorno, "{ " +
                    "\"error\":\"$msgBase64\", " +
                    "\"status\":\"denegado\", " +
                    "\"fnrvars\": ${peticion.fnrvars} " +
                    "}")
        }
    }

    fun detener_ruteador_vpn(cc: Context, obj: Int, fnretorno: String, fnrvars: String, hH: Handler) {
        try {
            WifiConnector(cc).disconnect()
            val intent = Intent(cc, RuteadorVpnService::class.java).apply { action = "com.solnolor.doyob.STOP_ROUTER" }
            cc.startService(intent)
            enviarMensajePatras(obj, fnretorno, fnrvars,status = "detenido",activoVal = false,hH = hH)
        } catch (e: Exception) {
            enviarMensajePatras(obj, fnretorno, fnrvars, errorStr = e.message ?: "Error al detener", status = "error", activoVal = false, hH = hH)

        }
    }

    fun estado_ruteador_vpn(obj: Int, fnretorno: String, fnrvars: String, hH: Handler) {
        val activoReal = RuteadorVpnService.isRunning
        enviarMensajePatras(obj, fnretorno, fnrvars, status = if (activoReal) "conectado" else "detenido", ssidVal = RuteadorVpnService.currentSsid, activoVal = activoReal, hH = hH)
    }

    fun enviarUdpConRespuesta( host: String, puerto: Int, parametrosBase64: String, timeoutMs: Int = 3000, callback: (respuesta: String, error: String) -> Unit) {
        viewModelScope.launch {
            // Envia los parametros por UDP y espera una respuesta hasta timeoutMs
            val (respuesta, error) = withContext(Dispatchers.IO) {
                try {
                    DatagramSocket().use { socket ->
                        socket.soTimeout = timeoutMs
                        val datos = parametrosBase64.toByteArray(Charsets.UTF_8)
                        socket.send(DatagramPacket(datos, datos.size, InetAddress.getByName(host), puerto))
                        val buffer = ByteArray(65535)
                        val paquete = DatagramPacket(buffer, buffer.size)
                        socket.receive(paquete)
                        String(paquete.data, 0, paquete.length, Charsets.UTF_8) to ""
                    }
                } catch (e: Exception) {
                    "" to (e.message ?: e.toString())
                }
            }
            callback(respuesta, error)
        }
    }
}
