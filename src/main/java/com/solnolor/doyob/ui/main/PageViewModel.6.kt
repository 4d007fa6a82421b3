package com.solnolor.doyob.ui.main

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.solnolor.doyob.AjaxWorker
import com.solnolor.doyob.InfoDescarga
import com.solnolor.doyob.encriptar
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.text.Charsets

class PageViewModel : ViewModel() {
    /**
     * Sent as X-App-Version. It stays 0 until it is assigned.
     */
    var versionApp = 0L
    /**
     * Keyed by the id returned from DownloadManager.enqueue.
     */
    private val _estadosDescargas = MutableStateFlow<Map<Long, InfoDescarga>>(emptyMap())

    @Throws(Exception::class)
    fun upload_2(obnum:Int,  selectedPath: String,ret:String,fnrvars:String,HA: Handler, script:String,
                     narch: String,parametros: String,fecharch: String,bearer:String) {
        // El token no se escribe en el log
        Log.d("RESPUESTA AJAX-2 ", "AUTORIZATION BEARER: ****")
        val DatTkn = encriptar().aid_encriptado(contexto_fragmento)
        val DatVersion=versionApp.toString()
        // The server must build the same string to verify it: the token, then parametros, then the
        // token again, each wrapped in "|". enviarAjaxConWorkManager uses the same formula, so
        // both must change together.
        val DatChequea=encriptar().sha256("|" + DatTkn +"|"+parametros+ "|"+ DatTkn+ "|")

        val selectedFile = if(narch.isNotBlank()) File(selectedPath) else null
        // true cuando hay un archivo existente que enviar
        val sinelarchivo = selectedFile?.exists()==true

        var fileInputStream: FileInputStream? = null
            try {
                val url = URL(script)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                connection.requestMethod = "POST"

                // Headers de seguridad
                connection.setRequestProperty("Authorization", "Bearer $bearer")
                connection.setRequestProperty("X-App-Tkn", DatTkn)
                connection.setRequestProperty("X-App-Version",DatVersion)
                connection.setRequestProperty("X-App-Chequeo",DatChequea)
                val boundary = "*****"
                // Both branches send multipart content; only the Keep-Alive header differs.
                if(sinelarchivo){
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=$boundary"
                    )
                } else {
                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=$boundary"
                    )
                }
                val outputStream = DataOutputStream(connection.outputStream)
                var bytesRead = 0
                var bytesAvailable: Int
                var bufferSize: Int
                // Each read is capped at 1,048,576 bytes.
                val maxBufferSize = 1 * 1024 * 1024
                var bytesleidos :Int
                var filesize = 0L
                if(!sinelarchivo){
                    Log.d("RESPUESTA AJAX-2 ", "SIN ARCH")
                    // The "data" part carrying parametros is always sent first. The file part
                    // follows only when a file exists.
                    outputStream.writeBytes("--$boundary\r\n")
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n")
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n")
                    outputStream.writeBytes("\r\n")
                    // parametros is encoded as UTF-8 bytes because writeBytes keeps only the low
                    // byte of each char. Text written with writeBytes, including narch in the file
                    // header, is therefore kept intact only if it is ASCII.
                    outputStream.write(parametros.toByteArray(Charsets.UTF_8))
                    outputStream.writeBytes("\r\n")
                    outputStream.flush()
                }
                else {
                    Log.d("RESPUESTA AJAX-2 ", "CON ARCHIVO")
                    fileInputStream = FileInputStream(selectedFile)
                    filesize = selectedFile!!.length()
                    outputStream.writeBytes("--$boundary\r\n")
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n")
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n")
                    outputStream.writeBytes("\r\n")
                    outputStream.write(parametros.toByteArray(Charsets.UTF_8))
                    outputStream.writeBytes("\r\n")
                    outputStream.flush()
                    outputStream.writeBytes("--$boundary\r\n")
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"$narch\"\r\n")
                    outputStream.writeBytes("\r\n")
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize)
                    val buffer = ByteArray(bufferSize)
                    bytesleidos = fileInputStream.read(buffer, 0, bufferSize)
                    bytesRead = bytesleidos
                    while (bytesleidos > 0) {
                    outputStream.write(buffer, 0, bytesleidos)
                    bytesAvailable = fileInputStream.available()
                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    bytesleidos = fileInputStream.read(buffer, 0, bufferSize)
                    bytesRead += bytesleidos
                    mensajeconteo(obnum,
                        "Enviados $bytesRead Bytes de $filesize (100%)",HA)
                    }
                    fileInputStream.close()
                    outputStream.writeBytes("\r\n")
                    outputStream.writeBytes("--" + boundary + "--" + "\r\n")
                    outputStream.flush()
                }
                outputStream.close()

            // Reading responseCode is what waits for the server's reply, so the body must be fully
            // written and closed before this line.
            val isrescode = connection.responseCode
            Log.d("RESPUESTA AJAX-2", "$isrescode | ${connection.responseMessage}")

            if (isrescode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                isrescode == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.e("SEGURIDAD", "Autenticación/Autorización fallida. Código: $isrescode")
            }

            // HttpURLConnection.inputStream throws for status codes of 400 and above. After a 401
            // or 403 is logged, the method therefore ends with an exception rather than a handler
            // message.
            val inputStream = DataInputStream(connection.inputStream)
            BufferedReader(InputStreamReader(inputStream)).use { br ->
                val sb = StringBuffer()
                var linea = br.readLine()
                while (linea != null) {
                    sb.append(linea)
                    linea = br.readLine()
                }
                Log.i("RESPUESTA AJAX-2", "|$sb|")
                // An empty response body sends no message to the handler at all.
                if (sb.toString().isNotEmpty()) {
                    if(sinelarchivo) {
                        mensajeconteo(obnum,
                            "Enviados $bytesRead Bytes de $filesize (100%) de $narch)",HA)
                    }
                    // The response is Base64-encoded because it goes inside a JSON string built by
                    // concatenation. Quotes in the body would otherwise break the "comando" text.
                    // fnrvars is inserted without quotes, so it must already be a valid JSON
                    // value.
                    val salida=Base64.encodeToString(sb.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                    val msg = Message()
                    msg.what = 541
                    val b1 = Bundle()
                    b1.putInt("objeto", obnum)
                    b1.putString("comando",
                        "{ \"mensaje\":\"$salida\", \"fnretorno\":\"$ret\", \"imagen\":\"$narch\", \"fechahora\":\"$fecharch\", \"fnrvars\":${fnrvars} }"
                    )
                    b1.putBoolean("permiso", false)
                    msg.data = b1
                    HA.sendMessage(msg)
                }
            }
        } finally {
            // Closes the file if an exception occurs before the explicit close in the loop branch.
            // Closing an already closed FileInputStream has no effect.
            fileInputStream?.close()
        }
    }
    /**
     * The folder is built from subdir only; dirbase is just passed through to the handler message.
     * The work runs on a new thread. Errors are reported here with what = 101, and success is
     * reported by download with the same code and an empty "error".
     */
    fun baja_archivo(obnum:Int,dirbase:String,subdir:String,nombrearch:String,extension:String,retorno:String,fnrvars:String, hH:Handler,url:String){
        val path2 = subdir+ File.separator
        val path3 = File(path2)
        if (!path3.exists()) {
            path3.mkdir()
        }
        val path5=path2 + nombrearch +"."+ extension
        val ruta=File(path5)
        var errorsalida=""
        var isok=0
        val t = Thread {
            try {
                // Runs before download opens the output file, so a nombrearch or extension
                // containing ".." can neither create nor truncate a file outside subdir.
                if (!dentroDe(path3, ruta)) {
                    throw IllegalArgumentException("Ruta fuera del directorio: $nombrearch.$extension")
                }
                download(obnum,dirbase,path5,retorno,fnrvars,hH,url,nombrearch,extension)
            } catch (e: Exception) {
                // Base64-encoded for the same reason as the upload response: the message is placed
                // inside a JSON string.
                errorsalida = e.message.toString()
                errorsalida=Base64.encodeToString(errorsalida.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                isok=1
            }
            if(isok>0){
                val msg = Message()
                msg.what = 101
                val b1 = Bundle()
                b1.putString("dirbase", dirbase)
                b1.putInt("objeto", obnum)
                b1.putString("comando",
                    "{ \"error\":\"" + errorsalida + "\", \"nombre\":\"" + nombrearch + "\", \"extension\":\"" + extension + "\", \"fnretorno\":\"" + retorno + "\", \"fnrvars\": " + fnrvars + " }"
                )
                b1.putBoolean("permiso", false)
                msg.data = b1
                hH.sendMessage(msg)
            }
        }
        t.start()
    }

    @Throws(Exception::class)
    fun download(obnum:Int,dirbase:String,selectedPath: String,ret: String,fnrvars: String,HA:Handler, url: String,narch: String,extarch: String){
        // Used only in progress text; this is everything after the last "/", including any query
        // string.
        val fileName:String = url.split("/").last()
        // The destination file is created or truncated before the connection is attempted. It is
        // left behind if the request fails.
        val fileoutstream = FileOutputStream(selectedPath)
        val direccion = URL(url)
        val urlConnection = direccion.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "GET" // el defecto es GET
        urlConnection.doOutput = true
        var totalBytesLeidos = 0
        urlConnection.connect()
        // open the input stream
        val inputStream: InputStream = urlConnection.inputStream
        // the following buffer will temporarily store the downloaded file
        var buffer = ByteArray(1024)
        var bytesRead: Int
        bytesRead = inputStream.read(buffer)
        totalBytesLeidos = bytesRead
        // el mensaje de progreso se envía una vez cada 257 lecturas
        var upd=0
        while (bytesRead > 0) {
            if(upd==0) {
                mensajeconteo(obnum, "Leyendo $totalBytesLeidos Bytes de $fileName",HA)
            }
            fileoutstream.write(buffer, 0, bytesRead)
            bytesRead = inputStream.read(buffer)
            // The end-of-stream value of -1 is never added, so the total equals the bytes written.
            if (bytesRead > 0) totalBytesLeidos += bytesRead
            upd++
            if(upd>256) upd=0
        }
        mensajeconteo(obnum, "$totalBytesLeidos Bytes leidos de $fileName",HA)
        fileoutstream.flush()
        fileoutstream.close()
        Log.i("*MODULO*", "PA-101")
        val msg = Message()
        msg.what = 101
        val b1 = Bundle()
        b1.putString("dirbase", dirbase)
        b1.putInt("objeto", obnum)
        b1.putString("comando",
            "{\"error\":\"\", \"nombre\":\"" + narch + "\", \"extension\": \"" + extarch + "\", \"fnretorno\":\"" + ret + "\", \"fnrvars\": " + fnrvars + " }"
        )
        b1.putBoolean("permiso", false)
        msg.data = b1
        HA.sendMessage(msg)
    }


    // Descarga con DownloadManager
    fun descargarConDownloadManager(
        context: Context,
        url: String,
        rutaDirectorio: String,
        nombreArchivo: String,
        mostrarNotificacion: Boolean
    ): Long {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val archivo = File(rutaDirectorio, nombreArchivo)
        // File(dir, ".") canonicalizes to the directory itself, so a nombreArchivo like "../a"
        // resolves outside it and is rejected before anything is enqueued.
        if (!dentroDe(File(rutaDirectorio, "."), archivo)) {
            throw IllegalArgumentException("Ruta fuera del directorio: $nombreArchivo")
        }

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setNotificationVisibility(
                if (mostrarNotificacion) {
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                } else {
                    DownloadManager.Request.VISIBILITY_HIDDEN
                }
            )
            setDestinationUri(Uri.fromFile(archivo))
            setAllowedOverMetered(true)
        }

        val downloadId = downloadManager.enqueue(request)
        // The entry is seeded before polling starts, so observers see this id immediately.
        actualizarEstadoDescarga(downloadId, InfoDescarga("Iniciando...", 0))
        monitorearProgresoDM(downloadManager, downloadId)

        return downloadId
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended so that a sibling with a longer name does not pass: with base
     * "/data/x", the file "/data/xy/f" is rejected because its path does not start with
     * "/data/x/".
     */
    private fun dentroDe(base: File, archivo: File): Boolean {
        val dirCanonico = base.canonicalPath
        val prefijo = if (dirCanonico.endsWith(File.separator)) dirCanonico else dirCanonico + File.separator
        return archivo.canonicalPath.startsWith(prefijo)
    }

    private fun monitorearProgresoDM(downloadManager: DownloadManager, downloadId: Long) {
        // The coroutine belongs to viewModelScope, so polling stops when the ViewModel is cleared,
        // even if the download is still running.
        viewModelScope.launch() {
        var terminado = false

            while (!terminado) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                // A null cursor or an empty result means the id is unknown to DownloadManager.
                // This is treated as final, which ends the loop.
                val cursor: Cursor? = downloadManager.query(query)

                if (cursor?.moveToFirst() == true) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val bytesDescargados = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotales = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                    // The multiplication is done in Long so it cannot overflow Int. For example,
                    // 50,000,000 of 200,000,000 bytes gives 25. When the total size is not yet
                    // known, progress stays at 0.
                    val progreso = if (bytesTotales > 0) ((bytesDescargados * 100L) / bytesTotales).toInt() else 0

                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // Descarga completada exitosamente
                            terminado = true
                            actualizarEstadoDescarga(
                                downloadId,
                                InfoDescarga("Descarga completada", 100)
                            )

                        }
                        DownloadManager.STATUS_FAILED -> {
                            // Error en la descarga
                            terminado = true
                            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))

                            actualizarEstadoDescarga(
                                downloadId,
                                InfoDescarga("Error en descarga (código: $reason)", 0)
                            )
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            // Descarga pausada
                            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                            actualizarEstadoDescarga(
                                downloadId,
                                InfoDescarga("Pausado (código: $reason)", progreso)
                            )
                        }
                        DownloadManager.STATUS_PENDING -> {
                            // Descarga pendiente
                            actualizarEstadoDescarga(
                                downloadId,
                                InfoDescarga("Pendiente...", progreso)
                            )
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            // Descarga en progreso
                            if (bytesTotales > 0) {
                                actualizarEstadoDescarga(
                                    downloadId,
                                    InfoDescarga("Descargando...", progreso)
                                )
                            } else {
                                actualizarEstadoDescarga(
                                    downloadId,
                                    InfoDescarga("Iniciando...", 0)
                                )
                            }
                        }
                    }
                } else {
                    // No se encontró la descarga
                    terminado = true
                    actualizarEstadoDescarga(
                        downloadId,
                        InfoDescarga("Descarga no encontrada", 0)
                    )
                }

                // The cursor is closed on every pass, before the delay, so no cursor stays open
                // while waiting.
                cursor?.close()

                if (!terminado) {
                    delay(1500) // Actualizar cada 1.5 segundos
                }
            }
        }
    }

    internal fun actualizarEstadoDescarga(downloadId: Long, info: InfoDescarga) {
        // A new map is assigned instead of mutating the current one. This leaves the previously
        // emitted value untouched and lets the StateFlow emit the changed content.
        val estadosActuales = _estadosDescargas.value.toMutableMap()
        estadosActuales[downloadId] = info
        _estadosDescargas.value = estadosActuales
    }

    // Verificar si una descarga ya fue completada (1 = completada, 0 = no)
    fun verificarDescargaAntigua(context: Context, downloadId: Long): Int {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().also { it.setFilterById(downloadId) }
        val cursor: Cursor? = downloadManager.query(query)

        if (cursor != null && cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            cursor.close()
            return if (status == DownloadManager.STATUS_SUCCESSFUL) 1 else 0
        }
        cursor?.close()
        return 0
    }

    fun enviarAjaxConWorkManager(
        context: Context,
        obnum: Int,
        selectedPath: String,
        ret: String,
        fnrvars: String,
        script: String,
        narch: String,
        parametros: String,
        fecharch: String,
        bearer:String
    ): UUID {

        val DatVersion=versionApp.toString()
        val DatTkn = encriptar().aid_encriptado(context)
        val DatChequea=encriptar().sha256("|" + DatTkn +"|"+parametros+ "|"+ DatTkn+ "|")

        val workData = workDataOf(
            "KEY_OBNUM" to obnum,
            "KEY_SELECTED_PATH" to selectedPath,
            "KEY_RET" to ret,
            "KEY_FNRVARS" to fnrvars,
            "KEY_SCRIPT" to script,
            "KEY_NARCH" to narch,
            "KEY_PARAMETROS" to parametros,
            "KEY_FECHARCH" to fecharch,
            "KEY_BEARER_TOKEN" to bearer,
            "KEY_APP_VERSION" to DatVersion,
            "KEY_TKN" to DatTkn,
            "KEY_CHECQUEO" to DatChequea
        )

        // The request waits until an unmetered network is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED) // WiFi
            .build()

        val ajaxWorkRequest = OneTimeWorkRequest.Builder(AjaxWorker::class.java)
            .setInputData(workData)
            .setConstraints(constraints)
            .build()

        val workManager = WorkManager.getInstance(context)
        // The name includes the current time in milliseconds, so each call normally gets its own
        // unique work entry.
        workManager.enqueueUniqueWork(
            "ajax_unique_${System.currentTimeMillis()}",
            ExistingWorkPolicy.KEEP,
            ajaxWorkRequest
        )
        // The returned id is used to observe this request through WorkManager.
        return ajaxWorkRequest.id
    }
}
