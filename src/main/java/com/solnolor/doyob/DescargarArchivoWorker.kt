/*
 * Downloads one file over HTTP GET into a local folder as a background WorkManager job. The job
 * reads the URL, folder, file name and an optional bearer token from its input data, and returns
 * the saved file's absolute path on success. A missing input or a non-200 reply ends the job as a
 * failure, while any thrown exception asks WorkManager to retry.
 */
package com.solnolor.doyob

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DescargarArchivoWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing URL, folder or file name fails at once, with no retry. A missing token becomes
        // an empty string.
        val url = inputData.getString("KEY_URL") ?: return Result.failure()
        val rutaDirectorio = inputData.getString("KEY_RUTA_DIRECTORIO") ?: return Result.failure()
        val nombreArchivo = inputData.getString("KEY_NOMBRE_ARCHIVO") ?: return Result.failure()
        val bearerToken = inputData.getString("KEY_BEARER_TOKEN") ?: ""

        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        var urlConnection: HttpURLConnection? = null

        return try {
            val directorio = File(rutaDirectorio)
            if (!directorio.exists()) {
                directorio.mkdirs()
            }

            val archivoDestino = File(directorio, nombreArchivo)

            // Creamos la conexión
            urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"

            // Agregamos el header de autorización si hay token
            if (bearerToken.isNotBlank()) {
                // The header is sent only when the token holds non-whitespace text.
                urlConnection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }

            // Conectamos y verificamos la respuesta
            urlConnection.connect()
            val responseCode = urlConnection.responseCode
            Log.d("DescargarWorker", "Código de respuesta del servidor: $responseCode")

            // Only 200 counts as success. For example, 204 or 206 also returns failure, so such
            // work is not retried.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("DescargarWorker", "Error de servidor al descargar: $responseCode")
                return Result.failure()
            }

            // Guardamos el contenido descargado en el archivo destino
            inputStream = urlConnection.inputStream
            outputStream = FileOutputStream(archivoDestino)

            val buffer = ByteArray(4096)
            var bytesRead: Int
            // The loop ends when read returns -1 at end of stream. Only bytesRead bytes are
            // written, so a final read of 1000 bytes writes 1000, not the full 4096.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()

            Log.d("DescargarWorker", "Descarga completada con éxito en: ${archivoDestino.absolutePath}")

            // Callers read these output keys to find the saved file.
            val outputData = Data.Builder()
                .putString("FILE_PATH", archivoDestino.absolutePath)
                .putBoolean("DOWNLOAD_SUCCESS", true)
                .build()
            Result.success(outputData)

        } catch (e: Exception) {
            Log.e("DescargarWorker", "Error de conexión o escritura", e)
            // Network and file errors both lead to a retry rather than a failure.
            Result.retry()
        } finally {
            // This also runs after the early failure return. Streams that were never opened stay
            // null and are skipped.
            inputStream?.close()
            outputStream?.close()
            urlConnection?.disconnect()
        }
    }
}
