package com.solnolor.doyob.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * Impresora (u otro equipo SPP) por Bluetooth: uuid es el servicio RFCOMM y direccion la MAC.
 * Los permisos los valida quien llama (valida_permiso("BLUETOOTH")).
 */
@SuppressLint("MissingPermission")
class AdaptadorBluetooth(private val uuid: String, private val direccion: String) {

    // Adaptador del equipo; null si no hay Bluetooth o esta apagado
    @Suppress("DEPRECATION")
    fun getBTAdapter(): BluetoothAdapter? {
        val adaptador = BluetoothAdapter.getDefaultAdapter() ?: return null
        return if (adaptador.isEnabled) adaptador else null
    }

    // El equipo de la direccion dada; null si la direccion no es valida
    fun getDevice(adaptador: BluetoothAdapter): BluetoothDevice? {
        if (!BluetoothAdapter.checkBluetoothAddress(direccion)) return null
        return adaptador.getRemoteDevice(direccion)
    }

    // Socket RFCOMM ya conectado; lanza IOException si el equipo no responde
    @Throws(IOException::class)
    fun getSocket(equipo: BluetoothDevice): BluetoothSocket? {
        val socket = equipo.createRfcommSocketToServiceRecord(UUID.fromString(uuid))
        try {
            socket.connect()
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        return socket
    }

    // Manda los bytes y cierra el socket
    @Throws(IOException::class)
    fun sendData(datos: ByteArray, socket: BluetoothSocket) {
        socket.use {
            val salida = it.outputStream
            salida.write(datos)
            salida.flush()
        }
    }
}
