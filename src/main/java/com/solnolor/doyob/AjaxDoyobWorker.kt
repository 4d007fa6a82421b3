/*
 * Runs as a WorkManager coroutine worker that POSTs form text, and optionally one file, to port
 * 8080 of another device and turns the reply into output data for the caller. doWork reads every
 * input key, Base64-encodes the form text and chooses one of two request shapes. Without a usable
 * file, the encoded text is the body. With a file, the file is streamed as the body and the
 * encoded text travels in a header. A 200 reply with text becomes a JSON command string, any other
 * status code fails, and any exception asks WorkManager to retry.
 */
package com.solnolor.doyob

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Envio en segundo plano al servidor Doyob de otro dispositivo (AJAX-4): lo mismo que upload_doyob,
 * http://<ip>:8080/<modulo>/<script>, con los datos que pone enviarAjaxDoyobConWorkManager.
 * Devuelve los mismos datos de resultado que AjaxWorker.
 */
class AjaxDoyobWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing keys become 0 or an empty string, so reading the input never throws.
        val obNum = inputData.getInt("KEY_OBNUM", 0)
        val selectedPath = inputData.getString("KEY_SELECTED_PATH") ?: ""
        val ret = inputData.getString("KEY_RET") ?: ""
        val fnrVars = inputData.getString("KEY_FNRVARS") ?: ""
        val ip = inputData.getString("KEY_IP") ?: ""
        val modulo = inputData.getString("KEY_MODULO") ?: ""
        val rutaScript = inputData.getString("KEY_RUTA_SCRIPT") ?: ""
        val nArch = inputData.getString("KEY_NARCH") ?: ""
        val parametros = inputData.getString("KEY_PARAMETROS") ?: ""
        val fechArch = inputData.getString("KEY_FECHARCH") ?: ""
        val appVersion = inputData.getString("KEY_APP_VERSION") ?: ""
        val tkn = inputData.getString("KEY_TKN") ?: ""
        val chequeo = inputData.getString("KEY_CHEQUEO") ?: ""

        // El JSON del formulario viaja en Base64, como en upload_doyob (el chequeo se hizo sobre este texto)
        val postBase64 = Base64.encodeToString(parametros.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // A file is sent only when both a name and a path were given and that path exists; with a
        // name but no existing file, the request silently goes out as text only.
        val sourceFile = if (nArch.isNotBlank() && selectedPath.isNotBlank()) File(selectedPath) else null
        val hasFile = sourceFile != null && sourceFile.exists()
        val urlFinal = "http://$ip:8080/$modulo/${rutaScript.removePrefix("/")}"

        // Both resources are declared outside try so that finally closes the file and disconnects
        // on every exit, including the early returns.
        var fis: FileInputStream? = null
        var httpCon: HttpURLConnection? = null
        try {
            httpCon = URL(urlFinal).openConnection() as HttpURLConnection
            httpCon.doInput = true
            httpCon.doOutput = true
            httpCon.useCaches = false
            httpCon.requestMethod = "POST"
            // A connect or read that exceeds ten seconds throws, which ends in the retry branch
            // below.
            httpCon.connectTimeout = 10000
            httpCon.readTimeout = 10000
            httpCon.setRequestProperty("X-App-Tkn", tkn)
            httpCon.setRequestProperty("X-App-Version", appVersion)
            httpCon.setRequestProperty("X-App-Chequeo", chequeo)

            if (!hasFile) {
                // SOLO TEXTO: los datos en Base64 son el cuerpo
                val datos = postBase64.toByteArray(Charsets.UTF_8)
                httpCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Fixed-length mode sends exactly the encoded byte count as Content-Length instead
                // of buffering or chunking the body.
                httpCon.setFixedLengthStreamingMode(datos.size)
                httpCon.outputStream.use { it.write(datos) }
            } else {
                // ARCHIVO + TEXTO: el archivo es el cuerpo, los datos van en X-Post-Data
                httpCon.setRequestProperty("Content-Type", "application/octet-stream")
                httpCon.setRequestProperty("X-Post-Data", postBase64)
                httpCon.setRequestProperty("X-Filename", nArch)
                // The Long overload takes the file size directly, so large files are not limited
                // to an Int length.
                httpCon.setFixedLengthStreamingMode(sourceFile!!.length())
                val entrada = FileInputStream(sourceFile)
                // Kept in fis so finally closes it; the use block only closes the connection's
                // output stream.
                fis = entrada
                httpCon.outputStream.use { os -> entrada.copyTo(os, 64 * 1024) }
            }

            // Reading responseCode completes the request and blocks until the status line arrives.
            val code = httpCon.responseCode
            Log.d("AjaxDoyobWorker", "Response Code: $code")
            if (code == 200) {
                val response = httpCon.inputStream.bufferedReader().use { it.readText() }
                Log.i("AjaxDoyobWorker", "Response: |$response|")
                if (response.isNotEmpty()) {
                    val mensaje = Base64.encodeToString(response.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                    // The reply is Base64 so its quotes or line breaks cannot break this JSON;
                    // ret, nArch and fechArch are inserted as they are, and fnrVars is inserted
                    // unquoted, so it must already be a JSON value.
                    val nretUpload = "{ \"mensaje\":\"$mensaje\", \"fnretorno\":\"$ret\", \"imagen\":\"$nArch\", \"fechahora\":\"$fechArch\", \"fnrvars\":$fnrVars }"
                    return Result.success(
                        workDataOf(
                            "RESULT_SUCCESS" to true,
                            "RESULT_OBJETO" to obNum,
                            "RESULT_COMANDO" to nretUpload
                        )
                    )
                }
                // A 200 with an empty body fails with no output data, while a non-200 code is
                // reported in ERROR_CODE.
                return Result.failure()
            } else {
                Log.e("AjaxDoyobWorker", "Error de Servidor: $code")
                return Result.failure(workDataOf("RESULT_SUCCESS" to false, "ERROR_CODE" to code))
            }
        } catch (ex: Exception) {
            Log.e("AjaxDoyobWorker", "Excepción en conexión", ex)
            // Any exception, including a malformed URL or a timeout, returns retry, so WorkManager
            // schedules the work again under its backoff policy.
            return Result.retry()
        } finally {
            fis?.close()
            httpCon?.disconnect()
        }
    }
}
