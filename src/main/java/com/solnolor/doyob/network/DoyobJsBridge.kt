/*
 * Lets a Rhino JavaScript script running for one module use PHP-style helpers: buffered output, a
 * status code and headers, file access under moduleDir, hashing and Base64, outgoing HTTP and
 * SQLite. The script's calls build up state in the instance: echo fills outputBuffer,
 * http_response_code sets statusCode, header fills responseHeaders and readfile sets
 * binaryResponseFile. Code holding the bridge reads that state through getOutput and the public
 * getters. Each file helper cleans the relative path, resolves it to a canonical file under
 * moduleDir and checks the canonical prefix before it touches disk. The database helpers return a
 * JSON array whose first object has an "error" field; that field is empty on success and holds
 * Base64 text otherwise.
 */
package com.solnolor.doyob.network

import android.content.Context
import android.util.Base64

import com.solnolor.doyob.DatabaseManager
import com.solnolor.doyob.encriptar

import java.io.File
import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * moduleDir is the root for every relative path a script passes in, baseDir is used only to find
 * the tmp folder of uploads, and context is handed to DatabaseManager.
 */
class DoyobJsBridge(private val context: Context, private val baseDir: File, private val moduleDir: File) {
    /**
     * Nothing here clears this buffer, so getOutput returns every echo made over the instance's
     * lifetime, in call order.
     */
    private val outputBuffer = StringBuilder()
    /**
     * Starts at 200 and is changed only through http_response_code.
     */
    var statusCode: Int = 200
        private set

    val responseHeaders = mutableMapOf<String, String>()

    fun http_response_code(code: Int) {
        // Codes outside 100..599 are ignored and the previous value stays; for example 700 after
        // 404 leaves 404.
        if (code in 100..599) {
            statusCode = code
        }
    }

    fun header(headerLine: String) {
        // With limit 2 only the first colon splits, so "X-Time: 10:30" gives name "X-Time" and
        // value "10:30"; a line with no colon is dropped, and a repeated name replaces the earlier
        // value.
        val parts = headerLine.split(":", limit = 2)
        if (parts.size == 2) {
            val name = parts[0].trim()
            val value = parts[1].trim()
            responseHeaders[name] = value
        }
    }

    /**
     * The last successful readfile call decides this value, and a failed call leaves the earlier
     * file in place.
     */
    var binaryResponseFile: File? = null
        private set

    fun readfile(relativePath: String): Boolean {
        return try {
            // Backslashes become slashes, then "../", any leftover "..", and one leading slash are
            // removed; for example "\img\..\a.png" becomes "/img/../a.png", then "/img/a.png",
            // then "img/a.png".
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            // canonicalFile resolves symlinks and any remaining dot segments, so the prefix test
            // below compares real locations.
            val targetFile = File(moduleDir, cleanPath).canonicalFile

            // Only an existing regular file passes; it is not read here, only recorded for whoever
            // serves the response.
            if (targetFile.path.startsWith(moduleDir.canonicalPath) && targetFile.exists() && targetFile.isFile) {
                binaryResponseFile = targetFile
                true
            } else {
                android.util.Log.e("DOYOB_JS", "readfile: archivo no válido o fuera de jaula -> ${targetFile.path}")
                false
            }
        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error en readfile: ${e.message}")
            false
        }
    }

