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

class PageViewModel : ViewModel() {

    var versionApp: Long = 0


    private val _tokenRegistro = MutableStateFlow<String?>(null)
    val tokenRegistro: StateFlow<String?> = _tokenRegistro

    fun guardarToken(token: String) {
        _tokenRegistro.value = token
        Log.i("*REGISTRO*", "TOKEN GUARDAR: ${_tokenRegistro.value}")
    }

    fun obtenerTokenActual(): String {
        Log.i("*REGISTRO*", "TOKEN OBTENER: ${_tokenRegistro.value}")
        // A token that was never saved comes back as an empty string rather than null.
        return _tokenRegistro.value ?: ""
    }


    // --- RADAR Y BRÚJULA ---
    val rotationAngle = MutableStateFlow(0f)
    val isRadarActive = MutableStateFlow(true)
    val hayBrujula = MutableStateFlow(false)

    fun conectarRadar() {
        isRadarActive.value = true
    }

    fun desconectarRadar() {
        isRadarActive.value = false
    }

    fun updateRotation(angle: Float) {
        rotationAngle.value = angle
    }


    fun indicaBrujula(queFue: Boolean) {
        hayBrujula.value = queFue
        Log.i("*SENSOR*","HAY BRUJULA: ${hayBrujula.value}")
    }



    private val memoriaDiseños = mutableMapOf<Int, ConfiguracionBarra>()
    val estiloBarra = MutableLiveData<ConfiguracionBarra>()
    val mantenerPantallaEncendida = MutableStateFlow(false)

    // --- CANAL "TELEFONO LARGO" HACIA EL FRAGMENTO ---
    // Irá mandando el JSON crudo hacia el fragmento
    private val _comandoJsonMapa = MutableSharedFlow<String>()
    val comandoJsonMapa: SharedFlow<String> = _comandoJsonMapa.asSharedFlow()

    // Función para mandarle JSON al Fragmento
    fun enviarComandoAlFragmento(jsonCrudo: String) {
        // With no replay or buffer, emit returns at once and drops the JSON if no fragment is
        // collecting. Launching in viewModelScope keeps callers from suspending, and pending emits
        // are cancelled when the ViewModel is cleared.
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

        memoriaDiseños[pestanaDestino] = nuevoEstilo
        // 2. TRUCO MAESTRO: Solo actualizamos la pantalla física SI ya estamos
        //    parados justo en esa pestaña. Si lo hacemos desde otra, solo lo memorizamos.
        if (pestanaDestino == pestanaActiva) estiloBarra.value = nuevoEstilo
    }

    // Pestaña que se está mostrando
    var pestanaActiva = 0

    // Función pública para decirle al ViewModel "Estoy entrando a esta pestaña"
    fun restaurarEstiloPestana(nuevaPestana: Int) {
        // This must be set before the lookup so that later cambiarEstiloBarra calls for this tab
        // repaint the bar at once.
        pestanaActiva = nuevaPestana // Actualizamos quién está activo

        // Vamos a la libreta a buscar su diseño
        val estiloRecuperado = memoriaDiseños[nuevaPestana]

        // A tab with no stored style gets the default bar. The default is not saved, so a later
        // cambiarEstiloBarra for that tab still replaces it.
        if (estiloRecuperado != null) {
            // Si ya lo habíamos programado antes, lo ponemos en pantalla
            estiloBarra.value = estiloRecuperado
        } else {
            // Si es la primera vez que entra a esta pestaña,
            // le ponemos la configuración por defecto (Azul, Blanco, "App")
            estiloBarra.value = ConfiguracionBarra("#353E6D", false, "App", "#FFFFFF", "")
        }
    }

    lateinit var Manejador_Fragmentos: FragmentManager


    /**
     * Manejador_Fragmentos must be assigned first. The back-stack entry lets Back return to the
     * previous fragment.
     */
    fun muestra_lista_de_apps(ob: Int, fnn:String, fnrv: String, titulo: String, lanzar: Boolean, paquetes: String){
        // Ocultamos nuestro Gadget
        mueve_fragmento("hide", ob)
        val listaAppsFragmento = listaApps.newInstance(ob, fnn, fnrv, titulo, lanzar, paquetes)
        val transaction = Manejador_Fragmentos.beginTransaction()
        transaction.replace(R.id.fragmentParaGadget, listaAppsFragmento)
        transaction.addToBackStack(listaAppsFragmento.javaClass.name)
        transaction.commit()
    }
    private var peticionVpnPendiente: PeticionVpn? = null

