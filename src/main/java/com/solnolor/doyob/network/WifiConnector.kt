/*
 * Requests a Wi-Fi connection to one network by SSID and WPA2 passphrase without requiring
 * internet capability, and reports the result through callbacks. The granted network is kept in
 * activeWifiNetwork. connectToWifi calls disconnect first, and disconnect unbinds the process,
 * unregisters the previous callback and files a short request for an internet-capable network.
 */
package com.solnolor.doyob.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier

class WifiConnector(private val context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set when the requested network becomes available and cleared when it is unavailable or that
     * same network is lost; callers can read it but not assign it.
     */
    var activeWifiNetwork: Network? = null
        private set

    fun connectToWifi(
        ssid: String,
        passphrase: String,
        onSuccess: (Network) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Releasing any earlier request first keeps at most one request callback registered by
        // this instance, so a second call replaces the first request rather than adding to it.
        disconnect()
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(passphrase)
            .build()

        // 🛡️ Red Wi-Fi sin exigir la capacidad de Internet
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // No Handler is passed to requestNetwork, so these callbacks run on
            // ConnectivityManager's own thread, and onSuccess and onFailure are not called on the
            // main thread.
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                activeWifiNetwork = network

                onSuccess(network)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                activeWifiNetwork = null
                onFailure("El usuario canceló la conexión o no se encontró la red Wi-Fi.")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Comparing with the stored network keeps a late loss of an older network from
                // clearing a newer one.
                if (activeWifiNetwork == network) {
                    activeWifiNetwork = null
                }
            }
        }

        // The cast only satisfies the nullable property type, since the callback was assigned just
        // above.
        connectivityManager.requestNetwork(request, networkCallback as ConnectivityManager.NetworkCallback)
    }

    fun disconnect() {
        try {
            // Clearing the process binding hands default routing back to the system, whatever
            // network the process was bound to.
            connectivityManager.bindProcessToNetwork(null) // 🧹 Desvincula el proceso de la red
            networkCallback?.let {
                connectivityManager.unregisterNetworkCallback(it)
                networkCallback = null
            }

            val cleanUpRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // Once the network is available the request is released, so repeated calls leave no
            // request behind. Without one, the 500 ms timeout releases it.
            val customCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    connectivityManager.unregisterNetworkCallback(this)
                }
            }

            // Solicitud con tiempo de espera de 500 ms
            connectivityManager.requestNetwork(cleanUpRequest, customCallback, 500)

        } catch (e: Exception) {
            // Failures here, for example unregistering a callback that is no longer registered,
            // are printed and not rethrown.
            e.printStackTrace()
        }
    }
}
