/*
 * Bridges a WebView page to native Android features and holds the UI state that the hosting
 * screens observe: per-tab top-bar styles, compass and radar flags, a registration token and
 * download progress. The page calls JsObject.Solnolor with a JSON command. Its "com" field picks a
 * numeric code, and the command travels as a Message to manejadorComandos, a ManejadorComandos
 * built with this view model. Answers return in two ways: mandapatras runs a named JavaScript
 * function in the WebView of slot ob, and background threads post Messages whose "comando" bundle
 * entry holds a JSON reply. inicia must bind the WebView, Context and version before any method
 * reads contexto_fragmento or objetoparajs, and setea must supply the FragmentManager before any
 * method opens a fragment.
 */
package com.solnolor.doyob.ui.main

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solnolor.doyob.DataRepository
import com.solnolor.doyob.InfoDescarga
import com.solnolor.doyob.R
import com.solnolor.doyob.externas
import com.solnolor.doyob.listaApps
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import androidx.core.app.ActivityCompat
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.network.WifiConnector
import com.solnolor.doyob.service.RuteadorVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentTransaction
import com.solnolor.doyob.MapsFragment
import com.solnolor.doyob.camaraB64
import com.solnolor.doyob.editor
import com.google.android.material.internal.ContextUtils.getActivity
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import com.solnolor.doyob.CameraFragment
import com.solnolor.doyob.MlFragment
import com.solnolor.doyob.OCRFragment
import com.solnolor.doyob.QRFragment
import com.solnolor.doyob.VideoFragment
import com.solnolor.doyob.galeria
import com.solnolor.doyob.webview
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import android.bluetooth.BluetoothDevice
import com.solnolor.doyob.AudioFragment
import com.solnolor.doyob.utils.AdaptadorBluetooth
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import android.app.DownloadManager
import android.database.Cursor
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.solnolor.doyob.AjaxWorker
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.delay
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import com.solnolor.doyob.AjaxDoyobWorker
import com.solnolor.doyob.DescargarArchivoWorker
import com.google.android.gms.location.LocationServices
import java.util.concurrent.TimeUnit
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.google.android.material.internal.ContextUtils
import com.google.android.material.snackbar.Snackbar
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Lint's missing-permission warning is turned off for the whole class, so location, Bluetooth and
 * Wi-Fi calls compile without it. Methods such as valida_permiso_gps_sat and iniciar_ruteador_vpn
 * check ACCESS_FINE_LOCATION at runtime before they touch location.
 */
@SuppressLint("MissingPermission")
class PageViewModel : ViewModel() {

    /**
     * Sent as X-App-Version. It stays 0 until it is assigned.
     * Unless this is set, the worker receives "0" as the app version.
     */
    var versionApp: Long = 0


    /**
     * Starts as null, meaning no token has been saved yet. obtenerTokenActual turns that null into
     * an empty string, so its callers cannot tell "never saved" apart from "saved as empty".
     */
    private val _tokenRegistro = MutableStateFlow<String?>(null)
    /**
     * A StateFlow skips a value equal to the current one. Saving the same token twice therefore
     * notifies collectors only once.
     */
    val tokenRegistro: StateFlow<String?> = _tokenRegistro

    fun guardarToken(token: String) {
        _tokenRegistro.value = token
        Log.i("*REGISTRO*", "TOKEN GUARDAR: ${_tokenRegistro.value}")
    }

    /**
     * Reads the current value without suspending, so a caller gets whatever was saved at that
     * moment and does not see a token saved later.
     */
    fun obtenerTokenActual(): String {
        Log.i("*REGISTRO*", "TOKEN OBTENER: ${_tokenRegistro.value}")
        return _tokenRegistro.value ?: ""
    }


    // --- RADAR Y BRÚJULA ---
    val rotationAngle = MutableStateFlow(0f)
    /**
     * Starts true, so the radar counts as active before conectarRadar is ever called.
     * conectarRadar and desconectarRadar only flip this flag.
     */
    val isRadarActive = MutableStateFlow(true)
    /**
     * Stays false until indicaBrujula reports that a compass sensor exists.
     */
    val hayBrujula = MutableStateFlow(false)

    fun conectarRadar() {
        isRadarActive.value = true
    }

    fun desconectarRadar() {
        isRadarActive.value = false
    }

    /**
     * Each sensor reading replaces the angle. Equal consecutive angles produce no new emission,
     * because StateFlow drops values equal to the current one.
     */
    fun updateRotation(angle: Float) {
        rotationAngle.value = angle
    }


    fun indicaBrujula(queFue: Boolean) {
        hayBrujula.value = queFue
        Log.i("*SENSOR*","HAY BRUJULA: ${hayBrujula.value}")
    }



    /**
     * Remembers the last style requested for each tab index. Entries live as long as the view
     * model, so a style set for a hidden tab is applied later by restaurarEstiloPestana.
     */
    private val memoriaDiseños = mutableMapOf<Int, ConfiguracionBarra>()
    /**
     * Holds the style of the tab that is showing. It is written through value, which LiveData
     * accepts only on the main thread, so cambiarEstiloBarra and restaurarEstiloPestana must run
     * there.
     */
    val estiloBarra = MutableLiveData<ConfiguracionBarra>()
    val mantenerPantallaEncendida = MutableStateFlow(false)

    // --- CANAL "TELEFONO LARGO" HACIA EL FRAGMENTO ---
    // Irá mandando el JSON crudo hacia el fragmento
    private val _comandoJsonMapa = MutableSharedFlow<String>()
    /**
     * A hot stream without replay. A JSON string emitted while no collector is active is dropped,
     * and a fragment that starts collecting later does not receive earlier commands.
     */
    val comandoJsonMapa: SharedFlow<String> = _comandoJsonMapa.asSharedFlow()

    // Función para mandarle JSON al Fragmento
    fun enviarComandoAlFragmento(jsonCrudo: String) {
        // Launching in viewModelScope lets a non-suspending caller emit. With no buffer, emit
        // waits inside this coroutine until collectors take the value, and pending emissions are
        // cancelled when the view model is cleared.
        viewModelScope.launch {_comandoJsonMapa.emit(jsonCrudo)}
    }

    // --- FUNCIÓN PARA PERSONALIZAR LA BARRA ---
    fun cambiarEstiloBarra(
        pestanaDestino: Int,       // ¿Qué número de pestaña quieres modificar?
        colorFondoHex: String,     // Ej: "#FF0000" (Rojo), "#000000" (Negro)
        iconosOscuros: Boolean,    // true = Iconos Negros, false = Iconos Blancos
        titulo: String,            // El texto que saldrá en medio (centro)
        colorTituloHex: String,
        rutaIconoLogo: String = ""
    ) {
        // 1. Guardamos esta configuración exacta en la "memoria"
        val nuevoEstilo = ConfiguracionBarra(
            colorFondoHex,
            iconosOscuros,
            titulo,
            colorTituloHex,
            rutaIconoLogo
        )

        // The style is stored before the active-tab check, so it is kept even when not shown now.
        // Example: pestanaActiva is 0 and tab 2 is styled; the map gains entry 2, estiloBarra is
        // unchanged, and a later restaurarEstiloPestana(2) shows the stored style.
        memoriaDiseños[pestanaDestino] = nuevoEstilo
        // 2. TRUCO MAESTRO: Solo actualizamos la pantalla física SI ya estamos
        //    parados justo en esa pestaña. Si lo hacemos desde otra, solo lo memorizamos.
        if (pestanaDestino == pestanaActiva) estiloBarra.value = nuevoEstilo
    }

    // Pestaña que se está mostrando
    var pestanaActiva = 0

    // Función pública para decirle al ViewModel "Estoy entrando a esta pestaña"
    fun restaurarEstiloPestana(nuevaPestana: Int) {
        // pestanaActiva is updated first, so any later cambiarEstiloBarra for this same tab
        // reaches the screen at once.
        pestanaActiva = nuevaPestana // Actualizamos quién está activo

        // Vamos a la libreta a buscar su diseño
        val estiloRecuperado = memoriaDiseños[nuevaPestana]

        // A tab with no stored style gets a default built here. The default is not written into
        // memoriaDiseños, so the tab receives a fresh default on each return until
        // cambiarEstiloBarra stores a style for it.
        if (estiloRecuperado != null) {
            // Si ya lo habíamos programado antes, lo ponemos en pantalla
            estiloBarra.value = estiloRecuperado
        } else {
            // Si es la primera vez que entra a esta pestaña,
            // le ponemos la configuración por defecto (Azul, Blanco, "App")
            estiloBarra.value = ConfiguracionBarra("#353E6D", false, "App", "#FFFFFF", "")
        }
    }

    /**
     * Assigned through setea. Methods that use it with !! throw a NullPointerException while it is
     * null, whereas media_galeria uses ?. throughout and then quietly opens nothing.
     */
    var manejador_Fragmentos: FragmentManager? = null


    /**
     * manejador_Fragmentos must be assigned first (setea). The back-stack entry lets Back return to the
     * previous fragment.
     */
    fun muestra_lista_de_apps(ob: Int, fnn:String, fnrv: String, titulo: String, lanzar: Boolean, paquetes: String){
        // Ocultamos nuestro Gadget
        mueve_fragmento("hide", ob)
        // The new fragment takes the place of whatever fills fragmentParaGadget. mueve_fragmento
        // has just committed its own transaction that hides page fragment ob. Both transactions
        // run asynchronously, in the order they were committed.
        val listaAppsFragmento = listaApps.newInstance(ob, fnn, fnrv, titulo, lanzar, paquetes)
        val transaction = manejador_Fragmentos!!.beginTransaction()
        transaction.replace(R.id.fragmentParaGadget, listaAppsFragmento)
        transaction.addToBackStack(listaAppsFragmento.javaClass.name)
        transaction.commit()
    }
    /**
     * Holds the single VPN request that is waiting for the user's consent. A newer
     * iniciar_ruteador_vpn call that also needs consent overwrites it, and onResultadoPermisoVpn
     * answers only the request held when the result arrives.
     */
    private var peticionVpnPendiente: PeticionVpn? = null
    /**
     * The last WifiConnector created by iniciar_ruteador_vpn. detener_ruteador_vpn disconnects
     * through this same instance, so the disconnect goes to the object that made the connection.
     */
    private var conectorVpn: WifiConnector? = null

    private val _serviceDataFlow = DataRepository.serviceData
    /**
     * One JsObject per page slot. The ob or obnum argument used across this class indexes this
     * array, so only 0 and 1 are valid here; any other number throws
     * ArrayIndexOutOfBoundsException in mandapatras, focusea and inicia.
     */
    var objetoparajs = arrayOf(
        JsObject(), JsObject()
        // Puedes añadir más instancias si necesitas más IDs distintos
    )

    /**
     * Set by inicia. Reading it earlier throws UninitializedPropertyAccessException. This affects
     * valida_permiso, the Wi-Fi methods, abreeditor and the upload methods that build the app
     * token.
     */
    lateinit var contexto_fragmento: Context

    // PERMISOS
    val PERMISSION_WRITE_EXTERNAL_STORAGE = 124
    /**
     * These request codes are passed to ActivityCompat.requestPermissions. The user's answer comes
     * back to the activity's onRequestPermissionsResult with the same code, not to valida_permiso,
     * which has already returned false by then.
     */
    val PERMISSION_CAMERA = 125
    var PERMISSION_BLUETOOTH = 126
    var PERMISSION_GPS = 127
    var PERMISSION_AUDIO = 128

    /**
     * Created by inicia. Initialisation finishes asynchronously, and hayhablador turns true only
     * in its success callback, so checking hayhablador keeps speech from starting before the
     * engine is ready.
     */
    lateinit var textToSpeech: TextToSpeech


