package com.solnolor.doyob.ui.main

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one datagram and waits for one reply. The callback receives either a response or an error
 * text, never both.
 */
suspend fun enviarUdpConRespuesta(
    callback: (String?, String?) -> Unit,
    parametrosBase64: String,
    host: String,
    timeoutMs: Int,
    puerto: Int
) {
    try {
        val (respuesta, error) = withContext(Dispatchers.IO) {
            var socket: DatagramSocket? = null
            try {
                val buffer = parametrosBase64.toByteArray()
                val serverAddress = InetAddress.getByName(host)

                socket = DatagramSocket()

                // Zero means wait forever, so the TIMEOUT result only happens with a positive
                // value.
                socket.soTimeout = timeoutMs

                val sendPacket = DatagramPacket(buffer, buffer.size, serverAddress, puerto)
                Log.d("UDP", "Enviando ${buffer.size} bytes a $host:$puerto")
                socket.send(sendPacket)

                // Replies longer than 4096 bytes are cut off to this size.
                val receiveData = ByteArray(4096)
                val receivePacket = DatagramPacket(receiveData, receiveData.size)

                Log.d("UDP", "Esperando respuesta (Timeout: ${timeoutMs}ms)...")
                socket.receive(receivePacket) // Si no llega nada en timeoutMs, salta SocketTimeoutException

                // Only the bytes actually received are decoded, not the whole buffer.
                val respuestaTexto = String(receivePacket.data, 0, receivePacket.length)
                Log.d("UDP", "Respuesta recibida: $respuestaTexto")

                // Devolvemos la respuesta exitosa
                Pair(respuestaTexto, null)

            } catch (e: SocketTimeoutException) {
                // Excepción nativa de JAVA/KOTLIN para cuando el timeout se cumple
                Log.e("UDP", "Error: Tiempo de espera agotado (Timeout)")
                Pair(null, "TIMEOUT")
            } catch (e: Exception) {
                // Cualquier otro error (sin conexión de red, IP incorrecta, etc.)
                Log.e("UDP", "Error en comunicación UDP: ${e.message}", e)
                // Uses a fixed code because some exceptions carry no message.
                Pair(null, e.message ?: "ERROR_DESCONOCIDO")
            } finally {
                // Aseguramos el cierre del socket en todos los casos
                socket?.close()
            }
        }

        // Al salir del bloque 'withContext(Dispatchers.IO)', regresamos al contexto del llamador y llamamos al callback
        callback(respuesta, error)

    } catch (e: Exception) {
        // Catches failures around the IO switch so the caller still gets an error result.
        callback(null, e.message ?: "ERROR_CRITICO")
    }
}
