/*
 * Turns Wi-Fi network callback events into Handler messages. When the network becomes available,
 * it binds the process to that network and posts code 451. When the network is unavailable or
 * lost, it posts code 452 with a Base64 error text. Each message carries objeto, a comando string
 * built from fnretorno and fnrvars, and permiso set to false.
 */
package com.solnolor.doyob.ui.main

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64

class ConnectToWifiNetworkCallback(
    private val connectivityManager: ConnectivityManager,
    private val objeto: Int,
    private val fnretorno: String,
    private val fnrvars: String,
    private val handler: Handler
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Binding first means sockets the process opens afterwards, including any opened in
        // response to the message, use this network by default.
        connectivityManager.bindProcessToNetwork(network)

        val msg: Message = Message()
        msg.what = 451
        val bundle: Bundle = Bundle()
        bundle.putInt("objeto", objeto)
        // fnrvars is inserted without quotes, so it must already be valid JSON text for comando to
        // parse, and fnretorno must contain no double quote.
        bundle.putString("comando", "{\"error\":\"" + "" +
                "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }")
        bundle.putBoolean("permiso", false)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    override fun onUnavailable() {
        val msg: Message = Message()
        msg.what = 452
        val bundle: Bundle = Bundle()
        bundle.putInt("objeto", objeto)
        bundle.putString("comando", "{\"error\":\"" + Base64.encodeToString("CONEXION WIFI FALLIDA".toByteArray(), Base64.NO_WRAP) +
                "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }")
        bundle.putBoolean("permiso", false)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * Loss reuses code 452, so a receiver can tell loss from failure only by the decoded error
     * text.
     */
    override fun onLost(network: Network) {
        val msg: Message = Message()
        msg.what = 452
        val bundle: Bundle = Bundle()
        bundle.putInt("objeto", objeto)
        bundle.putString("comando", "{\"error\":\"" + Base64.encodeToString("CONEXION WIFI PERDIDA".toByteArray(), Base64.NO_WRAP) +
                "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }")
        bundle.putBoolean("permiso", false)
        msg.data = bundle
        handler.sendMessage(msg)
    }
}
