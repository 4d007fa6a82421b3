/*
 * Runs a module's script, plain .js or encrypted .dybz, in a fresh Rhino scope and turns the
 * outcome into a JsExecutionResult. executeScript builds a DoyobJsBridge for each call and exposes
 * it as the global doyob. Over that bridge it defines PHP-style wrapper functions plus exit, die
 * and include. It then injects the request body, upload info and server variables as $_POST,
 * $_FILES and $_SERVER, and evaluates the script. The response body is whatever the bridge
 * captured through echo, else the script's last value, else a generic ok JSON, while status,
 * headers and any binary file come from the bridge.
 */
package com.solnolor.doyob.network

import android.content.Context
import android.util.Log
import com.solnolor.doyob.encriptar
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context as RhinoContext
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Keeps no fields; the bridge, scope and output a run needs are all created inside executeScript,
 * so separate runs do not share them.
 */
object DoyobJsEngine {

    /**
     * Función ultra-resiliente para leer el código JS.
     * Si detecta un archivo de texto oculto (.dybz), lo desencripta al vuelo.
     * Si es un archivo .js normal, lo lee de forma tradicional.
     */
    fun leerScriptSeguro(archivo: File, modulo: String): String {

        // The extension test ignores case, so "main.DYBZ" is decrypted too, while a name like
        // "main.dybz.js" takes the plain-text branch.
        return if (archivo.name.endsWith(".dybz", ignoreCase = true)) {

            val nombreArchivo = archivo.name
            // The key depends only on the file name as given here, extension included, and on
            // modulo; nothing inside the file is read to choose it.
            val llaveDesencriptacion = encriptar().obtenerLlaveDesdeNombre(nombreArchivo, modulo
            )
            // The whole file is loaded into memory before decryption, and read errors propagate to
            // the caller.
            val contenidoEncriptado = archivo.readBytes()
            val contenidoDesencriptado = encriptar().desencriptarDoyob(
                contenidoEncriptado, llaveDesencriptacion
            )

            // Decrypted bytes are decoded as UTF-8; malformed sequences become replacement
            // characters instead of raising an error.
            String(contenidoDesencriptado, Charsets.UTF_8)

        } else {
            archivo.readText(Charsets.UTF_8)
        }
    }

