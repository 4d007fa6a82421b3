/*
 * Runs a VpnService that pulls the IPv4 traffic of the listed apps, or of every app when the list
 * is blank, into a TUN interface and hands its descriptor to native code in ruteador_core, which
 * moves the packets under an optional Kbps cap. onStartCommand merges intent extras with values
 * kept in SharedPreferences, goes foreground, binds the Wi-Fi network in activeWifiNetwork as the
 * underlying network and calls startVpnTunnel. While the tunnel runs, statsRunnable fires on the
 * main looper every 60 seconds, drains per-UID byte counts from native code and posts them as
 * multipart JSON to a configured URL on a worker thread. ACTION_DISCONNECT, a server reply marking
 * the ticket inactive, and a native exit with a nonzero result all end in stopVpnTunnel followed
 * by stopSelf.
 */
package com.solnolor.doyob.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class RuteadorVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.solnolor.doyob.START_ROUTER"
        const val ACTION_DISCONNECT = "com.solnolor.doyob.STOP_ROUTER"
        /**
         * Extras read by onStartCommand; EXTRA_ANCHO_BANDA is an Int in Kbps, and -1 or absence
         * means no new value.
         */
        const val EXTRA_SSID = "extra_ssid"
        const val EXTRA_APPS = "extra_apps"
        const val EXTRA_ANCHO_BANDA = "extra_ancho_banda"
        const val EXTRA_SCRIPT_URL = "extra_script_url"
        const val EXTRA_BEARER = "extra_bearer"
        const val EXTRA_TICKET = "extra_ticket"
        const val EXTRA_EMAIL = "extra_email"

        /**
         * Keys under which the last received settings are saved, so a sticky restart with a null
         * intent can rebuild the same tunnel.
         */
        private const val PREFS_NAME = "ruteador_vpn_prefs"
        private const val KEY_APPS_PERMITIDAS = "apps_permitidas"
        private const val KEY_ANCHO_BANDA = "ancho_banda"
        private const val KEY_SCRIPT_URL = "script_url"
        private const val KEY_BEARER = "bearer_token"
        private const val KEY_TICKET = "ticket_codigo"
        private const val KEY_EMAIL = "user_email"

        /**
         * Runs when the class is initialised, so the native library is loaded before any external
         * function below can be called.
         */
        init {
            System.loadLibrary("ruteador_core")
        }
        private const val CHANNEL_ID = "vpn_routing_channel"
        private const val NOTIFICATION_ID = 2001

        /**
         * Written from the main thread and from the native tunnel thread, and read by
         * statsRunnable, hence volatile; only this class may set it.
         */
        @Volatile
        var isRunning = false
            private set

        /**
         * Kept across start commands that carry no SSID and cleared by stopVpnTunnel; feeds the
         * notification text and each minute report.
         */
        @Volatile
        var currentSsid: String = ""
            private set

        /**
         * Set from outside this class; null makes applyUnderlyingNetwork clear the underlying
         * network, and the tunnel then gets a network handle of 0.
         */
        var activeWifiNetwork: Network? = null
    }

    /**
     * Non-null means a tunnel is established; startVpnTunnel returns early while it is set, and
     * the failure path compares against it by identity.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Runs statsRunnable and the failure cleanup on the main thread, the same thread as
     * onStartCommand and the stop paths.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Refreshed on each start command; a blank urlScriptSync turns off the upload while local
     * logging continues.
     */
    private var urlScriptSync: String = ""
    private var bearerToken: String = ""
    private var codigoTicket: String = ""
    private var userEmail: String = ""

    private val statsRunnable = object : Runnable {
        override fun run() {
            // The chain ends once isRunning is false; rescheduling sits after the try, so a tick
            // that throws still keeps the one-minute cadence.
            if (isRunning) {
                val currentTime = System.currentTimeMillis()
                val fechaHoraStr = dateFormat.format(Date(currentTime))

                try {
                    // 1. Obtener y resetear estadísticas globales y por app desde el código nativo (JSON)
                    val jsonStr = getAndResetStatsJson()
                    // Expects {"total":n,"uids":[{"uid":u,"bytes":b}]}; a missing total reads as 0
                    // and missing uids as an empty array, while malformed JSON throws to the catch
                    // below.
                    val statsObj = JSONObject(jsonStr)
                    val totalBytes = statsObj.optLong("total", 0L)
                    val uidsArray = statsObj.optJSONArray("uids") ?: JSONArray()

                    // 2. Mapear UIDs a nombres de paquete
                    val appsArray = JSONArray()
                    for (i in 0 until uidsArray.length()) {
                        val item = uidsArray.getJSONObject(i)
                        // getInt and getLong throw on a missing field, which drops that whole
                        // minute's report rather than just one entry.
                        val uid = item.getInt("uid")
                        val bytes = item.getLong("bytes")
                        
                        // A UID with no known name, for example 10123, is reported as "uid_10123".
                        val paquete = packageManager.getNameForUid(uid) ?: "uid_$uid"
                        val appObj = JSONObject().apply {
                            put("paquete", paquete)
                            put("uid", uid)
                            put("bytes", bytes)
                            // Per-app activity needs more than 1024 bytes in the minute: 1024
                            // gives false, 1025 gives true.
                            put("activo", bytes > 1024L)
                        }
                        appsArray.put(appObj)
                    }

                    // 3. Construir el objeto JSON de métricas por minuto
                    val ipLocal = obtenerIpLocal()
                    val metricaJson = JSONObject().apply {
                        put("evento", "trafico_minuto")
                        put("ticket", codigoTicket)
                        put("email", userEmail)
                        put("ip", ipLocal)
                        put("timestamp", currentTime)
                        put("fecha_hora", fechaHoraStr)
                        put("bytes", totalBytes)
                        // Unlike the per-app flag, any nonzero total marks the minute active.
                        put("activo", totalBytes > 0)
                        put("ssid", currentSsid)
                        put("apps", appsArray)
                    }

                    Log.i("VPN_STATS_MINUTO", metricaJson.toString())

                    // 4. Sincronizar de forma asíncrona con el backend si se configuró la URL
                    if (urlScriptSync.isNotBlank()) {
                        // Returns at once; the upload runs on its own thread so the main looper
                        // never waits on the network.
                        enviarJsonSync(urlScriptSync, metricaJson.toString(), bearerToken)
                    }
                } catch (e: Exception) {
                    Log.e("RuteadorService", "Error generando estadísticas de tráfico", e)
                }

                // Programar el próximo tick cada 60 segundos
                timerHandler.postDelayed(this, 60000L)
            }
        }
    }

    /**
     * Each call starts a new thread that sends one multipart POST with a single "data" field, then
     * reads a 200 reply for a ticket flag that can shut the service down.
     */
    private fun enviarJsonSync(scriptUrl: String, jsonBody: String, bearer: String) {
        Thread {
            var output: DataOutputStream? = null
            var conn: HttpURLConnection? = null
            val lineEnd = "\r\n"
            val twoHyphens = "--"
            // The same boundary literal must appear in the Content-Type header and in the body
            // delimiters written below.
            val boundary = "*****"

            // Obtener dinámicamente el versionName de la aplicación
            val currentAppVersion = try {
                // Falls back to "1.0" when versionName is null or the lookup throws.
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
            } catch (e: Exception) {
                "1.0"
            }

            // Obtener el AID encriptado dinámicamente
            val aidEncriptado = try {
                // Looks the class up by name at run time; a missing class, constructor or method,
                // or a non-String result, leaves the header value as "".
                val clazz = Class.forName("com.solnolor.doyob.encriptar")
                val instance = clazz.getDeclaredConstructor().newInstance()
                val method = clazz.getMethod("aid_encriptado", Context::class.java)
                (method.invoke(instance, this) as? String) ?: ""
            } catch (e: Exception) {
                ""
            }

            // Calcular el valor de chequeo: sha256("|" + aidEncriptado + "|" + data + "|" + aidEncriptado + "|")
            val dataSeparator = "|$aidEncriptado|$jsonBody|$aidEncriptado|"
            // Uses the same jsonBody string that is written into the multipart part; with aid X
            // and body {"a":1} the input is |X|{"a":1}|X|.
            val chequeoValor = try {
                val clazz = Class.forName("com.solnolor.doyob.encriptar")
                val instance = clazz.getDeclaredConstructor().newInstance()
                val method = clazz.getMethod("sha256", String::class.java)
                (method.invoke(instance, dataSeparator) as? String) ?: ""
            } catch (e: Exception) {
                ""
            }

            try {
                val url = URL(scriptUrl)
                // A URL that is not HTTP(S) fails this cast and lands in the outer catch, so
                // nothing is sent.
                conn = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false
                // These 8-second limits bound how long each upload thread can live.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $bearer")
                conn.setRequestProperty("X-App-Tkn", aidEncriptado)
                conn.setRequestProperty("X-App-Version", currentAppVersion)
                conn.setRequestProperty("X-App-Chequeo", chequeoValor)
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

                // Opening the output stream begins the request, so all headers must be set before
                // this line.
                output = DataOutputStream(conn.outputStream)

                // Parte multipart del JSON de métricas con clave "data"
                output.writeBytes(twoHyphens + boundary + lineEnd)
                // The server side reads the metrics from the form field named "data".
                output.writeBytes("Content-Disposition: form-data; name=\"data\"$lineEnd")
                output.writeBytes("Content-Type: text/plain; charset=UTF-8$lineEnd")
                output.writeBytes(lineEnd)
                // Written as UTF-8 bytes because writeBytes keeps only the low byte of each char,
                // which would mangle non-ASCII text such as an SSID; the ASCII header lines are
                // unaffected.
                output.write(jsonBody.toByteArray(Charsets.UTF_8))
                output.writeBytes(lineEnd)

                // Boundary de cierre
                output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                output.flush()
                output.close()
                // Cleared so the finally block does not close the stream a second time.
                output = null

                // Blocks until the server answers; only exactly 200 has its body read, and any
                // other code is just logged.
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(
                        InputStreamReader(conn.inputStream)
                    )
                    val responseStringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Lines are joined without separators, which is enough for parsing a JSON
                        // reply.
                        responseStringBuilder.append(line)
                    }
                    reader.close()
                    val responseString = responseStringBuilder.toString().trim()
                    Log.i("SYNC_RESPUESTA", responseString)

                    // Verificar si el backend responde que el ticket ha expirado
                    try {
                        // A body that is not JSON throws and is ignored, so the service keeps
                        // running.
                        val jsonResponse = JSONObject(responseString)
                        // "ticket_activo" wins when present, otherwise "tique_activo" is read;
                        // both default to true, so only an explicit false stops the tunnel.
                        val ticketActivo = if (jsonResponse.has("ticket_activo")) {
                            jsonResponse.optBoolean("ticket_activo", true)
                        } else {
                            jsonResponse.optBoolean("tique_activo", true)
                        }

                        if (!ticketActivo) {
                            Log.w("RuteadorService", "Ticket expirado reportado por el servidor. Deteniendo servicio...")
                            // Moved to the main looper because stopVpnTunnel touches vpnInterface
                            // and timerHandler callbacks, which that thread owns.
                            Handler(Looper.getMainLooper()).post {
                                stopVpnTunnel()
                                stopSelf()
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                } else {
                    Log.e("SYNC_RESPUESTA", "Error de respuesta del servidor: $responseCode")
                }
            } catch (e: Exception) {
                Log.e("SYNC_RESPUESTA", "Fallo enviando reporte de tráfico: ${e.message}")
            } finally {
                output?.let { 
                    try { it.close() } catch (ignored: Exception) {} 
                }
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * The channel must exist before onStartCommand builds the foreground notification that uses
     * CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Enrutador VPN Wi-Fi",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        // With no NotificationManager the channel is not created.
        manager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setCategory(Notification.CATEGORY_SERVICE)
        
        // Uses currentSsid as it stands when built, which onStartCommand updates just before
        // building.
        val desc = if (currentSsid.isNotEmpty()) {
            "Enrutando tráfico por SSID: $currentSsid"
        } else {
            "Enrutando tráfico a través de Wi-Fi"
        }

        return builder.setContentTitle("Ruteador Activo")
            .setContentText(desc)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    /**
     * A null intent comes from a sticky restart; every setting is then read back from preferences
     * and any SSID already held is kept.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            stopVpnTunnel()
            stopSelf()
            return START_NOT_STICKY
        }

        // Capture or keep SSID
        val ssidName = intent?.getStringExtra(EXTRA_SSID) ?: ""
        // An empty or missing SSID extra keeps the previous value instead of clearing it.
        if (ssidName.isNotEmpty()) {
            currentSsid = ssidName
        }

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Obtener y persistir las apps permitidas
        val appsStr = intent?.getStringExtra(EXTRA_APPS)
        // Any non-null extra is stored, even an empty one, so sending "" clears the saved list and
        // the next tunnel routes every app.
        val appsPermitidas = if (appsStr != null) {
            prefs.edit().putString(KEY_APPS_PERMITIDAS, appsStr).apply()
            appsStr
        } else {
            prefs.getString(KEY_APPS_PERMITIDAS, "") ?: ""
        }

        // Obtener y persistir el ancho de banda
        val anchoBandaInt = if (intent != null) {
            // -1 marks a missing value, so -1 itself is never stored; with nothing saved the limit
            // reads as 0.
            intent.getIntExtra(EXTRA_ANCHO_BANDA, -1)
        } else {
            -1
        }
        val anchoBandaKbps = if (anchoBandaInt != -1) {
            prefs.edit().putInt(KEY_ANCHO_BANDA, anchoBandaInt).apply()
            anchoBandaInt
        } else {
            prefs.getInt(KEY_ANCHO_BANDA, 0)
        }

        // Obtener y persistir parámetros de telemetría
        urlScriptSync = intent?.getStringExtra(EXTRA_SCRIPT_URL) ?: prefs.getString(KEY_SCRIPT_URL, "") ?: ""
        bearerToken = intent?.getStringExtra(EXTRA_BEARER) ?: prefs.getString(KEY_BEARER, "") ?: ""
        codigoTicket = intent?.getStringExtra(EXTRA_TICKET) ?: prefs.getString(KEY_TICKET, "") ?: ""
        userEmail = intent?.getStringExtra(EXTRA_EMAIL) ?: prefs.getString(KEY_EMAIL, "") ?: ""

        // Only non-empty values are saved: an empty extra is used as "" for this run but leaves
        // the stored value for later restarts.
        prefs.edit().apply {
            if (urlScriptSync.isNotEmpty()) putString(KEY_SCRIPT_URL, urlScriptSync)
            if (bearerToken.isNotEmpty()) putString(KEY_BEARER, bearerToken)
            if (codigoTicket.isNotEmpty()) putString(KEY_TICKET, codigoTicket)
            if (userEmail.isNotEmpty()) putString(KEY_EMAIL, userEmail)
            apply()
        }

        val notification = createNotification()
        // From API 34 a foreground service must name its type, here special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Bind Wi-Fi as underlying network if we have it
        applyUnderlyingNetwork()

        // When a tunnel already exists this returns at once, so a repeat start refreshes telemetry
        // fields and the underlying network but not the app list or bandwidth.
        startVpnTunnel(appsPermitidas, anchoBandaKbps)

        // Sticky restarts arrive with a null intent, which is why the settings are kept in
        // preferences.
        return START_STICKY
    }

    /**
     * Passing null drops any bound network and leaves the choice to the system default.
     */
    private fun applyUnderlyingNetwork() {
        val network = activeWifiNetwork
        if (network != null) {
            setUnderlyingNetworks(arrayOf(network))
        } else {
            setUnderlyingNetworks(null)
        }
    }

    /**
     * Builds and establishes the TUN interface once, starts the per-minute stats and runs the
     * native loop on its own thread until it returns.
     */
    private fun startVpnTunnel(appsPermitidasString: String, anchoBandaKbps: Int) {
        if (vpnInterface != null) return

        try {
            val builder = Builder()
            builder.setMtu(1400)
            builder.addAddress("10.0.0.2", 24)

            // Enrutar todo el tráfico de IPv4
            builder.addRoute("0.0.0.0", 0)
            builder.addDnsServer("8.8.8.8")
            builder.addDnsServer("1.1.1.1")
            builder.setSession("RuteadorVpn")
            // Reads and writes on the descriptor then block instead of failing when no data is
            // ready.
            builder.setBlocking(true)

            // Agregar aplicaciones permitidas (las que se enrutan por la VPN)
            // Se añade siempre nuestra propia aplicación
            if (appsPermitidasString.isNotBlank()) {
                // For " com.a , ,com.b" this gives {com.a, com.b}; the set also removes duplicates
                // before the own package is added.
                val appsList = appsPermitidasString.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
                appsList.add(packageName)

                for (pkg in appsList) {
                    try {
                        // The lookup throws NameNotFoundException for a missing package, so one
                        // bad entry is skipped instead of failing the whole builder.
                        packageManager.getPackageInfo(pkg, 0)
                        builder.addAllowedApplication(pkg)
                        Log.i("RuteadorService", "App autorizada en VPN: $pkg")
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w("RuteadorService", "Paquete no instalado, omitiendo: $pkg")
                    }
                }
            }

            // establish returns null when VPN permission is not granted, and the block below is
            // then skipped without starting anything.
            vpnInterface = builder.establish()

            // Re-apply underlying Wi-Fi network after establish
            vpnInterface?.let {
                val network = activeWifiNetwork
                if (network != null) {
                    setUnderlyingNetworks(arrayOf(network))
                }
                
                // Extraer networkHandle para el túnel nativo
                val netHandle = network?.networkHandle ?: 0L

                // Set before the first post so the first tick sees true and schedules the next.
                isRunning = true
                
                // Arrancar telemetría por minuto
                timerHandler.removeCallbacks(statsRunnable)
                // Removing first keeps a single stats chain; the first report comes one minute
                // after establish.
                timerHandler.postDelayed(statsRunnable, 60000L)
                
                // Iniciar el túnel nativo en un hilo de ejecución dedicado
                Thread({
                    Log.i("RuteadorService", "Iniciando túnel nativo con límite: $anchoBandaKbps Kbps...")
                    // Blocks until the native loop ends; netHandle is 0 when no Wi-Fi network was
                    // known.
                    val res = startNativeTunnel(it.fd, netHandle, anchoBandaKbps)
                    Log.i("RuteadorService", "startNativeTunnel finalizó con retorno: $res")
                    // A zero result, such as after stopNativeTunnel, leaves cleanup to whoever
                    // requested the stop.
                    if (res != 0) {
                        isRunning = false
                        // The dead tunnel is closed as a stop does, on the main looper, unless a
                        // stop or another start has already replaced this interface.
                        timerHandler.post {
                            if (vpnInterface === it) {
                                stopVpnTunnel()
                                stopSelf()
                            }
                        }
                    }
                }, "VpnNativeTunnelThread").start()
            }

        } catch (e: Exception) {
            // Builder or establish errors leave the service in the foreground with no tunnel and
            // isRunning false.
            Log.e("RuteadorService", "Error al iniciar el túnel VPN", e)
            isRunning = false
        }
    }

    /**
     * Can run more than once, as stopSelf triggers onDestroy, which calls it again; the native
     * loop is stopped before the descriptor it reads is closed.
     */
    private fun stopVpnTunnel() {
        timerHandler.removeCallbacks(statsRunnable)

        // Detener el túnel nativo
        try {
            stopNativeTunnel()
        } catch (e: Exception) {
            Log.e("RuteadorService", "Error al detener nativo", e)
        }

        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: Exception) {
            Log.e("RuteadorService", "Error al cerrar interface TUN", e)
        }
        setUnderlyingNetworks(null)
        isRunning = false
        // Cleared so a later start without an SSID shows the generic notification text.
        currentSsid = ""
    }

    // Se llama desde el código nativo para proteger sockets frente al túnel
    fun protectSocketFromNative(socketFd: Int): Boolean {
        // protect makes the socket bypass the VPN, so the native code's outgoing sockets are not
        // routed back into the tunnel; it returns false if that fails.
        return protect(socketFd)
    }

    // Se llama desde el código nativo para resolver el UID dueño de una conexión
    fun resolveUid(protocol: Int, srcIp: String, srcPort: Int, dstIp: String, dstPort: Int): Int {
        // getConnectionOwnerUid exists from API 29.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            try {
                // ConnectivityManager.getConnectionOwnerUid está disponible desde la API 29
                val socketSrc = InetSocketAddress(srcIp, srcPort)
                val socketDst = InetSocketAddress(dstIp, dstPort)
                val uid = cm.getConnectionOwnerUid(protocol, socketSrc, socketDst)
                // Only a positive UID is returned; 0, a failed lookup or any exception yields -1.
                if (uid > 0) return uid
            } catch (e: Exception) {
            }
        }
        return -1
    }

    /**
     * Tears the tunnel down on every destroy, including the stopSelf calls made after
     * stopVpnTunnel.
     */
    override fun onDestroy() {
        stopVpnTunnel()
        super.onDestroy()
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan" or
     * "ap", in enumeration order, or "" if there is none or on error.
     */
    private fun obtenerIpLocal(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                if (intf.name.lowercase().contains("wlan") || intf.name.lowercase().contains("ap")) {
                    for (addr in Collections.list(intf.inetAddresses)) {
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            return addr.hostAddress ?: ""
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * These signatures must match the functions exported by ruteador_core, which are bound by name
     * at call time.
     */
    private external fun startNativeTunnel(tunFd: Int, netHandle: Long, limiteKbps: Int): Int
    private external fun stopNativeTunnel()
    private external fun getAndResetByteCount(): Long
    /**
     * Counters are reset on read, so each minute's report covers only the traffic since the
     * previous call.
     */
    private external fun getAndResetStatsJson(): String
}
