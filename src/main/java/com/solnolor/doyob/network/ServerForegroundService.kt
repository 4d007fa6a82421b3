/*
 * Runs a foreground Android service that hosts a minimal HTTP/1.1 server, which is started and
 * stopped by intent actions sent to onStartCommand. startServer binds a listener and runs the
 * accept loop on a pooled thread, then hands each accepted socket to handleClient on another
 * pooled thread. handleClient parses the request line and headers by hand and accepts only POST.
 * It reads the body, or streams a binary upload to a temp file, decodes the payload into JSON
 * text, and maps the URI to a script file under "internas". It then runs that script through
 * DoyobJsEngine.executeScript and writes the result back on a single-request connection. The
 * companion flags and the serverSocket field are the state shared between the main thread, the
 * accept loop and stopServer.
 */
package com.solnolor.doyob.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import org.json.JSONObject

class ServerForegroundService : Service() {

    /**
     * ACTION_START and ACTION_STOP are the only actions onStartCommand dispatches on, and any
     * other action leaves the service running without a listener.
     */
    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"

        private const val CHANNEL_ID = "CelServerChannel"
        private const val NOTIFICATION_ID = 8080

        @Volatile
        var isServerRunning = false

        /**
         * Holds the last port given by ACTION_START, which is reused when the system restarts the
         * service with a null intent.
         */
        @Volatile
        var currentPort = 8080
    }

    /**
     * The cached pool runs one long-lived accept task plus one task per client, creating threads
     * on demand, so concurrent clients are not capped by a fixed pool size.
     */
    private val threadPool = Executors.newCachedThreadPool()
    /**
     * Assigned on the accept thread only after bind succeeds, checked by startServer's guard, and
     * closed and cleared by stopServer.
     */
    private var serverSocket: ServerSocket? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before a notification on CHANNEL_ID is posted, so it is created
        // first. startForeground then shows the notification before any command runs.
        createNotificationChannel()
        val notification = createNotification("Doyob-Server activo...")
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * START_STICKY is returned only when a listener is started, so after a kill the system
     * recreates the service with a null intent. That path resumes on currentPort only if
     * isServerRunning is still true, and otherwise stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent == null || action == null) {
            // Reinicio por el sistema: reanudar solo si el servidor estaba activo
            if (isServerRunning) {
                startServer(currentPort)
                return START_STICKY
            }
            stopSelf()
            return START_NOT_STICKY
        }
        when (action) {
            ACTION_START -> {
                // A missing PORT extra falls back to 8080.
                val port = intent.getIntExtra("PORT", 8080)
                currentPort = port
                // The flag is set before startServer so a later null-intent restart sees the
                // server as active.
                isServerRunning = true
                
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posting with the same NOTIFICATION_ID replaces the text shown by onCreate.
                manager.notify(NOTIFICATION_ID, createNotification("CelServer activo en puerto $port"))
                
                // If a listener is already open, startServer returns without rebinding. For
                // example, a second ACTION_START with port 9090 while 8080 is bound only changes
                // currentPort and the notification text.
                startServer(port)
                return START_STICKY
            }
            ACTION_STOP -> {
                // Closing the socket makes the blocked accept() throw, which ends the accept loop.
                stopServer()
                isServerRunning = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(NOTIFICATION_ID)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun startServer(port: Int) {
        // Guards against binding a second listener while one is still open.
        if (serverSocket != null && !serverSocket!!.isClosed) {
            Log.d("DOYOB_SERVER", "Servidor ya activo en puerto $port")
            return
        }

        // The flag is set again here because the null-intent restart path calls startServer
        // directly, without going through ACTION_START.
        isServerRunning = true

        threadPool.execute {
            try {
                val socket = ServerSocket()
                // reuseAddress allows the port to be bound again right after a previous listener
                // on it was closed.
                socket.reuseAddress = true
                
                // Vincular a todas las interfaces IPv4
                socket.bind(InetSocketAddress("0.0.0.0", port))
                // The socket is published only after bind, so stopServer can close it and break
                // the loop.
                serverSocket = socket
                
                Log.i("DOYOB_SERVER", ">>> SERVIDOR HTTP ESCUCHANDO EN 0.0.0.0:$port <<<")

                // The base directory is resolved once per listener and shared by every handler,
                // falling back to internal storage when external files storage is unavailable.
                val baseDir = getExternalFilesDir(null) ?: filesDir

                // The loop exits when isServerRunning is false at the next check. It also exits
                // when accept throws, for example after stopServer closes the socket.
                while (isServerRunning) {
                    val clientSocket: Socket
                    try {
                        // A null serverSocket, as left by stopServer, ends the accept task.
                        clientSocket = serverSocket?.accept() ?: return@execute
                    } catch (e: Exception) {
                        break
                    }
                    
                    val clientAddr = clientSocket.inetAddress?.hostAddress
                    Log.d("DOYOB_SERVER", "Conexion entrante desde: $clientAddr")

                    // Each client runs on its own pool thread, so a slow request does not block
                    // accepting the next connection.
                    threadPool.execute {
                        handleClient(clientSocket, baseDir)
                    }
                }
            } catch (e: Exception) {
                Log.e("DOYOB_SERVER", "Fallo fatal en ServerSocket: ${e.message}", e)
            }
        }
    }

    /**
     * Every path ends in the finally block that closes the socket, and every response sends
     * Connection: close, so each connection serves exactly one request.
     */
    private fun handleClient(socket: Socket, baseDir: File) {
        try {
            val clientAddr = socket.inetAddress?.hostAddress ?: "desconocido"
            val inputStream = socket.getInputStream()
            val outputStream = socket.getOutputStream()

            // Leer cabecera HTTP (método y URI)
            val firstLine = readLineRaw(inputStream)
            // An empty first line, such as from a client that closed immediately, ends the request
            // with no reply.
            if (firstLine.isBlank()) return

            Log.i("DOYOB_SERVER", "Peticion recibida: $firstLine")
            // For example, "POST /soft/index HTTP/1.1" gives method POST and requestUri
            // "/soft/index".
            val parts = firstLine.split(" ")
            val method = if (parts.isNotEmpty()) parts[0].uppercase() else "GET"
            val requestUri = if (parts.size > 1) parts[1] else "/"

            // Leer headers HTTP
            var line = readLineRaw(inputStream)
            var contentLength = 0
            var contentType = ""
            var filename = ""
            var postData = ""
            var dbModule = ""
            var appToken = ""
            var appVersion = ""
            var appChequeo = ""
            var remoteAddr = ""

            while (line.isNotEmpty()) {
                Log.d("DOYOB_SERVER", "Header HTTP -> $line")
                // Header names are matched case-insensitively by prefix, while values keep their
                // case. A repeated header overwrites the earlier value.
                val lowerLine = line.lowercase()
                if (lowerLine.startsWith("content-length:")) {
                    // A missing or non-numeric length leaves 0, so the body read below reads
                    // nothing.
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                } else if (lowerLine.startsWith("content-type:")) {
                    contentType = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-client-mac:")) {
                    // This variable holds the X-Client-Mac value, which is passed as
                    // HTTP_X_CLIENT_MAC. REMOTE_ADDR comes from the socket peer instead.
                    remoteAddr = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-app-tkn:")) {
                    appToken = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-app-version:")) {
                    appVersion = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-app-chequeo:")) {
                    appChequeo = line.substringAfter(":").trim()
                } else if (
                    lowerLine.startsWith("x-post-data:") ||
                    lowerLine.startsWith("x-parametros:") ||
                    lowerLine.startsWith("parametros:") ||
                    lowerLine.startsWith("x-params:") ||
                    lowerLine.startsWith("x-payload:")
                ) {
                    // Any of these five header names fills postData, with the last one seen
                    // winning. postData is used only on the upload path.
                    postData = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-filename:")) {
                    filename = line.substringAfter(":").trim()
                } else if (lowerLine.startsWith("x-modulo:")) {
                    dbModule = line.substringAfter(":").trim()
                }
                line = readLineRaw(inputStream)
            }
            Log.d("DOYOB_SERVER", "Valor final de postDataHeader -> '$postData'")

            // The method is checked only after all headers have been consumed, and non-POST
            // requests get a bodiless 405.
            if (method != "POST") {
                val errorMsg = "HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n"
                outputStream.write(errorMsg.toByteArray())
                outputStream.flush()
                return
            }

            var jsonData = "{}"
            var filesArray: JSONObject? = null

            // The upload path needs both the octet-stream type and an X-Filename header. Otherwise
            // the body is decoded as payload text even if it is binary.
            if (contentType.contains("application/octet-stream", ignoreCase = true) && filename.isNotBlank()) {
                // Upload de archivo binario
                val tmpDir = File(baseDir, "tmp")
                if (!tmpDir.exists()) tmpDir.mkdirs()
                
                // File(filename).name keeps only the last path component, so "dir/foto.png"
                // becomes "tmp_<millis>_foto.png".
                val tmpName = "tmp_${System.currentTimeMillis()}_${File(filename).name}"
                val targetTmpFile = File(tmpDir, tmpName)
                
                FileOutputStream(targetTmpFile).use { fos ->
                    val buffer = ByteArray(64 * 1024)
                    // At most contentLength bytes are copied, in 64 KiB chunks, and copying stops
                    // early at end of stream. "size" reports the real file length, while the log
                    // reports the declared length.
                    var remaining = contentLength
                    while (remaining > 0) {
                        val read = inputStream.read(buffer, 0, Math.min(buffer.size, remaining))
                        if (read == -1) break
                        fos.write(buffer, 0, read)
                        remaining -= read
                    }
                    fos.flush()
                }
                Log.d("DOYOB_SERVER", "Archivo temporal guardado: ${targetTmpFile.name} (${contentLength} bytes)")
                
                // The keys follow the layout of a PHP $_FILES entry, and tmp_name is relative to
                // baseDir/tmp.
                filesArray = JSONObject().apply {
                    put("name", filename)
                    put("tmp_name", tmpName)
                    put("size", targetTmpFile.length())
                    put("type", contentType)
                    put("error", 0)
                }
                // On uploads the body is the file, so the JSON arguments come from the header
                // value instead.
                jsonData = decodificarPayload(postData)
            } else {
                // Cuerpo de la peticion (JSON o codificado)
                val postDataBytes = try { ByteArray(contentLength) } catch (e: OutOfMemoryError) {
                    val errorMsg = "HTTP/1.1 413 Payload Too Large\r\nConnection: close\r\n\r\n"
                    outputStream.write(errorMsg.toByteArray())
                    outputStream.flush()
                    return
                }
                var offset = 0
                var bytesRead = 0
                // read() may return fewer bytes than asked, so the loop repeats until the buffer
                // is full or the stream ends. The string then uses only the offset bytes actually
                // received.
                while (offset < contentLength) {
                    bytesRead = inputStream.read(postDataBytes, offset, contentLength - offset)
                    if (bytesRead == -1) break
                    offset += bytesRead
                }
                val postDataString = String(postDataBytes, 0, offset, Charsets.UTF_8)
                jsonData = decodificarPayload(postDataString)
            }

            // ==========================================
            // Mapeo de Modulo dinamico (ej. /soft/index -> soft)
            // ==========================================
            val uriClean = requestUri.trim().removePrefix("/")
            // The module comes from X-Modulo first, then from the first segment when there are at
            // least two segments, and otherwise falls back to the default. For example,
            // "/soft/index" gives "soft", and "/index" gives "copia-respaldo".
            val uriParts = uriClean.split("/")
            
            val modulo = if (dbModule.isNotBlank()) {
                dbModule
            } else if (uriParts.size >= 2) {
                uriParts[0]
            } else {
                // Por defecto, usar el modulo copia-respaldo
                "copia-respaldo"
            }

            // If the URI contains the module name anywhere as a substring, the URI is placed
            // directly under internas, and otherwise the module is inserted. For example, modulo
            // soft with "/soft/index" gives "internas/soft/index", while X-Modulo "ventas" gives
            // "internas/ventas/soft/index".
            val scriptPath = if (requestUri.contains(modulo)) {
                "internas" + if (requestUri.startsWith("/")) requestUri else "/$requestUri"
            } else {
                "internas/$modulo" + if (requestUri.startsWith("/")) requestUri else "/$requestUri"
            }
            val targetScript = File(baseDir, scriptPath)

            // Canonical paths resolve "..". For example, "/../x" becomes "internas/../x", which
            // resolves outside internas and is answered with 404.
            if (!isInsideDir(File(baseDir, "internas"), targetScript)) {
                val errorMsg = "HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n"
                outputStream.write(errorMsg.toByteArray())
                outputStream.flush()
                return
            }

            Log.d("DOYOB_SERVER", "Modulo: $modulo | Buscando script en: ${targetScript.absolutePath}")

            // CGI-style variable names are handed to the script, with REMOTE_ADDR taken from the
            // socket rather than from any header.
            val serverVars = mapOf(
                "REMOTE_ADDR" to clientAddr,
                "REQUEST_METHOD" to method,
                "REQUEST_URI" to requestUri,
                "DOYOB_MODULO" to modulo,
                "HTTP_CONTENT_TYPE" to contentType,
                "HTTP_X_APP_TKN" to appToken,
                "HTTP_X_APP_VERSION" to appVersion,
                "HTTP_X_APP_CHEQUEO" to appChequeo,
                "HTTP_X_CLIENT_MAC" to remoteAddr
            )

            val execResult = DoyobJsEngine.executeScript(
                context = this,
                scriptFile = targetScript,
                jsonPostData = jsonData,
                fileInfo = filesArray,
                serverVars = serverVars,
                baseDir = baseDir,
                modulo = modulo
            )

            val statusCode = execResult.statusCode
            // Codes not listed here keep their number but are sent with the reason phrase "OK".
            val statusText = when (statusCode) {
                200 -> "OK"
                201 -> "Created"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                403 -> "Forbidden"
                404 -> "Not Found"
                500 -> "Internal Server Error"
                else -> "OK"
            }

            // Servir archivo binario físico
            val binaryFile = execResult.binaryFile
            // If the script names a file that does not exist, the response falls through to the
            // text output below.
            if (binaryFile != null && binaryFile.exists()) {
                val fileSize = binaryFile.length()
                
                // Determinar Content-Type por el header Content-Type o por extensión
                val contentType = execResult.headers["Content-Type"] 
                    ?: when (binaryFile.extension.lowercase()) {
                        "png" -> "image/png"
                        "jpg", "jpeg" -> "image/jpeg"
                        "gif" -> "image/gif"
                        "pdf" -> "application/pdf"
                        "txt" -> "text/plain; charset=utf-8"
                        "json" -> "application/json"
                        "webp" -> "image/webp"
                        else -> "application/octet-stream"
                    }

                // Construir headers
                val headersBuilder = StringBuilder()
                headersBuilder.append("HTTP/1.1 $statusCode $statusText\r\n")
                headersBuilder.append("Content-Type: $contentType\r\n")
                // The length is taken from the file size before streaming starts.
                headersBuilder.append("Content-Length: $fileSize\r\n")
                headersBuilder.append("Connection: close\r\n")
                // Other script headers are copied verbatim, and Content-Type and Content-Length
                // are skipped in any letter case so they are not sent twice.
                for ((key, value) in execResult.headers) {
                    if (!key.equals("Content-Type", ignoreCase = true) && !key.equals("Content-Length", ignoreCase = true)) {
                        headersBuilder.append("$key: $value\r\n")
                    }
                }
                headersBuilder.append("\r\n")
                
                outputStream.write(headersBuilder.toString().toByteArray(Charsets.UTF_8))
                
                // Enviar el contenido binario fisico en streaming
                java.io.FileInputStream(binaryFile).use { fis ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    // The file is copied in 8 KiB chunks until read returns -1.
                    while (fis.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                }
                outputStream.flush()
                Log.d("DOYOB_SERVER", "Archivo binario servido: ${binaryFile.name} ($fileSize bytes)")
                return
            }

            // Content-Length counts UTF-8 bytes rather than characters, so "ñ" counts as 2.
            val responseBodyBytes = execResult.output.toByteArray(Charsets.UTF_8)

            // Output without a script-supplied type is labelled as UTF-8 JSON.
            val responseContentType = execResult.headers["Content-Type"] ?: "application/json; charset=utf-8"

            // Construir cabeceras HTTP de respuesta con los headers del script
            val responseHeadersBuilder = StringBuilder()
            responseHeadersBuilder.append("HTTP/1.1 $statusCode $statusText\r\n")
            responseHeadersBuilder.append("Content-Type: $responseContentType\r\n")
            responseHeadersBuilder.append("Content-Length: ${responseBodyBytes.size}\r\n")
            responseHeadersBuilder.append("Connection: close\r\n")
            for ((key, value) in execResult.headers) {
                if (!key.equals("Content-Type", ignoreCase = true) && !key.equals("Content-Length", ignoreCase = true)) {
                    responseHeadersBuilder.append("$key: $value\r\n")
                }
            }
            responseHeadersBuilder.append("\r\n")
            val responseHeadersString = responseHeadersBuilder.toString()

            outputStream.write(responseHeadersString.toByteArray(Charsets.UTF_8))
            outputStream.write(responseBodyBytes)
            outputStream.flush()

        } catch (e: Exception) {
            // Any failure, including a client that disconnects mid-write, is logged and the
            // connection is closed, possibly after a partial response.
            Log.e("DOYOB_SERVER", "Error en handleClient: ${e.message}", e)
        } finally {
            // This block runs on every path, including the early returns, so the socket is always
            // released.
            try {
                socket.close()
            } catch (e: Exception) {}
        }
    }

    private fun isInsideDir(base: File, target: File): Boolean {
        // canonicalPath resolves "." and ".." and may follow symlinks, which can throw IOException
        // that handleClient's catch logs.
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        // The separator is appended so a sibling directory such as "internas2" does not count as
        // inside "internas".
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * The stream is read one byte at a time with no buffering, so no body bytes are consumed past
     * the blank header line, since the body is read from the same stream next.
     */
    private fun readLineRaw(stream: InputStream): String {
        val sb = StringBuilder()
        var char = stream.read()
        while (char != -1 && char != 10) { // 10 == \n
            if (char != 13) { // 13 == \r
                // Each byte becomes one char, so a multi-byte UTF-8 header value turns into one
                // character per byte.
                sb.append(char.toChar())
            }
            char = stream.read()
        }
        return sb.toString()
    }

    /**
     * Decodifica iterativamente payloads codificados en Base64 y/o URL-Encoded
     * para extraer el objeto JSON.
     */
    private fun decodificarPayload(rawPayload: String): String {
        var decoded = rawPayload.trim()
        // Blank or whitespace-only input yields "{}".
        if (decoded.isBlank()) return "{}"

        var loops = 0
        // Iteramos hasta 5 veces decodificando hasta encontrar un string que
        // inicie con '{' indicando que llegamos al payload limpio
        while (!decoded.startsWith("{") && loops < 5) {
            // Each round tries Base64 first and then URL decoding. For example, Base64 of
            // "%7B%22a%22%3A1%7D" becomes that percent text and then {"a":1}, which ends the loop.
            loops++
            val previous = decoded
            var decodedBase64 = decoded
            try {
                // Text outside the Base64 alphabet, such as percent-encoded input, throws and is
                // kept unchanged. A non-blank decode replaces the text even when it is not JSON.
                val baseBytes = android.util.Base64.decode(decoded, android.util.Base64.DEFAULT)
                val base64Decoded = String(baseBytes, Charsets.UTF_8).trim()
                if (base64Decoded.isNotBlank()) {
                    decodedBase64 = base64Decoded
                }
            } catch (e: Exception) {
                decodedBase64 = decoded
            }

            // URL decoding is tried only when a '%' is present, and when applied it also turns '+'
            // into a space.
            decoded = if (decodedBase64.contains("%")) {
                try {
                    java.net.URLDecoder.decode(decodedBase64, "UTF-8").trim()
                } catch (e: Exception) {
                    decodedBase64
                }
            } else {
                decodedBase64
            }

            if (decoded == previous) {
                // Si ya no hubo cambios, interrumpimos para evitar bucles infinitos
                break
            }
        }

        Log.d("DOYOB_SERVER", "Payload JSON final -> $decoded")
        // Anything that still does not start with '{' after five rounds, including a JSON array,
        // is returned as "{}".
        return if (decoded.startsWith("{")) decoded else "{}"
    }

    private fun stopServer() {
        // The flag is cleared first so the accept loop stops, and closing the socket unblocks
        // accept. Clearing the field lets a later startServer bind again.
        isServerRunning = false
        try {
            serverSocket?.close()
            serverSocket = null
        } catch (e: Exception) {
            Log.e("DOYOB_SERVER", "Error deteniendo ServerSocket: ${e.message}")
        }
    }

    override fun onDestroy() {
        // The listener is shut down the same way when the system destroys the service.
        stopServer()
        isServerRunning = false
        super.onDestroy()
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound, and recreating an existing channel
        // id does not add a second channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "CelServer Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Canal de servicio en segundo plano de CelServer"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(contentText: String): Notification {
        // setOngoing keeps the notification from being swiped away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CelServer")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }
}