    private val _serviceDataFlow = DataRepository.serviceData
    var objetoparajs = arrayOf(
        JsObject(), JsObject()
        // Puedes añadir más instancias si necesitas más IDs distintos
    )

    lateinit var contexto_fragmento: Context

    val PERMISSION_WRITE_EXTERNAL_STORAGE = 124
    val PERMISSION_CAMERA = 125
    var PERMISSION_BLUETOOTH = 126
    var PERMISSION_GPS = 127
    var PERMISSION_AUDIO = 128

    lateinit var textToSpeech: TextToSpeech


    lateinit var fr0: externas
    lateinit var fr1: externas
    val gpsLocationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationByGps = location
                // These flags are the only guard for reading the lateinit locations. Reading a
                // location before its flag is true throws UninitializedPropertyAccessException.
                haydatogps = true
            }
            override fun onStatusChanged(provider: String, i: Int, bundle: Bundle) {}
            override fun onProviderEnabled(s: String) {}
            override fun onProviderDisabled(s: String) {}
        }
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
    lateinit var locationByGps: Location
    lateinit var locationByNetwork: Location
    var haydatogps = false
    var haydatonet = false
    var hayhablador = false
    var engatget = false
    var pestana = 0

    private val _estadosDescargas = MutableStateFlow<Map<Long, InfoDescarga>>(emptyMap())
    val estadosDescargas = _estadosDescargas.asStateFlow()

    private val _solicitarVpnIntent = MutableLiveData<Intent>()
    val solicitarVpnIntent: LiveData<Intent> get() = _solicitarVpnIntent
        fun isServiceRunning( serviceClass: Class<*>): Boolean {

            // contexto_fragmento must be assigned before this call, or it throws.
            val manager = contexto_fragmento.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE asks for every running service so the match is not cut short by a list
            // limit.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if ((serviceClass.name == service.service.className)) {
                    return true
                }
            }
            return false
        }


    var funcionLanzarPago: ((txn: String, idfactura: String) -> Unit)? = null


    fun sincroniza_subeconpar_doyob(obnum: Int, ret: String, subdirectorio: String, nombrearch: String, retorno: String, fnrvars: String, ip: String, modulo: String, rutaScript:String, parametros: String, hH:Handler){
        // Primero creamos el comparativo
        val archivoAEnviar =(subdirectorio + "/" + nombrearch).replace("//", "/")
        val archivo = File(archivoAEnviar)
        // fecharch stays empty when the file does not exist, and is still passed to upload_doyob.
        var fecharch = ""
        if (archivo.exists()) {
            // Obtener la última fecha de modificación del archivo
            val lastModified = archivo.lastModified()
            // Formatear la última fecha de modificación en el formato "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            fecharch = sdf.format(Date(lastModified))
        }

        // The upload runs on its own thread. Failures come back only through hH as message 852,
        // with objeto set to obnum and permiso false.
        Thread {
            try{
                upload_doyob(obnum, archivoAEnviar, retorno, fnrvars, hH, ip, modulo, rutaScript, nombrearch, parametros, fecharch)
            }
            catch(e1: Exception){
                // Si falla el envío, se avisa al handler con el mensaje 852
                var mensaje = "ERROR ENVIANDO [" + nombrearch + "]... " + ("(" + e1.message + ")").replace("\"", "")
                // Base64 keeps the file name and error text from breaking the hand-built JSON
                // string below.
                mensaje = Base64.encodeToString(mensaje.toByteArray(Charsets.UTF_8), 0)
                // fnrvars is inserted unquoted, so it must already be a valid JSON value.
                var msgstr = "{\"variable\":\"" + mensaje +"\", \"variable2\":\"" + nombrearch + "\", \"fnretorno\":\"" + ret + "\", \"fnrvars\":" + fnrvars + "}"
                val msgObj = Message()
                msgObj.what = 852
                val b = Bundle()
                b.putInt("objeto", obnum )
                b.putString("comando", msgstr)
                b.putBoolean("permiso", false)
                msgObj.data = b
                hH.sendMessage(msgObj)
            }
        }.start()

    }

    val FT_REQUEST = 2
    val estadoBarra = MutableLiveData<EstadoBarra>()

    /**
     * The no-argument Handler binds to the looper of the thread that creates this ViewModel.
     */
    val gH: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

}