    /**
     * The two page fragments that mueve_fragmento hides and shows by slot number. They must be
     * assigned before any method that calls mueve_fragmento.
     */
    lateinit var fr0: externas
    lateinit var fr1: externas
    /**
     * Registered by valida_permiso_gps_sat for GPS updates. Each fix replaces locationByGps and
     * sets haydatogps, and that flag is what lets later calls report real coordinates.
     */
    val gpsLocationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationByGps = location
                haydatogps = true
            }
            // Empty overrides, because only the location fix matters to this class.
            override fun onStatusChanged(provider: String, i: Int, bundle: Bundle) {}
            override fun onProviderEnabled(s: String) {}
            override fun onProviderDisabled(s: String) {}
        }
    /**
     * Plays the same role as gpsLocationListener for the network provider; valida_permiso_gps_red
     * registers it.
     */
    val networkLocationListener: LocationListener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    locationByNetwork = location
                    haydatonet = true
                }
                override fun onStatusChanged(provider: String, i: Int, bundle: Bundle) {}
                override fun onProviderEnabled(s: String) {}
                override fun onProviderDisabled(s: String) {}
            }
    /**
     * lateinit, so it must be read only after haydatogps is true. valida_permiso_gps_sat may also
     * store a last-known fix here, but that fix is reported only after a listener callback has set
     * the flag.
     */
    lateinit var locationByGps: Location
    lateinit var locationByNetwork: Location
    /**
     * Written only by the listeners and never reset in this class. Once true, later answers reuse
     * the latest stored fix even if it is old.
     */
    var haydatogps = false
    var haydatonet = false
    var hayhablador = false
    /**
     * media_galeria sets this to true before it opens the gallery.
     */
    var engatget = false
    var pestana = 0

    /**
     * Maps each download id to its last known status text and percentage. Each update replaces the
     * whole map so the StateFlow sees a new value.
     */
    private val _estadosDescargas = MutableStateFlow<Map<Long, InfoDescarga>>(emptyMap())
    val estadosDescargas = _estadosDescargas.asStateFlow()

    /**
     * Carries the consent Intent from VpnService.prepare to the screen. The screen must launch it
     * and then call onResultadoPermisoVpn with the outcome.
     */
    private val _solicitarVpnIntent = MutableLiveData<Intent>()
    val solicitarVpnIntent: LiveData<Intent> get() = _solicitarVpnIntent
        /**
         * Compares the fully qualified class name against each running service. For ordinary apps
         * on current Android, getRunningServices returns only the caller's own services, which is
         * enough to check this app's services.
         */
        fun isServiceRunning( serviceClass: Class<*>): Boolean {

            val manager = contexto_fragmento.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if ((serviceClass.name == service.service.className)) {
                    return true
                }
            }
            return false
        }


    /**
     * A payment launcher supplied from outside. It stays null until assigned, so callers must
     * check it before invoking it.
     */
    var funcionLanzarPago: ((txn: String, idfactura: String) -> Unit)? = null


    /**
     * Runs upload_doyob on a new thread and turns any exception into a Handler message with code
     * 852. upload_doyob itself posts 851 when the reply is not blank. fecharch is measured here,
     * on the calling thread, before the thread starts.
     */
    fun sincroniza_subeconpar_doyob(obnum: Int, ret: String, subdirectorio: String, nombrearch: String, retorno: String, fnrvars: String, ip: String, modulo: String, rutaScript:String, parametros: String, hH:Handler){
        // Primero creamos el comparativo
        val archivoAEnviar =(subdirectorio + "/" + nombrearch).replace("//", "/")
        // Joining with "/" and then collapsing "//" accepts subdirectorio with or without a
        // trailing slash. Example: "/data/files/" and "a.txt" give "/data/files//a.txt", which
        // becomes "/data/files/a.txt".
        val archivo = File(archivoAEnviar)
        var fecharch = ""
        // When the file is missing, fecharch stays empty and upload_doyob sends only the form
        // data, because it treats a missing file as a text-only request.
        if (archivo.exists()) {
            // Obtener la última fecha de modificación del archivo
            val lastModified = archivo.lastModified()
            // Formatear la última fecha de modificación en el formato "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // HH is the 24-hour clock, so a half-past-three afternoon time is written as 15:30:00.
            // sincroniza_imagen and sincroniza_subeconpar use hh instead.
            fecharch = sdf.format(Date(lastModified))
        }

        Thread {
            try{
                upload_doyob(obnum, archivoAEnviar, retorno, fnrvars, hH, ip, modulo, rutaScript, nombrearch, parametros, fecharch)
            }
            catch(e1: Exception){
                // Si falla el envío, se avisa al handler con el mensaje 852
                var mensaje = "ERROR ENVIANDO [" + nombrearch + "]... " + ("(" + e1.message + ")").replace("\"", "")
                // NO_WRAP keeps the Base64 text on one line, so it can sit inside the JSON string
                // below without a line break.
                mensaje = Base64.encodeToString(mensaje.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                // nombrearch and ret are inserted as raw text and fnrvars as a raw JSON value.
                // fnrvars must therefore already be valid JSON, for example {} or {"id":3}.
                var msgstr = "{\"variable\":\"" + mensaje +"\", \"variable2\":\"" + nombrearch + "\", \"fnretorno\":\"" + ret + "\", \"fnrvars\":" + fnrvars + "}"
                val msgObj = Message()
                msgObj.what = 852
                val b = Bundle()
                b.putInt("objeto", obnum )
                b.putString("comando", msgstr)
                b.putBoolean("permiso", false)
                msgObj.data = b
                // sendMessage hands the reply to the thread of hH. That is how this background
                // thread returns its result to code running on the handler's looper.
                hH.sendMessage(msgObj)
            }
        }.start()

    }

    val FT_REQUEST = 2
    val estadoBarra = MutableLiveData<EstadoBarra>()
    // MapsFragment vuelve a aplicar los controles (parametrosViewModel) al empezar a recolectar y con cada valor nuevo
    val estado_mapa = MutableStateFlow(false)
    val parametrosViewModel = ParametrosViewModel(this)

    /**
     * Every JsObject command and every helper reply goes to ManejadorComandos, bound to the main looper.
     */
    val manejadorComandos: Handler = ManejadorComandos(this)

    /**
     * Sends one POST to port 8080 of ip under modulo/rutaScript and reports the response body as
     * code 851. A text-only call puts Base64 form data in the body. A file call streams the raw
     * file as the body and moves the form data into the X-Post-Data header. Exceptions are
     * rethrown to the caller, where sincroniza_subeconpar_doyob turns them into code 852. Nothing
     * is posted when the reply is blank.
     */
    @Throws(Exception::class)
    fun upload_doyob(obnum:Int, selectedPath:String, ret:String, fnrvars:String, HA: Handler, ip: String,  modulo: String, rutaScript: String, narch: String, parametros: String, fecharch: String) {
        // A local text copy of the field; it shadows this.versionApp inside the method.
        val versionApp = this.versionApp.toString()
        val tokenApp = encriptar().aid_encriptado(this.contexto_fragmento)

        // 1. Empaquetamos el JSON del formulario en Base64
        val postBase64 = Base64.encodeToString(parametros.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Cadena de chequeo: el token a ambos lados de los datos, resumida con SHA-256
        val textoPlano = "|$tokenApp|$postBase64|$tokenApp|"
        // The digest covers the token and the exact Base64 payload. Example: with token T and
        // payload P, the text hashed is "|T|P|T|", so changing either part changes X-App-Chequeo.
        // In file mode the payload is the X-Post-Data value, not the file bytes.
        val checkCifrado = encriptar().sha256(textoPlano)
        // A blank narch means "no file", even when selectedPath names a real file.
        val archivoFile = if (narch.isNotBlank()) File(selectedPath) else null
        // A named file that does not exist also falls back to text-only, so the server receives
        // the form data and no error is raised.
        val esSoloTexto = archivoFile == null || !archivoFile.exists()
        // removePrefix lets rutaScript come with or without a leading slash. Example: modulo "inv"
        // with rutaScript "/api/x" or "api/x" gives the same path, ending in /inv/api/x.
        val urlFinal = "http://$ip:8080/$modulo/${rutaScript.removePrefix("/")}"

        var connection: HttpURLConnection? = null
        var fis: FileInputStream? = null

        try {
            val url = URL(urlFinal)
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            // Ten seconds to connect and ten per read. A timeout throws SocketTimeoutException,
            // which reaches the caller.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Cabeceras base de seguridad
            connection.setRequestProperty("X-App-Tkn", tokenApp)
            connection.setRequestProperty("X-App-Version", versionApp)
            connection.setRequestProperty("X-App-Chequeo", checkCifrado)
            // CASO 1: SOLO TEXTO (JSON)
            if (esSoloTexto) {
                val datosTextoBytes = postBase64.toByteArray(Charsets.UTF_8)

                // The body is the Base64 string itself, declared as JSON, so the server has to
                // decode it.
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The declared length is the UTF-8 size of the Base64 string. Base64 is ASCII, so
                // this equals its character count.
                connection.setRequestProperty("Content-Length", datosTextoBytes.size.toString())
            }
            // CASO 2: ARCHIVO + TEXTO (OctetStream)
            else {
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                // In file mode the form data travels in this header, because the body carries only
                // the file bytes.
                connection.setRequestProperty("X-Post-Data", postBase64)
                connection.setRequestProperty("X-Filename", narch)
                // The declared length equals the file size, so the loop below must write exactly
                // that many bytes.
                connection.setRequestProperty("Content-Length", archivoFile!!.length().toString())
            }
            // Requesting the output stream connects and sends the headers set above. Request
            // properties cannot be changed after this point.
            val os: java.io.OutputStream = connection.outputStream
            var tamanoTotal = 0L
            var bytesEnviados = 0
            if (esSoloTexto) {
                Log.d("AJAX-DOYOB", "Enviando SOLO DATOS a $urlFinal")
                // Escribimos los datos en Base64 directamente en el cuerpo
                os.write(postBase64.toByteArray(Charsets.UTF_8))
                os.flush()
            } else {
                Log.d("AJAX-DOYOB", "Enviando ARCHIVO a $urlFinal")
                fis = FileInputStream(archivoFile)
                tamanoTotal = archivoFile!!.length()
                // Reads in 64 KiB chunks. A read can return fewer bytes, and the count advances by
                // what was actually read.
                val buffer = ByteArray(64 * 1024)
                var bytes = fis.read(buffer)
                // Example: a 150,000-byte file read as 65,536, 65,536 and 18,928 bytes posts
                // progress texts with 65536, 131072 and 150000.
                bytesEnviados += if (bytes > 0) bytes else 0
                while (bytes > 0) {
                    os.write(buffer, 0, bytes)
                    // One 999 progress message is posted per chunk, so a 10,000,000-byte file read
                    // in full chunks queues about 153 messages on the handler.
                    mensajeconteo(obnum, "Enviados $bytesEnviados Bytes de $tamanoTotal (100%)", HA)
                    bytes = fis.read(buffer)
                    bytesEnviados += if (bytes > 0) bytes else 0
                }
                os.flush()
            }
            // Cerramos el canal de salida
            os.close()
            // Reading the status after closing the output stream is what waits for the server's
            // answer.
            val statusCode = connection.responseCode
            val responseMessage = connection.responseMessage
            Log.d("AJAX-DOYOB", "Respuesta Servidor: $statusCode | $responseMessage")
            // 4. LEEMOS EL CUERPO DE LA RESPUESTA
            val inputStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                // For a non-2xx status the error body is read. When there is none, inputStream is
                // used instead, and HttpURLConnection throws there for status 400 and above, so
                // that case ends in the caller's 852 message.
                connection.errorStream ?: connection.inputStream
            }
            val responseBody = inputStream.bufferedReader().use { it.readText() }
            Log.i("AJAX-DOYOB", "Cuerpo recibido: |$responseBody|")
            // A blank body posts nothing, so the page callback is not called when a successful
            // reply is empty.
            if (responseBody.isNotBlank()) {
                // The final progress text is sent only in file mode.
                if (!esSoloTexto) {
                    mensajeconteo(obnum, "Enviados $bytesEnviados Bytes de $tamanoTotal (100%) de $narch", HA)
                }
                // The body is Base64 encoded so that quotes or line breaks in it cannot break the
                // JSON built below.
                val mensajeFinalB64 = Base64.encodeToString(responseBody.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val x = Message()
                x.what = 851
                val y = Bundle()
                y.putInt("objeto", obnum)
                // narch and fecharch are inserted unescaped, and fnrvars as a raw JSON value.
                y.putString("comando", """{ "mensaje":"$mensajeFinalB64", "fnretorno":"$ret", "imagen":"$narch", "fechahora":"$fecharch", "fnrvars":$fnrvars }""")
                y.putBoolean("permiso", false)
                x.data = y
                HA.sendMessage(x)
            }
        } finally {
            // Runs whether the request succeeded or threw. The file stream is closed and the
            // connection released while any exception keeps propagating.
            fis?.close()
            connection?.disconnect()
        }
    }

    /**
     * Responde siempre { fnretorno, error, fnrvars }, y ademas status, ssid y activo si vienen.
     * - error == "" si todo fue bien; si no, va en Base64
     */
    private fun enviarMensajePatras(ob: Int, fnn: String, fnrv: String, errorStr: String = "", status: String = "", ssidVal: String = "",activoVal: Boolean? = null, hH: Handler) {
        // Clave: si entra vacio, el error debe salir vacio (no Base64 de "")
        val errorB64 = if (errorStr.isNotEmpty()) {
            Base64.encodeToString(errorStr.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } else {
            ""
        }
        // Mantener fnrvars exactamente como se recibió, pero parseado si cabe
        val fnrvarsJson: JSONObject = try {
            // enviarMensajePatras answers through a Handler message with code 821 rather than
            // touching the WebView directly. A fnrv that is blank or not valid JSON becomes an
            // empty object, so "{bad" yields "fnrvars":{} and the caller's own variables are
            // dropped.
            if (fnrv.trim().isNotEmpty()) JSONObject(fnrv) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }

        // Se inyecta tambien el estado dentro de fnrvars
        if (status.isNotEmpty()) fnrvarsJson.put("status", status)
        if (ssidVal.isNotEmpty()) fnrvarsJson.put("ssid", ssidVal)
        if (activoVal != null) fnrvarsJson.put("activo", activoVal)

        // JSONObject escapes the strings it stores, so an ssid containing a quote still produces
        // valid JSON.
        val respuesta = JSONObject()
        respuesta.put("error", errorB64)
        respuesta.put("fnretorno", fnn)
        respuesta.put("fnrvars", fnrvarsJson)

        // Incluir status, ssid y activo tambien en la raiz
        if (status.isNotEmpty()) respuesta.put("status", status)
        if (ssidVal.isNotEmpty()) respuesta.put("ssid", ssidVal)
        if (activoVal != null) respuesta.put("activo", activoVal)

        val elmsg = Message()
        elmsg.what = 821
        val objBundle = Bundle()
        objBundle.putInt("objeto", ob)
        objBundle.putString("comando", respuesta.toString())
        objBundle.putBoolean("permiso", false)
        elmsg.data = objBundle
        hH.sendMessage(elmsg)
    }


    /**
     * Starts RuteadorVpnService in the foreground, passing the connection details as extras.
     * Android requires a service started this way to call startForeground within a few seconds of
     * starting.
     */
    private fun ejecutarArranqueVpn(context: Context, ssid: String, appsPermitidas: String = "", anchoBandaKbps: Int = 0, elscript: String, elTokenBearer: String = "", codigoTicket: String , emailUsuario: String) {
        val intent = Intent(context, RuteadorVpnService::class.java).apply {
            action = RuteadorVpnService.ACTION_CONNECT
            putExtra(RuteadorVpnService.EXTRA_SSID, ssid)
            putExtra(RuteadorVpnService.EXTRA_APPS, appsPermitidas)
            putExtra(RuteadorVpnService.EXTRA_ANCHO_BANDA, anchoBandaKbps)
            putExtra(RuteadorVpnService.EXTRA_SCRIPT_URL, elscript)
            putExtra(RuteadorVpnService.EXTRA_BEARER, elTokenBearer)
            putExtra(RuteadorVpnService.EXTRA_TICKET, codigoTicket)
            putExtra(RuteadorVpnService.EXTRA_EMAIL, emailUsuario)
        }
        context.startForegroundService(intent)
    }

    /**
     * The steps run in a fixed order: location permission, then the Wi-Fi connection, then VPN
     * consent, then the service. Success and Wi-Fi failure answer through enviarMensajePatras. The
     * missing-permission case and the consent path answer through mandapatras directly.
     */
    fun iniciar_ruteador_vpn(cc: Context, ssid: String, pass: String, obj: Int, fnretorno: String, fnrvars: String, appsPermitidas: String = "", anchoBandaKbps: Int = 0, script: String, bearer: String = "", tikete: String , email: String, elhH: Handler) {
        // --- PRIMERO: validar permiso de ubicacion ---
        if (ActivityCompat.checkSelfPermission( cc, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            // Returns before any connection attempt. The page receives status "denegado" with the
            // error text Base64 encoded.
            mandapatras(obj, fnretorno, "{ " +
                    "\"error\":\"${Base64.encodeToString("Falta permiso de ubicacion".toByteArray(), Base64.NO_WRAP)}\", " +
                    "\"status\":\"denegado\", " +
                    "\"fnrvars\": $fnrvars " +
                    "}")
            return
        }
        // The connector is stored in conectorVpn before connectToWifi runs, so
        // detener_ruteador_vpn can reach it while the connection is still pending. The first
        // lambda receives the connected network; the second receives an error text, which is
        // reported with status "fallo" and activo false.
        WifiConnector(cc).also { conectorVpn = it }.connectToWifi(ssid, pass, { network ->
            RuteadorVpnService.activeWifiNetwork = network
            // VpnService.prepare returns null when the user has already granted this app VPN
            // rights, so the service can start at once. Otherwise it returns the system consent
            // Intent.
            val vpnIntent = VpnService.prepare(cc)
            if (vpnIntent != null) {
                // Everything needed to start later is saved, including the Context and password,
                // because the consent result arrives through a separate call to
                // onResultadoPermisoVpn.
                peticionVpnPendiente = PeticionVpn(context = cc, ssid = ssid, pass = pass, obj = obj, fnretorno = fnretorno, fnrvars = fnrvars, appsPermitidas = appsPermitidas, anchoBandaKbps = anchoBandaKbps, script=script, bearer=bearer, tikete = tikete, email = email  )
                // postValue may be called from any thread, and this callback may run off the main
                // thread. The value is delivered to observers on the main thread.
                _solicitarVpnIntent.postValue(vpnIntent)
            } else {
                ejecutarArranqueVpn(cc, ssid, appsPermitidas, anchoBandaKbps, script, bearer, tikete, email )
                // The "conectado" reply is sent right after the start request is handed to the
                // system, before the service has reported anything back.
                enviarMensajePatras(obj, fnretorno, fnrvars,status = "conectado",ssidVal = ssid,activoVal = true,hH= elhH)

            }}, { msgError -> enviarMensajePatras(obj, fnretorno, fnrvars, msgError, "fallo", ssid, false, elhH) })
    }

    /**
     * Answers the request held in peticionVpnPendiente once the user has decided. The field is
     * cleared before acting, so a repeated or late result finds nothing and returns early.
     */
    fun onResultadoPermisoVpn(concedido: Boolean) {
        val peticion = peticionVpnPendiente ?: return
        peticionVpnPendiente = null

        if (concedido) {
            ejecutarArranqueVpn(peticion.context, peticion.ssid, peticion.appsPermitidas, peticion.anchoBandaKbps, peticion.script, peticion.bearer, peticion.tikete, peticion.email )
            // This path replies with mandapatras, which drives the WebView, so
            // onResultadoPermisoVpn must be called on the main thread.
            mandapatras(peticion.obj, peticion.fnretorno, "{ " +
                    "\"error\":\"\", " +
                    "\"status\":\"conectado\", " +
                    "\"ssid\":\"${peticion.ssid}\", " +
                    "\"fnrvars\": ${peticion.fnrvars} " +
                    "}")
        } else {
            val msgBase64 = Base64.encodeToString( "Permiso de VPN denegado por el usuario".toByteArray(), Base64.NO_WRAP)
            mandapatras(peticion.obj, peticion.fnretorno, "{ " +
                    "\"error\":\"$msgBase64\", " +
                    "\"status\":\"denegado\", " +
                    "\"fnrvars\": ${peticion.fnrvars} " +
                    "}")
        }
    }

    /**
     * Disconnects Wi-Fi through the stored connector, or through a new one when none exists, then
     * asks the service to stop with ACTION_DISCONNECT. Any exception becomes status "error", and
     * enviarMensajePatras Base64-encodes the message.
     */
    fun detener_ruteador_vpn(cc: Context, obj: Int, fnretorno: String, fnrvars: String, hH: Handler) {
        try {
            (conectorVpn ?: WifiConnector(cc)).disconnect()
            val intent = Intent(cc, RuteadorVpnService::class.java).apply { action = RuteadorVpnService.ACTION_DISCONNECT }
            cc.startService(intent)
            enviarMensajePatras(obj, fnretorno, fnrvars,status = "detenido",activoVal = false,hH = hH)
        } catch (e: Exception) {
            enviarMensajePatras(obj, fnretorno, fnrvars, errorStr = e.message ?: "Error al detener", status = "error", activoVal = false, hH = hH)

        }
    }

    fun estado_ruteador_vpn(obj: Int, fnretorno: String, fnrvars: String, hH: Handler) {
        // Reads static state kept by RuteadorVpnService, so the answer reflects that service's own
        // flags rather than this view model's last request.
        val activoReal = RuteadorVpnService.isRunning
        enviarMensajePatras(obj, fnretorno, fnrvars, status = if (activoReal) "conectado" else "detenido", ssidVal = RuteadorVpnService.currentSsid, activoVal = activoReal, hH = hH)
    }

    /**
     * Sends one datagram and waits on an IO thread for one reply. If no reply arrives within
     * timeoutMs, the resulting timeout exception becomes the error text. callback then runs on
     * viewModelScope's main dispatcher with either a reply and "" or "" and an error.
     */
    fun enviarUdpConRespuesta( host: String, puerto: Int, parametrosBase64: String, timeoutMs: Int = 3000, callback: (respuesta: String, error: String) -> Unit) {
        viewModelScope.launch {
            // Envia los parametros por UDP y espera una respuesta hasta timeoutMs
            val (respuesta, error) = withContext(Dispatchers.IO) {
                try {
                    // use closes the socket on both success and failure.
                    DatagramSocket().use { socket ->
                        socket.soTimeout = timeoutMs
                        val datos = parametrosBase64.toByteArray(Charsets.UTF_8)
                        socket.send(DatagramPacket(datos, datos.size, InetAddress.getByName(host), puerto))
                        // 65,535 bytes is the largest size a UDP length field allows, so a reply
                        // always fits.
                        val buffer = ByteArray(65535)
                        val paquete = DatagramPacket(buffer, buffer.size)
                        socket.receive(paquete)
                        // Only paquete.length bytes are decoded; the rest of the buffer is
                        // ignored.
                        String(paquete.data, 0, paquete.length, Charsets.UTF_8) to ""
                    }
                } catch (e: Exception) {
                    "" to (e.message ?: e.toString())
                }
            }
            callback(respuesta, error)
        }
    }

    /**
     * Reads the whole file as UTF-8 text and places it in the reply unencoded, while error texts
     * are Base64. The file is looked up as nombre inside subdir. A missing file answers with only
     * an "error" field and no fnrvars.
     */
    fun leeArch(ob: Int, fnn: String, fnrv: String, subdir: String, nombre: String) {
        try {
            val archivo = File(subdir, nombre)
            if (archivo.exists()) {
                val texto = archivo.readText()
                mandapatras(ob, fnn, "{ \"error\": \"\", \"texto\": \"" + texto + "\", \"fnrvars\": "+ fnrv + " }")
            } else {
                var mensajeerror = ("ARCHIVO " + subdir + " " + nombre + " NO EXISTE").toByteArray()
                // Base64.DEFAULT inserts a line break after every 76 output characters, whereas
                // NO_WRAP, used elsewhere in this class, keeps the text on one line.
                var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
                mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            var mensajeerror = ("ERROR AL LEER ARCHIVO (" + e.message.toString() + ")").toByteArray()
            var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    /**
     * Creates the file or overwrites an existing one, writing texto in the platform default
     * charset, which is UTF-8 on Android. A failure, such as a missing subdir, replies with a
     * Base64 error and no fnrvars.
     */
    fun creaArch(ob: Int, fnn: String, fnrv: String, subdir: String, nombre: String, texto: String) {
        try {
            File(subdir, nombre).outputStream().use { flujo ->
                OutputStreamWriter(flujo).use { out -> out.write(texto) }
            }
            mandapatras(ob, fnn, "{ \"error\": \"\", \"nombre\": \"" + nombre + "\", \"fnrvars\": "+ fnrv + " }")
        } catch (e: Exception) {
            e.printStackTrace()
            var mensajeerror = ("ERROR AL CREAR ARCHIVO (" + e.message.toString() + ")").toByteArray()
            var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    /**
     * With CAMERA granted, hides page fragment ob and puts a camaraB64 fragment in the gadget
     * container with a back-stack entry. Without it, valida_permiso starts the permission request
     * and the page is told to try again. The page must call this method again once the user has
     * answered.
     */
    fun tomaFotoB64(ob: Int, fnn: String, fnrv: String, camara: Int, ancho: Int, alto: Int, grados: Int, marcaagua: Boolean, textoagua: String, salvar: Boolean, modulo: String, almacen: String, nombre: String) {
        // PIDO PERMISO DE CAMARA
        if(valida_permiso("CAMERA")) {
            mueve_fragmento("hide", ob)
            val nfragmento = camaraB64.newInstance(ob, fnn, fnrv, camara, ancho, alto, grados, marcaagua, textoagua, salvar, modulo, almacen, nombre)
            val fp: FragmentTransaction = manejador_Fragmentos?.beginTransaction()!!
            fp.replace(R.id.fragmentParaGadget, nfragmento)
            fp.addToBackStack(nfragmento::class.java.name)
            fp.commit()
        } else {
            var mensajeerror = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    /**
     * Draws the WebView into a bitmap of its current size, optionally crops it, and writes a PNG
     * to caminoimg/nombrefoto. Drawing a view must happen on the main thread. A view with zero
     * width or height makes createBitmap throw, which the catch reports as an error.
     */
    fun captura_web(ob: Int, caminoimg: String, nombrefoto: String, fnn: String, fnrv: String, elwebview: WebView, x: Double, y: Double, ancho: Double, alto: Double) {

        Log.d("CAPTURA", caminoimg + " | " + nombrefoto)

        try {
            // 1. Crear Bitmap del tamaño de la WEBAVIEW
            val bitmap = Bitmap.createBitmap(elwebview.width, elwebview.height, Bitmap.Config.ARGB_8888)

            // 2. Renderizar el contenido visible
            val canvas = Canvas(bitmap)
            elwebview.draw(canvas)

            var bitmapFinal: Bitmap = bitmap

            // 3. Recorte (X, Y, W, H)
            if (ancho > 0 || alto > 0) {
                // Validación o Clamping de valores
                val maxLeft = elwebview.width
                // The crop box is clamped to the view. Example: a 1080 by 1920 view with x 1000, y
                // 100, ancho 200 and alto 300 gives an 80 by 300 crop at (1000, 100), because only
                // 80 pixels remain to the right.
                val maxTop = elwebview.height

                // Limitar x e y a los límites de la imagen original
                val finalX = x.toInt().coerceIn(0, maxLeft - 1)
                val finalY = y.toInt().coerceIn(0, maxTop - 1)

                // Limitar w y h al espacio restante
                val finalW = ancho.toInt().coerceAtMost(maxLeft - finalX)
                val finalH = alto.toInt().coerceAtMost(maxTop - finalY)

                // Verificar si las dimensiones resultantes son válidas
                if (finalW <= 0 || finalH <= 0) {
                    // Usar la imagen completa y NO recortar
                } else {
                    // Asegurar que el recorte realmente se haga
                    bitmapFinal = Bitmap.createBitmap(
                        bitmap,
                        finalX,
                        finalY,
                        finalW,
                        finalH,
                    )
                    Log.d("CAPTURA", "¡Éxito! Recorte creado.")
                }

            }

            // 4. Guardar la imagen (PNG)
            val file = File((caminoimg+ "/" + nombrefoto).replace("//", "/"))
            // PNG is lossless, so the quality value 100 is ignored. use closes the stream even if
            // compress throws.
            FileOutputStream(file).use { fos ->
                bitmapFinal.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            // The reply is sent before the bitmaps are recycled. On failure, the reply carries the
            // Base64 error along with the file name.
            mandapatras(ob, fnn, "{ \"error\": \"\", \"archivo\": \"" + nombrefoto + "\", \"fnrvars\": "+ fnrv + " }")
            // 5. Reciclar Bitmaps
            bitmap.recycle()
            bitmapFinal.recycle()

            return
        } catch (e: Exception) {
            e.printStackTrace()
            var mensajeerror = e.message.toString().toByteArray()
            var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            Log.d("CAPTURA", stringb64)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\", \"archivo\": \"" + nombrefoto + "\", \"fnrvars\": "+ fnrv + " }")
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an Activity. The
     * editor receives modulo, almacen and archivo as extras.
     */
    fun abreeditor(modulo: String, almacen: String, archivo: String) {
        val laidaleditor = Intent(contexto_fragmento, editor::class.java)
        laidaleditor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        laidaleditor.putExtra("MODULO", modulo)
        laidaleditor.putExtra("ALMACEN", almacen)
        laidaleditor.putExtra("ARCHIVO", archivo)
        ContextCompat.startActivity(contexto_fragmento, laidaleditor, null)
    }

    /**
     * Asks the system for one Wi-Fi network by SSID and WPA2 passphrase; the system then shows its
     * own connection dialog. Removing NET_CAPABILITY_INTERNET lets the request match a network
     * that offers no internet access. ConnectToWifiNetworkCallback receives ob, fnn, fnrv and hH
     * so it can report the outcome.
     */
    fun connectToWifi(ob: Int, fnn: String, fnrv: String, ssid: String, password:String, oculto:Boolean, hH: Handler) {
        val connectivityManager = ContextCompat.getSystemService(contexto_fragmento, ConnectivityManager::class.java) as ConnectivityManager
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .setIsHiddenSsid(oculto)
            .build()

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build()

        val networkCallback = ConnectToWifiNetworkCallback(connectivityManager, ob, fnn, fnrv, hH)
        connectivityManager.requestNetwork(networkRequest, networkCallback)
    }

    /**
     * Replies at once with the current Wi-Fi state. When Wi-Fi is off and presentar is true, it
     * also opens the connectivity panel, but the reply still says false; the page must ask again
     * after the user acts.
     */
    @Suppress("DEPRECATION")
    fun estawifiactivado(ob: Int, fnn: String, fnrv: String, presentar: Boolean) {
            val thewifi = contexto_fragmento.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiactivo = thewifi.isWifiEnabled
            if(!wifiactivo && presentar==true) {
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                contexto_fragmento.startActivity(panelIntent)
            }
        mandapatras(ob, fnn, "{ \"error\":\"\", \"fnrvars\": "+fnrv+", \"wifiactivo\": "+wifiactivo+" }")
    }

    /**
     * Adds (accion "A") or removes (accion "R") one network suggestion. A WPA2 passphrase is set
     * only when networkPassword is not empty. After a successful add, the connectivity panel opens
     * so the user can pick the network.
     */
    fun addNetworkAndroidQ(ob: Int, fnn: String, fnrv: String, networkName: String, networkPassword: String? = null, accion:String, oculta: Boolean) {
        val wifiManager = contexto_fragmento.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val netSuggestion = mutableListOf<WifiNetworkSuggestion>()
        val suggestion1 = WifiNetworkSuggestion.Builder().apply{
            this.setSsid(networkName)
            if(oculta) this.setIsHiddenSsid(true)
            if(!networkPassword.isNullOrEmpty()) setWpa2Passphrase(networkPassword)
        }.build()
        netSuggestion.add(suggestion1)
        var status = 0
        if(accion=="A") status = wifiManager.addNetworkSuggestions(netSuggestion)
        if(accion=="R") status = wifiManager.removeNetworkSuggestions(netSuggestion)
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Log.d("RESPUESTA AppLog", "success")
            // Success is answered as a one-element array and failure as a plain object, so the
            // page callback must handle both shapes.
            mandapatras(ob, fnn, "[ { \"error\":\"\", \"fnrvars\": "+fnrv+" } ]")
            if(accion=="A") {
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                contexto_fragmento.startActivity(panelIntent)
            }
        } else {
            Log.d("RESPUESTA AppLog", "failed")
            val mensajeerror = "WiFi sugerido no conectado".toByteArray()
            val stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\":\"" + stringb64 + "\", \"fnrvars\": "+fnrv+" }")
        }
    }

    /**
     * modo 0 hides all system bars and the app title bar; 1 shows them all; 2 hides the navigation
     * bar and the title bar; 3 hides the caption bar and the title bar. Any other value changes
     * only decor fitting and swipe behaviour, yet the reply is still a success. contexto_fragmento
     * must belong to an Activity, or the !! calls throw.
     */
    fun pantalla_completa(ob: Int, fnn: String, fnrv: String, modo: Int) {
        WindowCompat.setDecorFitsSystemWindows(getActivity(contexto_fragmento)?.window!!, true)
        val ventanainsets = WindowCompat.getInsetsController(getActivity(contexto_fragmento)?.window!!, getActivity(contexto_fragmento)?.window!!.decorView)
        // Hidden bars reappear briefly when the user swipes from the screen edge, then hide again
        // on their own.
        ventanainsets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val barradetitulodeapp = getActivity(contexto_fragmento)!!.findViewById<View>(R.id.barradetitulodeapp)
        when(modo) {
            0 -> { Log.d("RESPUESTA SCREEN", "0 - FULL")
                ventanainsets.hide(WindowInsetsCompat.Type.systemBars())
                barradetitulodeapp.visibility = View.GONE
            }
            1 -> { Log.d("RESPUESTA SCREEN", "1 - NORMAL")
                ventanainsets.show(WindowInsetsCompat.Type.systemBars())
                ventanainsets.show(WindowInsetsCompat.Type.navigationBars())
                ventanainsets.show(WindowInsetsCompat.Type.captionBar())
                barradetitulodeapp.visibility = View.VISIBLE
            }
            2 -> { Log.d("RESPUESTA SCREEN", "2 - SIN CABECERA DE APP NI BOTONES DE ABAJO")
                ventanainsets.hide(WindowInsetsCompat.Type.navigationBars())
                barradetitulodeapp.visibility = View.GONE
            }
            3 -> { Log.d("RESPUESTA SCREEN", "3 - SIN CABECERA DE APP pero con BOTONES DE ABAJO")
                ventanainsets.hide(WindowInsetsCompat.Type.captionBar())
                barradetitulodeapp.visibility = View.GONE
            }
        }
        mandapatras(ob, fnn, "{ \"error\":\"\", \"fnrvars\": "+fnrv+" }")
    }

    /**
     * modo 1 locks portrait and modo 2 locks landscape. Any other value leaves the orientation
     * unchanged. In all cases a success reply is sent, as a one-element array.
     */
    fun modo_horizontal_vertical(ob: Int, fnn: String, fnrv: String, modo: Int) {
        if(modo==1) getActivity(contexto_fragmento)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if(modo==2) getActivity(contexto_fragmento)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        mandapatras(ob, fnn, "[ { \"error\":\"\", \"fnrvars\": "+fnrv+" } ]")
    }







    /**
     * Creates a SpeechRecognizer and starts free-form listening in the device locale. Results and
     * errors go to ReconocimientoVozListener, which is given ob, fnn, fnrv and hH to answer the
     * page. SpeechRecognizer must be created and used on the main thread.
     */
    internal fun startSpeechToText(ob: Int, fnn: String, fnrv: String, hH: Handler) {
        // PIDO PERMISO DE AUDIO
        if (valida_permiso("AUDIO")){
            val sr = SpeechRecognizer.createSpeechRecognizer(contexto_fragmento)
            val mIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            mIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            mIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault()
            )
            val speechRecognizerInterface = ReconocimientoVozListener(ob, fnn, fnrv, hH)
            sr.setRecognitionListener(speechRecognizerInterface)
            sr.startListening(mIntent)
        } else {
            var mensajeerror = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            var stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    /**
     * Opens MapsFragment with the given position, zoom, tilt and title in place of page fragment
     * ob. No permission is checked first.
     */
    fun muestra_mapa(ob: Int, fnn: String, fnrv: String, lati: Double, longi: Double, zoom: Float, incli: Float, titulo: String, cris: String) {
        mueve_fragmento("hide", ob)
        val nfragmento = MapsFragment.newInstance(ob, fnn, fnrv, lati, longi, zoom, incli, titulo, cris)
        val fp: FragmentTransaction = manejador_Fragmentos?.beginTransaction()!!
        fp.replace(R.id.fragmentParaGadget, nfragmento)
        fp.addToBackStack(nfragmento::class.java.name)
        fp.commit()
    }

    /**
     * Opens QRFragment when CAMERA is granted, passing the remaining arguments through unchanged.
     * Without the permission, the request is started and the page receives a retry message.
     */
    fun pide_qr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, regex:Boolean, verificar:Boolean, tiempo:Boolean, fnn: String, fnrv: String, demora: Long, ciclico:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val qrf:QRFragment = QRFragment.newInstance(ob, fnn, fnrv, demora, ciclico, salvar, modulo, almacen, nombre, regex, verificar, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, qrf )
            p.addToBackStack(qrf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            mandapatras(ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    /**
     * Follows the same permission and fragment flow as pide_qr, but with MlFragment.
     */
    fun pide_mlkqr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, fnn: String, fnrv: String, ciclico: Boolean, milis: Long, maxi: Long, lineasocr: Int, esperaocr: Boolean, tiempo:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val mlf:MlFragment = MlFragment.newInstance(ob,  fnn, fnrv, salvar, modulo, almacen, nombre, ciclico, milis, maxi, lineasocr, esperaocr, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, mlf )
            p.addToBackStack(mlf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras(ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    /**
     * Follows the same flow. The variable is typed MlFragment while OCRFragment.newInstance
     * creates it, which compiles only because that result is an MlFragment.
     */
    fun pide_mlkocr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, fnn: String, fnrv: String, ciclico: Boolean, milis: Long, maxi: Long, lineasocr: Int, tiempo:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val mlf:MlFragment = OCRFragment.newInstance(ob,  fnn, fnrv, salvar, modulo, almacen, nombre, ciclico, milis, maxi, lineasocr, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, mlf )
            p.addToBackStack(mlf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    /**
     * Applies the same CAMERA gate, then opens CameraFragment in place of page fragment ob.
     */
    fun pon_camara(ob:Int, modulo: String, almacen: String, nombrefoto: String, fnn: String, fnrv: String, detcan: Boolean, camara:Int, ancho:Int, alto:Int) {
        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            var fragmentoCamara = CameraFragment.newInstance(ob, modulo, almacen, nombrefoto, fnn, fnrv, detcan, camara, ancho, alto)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, fragmentoCamara )
            p.addToBackStack(fragmentoCamara.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }



    }

    /**
     * Needs CAMERA and then RECORD_AUDIO, and each call requests at most one missing permission.
     * With both missing, the page sees the retry message twice, and only a third call opens
     * VideoFragment.
     */
    fun pon_video(ob:Int, modulo:String, almacen: String, nombrevideo: String, fnn: String, fnrv: String, detcan:Boolean, camara:Int, config:String) {
        if( valida_permiso("CAMERA") ){
            if( valida_permiso("AUDIO") ){
                // garantizamos que se muestre el fragmento
                mueve_fragmento("hide", ob )

                val fragmentoVideo = VideoFragment.newInstance(ob, modulo, almacen, nombrevideo, fnn, fnrv, detcan, camara, config)
                val p = this.manejador_Fragmentos!!.beginTransaction()
                p.replace(R.id.fragmentParaGadget, fragmentoVideo )
                p.addToBackStack(fragmentoVideo.javaClass.name)
                p.commit()
            } else {
                val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
                mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
                return
            }
        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }
    }

    /**
     * Hides page fragment ob and opens the webview fragment on url. The transaction is taken with
     * ?. and then used with !!, so a missing FragmentManager throws here.
     */
    fun muestra_webview(ob:Int, url: String, fnn: String, fnrv: String) {
        mueve_fragmento( "hide", ob)
        var nuevo = webview.newInstance(ob, fnn, fnrv, url)
        val p = this.manejador_Fragmentos?.beginTransaction()
        p!!.replace( R.id.fragmentParaGadget, nuevo)
        p.addToBackStack(nuevo.javaClass.name)
        p.commit()

    }

    /**
     * encima true adds the gallery on top of whatever fills the container and leaves page fragment
     * ob visible underneath. encima false hides that fragment and replaces the container's
     * content. With no FragmentManager, all ?. calls are skipped and nothing opens.
     */
    fun media_galeria(ob:Int, modu: String, alma: String, nombrefoto: String, fnn: String, fnrv: String, detcan: Boolean, filtro: String, copiadirecto: Boolean, encima: Boolean ) {

        engatget = true

        val nuevo = galeria.newInstance(ob, modu, alma, nombrefoto, fnn, fnrv, detcan, filtro, copiadirecto)
        val p = this.manejador_Fragmentos?.beginTransaction()

        if(encima) {
            p?.add( R.id.fragmentParaGadget, nuevo)
            p?.addToBackStack(nuevo.javaClass.name)
            p?.commit()
        } else {
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            p?.replace( R.id.fragmentParaGadget, nuevo)
            p?.addToBackStack(nuevo.javaClass.name)
            p?.commit()
        }
    }

    /**
     * Runs the request on a new thread. For GET, parametros is appended to url as given, so the
     * caller supplies the "?" itself, for example url ".../buscar" with "?q=1". For POST,
     * parametros is written as the body. The response is returned Base64 encoded with code 312;
     * any exception, including an HTTP error status, produces code 311.
     */
    fun sendWebRequest(objeto: Int, fnretorno:String, fnrvars:String, url: String, tipo: String, parametros:String, hH: Handler) {

        Thread( Runnable {
            kotlin.run {

                val codigoRespuesta: Int     // Codigo de respuesta del servidor

                var hayError=0
                var errormsg = ""


                try {
                    // Se crea una conexion con el objeto URL y obtenemos conexion y respuesta.
                    val u1 = if (tipo=="POST") {
                        URL(url)
                    } else {
                        URL(url + parametros)
                    }
                    val conn = u1.openConnection() as HttpURLConnection
                    // Se define el metodo por el cual se enviaran los datos
                    conn.requestMethod = tipo
                    // Se definen los tiempos máximos de espera
                    conn.connectTimeout = 3000
                    // Three seconds to connect and six to wait for each read.
                    conn.readTimeout = 6000

                    if (tipo=="POST") {
                        // en caso de ser POST se prepara el string post

                        conn.doOutput = true

                        val escritor = OutputStreamWriter(conn.outputStream)

                        // Se envian los parametros
                        escritor.write(parametros)
                        escritor.flush()
                    }



                    codigoRespuesta = conn.responseCode
                    Log.i("* * *", codigoRespuesta.toString())
                    // For a status of 400 or higher, conn.inputStream throws, which jumps to the
                    // catch and becomes a 311 reply.
                    BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                        // Se lee la respuesta
                        val resultado = StringBuffer()
                        var linea = reader.readLine()
                        while (linea != null) {
                            // readLine strips line endings, so a response "a\nb" comes back as
                            // "ab".
                            resultado.append(linea)
                            linea = reader.readLine()
                        }
                        reader.close()
                        Log.i("* * *", resultado.toString())
                        val mm2 = Message()
                        mm2.what = 312
                        val bundle = Bundle()
                        bundle.putInt("objeto", objeto)
                        // ahora lo que vamos a colocar en el objeto de texto
                        val respuestaJson = "{\"respuesta\":\"" + Base64.encodeToString(resultado.toString().toByteArray(), Base64.DEFAULT) + "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }"
                        bundle.putString("comando", respuestaJson)
                        bundle.putBoolean("permiso", false)
                        mm2.data = bundle
                        hH.sendMessage(mm2)

                    }



                }
                catch (e: Exception) {
                    hayError = 1
                    errormsg = e.message.toString()
                }

                if(hayError>0) {
                    val mm = Message()
                    mm.what = 311

                    val bundle = Bundle()

                    bundle.putInt("objeto", objeto)

                    val errorJson = "{\"error\":\"" + Base64.encodeToString(errormsg.toByteArray(), Base64.DEFAULT) + "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }"

                    bundle.putString("comando", errorJson)

                    bundle.putBoolean("permiso", false)

                    mm.data = bundle


                    hH.sendMessage(mm)
                }


            }
        }).start()
    }

    /**
     * With regex false, deletes one file, which must exist and resolve inside subdirectorio. With
     * regex true, deletes each direct entry of subdirectorio whose name contains a match for
     * archivo, descending into matching folders. The reply gives the count as "borrados" and an
     * error text that is empty on success.
     */
    fun eliminar_archivos(objeto: Int, fnretorno:String, fnrvars:String, modulo:String, almacen:String, subdirectorio: String, archivo: String, regex: Boolean) {
        var mensajeError = ""
        var chido = 0

        if(regex==false) {
            // borrado puntual
            val archivoBorrar = File(subdirectorio, archivo)
            // The containment check rejects names that climb out of the folder. Example: archivo
            // "../x.txt" resolves to the parent folder and is reported as not found.
            if(archivoBorrar.exists() && estaDentroDe(File(subdirectorio), archivoBorrar)) {
                try {
                    if (!archivoBorrar.delete()) {
                        mensajeError = Base64.encodeToString( ("ERROR AL INTENTAR ELIMINACION DE " + archivo ).toByteArray( ), Base64.DEFAULT)
                    } else {
                        chido++
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    mensajeError = Base64.encodeToString(ex.message.toString().toByteArray(), Base64.DEFAULT)
                }
            } else {
                mensajeError = Base64.encodeToString(("ARCHIVO (" + archivo + ") NO ENCONTRADO").toByteArray(), Base64.DEFAULT)
            }

        } else {
            // borrado por expresion regular
            val carpeta = File(subdirectorio)
            // A missing folder is reported by its modulo and almacen names, not by its path.
            if(carpeta.exists()) {
                val filenames = carpeta.listFiles()
                for (fnm in filenames) {
                    Log.d("RESPUESTA * * * FILE", fnm.name)
                    // contains uses find, so the pattern can match anywhere in the name: "jpg"
                    // also matches "a.jpg.bak", while "\.jpg$" matches only names ending in .jpg.
                    if(fnm.name.contains(Regex(archivo))) {
                        chido += deleteRecursive(fnm)
                    }
                }
                Log.d("RESPUESTA ", "BORRADOS: ${chido}")
            } else {
                mensajeError = Base64.encodeToString(("(" + modulo + "/" + almacen + ") NO ENCONTRADO").toByteArray(), Base64.DEFAULT)
            }
        }

        // The count is sent as a JSON string such as "3", and fnrvars is inserted raw.
        mandapatras(objeto, fnretorno, "{ \"error\": \"" + mensajeError + "\", \"borrados\": \"${chido}\", \"fnrvars\": " + fnrvars  + " }")

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The added trailing
     * separator keeps a sibling with a longer name out: base /d/a accepts /d/a/f but rejects
     * /d/ab/f. An IOException while resolving counts as outside.
     */
    private fun estaDentroDe(base: File, archivo: File): Boolean {
        return try {
            val raiz = base.canonicalPath
            val prefijo = if (raiz.endsWith(File.separator)) raiz else raiz + File.separator
            archivo.canonicalPath.startsWith(prefijo)
        } catch (ex: IOException) {
            false
        }
    }

    /**
     * Deletes the children before the folder itself, because a folder must be empty before it can
     * be deleted. The result counts the entries visited, whatever each delete call returned.
     * Example: a folder holding two files gives 3.
     */
    fun deleteRecursive(fileOrDirectory: File): Int {
        var chido = 0
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) {
                chido += deleteRecursive(child)
            }

        fileOrDirectory.delete()
        ++chido
        return chido
    }

    /**
     * Shows page fragment ob, hides the other one, and gives that page's WebView the focus.
     */
    fun focusea(ob:Int) {
        // muestra fragmento y focus
        mueve_fragmento("show", ob )
        objetoparajs[ob].wb.requestFocus()
    }

    /**
     * Calls the page function named fnn with tx parsed as JSON, by loading a javascript: URL into
     * WebView slot ob. tx is placed inside a single-quoted JavaScript string, so JavaScript's
     * string rules apply to its characters before JSON.parse sees them. WebView calls must happen
     * on the main thread.
     */
    fun mandapatras(ob:Int, fnn: String, tx:String) {
        Log.i("MANDAPATRAS", "OBJ: ${ob} FUNCION: ${fnn} TX: ${tx}")
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + """var data = JSON.parse('$tx'); $fnn(data); """)
    }

    /**
     * Shows mnj through cmdzAndroid.Snackbar in the page. mnj sits inside single quotes in the
     * script.
     */
    fun mandamensaje(ob: Int, mnj: String) {
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + "cmdzAndroid.Snackbar('$mnj'); ")
    }

    /**
     * Reloads the page in slot ob through JavaScript, after giving it focus.
     */
    fun reload(ob:Int) {
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + "location.reload(); ")
    }

    /**
     * "hide" hides page fragment nf. "show" shows it and hides the other one. Any other que or nf
     * commits an empty transaction, and a null FragmentManager makes the final !! throw. fr0 and
     * fr1 must already be assigned.
     */
    fun mueve_fragmento(que:String, nf: Int) {
        val p = this.manejador_Fragmentos?.beginTransaction()
        if(que=="hide") {
            if(nf==1) {
                p!!.hide(this.fr1)
            }
            if(nf==0) {
                p!!.hide(this.fr0)
            }
        }
        if(que=="show") {
            if (nf == 1) {
                p!!.show(this.fr1)
                p.hide(this.fr0)
            }
            if(nf==0) {
                p!!.show(this.fr0)
                p.hide(this.fr1)
            }
        }
        p!!.commit()
    }

    /**
     * Requires CAMERA and then RECORD_AUDIO, the same way pon_video does, before opening
     * AudioFragment.
     */
    fun pon_audio(ob: Int,modulo:String, almacen:String,nombreaudio:String,fnn:String, fnrv: String){
        if ( valida_permiso("CAMERA")) {
            if ( valida_permiso("AUDIO")) {
                mueve_fragmento("hide",ob)
                val fragmentoAudio = AudioFragment.newInstance(ob,modulo,almacen,nombreaudio,fnn,fnrv)

                val transaction = manejador_Fragmentos?.beginTransaction()
                transaction!!.replace(R.id.fragmentParaGadget, fragmentoAudio)
                transaction.addToBackStack(fragmentoAudio.javaClass.name)
                transaction.commit()
            }else {
                val miBase64 = Base64.encodeToString("FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray(), Base64.DEFAULT)

                mandapatras(ob, fnn, "{ \"error\": \"" + miBase64 + "\" }")
            }

        } else {
            val miBase64 = Base64.encodeToString("FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray(), Base64.DEFAULT)

            mandapatras(ob, fnn, "{ \"error\": \"" + miBase64 + "\" }")
        }
    }

    /**
     * Must run before any method that opens a fragment or calls mueve_fragmento.
     */
    fun setea(mf: FragmentManager) {
        manejador_Fragmentos = mf
    }

    /**
     * Binds JsObject slot ob to the Context, WebView, manejadorComandos and base directory, stores
     * the Context and app version, and returns that JsObject. Each call also creates a new
     * TextToSpeech engine, which replaces textToSpeech.
     */
    fun inicia(cc:Context,wv:WebView,dirb: String,ob: Int,vApp: Long): JsObject {
        objetoparajs[ob].setea(cc,wv,manejadorComandos,dirb,ob)
        contexto_fragmento = cc

        versionApp = vApp

            // Initialisation reports back later through this listener. Until it succeeds,
            // hayhablador keeps its earlier value.
            textToSpeech = TextToSpeech(contexto_fragmento, TextToSpeech.OnInitListener {
                if (it == TextToSpeech.SUCCESS) {
                    Log.d("RESPUESTA", "TextToSpeech Initialization Success")
                    hayhablador=true
                } else {
                    Log.d("RESPUESTA", "TextToSpeech Initialization Failed")
                }
            })


        return objetoparajs[ob]

    }

    /**
     * When direccion is empty, paired devices are searched by name and the address of the last
     * match is used. The text is then sent byte by byte over a Bluetooth socket, and the reply has
     * an empty error on success.
     */
    fun imprimir_x_bt(obj: Int, uuid: String, direccion:String, nombreImpresora: String, fnretorno: String, fnrvars:String, texto: String) {
        var dirServ = direccion

        if (direccion=="") {
            var btAdapter = AdaptadorBluetooth(uuid,"").getBTAdapter()
            if (btAdapter != null) {
                var pairedDevices: Set<BluetoothDevice>? = btAdapter.bondedDevices
                if (pairedDevices != null) {
                    for (blueDevice in pairedDevices) {
                        if (blueDevice.name == nombreImpresora) dirServ = blueDevice.address
                    }
                }
            }
        }


        var btAdapterMain = AdaptadorBluetooth(uuid,dirServ)

        val btAdapter = btAdapterMain.getBTAdapter()
        if (btAdapter==null) {
            val txdescripcion = "BLUETOOTH DESACTIVADO"
            var miBase64 = Base64.encodeToString(txdescripcion.toByteArray(),Base64.DEFAULT)
            mandapatras(obj, fnretorno,"{ \"error\": \"$miBase64\", \"fnrvars\": $fnrvars }")
            return
        }

        val btDevice = btAdapterMain.getDevice(btAdapter)


        if (btDevice == null) {
            val txdescripcion = "NO HAY DISPOSITIVO O BT ESTA DESACTIVADO"
            var miBase64 = Base64.encodeToString(txdescripcion.toByteArray(),Base64.DEFAULT)
            mandapatras(obj, fnretorno,"{ \"error\": \"$miBase64\", \"fnrvars\": $fnrvars  }")
            return
        }
        var codigosAscii = ""
        var separador = ""
        for (caracter in texto) {
            // Keeps only the low 8 bits of each UTF-16 code unit. Example: "A" (65) stays 65; "ñ"
            // (241) becomes -15, which is sent as byte 0xF1; "€" (8364) keeps only its low byte,
            // 0xAC.
            val asciiCode: Byte = caracter.code.toByte() // Convertir el carácter a su código ASCII
            codigosAscii += separador + asciiCode
            separador = ","
        }

        // Joining with commas and splitting again gives one decimal string per character, which
        // the next step turns back into the same bytes. Example: "AB" becomes "65,66" and then
        // bytes 65 and 66.
        val partes: List<String> = codigosAscii.split(",")
        try {

            val micaracteres = ByteArray(partes.size) { partes[it].trim().toByte() }


                btAdapterMain.sendData(micaracteres,  btAdapterMain.getSocket(btDevice)!!)



            mandapatras(obj, fnretorno,"{ \"error\": \"\", \"dato\": \"\", \"fnrvars\": $fnrvars }")
        } catch (e: IOException) {
                // This error is plain text built from the exception, not Base64 like the other
                // error replies.
                mandapatras(obj, fnretorno,"{ \"error\": \"VERIFICAR DISPOSITIVO (" + e + ".message)\", \"fnrvars\": $fnrvars }")
        }

        return
    }

    /**
     * The path joins subdirectorio, the name and the extension with no separator, so subdirectorio
     * must end with one: "/d/" + "foto" + ".jpg". An existing file is uploaded by upload on a new
     * thread. A missing file or a failed upload posts code 42 with a Base64 error.
     */
    fun sincroniza_imagen(obnum: Int, ret:String,subdirectorio: String,nombrearch: String, extension: String, retorno: String, fnrvars: String, hH: Handler, script: String ) {
        var selectedPath  = subdirectorio + nombrearch + "." + extension
        val file = File(selectedPath)

        if (file.exists()) {
            val lastModifiedMillis = file.lastModified()
            // hh is the 12-hour clock and the pattern has no AM/PM field, so 03:30:00 can stand
            // for a morning or an afternoon time.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
            val fechaModificacion = dateFormat.format(lastModifiedMillis)

            val hilo: Thread = Thread {
                try {
                    upload(obnum, selectedPath, retorno,fnrvars,hH,script,nombrearch,extension,fechaModificacion)
                } catch (ex: Exception) {
                    val elmensaje = "(${ex.message})".replace("\"","")

                    var setea: Message = Message()
                    setea.what = 42
                    var lp: Bundle = Bundle()
                    lp.putInt("objeto",obnum)
                    var miBase64 = Base64.encodeToString("ERROR ENVIANDO [${nombrearch}]... $elmensaje".toByteArray(),Base64.DEFAULT)
                    lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}.$extension\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
                    lp.putBoolean("permiso",false)

                    setea.data = lp
                    hH.sendMessage(setea)

                }
            }
            hilo.start()
        } else {
            var setea: Message = Message()
            setea.what = 42
            var lp: Bundle = Bundle()
            lp.putInt("objeto",obnum)
            var miBase64 = Base64.encodeToString("ARCHIVO NO EXISTE".toByteArray(),Base64.DEFAULT)
            lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}.$extension\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
            lp.putBoolean("permiso",false)

            setea.data = lp
            hH.sendMessage(setea)
        }


    }

    /**
     * Sends the file as a multipart part named "uploadedfile" to script, posting "Preparando"
     * progress through mensajeconteo as it goes, and then posts code 41. The response body is not
     * read and the status is only logged, so code 41 follows whatever the server answered,
     * provided nothing threw.
     */
    @Throws(Exception::class)
    fun upload(obnum: Int,selectedPath:String,ret: String,fnrvars: String,handler: Handler,script: String,narch: String,extarch:String,fecharch: String) {

        val file = File(selectedPath)
        val totalconteo = file.length()

        val archivodoyob = (narch+"."+extarch)

        val archivoEntrada = FileInputStream(file)

        val urlarchivo = URL(script)

        val conexion = urlarchivo.openConnection() as HttpURLConnection

        conexion.doInput = true
        conexion.doOutput = true
        conexion.useCaches = false

        conexion.requestMethod = "POST"

        conexion.setRequestProperty("Connection", "Keep-Alive")
        // The boundary written in the body must match this header exactly.
        conexion.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")


        val salida = DataOutputStream(conexion.outputStream)

        var bytesRead = 0

        salida.writeBytes("--*****\r\n")
        // The part's filename is the full local path, not just the file name.
        salida.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + selectedPath + "\"\r\n")
        salida.writeBytes("\r\n")


        val maxBufferSize = 1024 * 1024
        // For a local file, available() gives the bytes left, and a zero-length read returns 0, so
        // the loop below ends once available() reaches 0.
        var bufferSize = Math.min(archivoEntrada.available(), maxBufferSize)
        val buffer = ByteArray(bufferSize)

        var respuesta = archivoEntrada.read(buffer, 0, bufferSize)
        bytesRead += respuesta
        while (respuesta > 0) {
            salida.write(buffer, 0, bufferSize)

            bufferSize = Math.min(archivoEntrada.available(), maxBufferSize)
            respuesta = archivoEntrada.read(buffer, 0, bufferSize)
            bytesRead += respuesta

            // Example: a 2,621,440-byte file read in 1 MiB chunks reports 80% after the second
            // read and 100% after the third.
            var porc_2 : Int = (100L * bytesRead / totalconteo).toInt()


            mensajeconteo(obnum,"Preparando ${bytesRead} de ${totalconteo} ($porc_2%) de $archivodoyob)",handler)

        }
        salida.writeBytes("\r\n")

        salida.writeBytes("--*****--\r\n")


        // Asking for the response code makes the request complete before the streams are closed
        // below.
        Log.d("RESPUESTA ", "${conexion.responseCode} | ${conexion.responseMessage}")

        archivoEntrada.close()
        salida.flush()
        salida.close()

        mensajeconteo(obnum,"Enviados ${bytesRead} Bytes de ${totalconteo} (100%) de $archivodoyob)",handler)

        var setea: Message = Message()
        setea.what = 41
        var lp: Bundle = Bundle()
        lp.putInt("objeto",obnum)
        lp.putString("comando","{ \"variable\":\"\", \"variable2\":\"${narch}\", \"fnretorno\":\"$ret\", \"imagen\":\"${narch}.${extarch}\", \"fechahora\":\"$fecharch\", \"fnrvars\":$fnrvars }")
        lp.putBoolean("permiso",false)

        setea.data = lp
        handler.sendMessage(setea)


    }


    /**
     * The path is subdirectorio plus nombrearch with no separator added. upload_2 runs on a new
     * thread and posts 541 on success. Any exception there, including an authorisation failure,
     * becomes code 542 with a Base64 message.
     */
    fun sincroniza_subeconpar(obnum: Int,ret: String, subdirectorio: String,nombrearch: String, retorno: String, fnrvars: String, script: String, parametros: String, hH: Handler, elbearer: String ) {
        var selectedPath  = subdirectorio + nombrearch
        var fechaModificacion = ""
        val file = File(selectedPath)

        if (file.exists()) {
            val lastModifiedMillis = file.lastModified()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
            fechaModificacion = dateFormat.format(lastModifiedMillis)
        }

        val hilo: Thread = Thread {
            try {
                upload_2(obnum, selectedPath, retorno,fnrvars,hH,script,nombrearch,parametros,fechaModificacion,elbearer)
            } catch (ex: Exception) {
                val elmensaje = "(${ex.message})".replace("\"","")

                var setea: Message = Message()
                setea.what = 542
                var lp: Bundle = Bundle()
                lp.putInt("objeto",obnum)
                var miBase64 = Base64.encodeToString("ERROR ENVIANDO [${nombrearch}]... $elmensaje".toByteArray(),Base64.DEFAULT)
                lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
                lp.putBoolean("permiso",false)

                setea.data = lp
                hH.sendMessage(setea)

            }
        }

        hilo.start()


    }



    /**
     * Sends a "data" part holding the token, parametros and a SHA-256 check as JSON, followed by a
     * file part. When the response body is not empty, it posts code 541 with that body in Base64.
     * parametros is placed inside a JSON string unescaped.
     */
    @Throws(Exception::class)
    fun upload_subeconpar(obnum:Int,selectedPath:String,ret: String,fnrvars:String,handler: Handler,script:String,narch:String,parametros:String,fecharch:String) {


        val token = (encriptar().aid_encriptado(contexto_fragmento))
        // The check text covers the token, the file name and parametros, wrapped in fixed text on
        // both ends.
        val textoChequeo = "SECRET_PREFIX|" + token + "|" + narch + "|" + parametros  + "|SECRET_SUFFIX"
        val elchequeo = encriptar().sha256(textoChequeo)

        val Json_ar_parametros = "{ \"tkn\":\"" + token + "\", \"parametros\": \"" + parametros+"\", \"chequeo\":\"" + elchequeo + "\" }"



        val file    = File(selectedPath)

        val totalconteo = file.length()

        val archivoEntrada   = FileInputStream(file)

        val urlarchivo = URL(script)

        val conexion   = urlarchivo.openConnection() as HttpURLConnection

        conexion.    doInput = true
        conexion.    doOutput = true
        conexion.    useCaches = false

        conexion.    requestMethod = "POST"

        conexion.setRequestProperty("Connection", "Keep-Alive")
        conexion.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")


        val salida     = DataOutputStream(conexion.outputStream)

        var bytesRead   = 0

        salida.writeBytes("--*****\r\n")
        salida.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n")
        salida.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
        salida.writeBytes("\r\n")
        salida.writeBytes("$Json_ar_parametros\r\n")

        salida.flush()


        salida.writeBytes("--*****\r\n")
        salida.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + selectedPath + "\"\r\n")
        salida.writeBytes("\r\n")



        val maxBufferSize = 1024 * 1024
        var bufferSize = Math.min(archivoEntrada.available(), maxBufferSize)
        val buffer = ByteArray(bufferSize)

        var respuesta = archivoEntrada.read(buffer, 0, bufferSize)
        bytesRead += respuesta
        while (respuesta > 0) {
            salida.write(buffer, 0, bufferSize)

            bufferSize = Math.min(archivoEntrada.available(), maxBufferSize)
            respuesta = archivoEntrada.read(buffer, 0, bufferSize)
            bytesRead += respuesta

            var porc_2 = 100 * (bytesRead / totalconteo)

        }
        archivoEntrada.close()



        salida.writeBytes("\r\n")

        salida.writeBytes("--*****--\r\n")

        salida.flush()
        salida.close()


        Log.d("RESPUESTA AJAX-2 ", "${conexion.responseCode} | ${conexion.responseMessage}")


        val entrada = DataInputStream(conexion.inputStream);
        BufferedReader(InputStreamReader(entrada)).use { respuesta ->
            val response = StringBuffer()

            var inputLine = respuesta.readLine()
            while (inputLine != null) {
                response.append(inputLine)
                inputLine = respuesta.readLine()
            }
            respuesta.close()

            // print result
            Log.i("RESPUESTA AJAX-2", "|"+ response + "|")

            // compareTo("") returns the string's length, so this test is true for any non-empty
            // body.
            if (response.toString().compareTo("") > 0) {

                mensajeconteo(obnum,"Enviados ${bytesRead} Bytes de ${totalconteo} (100%) de $narch)",handler)

                val miBase64 = Base64.encodeToString(response.toString().toByteArray(),Base64.DEFAULT)

                // este es cuando ya esta en la nube
                var setea: Message = Message()
                setea.what = 541
                var lp: Bundle = Bundle()
                lp.putInt("objeto",obnum)
                lp.putString("comando","{ \"mensaje\":\"${miBase64}\", \"fnretorno\":\"$ret\", \"imagen\":\"${narch}\", \"fechahora\":\"$fecharch\", \"fnrvars\":$fnrvars }")
                lp.putBoolean("permiso",false)

                setea.data = lp
                handler.sendMessage(setea)


            }
        }


    }

    /**
     * Sends a multipart POST with a bearer token and the X-App headers. The "data" part carries
     * parametros as UTF-8 text. When narch is not blank and the file exists, an "uploadedfile"
     * part named after narch follows. A non-empty response body is posted Base64 encoded with code
     * 541.
     */
    @Throws(Exception::class)
    fun upload_2(obnum:Int,  selectedPath: String,ret:String,fnrvars:String,HA: Handler, script:String,
                     narch: String,parametros: String,fecharch: String,bearer:String) {
        // El token no se escribe en el log
        Log.d("RESPUESTA AJAX-2 ", "AUTORIZATION BEARER: ****")
        val DatTkn = encriptar().aid_encriptado(contexto_fragmento)
        val DatVersion=versionApp.toString()
        // Here the check is computed over parametros as given, not over its Base64 form as in
        // upload_doyob: "|T|" + parametros + "|T|".
        val DatChequea=encriptar().sha256("|" + DatTkn +"|"+parametros+ "|"+ DatTkn+ "|")

        // conArchivo is false for a blank narch or a missing file, which selects the text-only
        // branch below.
        val selectedFile = if(narch.isNotBlank()) File(selectedPath) else null
        // true cuando hay un archivo existente que enviar
        val conArchivo = selectedFile?.exists()==true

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
                if(conArchivo){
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
                val maxBufferSize = 1 * 1024 * 1024
                var bytesleidos :Int
                var filesize = 0L
                if(!conArchivo){
                    Log.d("RESPUESTA AJAX-2 ", "SIN ARCH")
                    outputStream.writeBytes("--$boundary\r\n")
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n")
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n")
                    outputStream.writeBytes("\r\n")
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
                    // Progress is posted after each chunk. The loop stops once available() is 0,
                    // because that requests a zero-length read, which returns 0.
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

            val isrescode = connection.responseCode
            Log.d("RESPUESTA AJAX-2", "$isrescode | ${connection.responseMessage}")

            // A 401 or 403 is only logged here. Reading connection.inputStream next throws for
            // those codes, so the caller reports them as code 542.
            if (isrescode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                isrescode == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.e("SEGURIDAD", "Autenticación/Autorización fallida. Código: $isrescode")
            }

            val inputStream = DataInputStream(connection.inputStream)
            BufferedReader(InputStreamReader(inputStream)).use { br ->
                val sb = StringBuffer()
                var linea = br.readLine()
                while (linea != null) {
                    sb.append(linea)
                    linea = br.readLine()
                }
                Log.i("RESPUESTA AJAX-2", "|$sb|")
                if (sb.toString().isNotEmpty()) {
                    if(conArchivo) {
                        mensajeconteo(obnum,
                            "Enviados $bytesRead Bytes de $filesize (100%) de $narch)",HA)
                    }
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
            fileInputStream?.close()
        }
    }
    /**
     * Creates subdir with mkdir when it is missing; mkdir makes only the last folder, so its
     * parent must already exist. The containment check and the download run on a new thread.
     * download posts the success message, while any failure here is posted as code 101 with a
     * Base64 error, the name and the extension.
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
        var hayError=0
        val t = Thread {
            try {
                // Rejects a name or extension that leads outside subdir, such as nombrearch
                // "../x", before anything is downloaded.
                if (!dentroDe(path3, ruta)) {
                    throw IllegalArgumentException("Ruta fuera del directorio: $nombrearch.$extension")
                }
                download(obnum,dirbase,path5,retorno,fnrvars,hH,url,nombrearch,extension)
            } catch (e: Exception) {
                errorsalida = e.message.toString()
                errorsalida=Base64.encodeToString(errorsalida.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                hayError=1
            }
            // hayError and errorsalida are written and read only inside this thread.
            if(hayError>0){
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

    /**
     * Streams url into selectedPath in 1 KiB reads and posts code 101 with an empty error when
     * done. The output file is created or truncated before the connection opens. An HTTP error
     * status makes inputStream throw, and baja_archivo reports that.
     */
    @Throws(Exception::class)
    fun download(obnum:Int,dirbase:String,selectedPath: String,ret: String,fnrvars: String,HA:Handler, url: String,narch: String,extarch: String){
        // The last URL segment appears only in progress texts; the file is saved under
        // selectedPath.
        val fileName:String = url.split("/").last()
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
        var contadorLecturas=0
        while (bytesRead > 0) {
            // Example: with full 1024-byte reads, the first progress text shows 1024 bytes and the
            // next comes 257 reads later, at 264,192 bytes.
            if(contadorLecturas==0) {
                mensajeconteo(obnum, "Leyendo $totalBytesLeidos Bytes de $fileName",HA)
            }
            fileoutstream.write(buffer, 0, bytesRead)
            bytesRead = inputStream.read(buffer)
            if (bytesRead > 0) totalBytesLeidos += bytesRead
            contadorLecturas++
            if(contadorLecturas>256) contadorLecturas=0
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
        // Queues a download with the system DownloadManager straight into
        // rutaDirectorio/nombreArchivo, records "Iniciando..." for its id, and starts polling its
        // progress. The returned id keys estadosDescargas and can be checked later with
        // verificarDescargaAntigua.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val archivo = File(rutaDirectorio, nombreArchivo)
        // File(rutaDirectorio, ".") resolves to the folder itself, so the check rejects names such
        // as "../x". The IllegalArgumentException goes to the caller.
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
            // Metered networks are allowed, so mobile data can be used.
            setAllowedOverMetered(true)
        }

        val downloadId = downloadManager.enqueue(request)
        actualizarEstadoDescarga(downloadId, InfoDescarga("Iniciando...", 0))
        monitorearProgresoDM(downloadManager, downloadId)

        return downloadId
    }

    /**
     * Applies the same containment rule as estaDentroDe, but an IOException from canonicalPath
     * propagates to the caller instead of counting as outside.
     */
    private fun dentroDe(base: File, archivo: File): Boolean {
        val dirCanonico = base.canonicalPath
        val prefijo = if (dirCanonico.endsWith(File.separator)) dirCanonico else dirCanonico + File.separator
        return archivo.canonicalPath.startsWith(prefijo)
    }

    /**
     * Polls DownloadManager every 1.5 seconds on viewModelScope until the download succeeds, fails
     * or disappears, writing each reading into estadosDescargas. Paused, pending and running
     * states keep the loop going. Clearing the view model cancels the loop at its delay.
     */
    private fun monitorearProgresoDM(downloadManager: DownloadManager, downloadId: Long) {
        viewModelScope.launch() {
        var terminado = false

            while (!terminado) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor: Cursor? = downloadManager.query(query)

                if (cursor?.moveToFirst() == true) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val bytesDescargados = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotales = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                    // Example: 3,000,000 of 12,000,000 bytes gives 25. Multiplying by 100L first
                    // keeps the product from overflowing Int, and the integer division rounds
                    // down.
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
                        // A failure stops polling and shows DownloadManager's reason code with
                        // progress 0.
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
                        // A running download whose total size is not yet known shows
                        // "Iniciando..." at 0.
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

                // The cursor is closed on every pass, before waiting.
                cursor?.close()

                if (!terminado) {
                    delay(1500) // Actualizar cada 1.5 segundos
                }
            }
        }
    }

    /**
     * Copies the map, sets the entry and assigns the copy. StateFlow ignores a value equal to the
     * current one, so changing the same map in place and assigning it back would not notify
     * collectors.
     */
    internal fun actualizarEstadoDescarga(downloadId: Long, info: InfoDescarga) {
        val estadosActuales = _estadosDescargas.value.toMutableMap()
        estadosActuales[downloadId] = info
        _estadosDescargas.value = estadosActuales
    }

    // Verificar si una descarga ya fue completada (1 = completada, 0 = no)
    fun verificarDescargaAntigua(context: Context, downloadId: Long): Int {
        // Returns 1 only for STATUS_SUCCESSFUL. An unknown id, a running download and a failed one
        // all give 0.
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

    /**
     * Computes the token, version and check string here and passes them to AjaxWorker with the
     * request data, so the worker can run without this view model. The UNMETERED constraint holds
     * the work until an unmetered network is available. The returned request id can be queried
     * with obtenerEstadoNumericoPorId.
     */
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

        // The check is stored under "KEY_CHECQUEO", the exact key AjaxWorker must read.
        // enviarAjaxDoyobConWorkManager uses "KEY_CHEQUEO" for its own worker.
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

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED) // WiFi
            .build()

        val ajaxWorkRequest = OneTimeWorkRequest.Builder(AjaxWorker::class.java)
            .setInputData(workData)
            .setConstraints(constraints)
            .build()

        val workManager = WorkManager.getInstance(context)
        // The unique name includes the current time in milliseconds, so calls normally get
        // distinct names. If two calls share a millisecond while the first is still pending, KEEP
        // drops the second.
        workManager.enqueueUniqueWork(
            "ajax_unique_${System.currentTimeMillis()}",
            ExistingWorkPolicy.KEEP,
            ajaxWorkRequest
        )
        return ajaxWorkRequest.id
    }

    /**
     * Prepares the headers for AjaxDoyobWorker the way upload_doyob does: parametros is Base64
     * encoded before the check is computed, while the worker receives parametros unencoded. The
     * work needs any connected network. If the worker asks for a retry, WorkManager waits with
     * exponential backoff starting at 15 seconds. A plain enqueue means repeated calls each run.
     */
    fun enviarAjaxDoyobConWorkManager(
        context: Context, obnum:Int,
        selectedPath: String,
        ret: String,
        fnrvars: String,
        ip: String,
        modulo: String,
        rutaScript: String,
        narch: String,
        parametros: String,
        fecharch: String
    ): UUID {
        val tokenApp = encriptar().aid_encriptado(context)
        val parametros64 =   Base64.encodeToString(parametros.toByteArray(Charsets.UTF_8),Base64.NO_WRAP)
        val tkncabecera = "|"+tokenApp+"|"+parametros64+"|"+tokenApp+"|"
        val shachequeo = encriptar().sha256(tkncabecera)

        val appVersion = versionApp.toString()

        // Crear un mapa con los datos que deseas pasar como Data
        val data: Data = Data.Builder()
            .putInt("KEY_OBNUM", obnum)
            .putString("KEY_SELECTED_PATH", selectedPath)
            .putString("KEY_RET", ret)
            .putString("KEY_FNRVARS", fnrvars)
            .putString("KEY_IP", ip)
            .putString("KEY_MODULO", modulo)
            .putString("KEY_RUTA_SCRIPT", rutaScript)
            .putString("KEY_NARCH", narch)
            .putString("KEY_PARAMETROS", parametros)
            .putString("KEY_FECHARCH", fecharch)
            .putString("KEY_APP_VERSION", appVersion)
            .putString("KEY_TKN", tokenApp)
            .putString("KEY_CHEQUEO", shachequeo)
            .build()

        // Restricción para que el Worker se ejecute solo si hay una conexión a Internet
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Crea una instancia de OneTimeWorkRequest con la clase AjaxDoyobWorker como el Worker a ejecutar
        val ajaxdoyobWorkRequest = OneTimeWorkRequestBuilder<AjaxDoyobWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS
            ) // Configura la política de reintentos
            .build()

        // Enqueue de la solicitud de trabajo en WorkManager
        WorkManager.getInstance(context).enqueue(ajaxdoyobWorkRequest)

        return ajaxdoyobWorkRequest.id
    }



    /**
     * Blocks the calling thread on the future until WorkManager answers, so it belongs off the
     * main thread. The result is the WorkInfo.State ordinal: 0 ENQUEUED, 1 RUNNING, 2 SUCCEEDED, 3
     * FAILED, 4 BLOCKED, 5 CANCELLED. -1 means no work has that id, and -2 means the lookup threw.
     */
    fun obtenerEstadoNumericoPorId(context: Context, workId: UUID): Int {
        val workManager = WorkManager.getInstance(context)
        val workInfoFuture = workManager.getWorkInfoById(workId)

        return try {
            val workInfo = workInfoFuture.get() // Espera hasta que el resultado esté disponible
            workInfo?.state?.ordinal ?: -1 // Devuelve el ordinal del estado o -1 si workInfo es null
        } catch (e: Exception) {
            -2 // En caso de error, devuelve -2
        }
    }



    /**
     * Queues DescargarArchivoWorker with the URL, target folder, file name and bearer token, to
     * run on any connected network. The unique name uses the current milliseconds, as in
     * enviarAjaxConWorkManager.
     */
    fun descargarArchivoConWorkManager(
        context: Context,
        url: String,
        rutaDirectorio: String,
        nombreArchivo: String,
        bearer: String
    ): UUID {
        // Datos de entrada para el Worker
        val data = Data.Builder()
            .putString("KEY_URL", url)
            .putString("KEY_RUTA_DIRECTORIO", rutaDirectorio)
            .putString("KEY_NOMBRE_ARCHIVO", nombreArchivo)
            .putString("KEY_BEARER_TOKEN", bearer)
            .build()

        // Configurar el WorkRequest y ejecutarlo
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val descargaWorkRequest = OneTimeWorkRequestBuilder<DescargarArchivoWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "descarga_unique_" + System.currentTimeMillis(),
            ExistingWorkPolicy.KEEP,
            descargaWorkRequest
        )
        return descargaWorkRequest.id
    }



    /**
     * mensaje is placed raw inside a JSON string, so it must not contain quotes or backslashes.
     */
    fun mensajeconteo(ob:Int, mensaje:String, hh: Handler){
        var ventanamensajes = Message()
        // Code 999 carries only a progress text for slot ob, with no callback name.
        ventanamensajes.what = 999
        val b = Bundle()
        b.putInt("objeto", ob)
        b.putString("comando", "{ \"mensaje\" : \"${mensaje}\" }")
        b.putBoolean("permiso", false)
        ventanamensajes.data = b
        hh.sendMessage(ventanamensajes)

    }
    /**
     * Runs img2pos on a new thread. An exception there becomes code 201 with the Base64 error, the
     * output path and the callback name; img2pos uses the same code for its own replies.
     */
    fun imagen_a_pos(objeto: Int, dirbase: String, fnretorno:String, fnrvars:String,  hH: Handler, file:String, salida:String, arreglo:String, contraste:Boolean, negativo:Boolean,
                     voltear_h:Boolean, voltear_v:Boolean, escala_x:Int, escala_y:Int) {
        var thread: Thread
        thread = Thread {
            var hayError = 0
            var errorB64 = ""
            try {
                img2pos(objeto, dirbase, fnretorno, fnrvars, hH, file, salida, arreglo, contraste, negativo, voltear_h, voltear_v, escala_x, escala_y)
            } catch (exe: Exception) {
                errorB64 = Base64.encodeToString(exe.message.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT) // Convierte el mensaje en base64
                hayError = 1
            }
            if (hayError > 0) {
                var comandito = "{ \"error\":\"${errorB64}\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
                var comando = Message()
                comando.what = 201
                val b = Bundle()
                b.putString("dirbase", dirbase)
                b.putInt("objeto", objeto)
                b.putString("comando", comandito)
                b.putBoolean("permiso", false)
                comando.data = b
                hH.sendMessage(comando)
            }
        }
        thread.start()
    }

    /**
     * Writes salida as JavaScript of the form var arreglo = [ 'row', ... ];, with one string per
     * pixel row of the scaled image and each character either "*" or " ". The image is scaled to
     * escala_x by escala_y and walked right-to-left when voltear_h is set and bottom-to-top when
     * voltear_v is set. Code 201 reports success or a missing source image.
     */
    private fun img2pos(objeto: Int, dirbase: String, fnretorno:String, fnrvars:String,  h: Handler,
                        file:String, salida:String, arreglo:String, contraste:Boolean, negativo:Boolean, voltear_h:Boolean, voltear_v:Boolean, escala_x:Int, escala_y:Int

    ){
        var f= File(file)
        if(f.exists()) {
            val s = FileOutputStream(salida)
            var sal = "var " + arreglo + " = [ "

            val bmp = BitmapFactory.decodeFile(file)
            val wd = bmp.width
            val hg = bmp.height
            // filter false gives nearest-neighbour scaling, so each output pixel copies one source
            // pixel instead of blending neighbours. No copy is made when the size already matches.
            val scaled = if(hg != escala_y || wd != escala_x) Bitmap.createScaledBitmap(bmp, escala_x, escala_y, false) else bmp
            // Solo se libera el original cuando se creó una copia escalada
            if (scaled !== bmp) bmp.recycle()


            var WIDTH = scaled.width
            var HEIGHT = scaled.height

            var start =0
            var inc = 1
            var startY = 0
            var incY = 1

            // With voltear_h, x runs from WIDTH-1 down to 0 and stops at -1, so rows come out
            // mirrored. Example: width 4 visits x = 3, 2, 1, 0.
            var endX = WIDTH
            if(voltear_h){
                start = WIDTH -1
                inc= -1
                endX = -1;
            }

            var endY = HEIGHT
            if(voltear_v){
                startY = HEIGHT -1
                incY= -1
                endY = -1;
            }



            var x: Int = 0
            var y: Int = 0
            var pixel: Int = 0
            var red: Int = 0
            var blue: Int = 0
            var green: Int = 0
            var abrev: String = ""
            var separador: String = ""

            var luma: Int = 0
            var caracter: String = " "


            y = startY

            while(y!=endY){
                sal+= separador+"'"
                x=start
                while(x!=endX ){
                    pixel = scaled.getPixel(x, y)
                    red = Color.red(pixel)
                    blue = Color.blue(pixel)
                    green = Color.green(pixel)
                    // Weights the channels 0.299, 0.587 and 0.114. Example: pure red (255,0,0)
                    // gives 76, and black gives 0.
                    luma = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                    // A channel counts as dominant only when it is strictly greater than both
                    // others. Ties, such as grey (128,128,128), give no dominant channel.
                    if (green > red && green > blue) abrev = "G"
                    else if (red > green && red > blue) abrev = "R"
                    else abrev = ""

                    if (blue > red && blue > green) abrev = "B"

                    // tamanio runs from 1 for black up to 9 for luma 240 and above. Example: luma
                    // 100 gives 100/30 + 1 = 4, so without contraste a star appears only where x
                    // and y are both multiples of 4, and darker areas get denser stars.
                    var tamanio = luma / 30 + 1

                    if (!contraste) {
                        if (x % tamanio == 0 && y % tamanio == 0) {
                            caracter = "*"
                        } else caracter = " "
                    } else {
                        // With contraste: a blue pixel uses the full grid; a red pixel gets
                        // vertical lines where x is a multiple of tamanio; a green pixel gets
                        // horizontal lines where y is a multiple. A pixel with no dominant channel
                        // uses the grid only while tamanio is below 9, that is, luma under 240.
                        if (abrev != "") {
                            if (abrev == "B" && x % tamanio == 0 && y % tamanio == 0) {
                                caracter = "*"
                            } else caracter = " "
                            if (abrev == "R" && x % tamanio == 0) {
                                caracter = "*"
                            }
                            if (abrev == "G" && y % tamanio == 0) {
                                caracter = "*"
                            }
                        } else {
                            if (x % tamanio == 0 && y % tamanio == 0 && tamanio < 9) {
                                caracter = "*"
                            } else caracter = " "
                        }
                    }

                    // negativo swaps stars and spaces after the choice above.
                    if (negativo && caracter == "*") {
                        caracter = " "
                    } else if (negativo && caracter == " ") {
                        caracter = "*"
                    }

                    sal+=caracter
                    x+=inc
                }
                sal+="'"
                y+=incY
                separador =",\n"
            }


            // The whole array is built as one string before writing, so memory use grows with
            // escala_x times escala_y.
            sal +=" ];"



            s.write(sal.toByteArray(), 0, sal.toByteArray().size)
            s.flush()
            s.close()
            scaled.recycle()
            var comandito = "{\"error\":\"\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
            var comando = Message()

            comando.what = 201
            var b = Bundle()
            b.putString("dirbase", dirbase )
            b.putInt("objeto", objeto )
            b.putString("comando", comandito )
            b.putBoolean("permiso", false )
            comando.data = b
            h.sendMessage(comando)
        }
        else{
            var comando = Message()
            comando.what = 201
            var b = Bundle()
            b.putString("dirbase", dirbase )
            b.putInt("objeto", objeto )
            var mensaje = "IMAGEN NO EXISTE"
            var comandito = "{ \"error\":\""+Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT)+"\", \"salida\":\"${salida}\", \"fnretorno\":\"${fnretorno}\", \"fnrvars\": ${fnrvars} }"
            b.putString("comando", comandito )
            b.putBoolean("permiso", false )
            comando.data = b
            h.sendMessage(comando)
        }
    }



    /**
     * With ACCESS_FINE_LOCATION missing, it returns without replying, so the page callback is not
     * called. Otherwise it starts a coroutine on viewModelScope that passes a fused location
     * client and the callback details to enviarUbicacionCombinada.
     */
    fun valida_permiso_gps(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(
                cc,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return // Si no hay permisos de ubicación, sal del método
        }

        // Crear FusedLocationProviderClient
        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(cc)

        viewModelScope.launch {
            enviarUbicacionCombinada(fusedLocationProviderClient,  this@PageViewModel, obj, fnretorno, fnrvars)
        }
    }



    /**
     * Registers gpsLocationListener for GPS fixes every 5 seconds with no minimum distance, then
     * answers at once. Coordinates are real only after the listener has delivered a fix; before
     * that, both are 99999.99, a value outside the range of latitudes. A missing permission
     * returns without any reply.
     */
    fun  valida_permiso_gps_sat(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(cc,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        else {
            // Crear LocationManager
            val locationManager = cc.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Verificar si el proveedor GPS está habilitado
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (isGpsEnabled) {
                // Solicitar actualizaciones de ubicación de GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, gpsLocationListener)

                // Obtener la última ubicación conocida del GPS
                val lastKnownLocationFromGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (lastKnownLocationFromGps != null) {
                    locationByGps = lastKnownLocationFromGps
                }
                // A call made before any fix has arrived answers with this placeholder, and a
                // later call reports the latest stored fix.
                var lati = 99999.99
                var long = 99999.99
                if (haydatogps) {
                    lati = locationByGps.latitude
                    long = locationByGps.longitude
                }
                var mensaje = "{ \"error\":\"\", \"lat\": \"${lati}\", \"lon\": \"${long}\", \"fnrvars\": ${fnrvars} }"
                mandapatras(obj, fnretorno, mensaje)
            } else {
                var mensaje = "GPS DESACTIVADO"
                mandapatras(obj, fnretorno,  "{ \"error\": \"" + Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT) + "\", \"fnrvars\": " + fnrvars + " }")
            }
        }
    }

    /**
     * Follows the same flow as valida_permiso_gps_sat for the network provider. Updates arrive
     * every 5 seconds, a disabled provider answers with a Base64 error, and both coordinates are
     * 99999.99 until networkLocationListener has delivered a fix.
     */
    fun  valida_permiso_gps_red(cc: Context, obj: Int, fnretorno: String, fnrvars:String): Unit {
        if (ActivityCompat.checkSelfPermission(cc,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        else {
            // Crear LocationManager
            val locationManager = cc.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Verificar si el proveedor de red está habilitado
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isNetworkEnabled) {
                // Solicitar actualizaciones de ubicación del proveedor de red
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, networkLocationListener)
            }

            // Sin proveedor de red se informa el error
            if (!isNetworkEnabled) {
                val mensaje = "GPS DESACTIVADO"
                mandapatras(obj, fnretorno, "{ \"error\": \"" + Base64.encodeToString(mensaje.toByteArray(), Base64.DEFAULT) + "\", \"fnrvars\": " + fnrvars + " }")
                return
            }

            // Obtener la última ubicación conocida del proveedor de red
            val lastKnownLocationFromNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lastKnownLocationFromNetwork != null) {
                locationByNetwork = lastKnownLocationFromNetwork
            }
            var lati = 99999.99
            var long = 99999.99
            if (haydatonet) {
                lati = locationByNetwork.latitude
                long = locationByNetwork.longitude
            }
            val mensaje = "{ \"error\":\"\", \"lat\": \"${lati}\", \"lon\": \"${long}\", \"fnrvars\": ${fnrvars} }"
            mandapatras(obj, fnretorno, mensaje)

        }
    }

    /**
     * Checks one named permission and returns true when it is granted. When it is missing, it
     * starts the system request through the Activity behind contexto_fragmento and returns false
     * without waiting for the answer. "GPS" and "WRITE_EXTERNAL_STORAGE" reach the final return
     * true when granted, and an unknown name also returns true.
     */
    fun valida_permiso( cual: String ): Boolean
    {
        when(cual)
        {
            "AUDIO" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED )
                {

                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.RECORD_AUDIO ),
                        PERMISSION_AUDIO)
                    return false

                } else
                {
                    return true
                }
            }

            "GPS" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_GPS)

                    return false

                }
            }

            "BLUETOOTH" ->
            {
                // Only BLUETOOTH_CONNECT is checked, while BLUETOOTH and BLUETOOTH_CONNECT are
                // requested together.
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )
                {

                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_CONNECT),
                        PERMISSION_BLUETOOTH)
                    return false
                } else {
                    return true
                }
            }

            "WRITE_EXTERNAL_STORAGE" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE ),
                        PERMISSION_WRITE_EXTERNAL_STORAGE)

                    return false


                }
            }

            "CAMERA" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_CAMERA)

                    return false
                } else {
                    return true
                }
            }
        }

        return true
    }



    // Configuración de la barra superior
    data class ConfiguracionBarra(
        val colorFondoHex: String,
        val iconosOscuros: Boolean,
        val titulo: String,
        val colorTituloHex: String,
        val rutaIconoLogo: String = ""
    )



    // JS





    class JsObject {

        /**
         * Set by setea, which inicia calls. The bridge methods below that read these fields throw
         * until then.
         */
        lateinit var contexto: Context
        lateinit var wb: WebView
        var obnum: Int = 0
        lateinit var manejadorMensajes: Handler
        lateinit var dirbase: String

        /**
         * PageViewModel.inicia calls this for the slot. It may be called again to rebind the slot
         * to another WebView or Context.
         */
        fun setea( cnt: Context,
                   wvi: WebView,
                   manejador: Handler,
                   directbase: String,
                   ob: Int )
        {
            contexto = cnt
            wb = wvi
            manejadorMensajes = manejador
            dirbase = directbase
            obnum = ob
        }



        /**
         * Wraps a page command in a Message for manejadorMensajes, adding this object's slot and
         * base directory. JavascriptInterface methods run on a WebView background thread, so
         * sending through the Handler moves the work onto that handler's thread.
         */
        fun enlazador_new( tipo: Int, comando: String, permiso: Boolean )
        {
            val msg = Message()
            msg.what = tipo


            val mensaje = Bundle()
            mensaje.putString("comando",comando)
            mensaje.putString("dirbase", dirbase  )
            mensaje.putInt("objeto", obnum  )
            mensaje.putBoolean("permiso",permiso)


            msg.data = mensaje

            manejadorMensajes.sendMessage(msg)

        }


        /**
         * Exposed to the page's JavaScript. The "com" field selects the message code and whether
         * permiso is true. The original JSON string is forwarded unchanged so the handler can read
         * its own fields. An unknown com is only logged.
         */
        @JavascriptInterface
        fun Solnolor( comando: String )
        {

            // Text that is not valid JSON, or that lacks "com", makes the JSON calls throw, and
            // the exception leaves this method.
            var objeto = JSONObject( comando )

            when( objeto.getString("com") )
            {

                "CAMLIST" -> { enlazador_new( 580, comando, false ); return }
                "COMPARTIR" -> { enlazador_new( 360, comando, true ); return }
                "DOWNLOAD-MANAGER-ESTADO" -> { enlazador_new( 750, comando, false ); return }
                "DOWNLOAD-MANAGER" -> { enlazador_new( 740, comando, false ); return }
                "TKN-REG" -> { enlazador_new( 700, comando, false ); return }
                "MIMEBOU-CREA" -> { enlazador_new( 650, comando, true ); return }
                "MIMEBOU-INSTA" -> { enlazador_new( 640, comando, true ); return }
                "APPS" -> { enlazador_new( 880, comando, false ); return }
                "SER-VPN" -> { enlazador_new( 820, comando, false ); return }
                "ZIP-REGEX" -> { enlazador_new( 630, comando, true ); return }
                "ZIP" -> { enlazador_new( 120, comando, true ); return }
                "IMGWEB" -> { enlazador_new( 570, comando, false ); return }
                "TXTAVOZ" -> { enlazador_new( 410, comando, false ); return }
                "VOZATXT" -> { enlazador_new( 400, comando, false ); return }

                "VIDEO" -> { enlazador_new( 380, comando, true ); return }
                "AUDIO" -> { enlazador_new( 390, comando, true ); return }
                "UNZIP" -> { enlazador_new( 110, comando, true ); return }
                "PRTBT" -> { enlazador_new( 20, comando, false ); return }
                "QRFOTO" -> { enlazador_new( 230, comando, true ); return }
                "QRGEN" -> { enlazador_new( 370, comando, true ); return }
                "IMG2POS" -> { enlazador_new( 200, comando, true ); return }
                "ELIMFILE" -> { enlazador_new( 220, comando, true ); return }
                "BTLIST" -> { enlazador_new( 240, comando, false ); return }
                "EMAIL" -> { enlazador_new( 340, comando, true ); return }
                "AJAX" -> { enlazador_new( 310, comando, false ); return }
                "GPS" -> { enlazador_new( 300, comando, false ); return }
                "BACK" -> { enlazador_new( 320, comando, false ); return }
                "NOTIFICA" -> { enlazador_new( 330, comando, false ); return }
                "MEDIA" -> { enlazador_new( 350, comando, true ); return }

                "MLK-QR" -> { enlazador_new( 500, comando, true ); return }
                "MLK-OCR" -> { enlazador_new( 510, comando, true ); return }

                "EXISTE-ARR" -> { enlazador_new( 50, comando, true ); return }
                "DIRPRO" -> { enlazador_new( 10, comando, false ); return }
                "BAJA-ARCHIVO" -> { enlazador_new( 100, comando, true ); return }
                "GOOGLEPAY" -> { enlazador_new( 560, comando, false ); return }
                "SINCROLIMPIA" -> { enlazador_new( 490, comando, false ); return }
                "WIFI" -> { enlazador_new( 450, comando, false ); return }
                "WIFISUG" -> { enlazador_new( 460, comando, false ); return }
                "ARCH-CREAR" -> { enlazador_new( 600, comando, true ); return }
                "FOTOB64" -> { enlazador_new( 590, comando, false ); return }
                "MANDA" -> { enlazador_new( 720, comando, false ); return }
                "MAPA" -> { enlazador_new( 710, comando, false ); return }

                "ESTADOWIFI" -> { enlazador_new( 470, comando, false ); return }
                "PANTA" -> { enlazador_new( 430, comando, false ); return }
                "GIRO" -> { enlazador_new( 440, comando, false ); return }
                "DIR" -> { enlazador_new( 420, comando, true ); return }
                "AJAX-2" -> { enlazador_new( 540, comando, true ); return }
                "SINCRO" -> { enlazador_new( 480, comando, false ); return }
                "EXISTE" -> { enlazador_new( 5, comando, true ); return }
                "SUBE" -> { enlazador_new( 4, comando, true ); return }
                "FOTO" -> { enlazador_new( 3, comando, true ); return }
                "SQL" -> { enlazador_new( 2, comando, true ); return }
                "ECO" -> { enlazador_new( 1, comando, false ); return }
                "URL" -> { enlazador_new( 520, comando, false ); return }
                "EDITOR" -> { enlazador_new( 550, comando, false ); return }
                "CHROME-TAB" -> { enlazador_new( 530, comando, false ); return }
                "DOYOB-TOKEN" -> { enlazador_new( 260, comando, false ); return }
                "BARRA-DOYOB" -> { enlazador_new( 730, comando, false ); return }

                "IMGREDIMB64" -> { enlazador_new( 800, comando, false ); return }

                "PREFEMOD" -> { enlazador_new( 810, comando, false ); return }
                "LOGIN-GOOGLE-VALIDA" -> { enlazador_new( 840, comando, false ); return }
                "LOGIN-GOOGLE" -> { enlazador_new( 830, comando, false ); return }
                "UDP" -> { enlazador_new( 790, comando, false ); return }

                "AJAX-3" -> { enlazador_new( 760, comando, false ); return }
                "AJAX-3-ESTADO" -> { enlazador_new( 770, comando, false ); return }
                "AJAX-3-BAJAR" -> { enlazador_new( 780, comando, false ); return }

                "AJAX-4" -> { enlazador_new( 870, comando, false ); return }

                "WEBVIEW" -> { enlazador_new( 690, comando, false ); return }
                "QRDEC" -> { enlazador_new( 7, comando, true ); return }
                "QR" -> { enlazador_new( 6, comando, false ); return }
                "AJAX-DOYOB-SERVER" -> { enlazador_new( 850, comando, false ); return }
                "DOYOB-SERVER" -> { enlazador_new( 860, comando, false ); return }
                "ARCH-LEER" -> { enlazador_new( 610, comando, false ); return }
                "BARRA-SUP" -> { enlazador_new( 620, comando, false ); return }
                "BRUJULA" -> { enlazador_new( 660, comando, false ); return }
                "GPS-SAT" -> { enlazador_new( 670, comando, false ); return }
                "GPS-RED" -> { enlazador_new( 680, comando, false ); return }




                else ->

                {
                    Log.i("ERROR","Comando no programado...")
                }
            }
        }


        /**
         * Returns what encriptar().md5 produces for cual.
         */
        @JavascriptInterface
        fun md5( cual: String ) : String {

            return encriptar().md5( cual )
        }

        @JavascriptInterface
        fun sha256( cual: String ) : String {

            return encriptar().sha256( cual )
        }

        /**
         * Reads one string from the private "doyob_prefs" preferences; a missing key gives "".
         */
        @JavascriptInterface
        fun Preferencias( cual: String ): String? {

            return contexto.getSharedPreferences(
                "doyob_prefs",
                Context.MODE_PRIVATE
            ).getString( cual,"")
        }

        @JavascriptInterface
        fun Toast(toast: String) {

            Toast.makeText(contexto, toast, Toast.LENGTH_SHORT).show()


        }

        /**
         * Attaches the Snackbar to this slot's WebView. A null listener makes Snackbar hide the
         * action button, so only the message shows.
         */
        @JavascriptInterface
        fun Snackbar(mensaje: String) {

            Snackbar
                .make(this.wb, mensaje, Snackbar.LENGTH_LONG)
                .setAction("Action",null).show()
        }
        @JavascriptInterface
        fun version(): Long {

            // Returns the installed app's versionCode as a Long, including its major part;
            // longVersionCode needs API 28.
            return contexto.packageManager.getPackageInfo(this.contexto.packageName, 0).longVersionCode

        }

        @JavascriptInterface
        fun sdkVersion():Int{

            return android.os.Build.VERSION.SDK_INT
        }

        @JavascriptInterface
        fun androidVersion():String{

            return android.os.Build.VERSION.RELEASE
        }

        /**
         * Returns the same token that the upload methods send as X-App-Tkn.
         */
        @JavascriptInterface
        fun doyob_token(): String {

            return encriptar().aid_encriptado( contexto )

        }

        @JavascriptInterface
        fun b64_codifica(txt: String): String {

            // DEFAULT adds a line break every 76 output characters, and b64_decodifica accepts
            // that form back.
            return Base64.encodeToString( txt.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

        }

        @JavascriptInterface
        fun b64_decodifica(txt: String): String {

            try {
                // Decodes the bytes as UTF-8. Invalid Base64 throws IllegalArgumentException,
                // which becomes "".
                return String( Base64.decode( txt, Base64.DEFAULT) )
            } catch( e: IllegalArgumentException ) {
                return ""
            }

        }

        /**
         * Returns the size of a file under dirbase/internas. It returns -1 when the path leads
         * outside that folder, names a folder or a missing file, or fails to resolve. Example:
         * mediopath "../x" gives -1.
         */
        @JavascriptInterface
        fun LongiArch(mediopath: String): Long {

            try {

                // File(parent, child) appends child even when it starts with a slash, so this
                // resolves to dirbase/internas/mediopath.
                var f = File(dirbase, "/internas/$mediopath".replace("//", "/"))
                val base = File(dirbase, "/internas").canonicalFile

                // Path.startsWith compares whole name elements, so a sibling folder such as
                // internas2 does not count as inside.
                if( !f.canonicalFile.toPath().startsWith( base.toPath() ) ) {
                    return -1
                }

                if( f.exists() and f.isFile ) {
                    return f.length()
                }
                return -1
            } catch (e: Exception) {

            }
            return -1
        }

        /**
         * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan"
         * or "ap", in the order the system lists interfaces. It returns "" when none is found or
         * an error occurs.
         */
        @Suppress("DEPRECATION")
        @JavascriptInterface
        fun IpLocal(): String {

            try {

                val interfaces: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for( interf in interfaces ) {

                    if (interf.name.contains("wlan") || interf.name.contains("ap")) {
                        val direcciones = Collections.list(interf.inetAddresses)
                        for (direc in direcciones) {
                            if (!direc.isLoopbackAddress) {
                                if (direc is Inet4Address) {
                                    return direc.hostAddress
                                }

                            }
                        }
                    }
                }
            } catch (e: Exception) {

            }

            return ""
        }

        /**
         * Returns true whatever the state of the app.
         */
        @JavascriptInterface
        fun esversionPRO(): Boolean {

            return true

        }


    }

    /**
     * Datos de una petición de conexión VPN.
     * PeticionVpn is a data class, so equality and hashing compare every field, including the Context.
     */
    data class PeticionVpn(
        val context: Context,
        val ssid: String,
        val pass: String,
        val obj: Int,
        val fnretorno: String,
        val fnrvars: String,
        val appsPermitidas: String = "",
        val anchoBandaKbps: Int = 0,
        val script: String,
        val bearer: String = "",
        val tikete: String,
        val email: String
    )

}

/** Status-bar colour and icon tone that inicio applies (BARRA-SUP 620). */
data class EstadoBarra(val colorHex: String, val esClaro: Boolean)