    // ====================================================================
    // 🔀 PUNTO DE ENTRADA UNIFICADO
    // ====================================================================
    fun executeScript(
        context: Context,
        scriptFile: File,
        jsonPostData: String,
        fileInfo: JSONObject?,
        serverVars: Map<String, String>,
        baseDir: File,
        modulo: String
    ): JsExecutionResult {
        // 1. Validación de existencia
        if (!scriptFile.exists()) {
            // This check runs before Rhino is entered and before the module folder is created, so
            // a missing script returns 404 with no side effects and no Context.exit is needed.
            Log.e("DOYOB_JS", "Archivo no encontrado: ${scriptFile.absolutePath}")
            val errorJson = JSONObject().apply {
                put("status", "error")
                put("mensaje", "Script no encontrado: ${scriptFile.name}")
                put("archivo", scriptFile.name)
            }
            return JsExecutionResult(errorJson.toString(), 404)
        }

        // 🧱 Instanciamos el puente con la carpeta interna del módulo
        val carpetaBaseTrusted = File(baseDir, "internas/$modulo")
        // The folder is baseDir/internas/<modulo>, for example internas/ventas when modulo is
        // "ventas", and it is created on demand.
        if (!carpetaBaseTrusted.exists()) {
            carpetaBaseTrusted.mkdirs()
        }
        // A new bridge is built for every call, and its output, statusCode, responseHeaders and
        // binaryResponseFile are read back once the script ends.
        val bridge = DoyobJsBridge(context, baseDir, carpetaBaseTrusted)

        // 3. Inicialización del Contexto de Rhino
        val cx = RhinoContext.enter()
        // Context.enter binds a Rhino context to the current thread, and the exit in finally pairs
        // with it on that same thread because everything in between runs synchronously.
        return try {
            // -1 selects Rhino's interpreted mode, which generates no JVM bytecode classes;
            // Android's runtime cannot load such classes.
            cx.optimizationLevel = -1
            // Each call gets a fresh global scope, so globals one script defines do not reach the
            // next request. The scope receives the doyob bridge, the wrappers, exit, die and
            // include, then $_POST, $_FILES and $_SERVER, all before the user script runs. The sql
            // wrapper shifts its arguments by type: sql(db, q, [5], "k") sends params "[5]" and
            // key "k", while sql(db, q, "k", true) sends params "[]", key "k" and isB64 true. The
            // JSON text returned by doyob.sql is parsed before the script sees it.
            val scope: ScriptableObject = cx.initStandardObjects()

            // 🔌 Enchufamos el objeto 'doyob' a la memoria de JavaScript
            ScriptableObject.putProperty(scope, "doyob", RhinoContext.javaToJS(bridge, scope))

            // ==========================================
            // 🛡️ BLINDAJE ESTILO PHP Y FUNCIONES GLOBALES
            // ==========================================
            cx.evaluateString(
                scope,
                """
    function echo(msg) { doyob.echo(msg); }
    function move_uploaded_file(orig, dest) { return doyob.move_uploaded_file(orig, dest); }
    function file_exists(path) { return doyob.file_exists(path); }
    function unlink(path) { return doyob.unlink(path); }
    function log(msg) { doyob.log(msg); }
    
    // Funciones HTTP y Archivos (estilo PHP)
    function http_response_code(code) { doyob.http_response_code(code); }
    function header(h) { doyob.header(h); }
    function file_get_contents(path) { return doyob.file_get_contents(path); }
    function file_put_contents(path, data, append) { return doyob.file_put_contents(path, data, append || false); }
    function readfile(path) { return doyob.readfile(path); }
    
    function sql(db, query, paramsOrClave, clavedb, isB64, resB64, almacen) 
    {
        var finalParams = "[]";
        var finalClave = "";
        var finalIsB64 = false;
        var finalResB64 = false;
        var finalAlmacen = "";

        // Detección flexible: ¿El 3er argumento es un Array de parámetros o un string de clave?
        if (Array.isArray(paramsOrClave)) {
            finalParams = JSON.stringify(paramsOrClave);
            finalClave = clavedb || "";
            finalIsB64 = isB64 || false;
            finalResB64 = resB64 || false;
            finalAlmacen = almacen || "";
        } else {
            // Modo anterior: sql(db, query, clavedb, isB64, resB64, almacen)
            finalClave = paramsOrClave || "";
            finalIsB64 = clavedb || false;
            finalResB64 = isB64 || false;
            finalAlmacen = resB64 || "";
        }

        var rawJson = doyob.sql(
            db,
            query,
            finalParams,
            finalClave,
            finalIsB64,
            finalResB64,
            finalAlmacen
        );
        return JSON.parse(rawJson);
    }
    function transaccion(db, operaciones, clavedb, almacen) 
    {
        var opsJson = JSON.stringify(operaciones || []);
        var rawJson = doyob.transaccion(
            db,
            opsJson,
            clavedb || "",
            almacen || ""
        );
        return JSON.parse(rawJson);
    }
    // Cliente HTTP saliente moderno (estilo Fetch API)
    function fetch(url, options) 
    {
        var opts = options || {};
        var rawResult = doyob.httpRequest(url, JSON.stringify(opts));
        var res = JSON.parse(rawResult);
    
        return {
            status: res.status,
            statusText: res.statusText,
            headers: res.headers,
            error: res.error,
            text: function() { return res.body; },
            json: function() { 
                try { return JSON.parse(res.body); } 
                catch(e) { return null; } 
            }
        };
    }
    // Cliente estilo PHP cURL simplificado
    function curl_exec(options) 
    {
        var opts = options || {};
        var url = opts.url || "";
        if (!url) return null;
    
        var rawResult = doyob.httpRequest(url, JSON.stringify(opts));
        return JSON.parse(rawResult);
    }
    // Criptografía y Codificación
    function md5(str) { return doyob.md5(str || ""); }
    function sha1(str) { return doyob.sha1(str || ""); }
    function hash_hmac(algo, data, key) { return doyob.hash_hmac(algo || "sha256", data || "", key || ""); }
    function base64_encode(str) { return doyob.base64_encode(str || ""); }
    function base64_decode(str) { return doyob.base64_decode(str || ""); }
    
    // Carpetas y Archivos
    function mkdir(path, rec) { return doyob.mkdir(path, rec !== undefined ? rec : true); }
    function scandir(path) { return JSON.parse(doyob.scandir(path || "")); }
    function filesize(path) { return doyob.filesize(path || ""); }
""".trimIndent(),
                "bridge_setup",
                1,
                null
            )
            // Definimos la función 'exit' y 'die' globales asociadas al puente
            val exitFunc = object : BaseFunction() {
                // Ends the script early: a non-empty first argument is echoed through the bridge,
                // then JsExitException unwinds out of evaluateString to the handler around the
                // user script.
                override fun call(
                    cx: RhinoContext, sc: Scriptable, thisObj: Scriptable, args: Array<out Any?>
                ): Any? {
                    // With no argument, or an empty string, nothing is echoed; any other value
                    // goes through Rhino's toString, so exit(3) echoes "3".
                    val message = if (args.isNotEmpty()) RhinoContext.toString(args[0]) else ""
                    if (message.isNotEmpty()){
                        bridge.echo(message)
                    }
                    throw JsExitException(message)
                }
            }
            // One function object serves both names, so exit("x") and die("x") behave identically.
            ScriptableObject.putProperty(scope, "exit", exitFunc)
            ScriptableObject.putProperty(scope, "die", exitFunc)

            // 🔌 Definimos la función global 'include' delegada al bridge
            val includeFunc = object : BaseFunction() {
                override fun call(
                    cx: RhinoContext, sc: Scriptable, thisObj: Scriptable, args: Array<out Any?>
                ): Any {
                    // include() with no argument returns false to the script instead of failing.
                    if (args.isEmpty()) return false
                    val relativePath = RhinoContext.toString(args[0])
                    // The bridge gets the live context and this same scope, and its return value
                    // becomes include's result in the script.
                    return bridge.include(relativePath, cx, scope)
                }
            }
            ScriptableObject.putProperty(scope, "include", includeFunc)

            // A blank body becomes "{}". A body that does not start with "{" and contains "%" is
            // URL-decoded, for example "%7B%22a%22%3A1%7D" becomes {"a":1}. If decoding fails, the
            // text is kept as it was.
            var jsonLimpio = jsonPostData.ifBlank { "{}" }.trim()
            if (!jsonLimpio.startsWith("{") && jsonLimpio.contains("%")) {
                try {
                    jsonLimpio = URLDecoder.decode(jsonLimpio, "UTF-8")
                } catch (e: Exception) { }
            }

            // Validación mínima
            if (!jsonLimpio.startsWith("{")) jsonLimpio = "{}"

            try {
                // Se parsea como JSON para que los datos recibidos no se ejecuten como código
                val postScript = "var \$_POST = JSON.parse(${JSONObject.quote(jsonLimpio)});"
                // quote turns the body into a JS string literal, so {"a":1} becomes "{\"a\":1}"
                // and JSON.parse reads it back. A body that starts with "{" but is not valid JSON,
                // such as {a:1}, makes JSON.parse throw. That error is caught here rather than by
                // the outer RhinoException handler, and $_POST becomes an empty object.
                cx.evaluateString(scope, postScript, "init_post", 1, null)
            } catch (e: Exception) {
                Log.w("DOYOB_JS", "Aviso parseando \$_POST: ${e.message}")
                cx.evaluateString(scope, "var \$_POST = {};", "init_post_fallback", 1, null)
            }

            // ------------------------------------------
            // Inyección estilo PHP: Inyectamos la variable \$_FILES (real si hay archivo, fantasma si está vacía)
            val baseFiles = fileInfo?.toString() ?: "{}"
            // A null fileInfo gives "{}", so $_FILES is always defined as an object, and it
            // follows the same quote-and-parse path as $_POST.
            try {
                // Usamos JSONObject.quote para que el contenido no rompa el parser de Rhino
                val scriptFiles = "var \$_FILES = JSON.parse(${JSONObject.quote(baseFiles)});"
                cx.evaluateString(scope, scriptFiles, "init_files", 1, null)
            } catch (e: Exception) {
                cx.evaluateString(scope, "var \$_FILES = {};", "init_files_fallback", 1, null)
            }

            // ------------------------------------------
            // Inyección estilo PHP: Inyectamos la variable \$_SERVER
            // ------------------------------------------
            val baseServer = JSONObject(serverVars)
            // Each map entry becomes one string property of $_SERVER, and an empty map yields {}.
            val serverJsonStr = baseServer.toString()

            try {
                val scriptServer = "var \$_SERVER = JSON.parse(${JSONObject.quote(serverJsonStr)});"
                cx.evaluateString(scope, scriptServer, "init_server", 1, null)
            } catch (e: Exception) {
                cx.evaluateString(scope, "var \$_SERVER = {};", "init_server_fallback", 1, null)
            }

            // 4. Leer el código del archivo
            val scriptCode = leerScriptSeguro(scriptFile, modulo)

            // 5. Compilar y ejecutar el código del usuario
            var output = ""
            // Only the exit/die signal is caught here; syntax and runtime errors go to the outer
            // handlers. The script is read just above, after every global is defined, and any read
            // or decryption exception from that step reaches the general catch.
            try {
                // Using scriptFile.name as the source name, with 1 as the first line, makes Rhino
                // report errors against the script's own name and line numbers.
                val result = cx.evaluateString(scope, scriptCode, scriptFile.name, 1, null)
                // The value of the last evaluated statement becomes the output, so a script ending
                // in JSON.stringify({a:1}) yields {"a":1}, while an undefined final value leaves
                // output empty.
                if (result != null && result != RhinoContext.getUndefinedValue()) {
                    output = RhinoContext.toString(result)
                }
            } catch (exit: JsExitException) {
                // After exit the run ends normally: whatever was echoed before it, the exit
                // message included, is still returned with the bridge's status and headers.
                Log.d("DOYOB_JS", "Script invoco exit/die: ${exit.exitMessage}")
            }

            // 6. Recuperar lo que el script envió mediante echo()
            val capturadoPorEcho = bridge.getOutput()
            // Echoed output always takes precedence over the script's final value, and blank echo
            // counts as none, so whitespace-only echo falls back to that value.
            if (capturadoPorEcho.isNotBlank()) {
                output = capturadoPorEcho
            } else if (output.isBlank()) {
                // Si no hubo ningún echo y la variable viene vacía, enviamos un OK genérico en JSON
                val resultadoVacio = JSONObject()
                resultadoVacio.put("status", "ok")
                resultadoVacio.put("mensaje", "Script ejecutado sin salida")
                output = resultadoVacio.toString()
            }

            // The body goes out together with whatever status, headers and binary file the script
            // set through the bridge.
            JsExecutionResult(
                output = output,
                statusCode = bridge.statusCode,
                headers = bridge.responseHeaders,
                binaryFile = bridge.binaryResponseFile
            )

        } catch (e: RhinoException) {

            // Extraemos los datos precisos de dónde explotó el código
            val mensajeError = e.details() ?: e.message ?: "Error de sintaxis"
            // RhinoException covers compile errors and errors raised while the script runs, such
            // as a JS throw or a ReferenceError, so both are reported as error_sintaxis_js with
            // status 500. details() gives the message without a source position, and the position
            // is sent separately.
            val linea = e.lineNumber()
            val columna = e.columnNumber()

            // Lo imprimimos en el Logcat
            Log.e("DOYOB_JS", "Error sintaxis JS en ${scriptFile.name} [Linea $linea, Col $columna]: $mensajeError")

            // Formulamos la respuesta de error
            val errorResponse = JSONObject()
            errorResponse.put("status", "error_sintaxis_js")
            errorResponse.put("mensaje", mensajeError)
            errorResponse.put("archivo", scriptFile.name)
            errorResponse.put("linea", linea)        // 🛡️ Enviamos la línea exacta
            errorResponse.put("columna", columna)    // 🛡️ Enviamos la columna exacta

            // Echo output captured before the failure is dropped, so only this error JSON is
            // returned.
            JsExecutionResult(errorResponse.toString(), 500)

        } catch (e: Exception) {
            // Reached for non-Rhino failures, such as read or decryption errors from
            // leerScriptSeguro, which are reported as error_servidor with status 500.
            Log.e("DOYOB_JS", "Error general en script: ${e.message}", e)
            val errorResponse = JSONObject().apply {
                put("status", "error_servidor")
                put("mensaje", e.message ?: "Excepcion no controlada")
            }
            JsExecutionResult(errorResponse.toString(), 500)
        } finally {
            // Liberamos la memoria de Rhino en todos los casos para evitar fugas de memoria
            RhinoContext.exit()
        }
    }

}