    /**
     * Reads the whole file as UTF-8; a missing file, a path outside moduleDir, a read error and an
     * empty file all give "".
     */
    fun file_get_contents(relativePath: String): String {
        try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            val targetFile = File(moduleDir, cleanPath).canonicalFile
            if (targetFile.path.startsWith(moduleDir.canonicalPath) && targetFile.exists() && targetFile.isFile) {
                return targetFile.readText(Charsets.UTF_8)
            }
        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error file_get_contents: ${e.message}")
        }
        return ""
    }

    fun file_put_contents(relativePath: String, data: Any?, append: Boolean = false): Boolean {
        try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            val targetFile = File(moduleDir, cleanPath).canonicalFile

            // Writes only need the target to lie under moduleDir; the file itself may not exist
            // yet.
            if (!targetFile.path.startsWith(moduleDir.canonicalPath)) {
                android.util.Log.e("DOYOB_JS", "SEGURIDAD file_put_contents: escape -> ${targetFile.path}")
                return false
            }

            // Missing parent folders are created first; if that fails, the write below throws and
            // the method returns false.
            targetFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // A null value writes an empty file; any other value is written through its toString.
            val stringData = data?.toString() ?: ""

            if (append) {
                targetFile.appendText(stringData, Charsets.UTF_8)
            } else {
                targetFile.writeText(stringData, Charsets.UTF_8)
            }
            return true
        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error file_put_contents: ${e.message}")
            return false
        }
    }

    /**
     * A null message appends nothing, so echo(null) leaves the output unchanged.
     */
    fun echo(message: Any?) {
        outputBuffer.append(message?.toString() ?: "")
    }

    fun getOutput(): String = outputBuffer.toString()

    fun log(message: Any?) {
        // Unlike echo, a null message is logged as the text "null".
        android.util.Log.i("DOYOB_JS", message?.toString() ?: "null")
    }

    fun move_uploaded_file(tempFileName: String, subpath: String): Boolean {
        val tmpDir = File(baseDir, "tmp")
        // Only the last name segment of tempFileName is used, so "a/b/123_photo.jpg" is looked up
        // as baseDir/tmp/123_photo.jpg.
        val tmpFile = File(tmpDir, File(tempFileName).name)

        return try {
            // Returning here still runs the finally block, which finds no file to delete.
            if (!tmpFile.exists()) {
                android.util.Log.e("DOYOB_JS", "move_uploaded_file: origen no existe -> ${tmpFile.absolutePath}")
                return false
            }

            val cleanSubpath = subpath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            var targetFile = File(moduleDir, cleanSubpath).canonicalFile

            if (!targetFile.path.startsWith(moduleDir.canonicalPath)) {
                android.util.Log.e("DOYOB_JS", "SEGURIDAD: escape de jaula hacia -> ${targetFile.path}")
                return false
            }

            // Target is a directory: keep the part of the temp name after the first "_"
            if (targetFile.isDirectory || cleanSubpath.endsWith("/")) {
                // With temp name "1699_photo.jpg" the stored name is "photo.jpg"; a name without
                // "_" is kept whole, because substringAfter returns the full string when the
                // delimiter is missing.
                val actualFileName = tmpFile.name.substringAfter("_")
                targetFile = File(targetFile, actualFileName)
            }

            targetFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // renameTo can fail, for example across file systems, so a byte copy is the fallback;
            // if the copy throws, the method returns false.
            val success = tmpFile.renameTo(targetFile)

            if (!success) {
                java.io.FileInputStream(tmpFile).use { input ->
                    java.io.FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error move_uploaded_file: ${e.message}", e)
            false
        } finally {
            // The temp file is deleted whether the move succeeded, fell back to a copy or failed,
            // so an upload that could not be placed is not kept.
            try { if (tmpFile.exists()) tmpFile.delete() } catch (ex: Exception) {}
        }
    }

    /**
     * Evaluates the file in the caller's Rhino context and scope, so any functions and variables
     * it defines become visible to the including script.
     */
    fun include(relativePath: String, cx: org.mozilla.javascript.Context, scope: org.mozilla.javascript.Scriptable): Boolean {
        return try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            val targetFile = File(moduleDir, cleanPath).canonicalFile

            if (!targetFile.path.startsWith(moduleDir.canonicalPath) || !targetFile.exists() || !targetFile.isFile) {
                android.util.Log.e("DOYOB_JS", "include: archivo no existe o fuera de jaula -> ${targetFile.path}")
                return false
            }

            // For ".dybz" files the key is requested using the file's own name and the module
            // folder's name, and the decrypted bytes are read as UTF-8 source; any other file is
            // read as plain UTF-8 text.
            val codeToEvaluate = if (targetFile.name.endsWith(".dybz", ignoreCase = true)) {
                val nombreArchivo = targetFile.name
                val nombreModulo = moduleDir.name
                val llave = encriptar().obtenerLlaveDesdeNombre(nombreArchivo, nombreModulo)
                val bytesEncriptados = targetFile.readBytes()
                String(encriptar().desencriptarDoyob(bytesEncriptados, llave), Charsets.UTF_8)
            } else {
                targetFile.readText(Charsets.UTF_8)
            }

            // The file name becomes the source name in Rhino error messages, and line numbering
            // starts at 1.
            cx.evaluateString(scope, codeToEvaluate, targetFile.name, 1, null)
            true
        } catch (e: JsExitException) {
            // exit()/die() dentro del archivo incluido termina todo el script
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a script error, is logged and reported as false, and the
            // including script goes on running.
            android.util.Log.e("DOYOB_JS", "Error en include ($relativePath): ${e.message}")
            false
        }
    }

    fun file_exists(relativePath: String): Boolean {
        // This helper and unlink strip only "../" and one leading slash; the canonical check that
        // follows decides what is accepted.
        val cleanPath = relativePath.trim().replace("../", "").removePrefix("/")
        val targetFile = File(moduleDir, cleanPath).canonicalFile

        // A separator is appended to both sides so that a sibling such as "/x/mod2/a" does not
        // match "/x/mod"; moduleDir itself and any existing directory under it also count as
        // existing.
        return if (targetFile.exists() && (targetFile.path + File.separator).startsWith(moduleDir.canonicalPath + File.separator)) {
            true
        } else {
            false
        }
    }

    fun unlink(relativePath: String): Boolean {
        val cleanPath = relativePath.trim().replace("../", "").removePrefix("/")
        val targetFile = File(moduleDir, cleanPath).canonicalFile

        return if (targetFile.exists() && (targetFile.path + File.separator).startsWith(moduleDir.canonicalPath + File.separator)) {
            // Returns File.delete's result, which is false for a directory that still has entries.
            targetFile.delete()
        } else {
            false
        }
    }

    /**
     * Gives lowercase hex with two characters per byte, so an MD5 digest is 32 characters and a
     * SHA-1 digest is 40.
     */
    fun md5(input: String): String {
        return try {
            val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "" }
    }

    fun sha1(input: String): String {
        return try {
            val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "" }
    }

    fun hash_hmac(algo: String, data: String, key: String): String {
        return try {
            // Case and dashes are ignored, so "SHA-512" maps to HmacSHA512; any other name,
            // including "sha256" and "sha384", is computed as HmacSHA256.
            val normalizedAlgo = when (algo.lowercase().replace("-", "")) {
                "md5" -> "HmacMD5"
                "sha1" -> "HmacSHA1"
                "sha512" -> "HmacSHA512"
                else -> "HmacSHA256"
            }
            // An empty key makes SecretKeySpec throw IllegalArgumentException, which ends in an
            // empty result.
            val keyObj = SecretKeySpec(key.toByteArray(Charsets.UTF_8), normalizedAlgo)
            val mac = Mac.getInstance(normalizedAlgo)
            mac.init(keyObj)
            val bytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))

            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error hash_hmac: ${e.message}")
            ""
        }
    }

    fun base64_encode(input: String): String {
        return try {
            // NO_WRAP keeps the output on one line, with no line breaks.
            Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    }

    fun base64_decode(input: String): String {
        return try {
            // DEFAULT decoding accepts input containing line breaks; input that is not valid
            // Base64 throws and yields "", and bytes that are not valid UTF-8 become replacement
            // characters.
            val decodedBytes = Base64.decode(input, Base64.DEFAULT)
            String(decodedBytes, Charsets.UTF_8)
        } catch (e: Exception) { "" }
    }

    /**
     * Any existing entry at the path, file or directory, counts as success without creating
     * anything.
     */
    fun mkdir(relativePath: String, recursive: Boolean = true): Boolean {
        return try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            val targetDir = File(moduleDir, cleanPath).canonicalFile
            if (!targetDir.path.startsWith(moduleDir.canonicalPath)) return false
            if (targetDir.exists()) return true
            if (recursive) targetDir.mkdirs() else targetDir.mkdir()
        } catch (e: Exception) { false }
    }

    fun scandir(relativePath: String): String {
        try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            // An empty path lists moduleDir itself.
            val targetDir = if (cleanPath.isEmpty()) moduleDir else File(moduleDir, cleanPath).canonicalFile
            if (targetDir.path.startsWith(moduleDir.canonicalPath) && targetDir.exists() && targetDir.isDirectory) {
                // Returns bare entry names, not paths, as a JSON array text such as
                // ["a.txt","img"], in the order File.list gives.
                val files = targetDir.list() ?: emptyArray()
                return JSONArray(files.toList()).toString()
            }
        } catch (e: Exception) {}
        return "[]"
    }

    fun filesize(relativePath: String): Long {
        try {
            val cleanPath = relativePath.trim().replace("\\", "/").replace("../", "").replace("..", "").removePrefix("/")
            val targetFile = File(moduleDir, cleanPath).canonicalFile
            if (targetFile.path.startsWith(moduleDir.canonicalPath) && targetFile.exists() && targetFile.isFile) {
                return targetFile.length()
            }
        } catch (e: Exception) {}
        // -1 marks a missing file, a directory, a path outside moduleDir or an error, which keeps
        // it apart from a real size of 0.
        return -1L
    }

    /**
     * Blocks the calling thread for the whole exchange and always returns a JSON object text with
     * status, statusText, headers, body and error fields.
     */
    fun httpRequest(urlStr: String, optionsJson: String = "{}"): String {
        val responseObj = JSONObject()
        var connection: java.net.HttpURLConnection? = null

        try {
            val opt = JSONObject(optionsJson)
            val method = opt.optString("method", "GET").uppercase()
            // The timeout in milliseconds applies to connecting and to reading separately, so one
            // call can wait for up to twice this value.
            val timeout = opt.optInt("timeout", 15000)
            val bodyContent = opt.optString("body", "")
            val headersJson = opt.optJSONObject("headers")

            val url = java.net.URL(urlStr)
            connection = url.openConnection() as java.net.HttpURLConnection

            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.instanceFollowRedirects = true

            if (headersJson != null) {
                val keys = headersJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    connection.setRequestProperty(key, headersJson.getString(key))
                }
            }

            // A body is sent only for POST, PUT or PATCH and only when it is non-empty; a body
            // given with GET is ignored.
            if ((method == "POST" || method == "PUT" || method == "PATCH") && bodyContent.isNotEmpty()) {
                connection.doOutput = true
                val bodyBytes = bodyContent.toByteArray(Charsets.UTF_8)

                // The exact-case name "Content-Type" is checked; when it is absent, JSON in UTF-8
                // is declared.
                if (headersJson == null || !headersJson.has("Content-Type")) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // The length is the UTF-8 byte count, not the character count; "ñ" counts as 2.
                connection.setRequestProperty("Content-Length", bodyBytes.size.toString())

                connection.outputStream.use { output ->
                    output.write(bodyBytes)
                    output.flush()
                }
            }

            // Reading responseCode sends the request if it has not been sent yet and waits for the
            // status line.
            val statusCode = connection.responseCode
            val statusText = connection.responseMessage ?: ""

            // For codes of 400 and above the body comes from errorStream, which may be null; the
            // body is then "".
            val inputStream = if (statusCode in 200..399) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val responseBody = inputStream?.bufferedReader()?.use { it.readText() } ?: ""

            val headersObj = JSONObject()
            // The status line is stored under a null key and skipped here; repeated headers are
            // joined, for example two Set-Cookie values become "a, b".
            for ((key, values) in connection.headerFields) {
                if (key != null && values.isNotEmpty()) {
                    headersObj.put(key, values.joinToString(", "))
                }
            }

            responseObj.put("status", statusCode)
            responseObj.put("statusText", statusText)
            responseObj.put("headers", headersObj)
            responseObj.put("body", responseBody)
            responseObj.put("error", "")

        } catch (e: Exception) {
            android.util.Log.e("DOYOB_JS", "Error en httpRequest saliente ($urlStr): ${e.message}")
            // Status 0 marks a failure before any HTTP status was received; HTTP error replies
            // keep their real code and an empty error field.
            responseObj.put("status", 0)
            responseObj.put("statusText", "Error de Red")
            responseObj.put("headers", JSONObject())
            responseObj.put("body", "")
            responseObj.put("error", e.message ?: "Excepción de conexión desconocida")
        } finally {
            // disconnect runs on both paths, so the connection is released after an exception too.
            connection?.disconnect()
        }

        return responseObj.toString()
    }

    /**
     * Runs an array of operations as one SQLite transaction; each entry is either a plain SQL
     * string or an object with "query" and optional "params", and one failure rolls back every
     * entry.
     */
    fun transaccion(database: String, operationsJson: String, clavedb: String = "", almacen: String = ""): String {
        // Removes ".." and one leading slash from the database name; the storage folder, when
        // given, is cleaned the same way and also trimmed of a trailing slash.
        val safeDbName = database.replace("..", "").removePrefix("/")
        val dbDirectory: File = if (almacen.isNotBlank()) {
            val safeFolder = almacen.replace("..", "").trim().removePrefix("/").removeSuffix("/")
            File(moduleDir, safeFolder)
        } else {
            moduleDir
        }
        if (!dbDirectory.exists()) dbDirectory.mkdirs()
        val targetFile = File(dbDirectory, safeDbName).canonicalFile
        // A rejected path gets the same shape as a failed transaction: a Base64 error and
        // afectados 0.
        if (!targetFile.path.startsWith(moduleDir.canonicalPath)) {
            val res = JSONArray()
            res.put(JSONObject().apply {
                put("error", Base64.encodeToString("Acceso no autorizado".toByteArray(Charsets.UTF_8), Base64.DEFAULT).trim())
                put("afectados", 0)
            })
            return res.toString()
        }

        val salidaLibres = JSONArray()

        try {
            val db = DatabaseManager.getDatabase(context, targetFile.absolutePath, clavedb)
            val opsArray = JSONArray(operationsJson)
            var totalAfectados = 0

            db.beginTransaction()
            try {
                for (i in 0 until opsArray.length()) {
                    val item = opsArray.get(i)
                    // afectados counts operations run, not rows changed, so three UPDATE strings
                    // give 3 however many rows they touch.
                    if (item is String) {
                        db.execSQL(item)
                        totalAfectados++
                    } else if (item is JSONObject) {
                        val rawQuery = item.getString("query")
                        // Backticks become single quotes, so `name` in a query reaches SQLite as
                        // 'name'.
                        val sql = rawQuery.replace("`", "'")
                        val paramsArray = item.optJSONArray("params")

                        if (paramsArray != null && paramsArray.length() > 0) {
                            val sqliteStmt = db.compileStatement(sql)
                            for (j in 0 until paramsArray.length()) {
                                // SQLite bind positions start at 1, so params[0] fills the first
                                // "?".
                                val index = j + 1
                                val rawValue = paramsArray.get(j)
                                if (rawValue == null || rawValue == JSONObject.NULL) {
                                    sqliteStmt.bindNull(index)
                                } else if (rawValue is Number) {
                                    // Double and Float are bound as REAL and other numbers as
                                    // INTEGER; with org.json, 5 usually arrives as an Integer and
                                    // 5.5 as a Double.
                                    if (rawValue is Double || rawValue is Float) {
                                        sqliteStmt.bindDouble(index, rawValue.toDouble())
                                    } else {
                                        sqliteStmt.bindLong(index, rawValue.toLong())
                                    }
                                } else if (rawValue is ByteArray) {
                                    sqliteStmt.bindBlob(index, rawValue)
                                } else {
                                    sqliteStmt.bindString(index, rawValue.toString())
                                }
                            }
                            // The leading keyword picks executeInsert or executeUpdateDelete;
                            // neither result is used here.
                            if (sql.trim().uppercase().startsWith("INSERT")) {
                                sqliteStmt.executeInsert()
                            } else {
                                sqliteStmt.executeUpdateDelete()
                            }
                            sqliteStmt.close()
                        } else {
                            db.execSQL(sql)
                        }
                        totalAfectados++
                    }
                }
                // This is reached only if every operation ran without throwing; otherwise
                // endTransaction rolls everything back.
                db.setTransactionSuccessful()
            } finally {
                // Ending the transaction and closing in finally means any exception reaches the
                // outer catch with the database already closed.
                db.endTransaction()
                db.close()
            }

            val exito = JSONObject()
            exito.put("error", "")
            exito.put("afectados", totalAfectados)
            salidaLibres.put(exito)

        } catch (e: Exception) {
            val msgError = e.message ?: "Error en transacción"
            android.util.Log.e("DOYOB_JS", "Error transaccion ($database): $msgError")
            val fallo = JSONObject()
            // DEFAULT encoding adds a trailing newline, which trim removes.
            fallo.put("error", Base64.encodeToString(msgError.toByteArray(Charsets.UTF_8), Base64.DEFAULT).trim())
            fallo.put("afectados", 0)
            salidaLibres.put(fallo)
        }
        return salidaLibres.toString()
    }

    fun sql(database: String, rawQuery: String, paramsJson: String = "[]", clavedb: String = "", isB64: Boolean = false, resultadoB64: Boolean = false, almacen: String = ""): String {

        val sql = if (isB64) {
            try {
                val decodedData = Base64.decode(rawQuery, Base64.DEFAULT)
                String(decodedData, Charsets.UTF_8)
            } catch (e: Exception) { rawQuery }
        } else { rawQuery }

        val cleanedSql = sql.replace("`", "'")
        val safeDbName = database.replace("..", "").removePrefix("/")
        val dbDirectory: File = if (almacen.isNotBlank()) {
            val safeFolder = almacen.replace("..", "").trim().removePrefix("/").removeSuffix("/")
            File(moduleDir, safeFolder)
        } else {
            moduleDir
        }
        if (!dbDirectory.exists()) dbDirectory.mkdirs()
        val targetFile = File(dbDirectory, safeDbName).canonicalFile
        if (!targetFile.path.startsWith(moduleDir.canonicalPath)) {
            android.util.Log.e("DOYOB_JS", "SEGURIDAD SQL: Intento de salir del modulo -> ${targetFile.path}")
            return JSONArray().apply {
                put(JSONObject().apply {
                    put("error", Base64.encodeToString("Acceso no autorizado".toByteArray(Charsets.UTF_8), Base64.DEFAULT).trim())
                    put("rows", 0)
                    put("cols", 0)
                })
            }.toString()
        }
        val sqlParams = java.util.ArrayList<Any?>()
        try {
            // Params that cannot be parsed are logged and the statement runs with none, which
            // sends it down the execSQL path.
            if (paramsJson.isNotBlank() && paramsJson.trim() != "[]") {
                val arr = JSONArray(paramsJson)
                for (i in 0 until arr.length()) {
                    // JSON null is turned into Kotlin null so that it binds as SQL NULL below.
                    sqlParams.add(if (arr.isNull(i)) null else arr.get(i))
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("DOYOB_JS", "Error parseando paramsJson para SQL: ${e.message}")
        }

        val resArray = JSONArray()

        try {
            val db = DatabaseManager.getDatabase(context, targetFile.absolutePath, clavedb)

            // Errors from switching to WAL mode are ignored and the query still runs.
            try { db.execSQL("PRAGMA journal_mode=WAL;") } catch (e: Exception) { }

            val upperSql = cleanedSql.trim().uppercase()

            if (upperSql.startsWith("SELECT") || upperSql.startsWith("PRAGMA")) {
                val cursor = if (sqlParams.isNotEmpty()) {
                    // Bound values are passed as strings, and a null param stays null.
                    db.query(cleanedSql, sqlParams.map { it?.toString() }.toTypedArray())
                } else {
                    db.query(cleanedSql)
                }

                val columnNames = cursor.columnNames
                val rowCount = cursor.count
                val colCount = columnNames.size

                // The header object comes first, so two result rows give a three-element array:
                // {error,rows:2,cols}, row 1, row 2.
                resArray.put(JSONObject().apply {
                    put("error", "")
                    put("rows", rowCount)
                    put("cols", colCount)
                })

                while (cursor.moveToNext()) {
                    val rowObj = JSONObject()
                    for (i in columnNames.indices) {
                        val columnName = columnNames[i]
                        val type = cursor.getType(i)

                        // A SQL NULL reports FIELD_TYPE_NULL and so takes the text branch below,
                        // where it becomes "".
                        if (type == android.database.Cursor.FIELD_TYPE_INTEGER || type == android.database.Cursor.FIELD_TYPE_FLOAT) {
                            if (cursor.getString(i) != null) {
                                if (type == android.database.Cursor.FIELD_TYPE_INTEGER) {
                                    rowObj.put(columnName, cursor.getLong(i))
                                } else {
                                    rowObj.put(columnName, cursor.getDouble(i))
                                }
                            } else {
                                rowObj.put(columnName, 0)
                            }
                        } else if (type == android.database.Cursor.FIELD_TYPE_BLOB) {
                            // Blobs are always Base64 with no line breaks, whether or not
                            // resultadoB64 is set.
                            rowObj.put(columnName, Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP))
                        } else {
                            val textValue = cursor.getString(i)
                            if (textValue != null) {
                                if (resultadoB64) {
                                    // trim removes only the trailing newline; DEFAULT encoding
                                    // still breaks values longer than 57 bytes into lines of 76
                                    // characters.
                                    val b64 = Base64.encodeToString(textValue.toByteArray(Charsets.UTF_8), Base64.DEFAULT).trim()
                                    rowObj.put(columnName, b64)
                                } else {
                                    rowObj.put(columnName, textValue)
                                }
                            } else {
                                rowObj.put(columnName, "")
                            }
                        }
                    }
                    resArray.put(rowObj)
                }
                cursor.close()
                db.close()

            } else {
                // Without params the statement runs through execSQL, so no affected-row count is
                // reported.
                if (sqlParams.isEmpty()) {
                    db.execSQL(cleanedSql)

                    val legacyJson = JSONObject()
                    legacyJson.put("error", "")

                    if (upperSql.startsWith("INSERT")) {
                        // Third word of "INSERT INTO <table> ..." is the table name
                        val parts = cleanedSql.split(Regex("\\s+")).filter { it.isNotEmpty() }
                        // After backticks became quotes, "INSERT INTO `users` (a) VALUES (1)"
                        // gives parts[2] "'users'", which is cleaned to users.
                        if (parts.size >= 3) {
                            val rawTableName = parts[2]
                            val cleanTableName = rawTableName.replace("`", "").replace("'", "")
                            try {
                                // SQLITE_SEQUENCE has a row only for AUTOINCREMENT tables, so
                                // other tables get no ultimo_id; if the sequence table does not
                                // exist, the query throws and the error is ignored.
                                val idCursor = db.query("SELECT seq FROM SQLITE_SEQUENCE WHERE name = '$cleanTableName'")
                                if (idCursor.moveToFirst()) { legacyJson.put("ultimo_id", idCursor.getLong(0)) }
                                idCursor.close()
                            } catch (e: Exception) {}
                        }
                    }
                    resArray.put(legacyJson)
                    db.close()
                } else {
                    val statement = db.compileStatement(cleanedSql)

                    // Parameters are bound with the same numeric, blob and text rules as in
                    // transaccion.
                    for (i in sqlParams.indices) {
                        val index = i + 1
                        val value = sqlParams[i]
                        when (value) {
                            null -> statement.bindNull(index)
                            is Number -> {
                                if (value is Double || value is Float) {
                                    statement.bindDouble(index, value.toDouble())
                                } else {
                                    statement.bindLong(index, value.toLong())
                                }
                            }
                            is ByteArray -> {
                                statement.bindBlob(index, value)
                            }
                            else -> {
                                statement.bindString(index, value.toString())
                            }
                        }
                    }

                    if (upperSql.startsWith("INSERT")) {
                        // executeInsert returns -1 when no row was inserted, and ultimo_id is then
                        // left out.
                        val newRowId = statement.executeInsert()
                        resArray.put(JSONObject().apply {
                            put("error", "")
                            if (newRowId != -1L) { put("ultimo_id", newRowId) }
                        })
                    } else {
                        // afectados here is the real number of rows changed, unlike the operation
                        // count in transaccion.
                        val affected = statement.executeUpdateDelete()
                        resArray.put(JSONObject().apply {
                            put("error", "")
                            put("afectados", affected)
                        })
                    }
                    statement.close()
                    db.close()
                }
            }

        } catch (e: Exception) {
            val msgError = e.message ?: "Error SQLite"
            android.util.Log.e("DOYOB_JS", "Error SQLite ($cleanedSql):$msgError")
            // The error entry keeps the rows and cols fields at 0, so scripts can read its fields
            // the same way as a SELECT header.
            val b64Error = Base64.encodeToString(msgError.toByteArray(Charsets.UTF_8), Base64.DEFAULT).trim()
            resArray.put(JSONObject().apply {
                put("error", b64Error)
                put("rows", 0)
                put("cols", 0)
            })
        }

        return resArray.toString()
    }
}
