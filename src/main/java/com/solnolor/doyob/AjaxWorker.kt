/*
 * Sends a multipart POST in the background under WorkManager, with a text part and, when given, an
 * uploaded file, then hands the server's reply back as output data. doWork reads every input key,
 * sets up the connection and headers, and writes the body. On HTTP 200 it reads the reply,
 * Base64-encodes it and wraps it in a JSON command string. A non-200 code or an empty reply ends
 * in failure, while any exception asks WorkManager to retry.
 */
package com.solnolor.doyob

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class AjaxWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Returns success with the JSON command, failure (with ERROR_CODE when the status is not 200),
     * or retry on any exception.
     */
    override suspend fun doWork(): Result {
        // 1. Recuperamos todos los datos de entrada
        val obNum = inputData.getInt("KEY_OBNUM", 0)
        // Missing string inputs become empty strings, and a missing KEY_OBNUM becomes 0.
        val selectedPath = inputData.getString("KEY_SELECTED_PATH") ?: ""
        val ret = inputData.getString("KEY_RET") ?: ""
        val fnrVars = inputData.getString("KEY_FNRVARS") ?: ""
        val script = inputData.getString("KEY_SCRIPT") ?: ""
        val nArch = inputData.getString("KEY_NARCH") ?: ""
        val parametros = inputData.getString("KEY_PARAMETROS") ?: ""
        val fechArch = inputData.getString("KEY_FECHARCH") ?: ""
        val bearerToken = inputData.getString("KEY_BEARER_TOKEN") ?: ""
        val appVersion = inputData.getString("KEY_APP_VERSION") ?: ""
        val tkn = inputData.getString("KEY_TKN") ?: ""
        val chequeo = inputData.getString("KEY_CHECQUEO") ?: ""

        // A file part is tried only when both nArch and selectedPath are non-blank and the file
        // exists. Otherwise the request carries only the text part.
        val sourceFile = if (nArch.isNotBlank() && selectedPath.isNotBlank()) File(selectedPath) else null
        val hasFile = sourceFile != null && sourceFile.exists()

        // Declarados fuera del try para poder cerrarlos en finally
        var fis: FileInputStream? = null
        // These live outside the try so the finally block can release them on every exit path.
        var httpCon: HttpURLConnection? = null
        try {
            // 2. Preparamos la conexión
            httpCon = URL(script).openConnection() as HttpURLConnection
            httpCon.doInput = true
            // doOutput must be true before outputStream can be used to write the request body.
            httpCon.doOutput = true
            httpCon.useCaches = false
            httpCon.requestMethod = "POST"
            httpCon.setRequestProperty("Authorization", "Bearer $bearerToken")
            httpCon.setRequestProperty("X-App-Tkn", tkn)
            httpCon.setRequestProperty("X-App-Version", appVersion)
            httpCon.setRequestProperty("X-App-Chequeo", chequeo)

            // Both branches send the same Content-Type. Only the file upload adds Keep-Alive.
            if (hasFile) {
                httpCon.setRequestProperty("Connection", "Keep-Alive")
                // The boundary "*****" must match the "--*****" delimiters written into the body
                // below.
                httpCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")
            } else {
                httpCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")
            }

            val dos = DataOutputStream(httpCon.outputStream)

            // Checking sourceFile for null here lets Kotlin smart-cast it to non-null in the else
            // branch.
            if (sourceFile == null || !hasFile) {
                Log.d("AjaxWorker", "SIN ARCH")
                dos.writeBytes("--*****\r\n")
                dos.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n")
                dos.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
                dos.writeBytes("\r\n")
                // The parameters go out as UTF-8 bytes because writeBytes keeps only the low byte
                // of each char.
                dos.write(parametros.toByteArray(Charsets.UTF_8))
                dos.writeBytes("\r\n")
                dos.flush()
            } else {
                Log.d("AjaxWorker", "CON ARCHIVO")
                fis = FileInputStream(sourceFile)
                val maxBufferSize = 1024 * 1024

                dos.writeBytes("--*****\r\n")
                dos.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n")
                dos.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
                dos.writeBytes("\r\n")
                dos.write(parametros.toByteArray(Charsets.UTF_8))
                dos.writeBytes("\r\n")
                dos.flush()
                dos.writeBytes("--*****\r\n")
                // nArch is sent as the filename and is echoed back as "imagen" in the result.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + nArch + "\"" + "\r\n")
                dos.writeBytes("\r\n")
                val bytesAvailable = fis.available()
                // Each read is capped at 1 MiB. For example, a 2.5 MB file is read as 1 MiB, 1
                // MiB, then the rest, and the loop ends when a zero-length read returns 0. An
                // empty file never enters the loop.
                val bufferSize = Math.min(bytesAvailable, maxBufferSize)
                val buffer = ByteArray(bufferSize)
                var bytesRead = fis.read(buffer, 0, bufferSize)
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead)
                    bytesRead = fis.read(buffer, 0, Math.min(fis.available(), maxBufferSize))
                }
                // The finally block closes it again, which has no effect on an already-closed
                // FileInputStream.
                fis.close()
                dos.writeBytes("\r\n")
                // The trailing "--" marks the last part of the multipart body.
                dos.writeBytes("--" + "*****" + "--" + "\r\n")
                dos.flush()
            }
            dos.close()

            // Reading responseCode completes the request and waits for the server's status.
            val code = httpCon.responseCode
            Log.d("AjaxWorker", "Response Code: $code")
            if (code == 200) {
                val `in` = DataInputStream(httpCon.inputStream)
                // Lines are joined without separators, so line breaks in the reply are dropped.
                BufferedReader(InputStreamReader(`in`)).use { reader ->
                    val sb = StringBuilder()
                    var strLine = reader.readLine()
                    while (strLine != null) {
                        sb.append(strLine)
                        strLine = reader.readLine()
                    }
                    val response = sb.toString()
                    Log.i("AjaxWorker", "Response: |$response|")

                    if (response.isNotEmpty()) {
                        // NO_WRAP keeps the Base64 text free of newlines so it can sit inside a
                        // JSON string. For example, "ok" becomes "b2s=".
                        val mensaje = Base64.encodeToString(response.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                        // fnrVars is inserted without quotes, so it must already be a JSON value
                        // such as {} or [1].
                        val nretUpload = "{ \"mensaje\":\"$mensaje\", \"fnretorno\":\"$ret\", \"imagen\":\"$nArch\", \"fechahora\":\"$fechArch\", \"fnrvars\":$fnrVars }"

                        // --- ÉXITO ---
                        val successData = workDataOf(
                            "RESULT_SUCCESS" to true,
                            "RESULT_OBJETO" to obNum,
                            "RESULT_COMANDO" to nretUpload
                        )
                        return Result.success(successData)
                    }
                }
                // A 200 reply with an empty body fails without output data.
                return Result.failure()
            } else {
                Log.e("AjaxWorker", "Error de Servidor: $code")

                // --- FALLO ---
                val failureData = workDataOf("RESULT_SUCCESS" to false, "ERROR_CODE" to code)
                return Result.failure(failureData)
            }

        } catch (ex: Exception) {
            Log.e("AjaxWorker", "Excepción en conexión", ex)
            // Bad URLs, I/O errors and network errors all lead to a retry under WorkManager's
            // backoff policy.
            return Result.retry()

        } finally {
            // This runs after every return as well as after exceptions.
            fis?.close()
            httpCon?.disconnect()
        }
    }
}
