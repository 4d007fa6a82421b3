/*
 * Drives the app's main screen. onCreate starts a background service, reads the Play install
 * referrer, records notification taps in a local database, schedules a periodic 15-minute sincro
 * job and builds a tab bar over three fragments. A shared PageViewModel connects everything: its
 * LiveData and flows set the status bar, keep-screen-on, compass state and VPN consent, and the
 * menu actions call back into it to reload tabs or open tools. The lifecycle callbacks work in
 * pairs: onResume binds the service, registers a local broadcast receiver and starts the sensors,
 * and onPause and onStop undo these steps. Screen capture runs on a MediaProjection that is
 * started from the menu, held in fields and released by detenerCapturaDefinitivo.
 */
package com.solnolor.doyob

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.solnolor.doyob.databinding.ActivityInicioBinding
import com.solnolor.doyob.ui.main.PageViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import kotlinx.coroutines.launch

/**
 * Silences deprecation warnings for the whole class, which covers calls such as the window bar
 * colour setters and Display.getRealMetrics; the class also acts as the SensorEventListener that
 * conectarSensores registers.
 */
@Suppress("DEPRECATION")
class inicio : AppCompatActivity(), SensorEventListener  {
    /**
     * Read once when the activity is constructed; show0, show1 and loadFragment all commit their
     * transactions through this manager.
     */
    val manejadorFragmentos= supportFragmentManager

    /**
     * Set only in onServiceConnected, so manda_a_servicio may run only after the bind from
     * onResume has connected; mBound records whether an unbind is owed in onStop.
     */
    lateinit var mService: servicio
    var mBound: Boolean = false

    /**
     * onCreate checks this value to decide whether to select tab 0 on start, then resets it to 0.
     */
    var iniciando : Int =0
    private lateinit var binding: ActivityInicioBinding
    private lateinit var referrerClient: InstallReferrerClient
    /**
     * Filled in onCreate from the package's longVersionCode, turned into text.
     */
    var APP_VERSION : String = ""
    /**
     * Refreshed by pinta_campana each time it runs, so it reflects the system setting as of the
     * last onCreate or onResume.
     */
    var areNotificationsEnabled : Boolean = false
    /**
     * Bound to binding.botonDeTitulo in onCreate, which must happen before pinta_campana first
     * runs.
     */
    lateinit var boton_de_titulo : ImageView
    /**
     * Assigned first thing in onCreate from encriptar().aid_encriptado.
     */
    lateinit var tkn :String

    //ENLACE FRAGMENTOS FRAGMENTS
    lateinit var fr0: externas
    /**
     * fr0 and fr1 are two externas instances, for tab 0 and tab 1; fr3 is loaded into the gadget
     * container and put on the back stack.
     */
    lateinit var fr1: externas
    lateinit var fr3: canal
    val FT_REQUEST = 2
    /**
     * The ID under which createNotificationChannel registers the channel.
     */
    private val CHANNEL_ID = "DOYOB"
    /**
     * Obtained in onCreate and scoped to this activity; most handlers below read viewModel.pestana
     * or call into it, so none of them may run before that assignment.
     */
    lateinit var viewModel: PageViewModel

    //DATOS PARA EL TRACK DE CONFIRMACION DE PAGO
    private var urlServerConfirPago: String = ""
    private var codmodPago: String = ""
    private var producto: String = ""

    private var hilolibre : Boolean = true;//listo para correr el hilo de desplazamiento

    private var modoProgramadorActivo: Boolean = false



    /**
     * The order of steps matters: viewModel must exist before procesarLink and the observers,
     * setContentView must come before pinta_campana and every findViewById, and chequea_estructura
     * must unpack the folders before the fragments are built with raiz.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any other setup.
        this.tkn = encriptar().aid_encriptado(this)

        // INICIO DEL SERVICIO 1
        startService(Intent(applicationContext, servicio::class.java))

        // =========================================================
        // LÓGICA DE INSTALL REFERRER (DEEP LINK DE PLAY STORE)
        // =========================================================
        referrerClient = InstallReferrerClient.newBuilder(this).build()
        // The connection is asynchronous, so the listener fires later, while onCreate has already
        // gone on to build the UI.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            // Response codes other than the three below are ignored, and endConnection is called
            // only in the OK branch.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            // Reading installReferrer can throw; the outer catch logs that and the
                            // finally still ends the connection.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl: String = response.installReferrer

                            Log.d("InstallReferrer", "Parámetro recibido: $referrerUrl")

                            // 1. Guardar el parámetro en SharedPreferences para el futuro
                            val prefs = getSharedPreferences("doyob_prefs", MODE_PRIVATE)
                            // The referrer is written again on every successful setup, so later
                            // reads see only the latest value; apply() writes in the background.
                            prefs.edit().putString("InstallReferrer", referrerUrl).apply()

                            // 2. INTERCEPTAR EL MÓDULO Y DESCARGARLO SOLO LA PRIMERA VEZ
                            if (!prefs.getBoolean("modulo_inicial_instalado", false)) {
                                try {
                                    // Malformed Base64 throws IllegalArgumentException, which the
                                    // inner catch only logs; in that case no activity is started.
                                    val zipBytes = android.util.Base64.decode(referrerUrl, android.util.Base64.DEFAULT)
                                    // Undecodable byte sequences become replacement characters
                                    // rather than an exception.
                                    val textoClaveZip = String(zipBytes, Charsets.UTF_8)

                                    // Starts recibiendo_compartido with the decoded text and
                                    // AUTO_DESCARGA set to true; this activity does not wait for a
                                    // result.
                                    val intent = Intent(this@inicio, recibiendo_compartido::class.java)
                                    intent.putExtra("TEXTO_QR_DIRECTO", textoClaveZip)
                                    intent.putExtra("AUTO_DESCARGA", true)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    Log.e("DOYOB_SISTEMA", "Error decodificando referer Base64: ${e.message}")
                                }
                            } else {
                                Log.i("DOYOB_SISTEMA", "El módulo inicial ya fue instalado en el pasado. Saltando descarga.")
                            }

                        } catch (e: Exception) {
                            Log.e("InstallReferrer", "Error leyendo el referrer", e)
                        } finally {
                            // Runs after the OK branch whether the read succeeded or failed.
                            referrerClient.endConnection()
                        }
                    }
                    // Logs only; no fallback source is tried.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.w("InstallReferrer", "La API no está soportada en este dispositivo")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.w("InstallReferrer", "No se pudo conectar al servicio de Play Store")
                    }
                }
            }

            // Logs only; the connection is not retried.
            override fun onInstallReferrerServiceDisconnected() {
                Log.w("InstallReferrer", "Servicio desconectado")
            }
        })
        // =========================================================

        adjustOrientationBasedOnDevice()
        Log.d("RESPUESTA ", "MODELO: "+Build.MODEL+" MARCA: "+Build.BRAND+" COD: "+Build.DEVICE)

        //-------------------------------------------------------------------------
        // CUANDO SE LLAMA DESDE UN TOQUE DE LA NOTIFICACION DE ANDROID
        //--------------------------------------------------------------------------

        val bundle = this.intent.extras

        // A plain launch with no extras clears the touched marks via desmarca_tocados and cancels
        // the notification posted under id 666.
        if (bundle == null) {
            Log.d("RESPUESTA INICIO", "NO BUNDLE")
            var dbase = DBNoti(applicationContext, null)
            dbase.desmarca_tocados()
            dbase.close()
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager;
            notificationManager.cancel(666)
        } else {
            // When the key is absent this defaults to -1. For example, a bundle holding other
            // extras but no noti_id and no noti_url ends up calling marca_tocado(-1, "X").
            val noti_id = bundle.getInt("noti_id", -1)
            // getString with a default returns "" when the key is absent, which selects the
            // mark-only branch below.
            val noti_url = bundle.getString("noti_url", "")
            Log.d("RESPUESTA INICIO", "SISISISIISI BUNDLE  $noti_id URL: $noti_url ")
            // An empty URL only marks the existing row; a non-empty one first inserts a row built
            // from the notification title and URL, then marks it.
            if (noti_url == "") {
                Log.d("RESPUESTA INICIO", "PA MARCAR $noti_id")
                var dbase = DBNoti(applicationContext, null)
                dbase.marca_tocado(noti_id.toLong(), "X")
                dbase.close()
            } else {
                Log.d("RESPUESTA INICIO", "AGREGAR y MARCAR  $noti_id")

                var dbase = DBNoti(applicationContext, null)
                //AGREGA LA NOTIFICACION
                val titulo = cosas().dametitulosdenotificacion(applicationContext, noti_id)
                // When dametitulosdenotificacion returns null, nothing is inserted or marked, but
                // quitanotificacion still removes the notification from the bar.
                if (titulo != null) {
                    dbase.addCod(
                        titulo,
                        noti_id.toLong(),
                        "0000-00-00 00:00:00",
                        noti_url,
                        "",
                        0,
                        0,
                        0,
                        "L"
                    )
                    //MARCA LA NOTIFICACION
                    dbase.marca_tocado(noti_id.toLong(), "X")
                }
                //CIERRA LA BASE
                dbase.close()
                //BORRANDO NOTIFICACION DE LA BARRA
                cosas().quitanotificacion(applicationContext, noti_id)

            }
        }

        // ENCOLANDO TAREA WEB
        WorkManager.getInstance(this).cancelAllWork()
        // cancelAllWork clears every WorkManager job of the app, not only sincro, so each onCreate
        // leaves exactly one freshly enqueued periodic request; 15 minutes is the shortest
        // interval WorkManager allows for periodic work.
        val myWorkRequest = PeriodicWorkRequestBuilder<sincro>(
            15,
            TimeUnit.MINUTES
        ).build()
        // Plain enqueue rather than unique work, which is why the cancel above has to come first.
        WorkManager.getInstance(this).enqueue(myWorkRequest)
        //FIN DE ENCOLAR

        createNotificationChannel()


        //AVERIGUO COD USUARIO
        val db = DBHelper(this, null)
        val codus = db.getCod()
        codus.moveToLast()
        db.close()


        // An activity-scoped provider returns the same instance after a configuration change, so
        // state held in the ViewModel outlives a recreated activity.
        viewModel = ViewModelProvider(this@inicio).get(PageViewModel::class.java)
        // Needs only viewModel, so it can run before the layout is inflated.
        procesarLink(intent)
        // cambiarBarraEstado does not catch parse errors, so every colorHex emitted here must be a
        // string Color.parseColor accepts.
        viewModel.estadoBarra.observe(this@inicio) { estado ->

            cambiarBarraEstado(estado.colorHex, estado.esClaro)
        }

                // Sensors are only looked up here; they are registered in onResume through
                // conectarSensores and released in onPause and onStop.
                sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                //1. Intento usar el Sensor Fusionado (El mejor para TVs LG)
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                // Ends up true when the rotation vector exists, or when both the accelerometer and
                // the magnetometer exist.
                var sensoresDisponibles = false
                if (rotationSensor != null) {
                    //Si el vector existe, lo marcamos como TRUE y ya no necesitamos los otros.
                    usesRotationVector = true
                    // With the rotation vector available, the accelerometer and magnetometer
                    // fields stay null.
                    sensoresDisponibles = true
                } else {
                    //2.Relleno los sensores individuales para el método antiguo
                    sensorAcelerometro = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    // Both are looked up even if only one exists; conectarSensores registers
                    // whichever of them is non-null.
                    sensorMagnetometro = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                    usesRotationVector = false
                    //Validamos que existan ambos componentes (Acelerómetro y Magnetómetro)
                    if (sensorAcelerometro != null && sensorMagnetometro != null) {
                        // With only one of the two present, the compass is reported to the
                        // ViewModel as unavailable.
                        sensoresDisponibles = true
                    }
                }
                //RESPUESTA A SENSORES DE BRUJULA layout
               viewModel.indicaBrujula(sensoresDisponibles)
                // EL RADAR ACTIVO CONTROLA la brújula
                if (sensoresDisponibles) {
                    // The collector only logs changes of isRadarActive and runs until the activity
                    // is destroyed; sensor registration does not depend on it.
                    lifecycleScope.launch {
                        viewModel.isRadarActive.collect { activo ->
                            Log.d("*SENSOR*", "Cambio de estado detectado: activo = $activo")
                        }
                    }
                }else
                {
                    // With insufficient hardware, conectarSensores still registers whichever
                    // single sensor exists.
                    Log.e("*SENSOR*", "Hardware insuficiente: El radar permanecerá inactivo.")
                }


        // Collected for the whole life of the activity; each emission sets or clears
        // FLAG_KEEP_SCREEN_ON on this window only.
        lifecycleScope.launch {
            viewModel.mantenerPantallaEncendida.collect { debeEstarEncendida ->
                if (debeEstarEncendida) {
                    // Obliga a la pantalla a quedarse encendida
                    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    // Libera el candado para que el sistema apague la pantalla por ahorro de energía
                    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }

        // Null when external storage is unavailable; the later raiz!! uses then throw
        // NullPointerException, so this path is a precondition for startup and for the maintenance
        // menu.
        val raiz=getExternalFilesDir(null)?.getAbsolutePath()
        Log.d("*",raiz.toString())

        // Every findViewById below depends on this inflate and setContentView having run first.
        binding = ActivityInicioBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // longVersionCode combines versionCode and versionCodeMajor; the same value feeds
        // APP_VERSION, the version dialog and each fragment's arguments.
        val longVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
        APP_VERSION = longVersionCode.toString()
        // Establece el nombre de la aplicación
        binding.title.text = getString(applicationInfo.labelRes);  // caption
        // Botón de Título
        boton_de_titulo = binding.botonDeTitulo
        // Opens the system notification settings; the bell icon is repainted in onResume once the
        // user returns.
        boton_de_titulo.setOnClickListener{panta_seteo_notificaciones()} // OnClickListener

        // Needs boton_de_titulo, which is assigned just above.
        pinta_campana()

        val bmain_settings = binding.btnMenuOpciones

                // The popup is rebuilt from R.menu.menu_inicio on every click. Each handled item
                // returns true, and unknown ids return false.
                bmain_settings.setOnClickListener { view ->
                    val popupMenu =  PopupMenu(this, view)
                    popupMenu.menuInflater.inflate(R.menu.menu_inicio, popupMenu.menu)



                    // Set a listener for menu item clicks
                    popupMenu.setOnMenuItemClickListener { menuItem ->

                        when (menuItem.itemId) {
                            R.id.menu_opcion_actualizar-> {
                                // Reloads only the tab currently selected in viewModel.pestana.
                                viewModel.reload(viewModel.pestana)
                                true
                            }

                            R.id.menu_opcion_panelsecundario-> {
                                // Switches the fragments first, then restores the tab's bar style
                                // through the ViewModel.
                                versecundario()
                                viewModel.restaurarEstiloPestana(1)
                                true
                            }

                            R.id.menu_opcion_panelprincipal-> {
                                verprincipal()
                                viewModel.restaurarEstiloPestana(0)
                                true
                            }

                            R.id.menu_opcion_editor-> {
                                // Opens the editor with three empty arguments.
                                viewModel.abreeditor("","","")
                                true
                            }


                            R.id.menu_opcion_app_politicas-> {
                                // The file names refer to files in the app's assets folder.
                                mostrarPopupLegal("Políticas de Privacidad", "politicas.txt")
                                true
                            }
                            R.id.menu_opcion_terminos_condiciones -> {
                                mostrarPopupLegal("Términos y Condiciones", "terminos.txt")
                                true
                            }

                            R.id.menu_opcion_app_version-> {
                                // Shows the longVersionCode captured during onCreate.
                                mostrarMensajeSimple("Version de App",  "doyob - Compilación No. " + longVersionCode)
                                true
                            }

                            // raiz!! throws here when the external files directory was null at
                            // startup.
                            R.id.menu_opcion_mantenimiento -> {
                                // ABRIR LISTA DE MÓDULOS EXISTENTES
                           mostrarDialogoDirectorios(raiz!!)
                                true
                            }

                            R.id.menu_opcion_instalar -> {

                              // Does nothing when the camera permission check fails.
                              pideqr_modulo()
                                true
                            }

                            R.id.menu_opcion_app_contacto-> {
                                mostrarMensajeSimple("Contacto", "soporte@app.example")
                                true
                            }

                            // Lógica exclusiva para el Menú del Desarrollador
                            R.id.menu_opcion_crear -> {
                                // A new GestorModulos is created for each action, so nothing
                                // carries over from one use to the next.
                                GestorModulos(this, viewModel).dialogoCrearNuevoModulo()
                                true
                            }

                            R.id.menu_opcion_modificar -> {
                                GestorModulos(this, viewModel).dialogoSeleccionarModulo()
                                true
                            }
                            // The picker is filtered by MIME type; the chosen URI arrives in
                            // lanzadorImportarZip.
                            R.id.menu_opcion_importar -> {

                                // LANZA EL SELECTOR DE ARCHIVOS
                                lanzadorImportarZip.launch("application/zip")
                                true
                            }


                            // 1. Opción para ACTIVAR el Modo Desarrollador
                            R.id.menu_opcion_prog_entrar -> {
                                // getOrNull returns null when pestana is out of range, and a
                                // missing wb also yields null, so either case falls to the error
                                // toast.
                                val urlActiva = viewModel.objetoparajs.getOrNull(
                                    viewModel.pestana,
                                )?.wb?.url

                                // The icon appears only when the current tab's URL passes
                                // validarSiEsModulo; it is tinted to the title's text colour so it
                                // matches the bar's current style.
                                if (urlActiva != null && validarSiEsModulo(urlActiva)) {
                                    // MOSTRAMOS EL ÍCONO DEL PROGRAMADOR EN LA BARRA SUPERIOR
                                    val icono = findViewById<ImageView>(R.id.icono_programador)
                                    icono.setColorFilter(findViewById<TextView>(R.id.title).getCurrentTextColor())
                                    icono.visibility = View.VISIBLE

                                    Toast.makeText(
                                        this,
                                        "Modo Programador Activado",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        this,
                                        "Error: Debes estar dentro de un módulo para activar esto",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                true
                            }

                            // 2. Opción para DESACTIVAR el Modo Desarrollador
                            R.id.menu_opcion_prog_salir -> {
                                // OCULTAMOS EL ÍCONO DEL PROGRAMADOR DE LA BARRA
                                val icono = findViewById<ImageView>(R.id.icono_programador)
                                // Hiding the icon is the only effect on leaving this mode.
                                icono.visibility = View.GONE

                                Toast.makeText(
                                    this,
                                    "Modo Programador Desactivado",
                                    Toast.LENGTH_SHORT
                                ).show()
                                true
                            }

                            R.id.menu_opcion_sqlite -> {
                                // Abre el gestor de base de datos en una tarea nueva
                                val intent = Intent(this, DatabaseManagerActivity::class.java).apply {
                                    // NEW_TASK together with MULTIPLE_TASK opens the database
                                    // manager in a separate task, and a new one each time the item
                                    // is chosen.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                }
                                startActivity(intent)
                                true
                            }

                            R.id.menu_opcion_prog_activa_servicio -> {
                                // The icon is tinted straight away but becomes visible only after
                                // consent is granted in captureLauncher.
                                permiso_captura()
                                val icono = findViewById<ImageView>(R.id.icono_captura)
                                icono.setColorFilter(findViewById<TextView>(R.id.title).getCurrentTextColor())
                                true
                            }

                            R.id.menu_opcion_prog_detener_servicio -> {

                                // Releases every capture resource and stops ScreenCaptureService;
                                // the item still shows its toast when no capture was running.
                                detenerCapturaDefinitivo()
                                val icono = findViewById<ImageView>(R.id.icono_captura)
                                icono.visibility = View.GONE
                                true
                            }
                            else -> false
                        }
                    }
                    // Nothing is displayed until show() is called.
                    popupMenu.show()
                }
// ============================================================================
        //HASTA ACA EL MENU
 // ============================================================================

        // CHEQUEO SI EXISTEN LAS CARPETAS PRINCIPALES DE DOYOB
        chequea_estructura(raiz!!,this)
        //DESPLEGANDO HTML INICIAL 1
        fr0 = externas.newInstance(raiz, longVersionCode, 0)

        //DESPLEGANDO HTML INICIAL 2
        fr1 = externas.newInstance(raiz, longVersionCode, 1)
        //3er FRAGMENTO
        fr3 = canal.newInstance(raiz, longVersionCode)

        // These references are given to the ViewModel after chequea_estructura has unpacked the
        // base folders under raiz, so on a first run the folders exist before the fragments are
        // built with that path.
        viewModel.fr0 = fr0
        viewModel.fr1 = fr1
        //INYECCION DE FRAGMENTOS INICIALES

        loadFragment(fr0, 2)
         // Code 2 puts fr0 in the externas container and code 1 puts fr1 in the internas
         // container; these two are not added to the back stack.
         loadFragment(fr1, 1 )
        // Code 3 replaces the gadget container and adds a back-stack entry, so pressing Back pops
        // fr3.
        loadFragment(fr3, 3 )

        //***************************************************** */
        //** CABECERAS - OCULTO O MUESTRO LAS 2 PESTANAS EXTERNAS
        val barratab = binding.barratab

        // Creando pestanas 2
        val tab2 = barratab.newTab().setText(R.string.tab_text_2)
        // Added first, so this tab sits at position 0 and drives fr0 through show0.
        barratab.addTab(tab2)
        // While viewModel.engatget is true, clicks on this tab neither switch the fragment nor
        // move focus.
        tab2.view.setOnClickListener {
            // Si estás navegando un módulo, no se cambia de pestaña
            if (!viewModel.engatget) {
                // show0 sets pestana to 0 before committing, so the handlers that read pestana see
                // the new tab.
                show0()
                fr0.focusea()
            }
        }

        //Cargando pestaña 1
        val tab1 = barratab.newTab().setText(R.string.tab_text_1)
        // Added second, so this tab is position 1 and drives fr1 through show1.
        barratab.addTab(tab1)
        tab1.view.setOnClickListener {
            // Uses the same engatget guard as tab2.
            if (!viewModel.engatget) {
                //Interceptamos el clic del usuario en el TabLayout
                show1()
                // Moves focus into fr1 after it has been shown.
                fr1.focusea()
            }
        }

        // Starts on tab 0 with fr0 visible and fr1 and fr3 hidden.
        if (iniciando == 0) // primer ingreso a la aplicacion
        {
            viewModel.pestana = 0 // tab1
            show0()
        }
        iniciando=0
        // Creación y configuración del padding para las barras de systema ------------
        var barradetitulo=findViewById<AppBarLayout>(R.id.barradetitulodeapp)

        // Pads the title bar by the status bar height at the top and by 10 dp on each side. For
        // example, at density 2.75 the value t is 27 px, because 27.5 is truncated; the bottom
        // padding is 0.
        ViewCompat.setOnApplyWindowInsetsListener(barradetitulo) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Calculamos 10dp exactos
            val t = (10 * resources.displayMetrics.density).toInt()
            // 10dp a la izquierda y a la derecha, la altura de la barra de estado arriba y 0 abajo
            view.setPadding(t, insets.top , t, 0)
            // The insets are returned unconsumed, so views further down still receive them.
            windowInsets
        }


        // Each emission repaints the whole title bar through aplicarEstiloBarra, whose colour
        // parsing is guarded.
        viewModel.estiloBarra.observe(this@inicio) { config ->
            aplicarEstiloBarra(
                colorFondoHex = config.colorFondoHex,
                iconosOscuros = config.iconosOscuros,
                tituloTexto = config.titulo,
                colorTituloHex = config.colorTituloHex,
                rutaIcono = config.rutaIconoLogo
            )
        }


        // --------------------------------------------
        val iconoModo = findViewById<ImageView>(R.id.icono_programador)

        // Splits the active URL into module, inner folder and file name. For example,
        // .../internas/modA/sub/dir/page.html?x=1 gives modA, sub/dir and page.html, while
        // .../internas/modA/index.html gives an empty inner path.
        iconoModo.setOnClickListener { vista ->
            val urlActiva = viewModel.objetoparajs.getOrNull(viewModel.pestana)?.wb?.url
            if (urlActiva != null && validarSiEsModulo(urlActiva)) {

                // Si estás en un módulo, abrimos el visor de archivos
                val partes = urlActiva.split("/internas/")
                // Always true once validarSiEsModulo has passed.
                if (partes.size > 1) {
                    val partesRuta = partes[1].split("/")
                    // A URL ending at the module name, such as .../internas/modA, yields one
                    // segment and reaches the toast below.
                    if (partesRuta.size >= 2) {
                        val nombreModulo = partesRuta[0]
                        // Removes the query first, then the fragment, leaving only the file name.
                        val nombreCompletoArchivo = partesRuta.last().substringBefore("?").substringBefore("#")
                        val rutaInterna = if (partesRuta.size > 2) {
                            // Joins the segments between the module and the file; with exactly two
                            // segments the inner path is empty.
                            partesRuta.subList(1, partesRuta.size - 1).joinToString("/")
                        } else ""

                        val gestorModulos = GestorModulos(this, viewModel)
                        gestorModulos.dialogoAccionesArchivo(nombreModulo, rutaInterna, nombreCompletoArchivo)
                    } else {
                        Toast.makeText(this, "No se pudo identificar el archivo activo.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Si no estás en un módulo, solo informamos
                Toast.makeText(this, "Acción denegada: Ya no estás en un módulo.", Toast.LENGTH_SHORT).show()
            }

        }

        // permiso_captura and captureLauncher both rely on this manager being set.
        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // PERMISO DE VPN SOLICITADO DESDE EL VIEWMODEL
        viewModel.solicitarVpnIntent.observe(this@inicio) { intent ->
            if (intent != null) {
                // Null emissions are skipped; the user's answer comes back through
                // vpnConsentLauncher to onResultadoPermisoVpn.
                vpnConsentLauncher.launch(intent)
            }
        }

        Toast.makeText(this, "DOYOB-PRO", Toast.LENGTH_LONG).show()

    } // FIN DE ONCREATE



    /**
     * Returns true only when the URL contains /internas/ followed by a non-empty first segment;
     * only the text after the first occurrence is examined.
     */
    private fun validarSiEsModulo(urlActiva: String): Boolean {
        if (urlActiva.isNullOrEmpty()) return false
        val partes = urlActiva.split("/internas/")
        if (partes.size > 1) {
            val partesRuta = partes[1].split("/")
            // split always returns at least one element, so the empty-name check does the real
            // work. For example, x/internas/ splits to x and an empty tail, and that gives false.
            if (partesRuta.isNotEmpty() && partesRuta[0].isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Inflates the same menu resource as the popup; this class does not override
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_inicio, menu)
        return true
    }



    // LANZADOR LECTURA QR
    private fun pideqr_modulo() {

        // Returns silently when valida_permiso reports that the CAMERA permission is not granted.
        if (!viewModel.valida_permiso("CAMERA")) return

        // The current tab's fragment is hidden through the ViewModel before the scanner takes over
        // the gadget container.
        viewModel.mueve_fragmento("hide", viewModel.pestana)
        val fr = QRFragment.newInstance(viewModel.pestana, "", "",-1L,
            false, false, "","","", false,
            false,false)
        // manejador_Fragmentos is nullable, and the !! below throws if it was never set.
        val transaction = viewModel.manejador_Fragmentos?.beginTransaction()
        transaction!!.replace(R.id.fragmentParaGadget, fr)
        // The back-stack entry lets Back remove the scanner.
        transaction.addToBackStack(fr.javaClass.name)
        transaction.commit()
    }



    /**
     * Restyles the title bar, its icons and the system bars from one configuration. The colour
     * strings are parsed inside a try, so a bad value leaves the previous colours in place instead
     * of crashing.
     */
    private fun aplicarEstiloBarra(
        colorFondoHex: String,
        iconosOscuros: Boolean,
        tituloTexto: String,
        colorTituloHex: String,
        rutaIcono: String
    ) {
        val barra = findViewById<AppBarLayout>(R.id.barradetitulodeapp)
        val imgLogoApp = findViewById<ImageView>(R.id.imageView3)
        val imgCampana = findViewById<ImageView>(R.id.boton_de_titulo)
        val imgMenu = findViewById<ImageView>(R.id.btn_menu_opciones)
        val tvTitulo = findViewById<TextView>(R.id.title)

        // 1. Asignar el título, "doyob" si viene vacío
        val textoDefinitivo = tituloTexto.ifEmpty { "doyob" }
        // An empty title falls back to doyob.
        tvTitulo.text = textoDefinitivo

        // 2. Lógica de Contraste
        // Con íconos oscuros se usa un azul oscuro, si no blanco puro.
        val colorIconosUtilidad = if (iconosOscuros) Color.parseColor("#353E6D") else Color.WHITE

        // 3. Procesar Icono de Marca Personalizado
        val archivoIcono = File(rutaIcono)
        // A blank path, a missing file or a directory all fall back to the launcher icon tinted
        // for contrast.
        if (rutaIcono.isNotBlank() && archivoIcono.exists() && archivoIcono.isFile) {
            // Clearing the drawable first matters because ImageView ignores setImageURI for a URI
            // equal to the current one; without it, a logo replaced at the same path would not
            // reload.
            imgLogoApp.setImageDrawable(null)
            imgLogoApp.setImageURI(android.net.Uri.fromFile(archivoIcono))
            // An uploaded logo keeps its own colours, while the fallback icon gets the contrast
            // tint.
            imgLogoApp.clearColorFilter() // Preserva los colores originales del logo subido
        } else {
            // Fallback nativo si está vacío o el archivo falla
            imgLogoApp.setImageDrawable(null)
            imgLogoApp.setImageResource(R.mipmap.ic_launcher_round)
            // Uses the same tint as the menu icon: dark blue when dark icons are requested, white
            // otherwise.
            imgLogoApp.setColorFilter(colorIconosUtilidad)
        }

        // 4. Tintar el ícono del Menú
        imgMenu.setColorFilter(colorIconosUtilidad)

        // 5. Un color hexadecimal inválido se ignora para evitar el cierre de la App
        try {
            // Both colours are parsed before anything is assigned. For example, if the title
            // colour is #12345 (five digits), parseColor throws and neither the background nor the
            // title colour changes.
            val colorFondoInt = Color.parseColor(colorFondoHex)
            val colorTituloInt = Color.parseColor(colorTituloHex)

            // Only reached when both colours parsed.
            barra.setBackgroundColor(colorFondoInt)
            tvTitulo.setTextColor(colorTituloInt)

            // Sincroniza las barras del sistema con el color de la barra de título
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // The status and navigation bar colours take effect only when the window draws its own
            // system bar backgrounds and is not translucent, hence the flag changes first.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = colorFondoInt
            // Both system bars take the same colour as the title bar.
            window.navigationBarColor = colorFondoInt
        } catch (e: Exception) {
            // Silencioso intencional: la app continúa con sus colores base.
        }

        // Applied even when the colours failed to parse, so the icon contrast always follows
        // iconosOscuros.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = iconosOscuros
            isAppearanceLightNavigationBars = iconosOscuros
        }
    }


    /**
     * Lists the sub-folders of path/internas, leaving out tmp in any letter case and one fixed
     * 64-character name, sorted by name; a missing folder or a failed listFiles gives an empty
     * list.
     */
    private fun mostrarDialogoDirectorios(path: String) {
        val view = layoutInflater.inflate(R.layout.dialog_lista_directorios, null)
        val rv = view.findViewById<RecyclerView>(R.id.recycler_directorios)

        // Looks under the same internas folder that chequea_estructura unpacks.
        val dirInternas = File(path, "internas")
        val directorios = if (dirInternas.exists() && dirInternas.isDirectory) {
            dirInternas.listFiles()
                ?.filter { it.isDirectory && !it.name.equals("tmp", true)
                        && it.name != "0000000000000000000000000000000000000000000000000000000000000000" }
                ?.sortedBy { it.name }
                ?.toMutableList() ?: mutableListOf()
        } else mutableListOf()

        // The list is laid out vertically.
        rv.layoutManager = LinearLayoutManager(this)

        // Al cambiar los módulos se recargan ambas pestañas
        rv.adapter = DirectorioAdapter(this, directorios) {
            // Called back by DirectorioAdapter; both tabs are reloaded so neither shows a removed
            // module.
            viewModel.reload(0)
            viewModel.reload(1)
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Modulos Existentes")
        builder.setView(view)
        builder.setPositiveButton("Cerrar") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        // setLayout must follow show(), because showing the dialog applies the default window
        // size.
        dialog.show()

        // El diálogo ocupa el 90% del ancho de la pantalla
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // For example, a screen 1080 px wide gives a dialog 972 px wide; the height wraps its
        // content.
        dialog.window?.setLayout((screenWidth * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }



    /**
     * A plain message dialog with a single dismiss button.
     */
    private fun mostrarMensajeSimple(titulo: String, mensaje: String) {
        val builder = AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(mensaje)
            .setPositiveButton("Entendido") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

  /**
   * Reads a whole asset file as UTF-8 into a scrolling dialog; when opening or reading fails, a
   * fixed error text is shown instead.
   */
  private fun mostrarPopupLegal(titulo: String, nombreArchivo: String) {
        val view = layoutInflater.inflate(R.layout.dialog_legal, null)
        val tvTitulo = view.findViewById<TextView>(R.id.titulo_legal)
        val tvTexto = view.findViewById<TextView>(R.id.texto_legal)

        tvTitulo.text = titulo

        // --- LECTURA DE ASSETS ---
        try {
            // Abre el archivo directamente desde la carpeta assets
            val inputStream = assets.open(nombreArchivo)

            // Lee todo el contenido de golpe y se cierra solo automáticamente
            val textoCompleto = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

            // use() closes the reader, and the asset stream with it, even when readText throws.
            tvTexto.text = textoCompleto

        } catch (e: Exception) {
            // Si el archivo no existe o no se puede leer
            tvTexto.text = "Error al cargar el documento. Verifica que el archivo exista."
        }

        // Construir y mostrar el popup nativo
        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton("Entendido") { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * setIntent makes later reads of intent return this new intent instead of the one the activity
     * was started with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // IMPORTANTE: Guardamos la nueva intención
        setIntent(intent)

        // Revisamos si viene la orden de recargar
        if (intent.getBooleanExtra("RECARGAR_MODULOS", false)) {
            Log.i("QR", "¡Aviso recibido! Recargando lista de módulos...")
            // Both tabs are reloaded whenever the sender sets RECARGAR_MODULOS.
            viewModel.reload(1)
            viewModel.reload(0)
        }

        // Deep links are handled the same way here as in onCreate.
        procesarLink(intent)
    }


    private fun procesarLink(intent: Intent?) {
        val uri = intent?.data
        if (uri != null && uri.scheme == "doyob" && uri.host == "registro") {
            // Token recibido como parámetro de la URL
            val miTokenRecibido = uri.getQueryParameter("token")

            if (miTokenRecibido != null) {
                viewModel.guardarToken(miTokenRecibido)

            }
        }
    }

    /**
     * Records TV or CELL in doyob_prefs, then locks the orientation to the display's current
     * shape.
     */
    private fun adjustOrientationBasedOnDevice() {

        // ver si es tv o celular
        val modo = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (modo.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            val prefs = getSharedPreferences("doyob_prefs", MODE_PRIVATE).edit()
            prefs.putString("tipo_dispositivo", "TV")
            prefs.apply()
        } else {
            val prefs = getSharedPreferences("doyob_prefs", MODE_PRIVATE).edit()
            prefs.putString("tipo_dispositivo", "CELL")
            prefs.apply()
        }

        // Activity.getDisplay needs API 30, and it can be null; the null case leaves dm at 0 by 0.
        val pantalla = this.display

        val dm = DisplayMetrics()
        // obtengo el ancho y alto reales
        pantalla?.getRealMetrics(dm)
        val ancho = dm.widthPixels
        val alto = dm.heightPixels
        Log.w("MEDIDA","ancho ($ancho) alto ($alto)")

        // For example, 1920 by 1080 locks to landscape; a square or taller screen locks to
        // portrait.
        if (ancho > alto) { // landscape
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else { // portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }



    /**
     * The Firebase token arrives asynchronously; on failure this logs and stops, and on success
     * the token goes to enviarTokenAlServidor.
     */
    fun registrarDispositivo(codigoUsuario: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FIREBASE", "Error obteniendo el token")
                return@addOnCompleteListener
            }

            // 1. Token del dispositivo
            val tokenActual = task.result

            // 2. Enviar token al servidor PHP
            enviarTokenAlServidor(codigoUsuario, tokenActual)
        }
    }

    /**
     * Only writes the code and the token to the log.
     */
    private fun enviarTokenAlServidor(codigo: String, token: String) {
        Log.d("FIREBASE", "Enviando a PHP: ID: $codigo | Token: $token")
    }



    /**
     * Color.parseColor throws IllegalArgumentException on a malformed hex value, and nothing here
     * catches it.
     */
    private fun cambiarBarraEstado(colorHex: String, esFondoClaro: Boolean) {
        window.statusBarColor = Color.parseColor(colorHex)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = esFondoClaro
    }

    /**
     * Called from onCreate and from every onResume, so a change made in the notification settings
     * shows up on return.
     */
    fun pinta_campana() {
        areNotificationsEnabled = NotificationManagerCompat.from(this)
            .areNotificationsEnabled()
        Log.d("RESPUESTA NOTIFICATION", areNotificationsEnabled.toString())
        if (areNotificationsEnabled) {
            boton_de_titulo.setImageResource(R.drawable.campana_azul)
            Log.d("RESPUESTA ", "CAMPANA BLANCA")

        } else {
            boton_de_titulo.setImageResource(R.drawable.campana_gris)
            Log.d("RESPUESTA ", "CAMPANA GRIS")
        }
    }

    /**
     * Uses the system's app notification settings action, with the package extra naming this app.
     */
    fun panta_seteo_notificaciones() {
        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }


    /**
     * Creating a channel whose ID already exists does not create a duplicate, so calling this on
     * every onCreate leaves one DOYOB channel.
     */
    private fun createNotificationChannel() {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, "DOYOB", importance).apply {
            description = "APP DOYOB"
        }
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        Log.d("RESPUESTA", "-----------------------------------------------------------")

        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        Log.d("RESPUESTA", "-----------------------------------------------------------")
    }

    /**
     * Sets pestana before committing; the commit runs asynchronously on the main thread.
     */
    fun show1() {
        viewModel.pestana=1
        val transaction = manejadorFragmentos.beginTransaction()
        transaction.hide(fr3)
        transaction.hide(fr0)
        transaction.show(fr1)
        transaction.commit()
    }

    /**
     * The mirror of show1, with fr0 shown and the other two hidden.
     */
    fun show0() {
        viewModel.pestana=0
        val transaction = manejadorFragmentos.beginTransaction()
        transaction.hide(fr3)
        transaction.hide(fr1)
        transaction.show(fr0)
        transaction.commit()
    }

    /**
     * Switches to tab 1 and then moves focus into its fragment.
     */
    fun versecundario() {
        show1()
        fr1.focusea()
    }

    /**
     * Switches to tab 0 and then moves focus into its fragment.
     */
    fun verprincipal() {
        show0()
        fr0.focusea()
    }

    /**
     * The code picks the container: 1 internas, 2 externas, 3 gadget with a back-stack entry; any
     * other value commits an empty transaction.
     */
    fun loadFragment(fragment: Fragment, conte: Int) {
        val transaction = manejadorFragmentos.beginTransaction()
        if (conte == 1) {
            transaction.replace(R.id.fragmentContainerInternas, fragment)
        }
        if (conte == 2) {
            transaction.replace(R.id.fragmentContainerExternas, fragment)
        }

        if (conte == 3) {
            transaction.replace(R.id.fragmentParaGadget, fragment)
            // Named after the fragment class, the same convention pideqr_modulo uses.
            transaction.addToBackStack(fragment.javaClass.name)
        }
        transaction.commit()
    }

    /**
     * The cast requires the bound service to return a servicio.LocalBinder.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // CONEXION DEL SERVICIO
            val binder = service as servicio.LocalBinder
            // From here on, manda_a_servicio can reach the service.
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The system calls this when the connection is lost, not on unbindService; mService
            // keeps its last reference.
            mBound = false
        }
    }

    /**
     * Must not run before onServiceConnected has assigned mService.
     */
    fun manda_a_servicio() {
        mService.ciclos = 100
    }

    /**
     * Sensors stop whenever the activity leaves the foreground; onStop repeats the call, which has
     * no further effect.
     */
    override fun onPause() {
        super.onPause()
        Log.i("*** RESPUESTA", "ACTIVITY ONPAUSE***")
        desconectarSensores()
    }// ON PAUSE

    /**
     * Each resume repaints the bell, binds the service if needed, registers the UDPMENSA receiver
     * and restarts the sensors.
     */
    override fun onResume() {
        super.onResume()
        Log.i("*** RESPUESTA onResume", "ACTIVITY onResume***")
        pinta_campana()

        // mBound stays false until the asynchronous onServiceConnected callback runs.
        if (!mBound) {
            Log.d("RESPUESTA", "NO BOUND - PEGANDOSE")
            val intent = Intent(this, servicio::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running; onCreate has also started
            // it explicitly.
            bindService(intent, connection, BIND_AUTO_CREATE)
        }


        Log.d("RESPUESTA", "ANTES DE REGISTRAR")
        // declaro el receptor local
        val filter =
            IntentFilter("com.solnolor.doyob.UDPMENSA")
        // Paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBasedReceiver, filter)

        // Relies on sensorManager, which onCreate assigns before the first resume.
        conectarSensores()
    }// fin onresume

    /**
     * Undoes the bind and the receiver registration made in onResume.
     */
    override fun onStop() {
        super.onStop()
        // Unbind from the service
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
        Log.d("RESPUESTA", "DESREGISTRANDO RECEIVER")
        // unregisterReceiver removes every filter registered for this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contextBasedReceiver)

        // Desactivar sensores para ahorrar batería ---
        desconectarSensores()
    }

    /**
     * Clears funcionLanzarPago on the ViewModel, which can outlive this activity across
     * configuration changes, and releases any capture still running.
     */
    override fun onDestroy() {
        Log.i("*** RESPUESTA onDestroy", "ACTIVITY onDESTROY***")
        super.onDestroy()

        viewModel.funcionLanzarPago = null
        // La captura de pantalla que siga activa se libera con la pantalla
        if (mediaProjection != null) detenerCapturaDefinitivo()
    }


    /**
     * Only logs, then delegates.
     */
    override fun onDetachedFromWindow() {
        Log.i("*** RESPUESTA onDetachedFromWindow", "ACTIVITY onDetachedFromWindow***")
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState(
        outState: Bundle,
        outPersistentState: PersistableBundle,
    ) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * Receives the local UDPMENSA broadcasts while the activity is between onResume and onStop.
     */
    private val contextBasedReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // Broadcasts without a contexto extra are ignored.
                val contexto = intent.getStringExtra("contexto") // PUEDE SER VIDEO O CANAL
                if (contexto != null) {
                    if (contexto == "canales") {
                        // Defaults to 0 when the extra is missing.
                        val comando = intent.getIntExtra("comando", 0)
                        when (comando) {
                            2 -> {
                            }
                        }
                    }
                }
            }

            }
        /**
         * Registers this activity at SENSOR_DELAY_UI, either with the fused rotation vector alone
         * or with each of the accelerometer and magnetometer that exist.
         */
        internal fun conectarSensores() {
            if (usesRotationVector) {
                // MÉTODO NUEVO (LG TV)
                rotationSensor?.also { sensor ->
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
                }
            } else {
                // MÉTODO ANTIGUO (Celulares)
                sensorAcelerometro?.also { sensor ->
                    sensorManager.registerListener(
                        this,
                        sensor,
                        SensorManager.SENSOR_DELAY_UI
                    )
                }
                // A null magnetometer is skipped, leaving the accelerometer registered on its own.
                sensorMagnetometro?.also { sensor ->
                    sensorManager.registerListener(
                        this,
                        sensor,
                        SensorManager.SENSOR_DELAY_UI
                    )
                }
            }
        }

       /**
        * Unregisters this listener from every sensor in one call.
        */
       internal fun desconectarSensores() {
            sensorManager.unregisterListener(this)
        }


        /**
         * Set in onCreate; usesRotationVector selects the branch that conectarSensores and
         * onSensorChanged take.
         */
        private var rotationSensor: Sensor? = null
        private var usesRotationVector: Boolean = false


        private val rotationMatrix = FloatArray(9)
        private val orientationAngles = FloatArray(3)


        /**
         * Assigned in onCreate; conectarSensores and desconectarSensores throw if they run before
         * that.
         */
        private lateinit var sensorManager: SensorManager
        private var sensorAcelerometro: Sensor? = null
        private var sensorMagnetometro: Sensor? = null


    /**
     * Each array holds the latest reading of its sensor, and every event recombines the two.
     */
    private var gravedad: FloatArray = FloatArray(3)
    private var magnetismo: FloatArray = FloatArray(3)


    /**
     * Turns each reading into a compass heading from 0 to 360 degrees and sends it to the
     * ViewModel only when it moves by more than 1 degree.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // 1. Calcular rotación en tiempo real según el hardware
        var rotationDegree = 0f

        if (usesRotationVector) {
            //Lógica para el sensor fusionado (Ej. LG TV)
            if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                // Local arrays are allocated on each event instead of using the fields of the same
                // name.
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                //Convertimos la orientación de radianes a grados
                rotationDegree = Math.toDegrees(orientation[0].toDouble()).toFloat()
        }
    } else {
            //Lógica para la combinación clásica (Acelerómetro + Magnetómetro)
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // Copies the event values because the system reuses the event's array after this
                // callback returns.
                System.arraycopy(event.values, 0, gravedad, 0, event.values.size)
            } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetismo, 0, event.values.size)
            }

            val R = FloatArray(9)      //Matriz de Rotación (Interna)
            val I = FloatArray(9)         //Matriz de Inclinación (Interna)
            // When no matrix can be built, rotationDegree stays 0, and that 0 still goes through
            // the dead-zone check below.
            val success = SensorManager.getRotationMatrix(R, I, gravedad, magnetismo)
            if (success) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(R, orientation)
                rotationDegree = Math.toDegrees(orientation[0].toDouble()).toFloat()
            }
        }

        //Normalizar el ángulo para que siempre sea positivo (0-360)
        if (rotationDegree < 0) {
            // For example, an azimuth of -90 degrees becomes 270.
            rotationDegree += 360f
        }

        // Validación de ruido/estabilidad (evitar micro-saltos captados por el sensor).
        val angleActual = viewModel.rotationAngle.value
        // For example, with a stored 10.0, a reading of 10.8 is dropped and 11.5 is sent; 359.5
        // against 0.2 differs by 359.3, so it is sent.
        if (kotlin.math.abs(rotationDegree - angleActual) > 1.0f) { // dead zone de 1 grado

            viewModel.updateRotation(rotationDegree)

        }

    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}



    /**
     * Checks internas, externas and solnolor under dirbase one by one and unzips the asset archive
     * of the same name for each folder that is missing; an existing folder is never refreshed, and
     * asset errors propagate as IOException.
     */
    @Throws(IOException::class)
    public fun chequea_estructura(dirbase:String, cc:Context)
    {
        Log.i("DIRIN * * *","**** "+dirbase)
        // ************* INTERNAS
        val intern=File(dirbase, "internas")
        // isDirectory is false both when the path is missing and when it is a file, and either
        // case leads to unzipping.
        if (intern.isDirectory()) {
            Log.i("* * *","DIRECTORIO INTERNAS EXISTE")
        }else
        {   // DESCOMPRIMO INTERNAS
            // The archive is extracted into dirbase itself, so its entries determine the folder
            // that gets created.
            val bytes_intern = cc.assets.open("internas.zip")
            val zipInternas = ZipInputStream(bytes_intern)
            zip().unzipea(dirbase,zipInternas)
        }
        // ************* EXTERNAS
        val extern=File(dirbase, "externas")
        // Same check as for internas.
        if (extern.isDirectory()) {
            Log.i("* * *","DIRECTORIO EXTERNAS EXISTE")
        }else
        {   // DESCOMPRIMO EXTERNAS
            val bytes_extern = cc.assets.open("externas.zip")
            val zipExternas = ZipInputStream(bytes_extern)
            zip().unzipea(dirbase,zipExternas)
        }

        // ************* SOLNOLOR
        val solnolor=File(dirbase, "solnolor")
        // Same check as for internas.
        if (solnolor.isDirectory()) {
            Log.i("* * *","DIRECTORIO SOLNOLOR EXISTE")
        }else
        {   // DESCOMPRIMO SOLNOLOR
            val bytes_solnolor = cc.assets.open("solnolor.zip")
            val zipSolnolor = ZipInputStream(bytes_solnolor)
            zip().unzipea(dirbase,zipSolnolor)
        }
    }


    // CAPTURADOR DE PANTALLAS
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var mCurrentPhotoPath: String? = null
    private var mPhotoImageView: ImageView? = null
    /**
     * A non-null mediaProjection marks capture as active; permiso_captura and
     * hacerCapturaDePantalla use it as their guard.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    // 2. EL HELPER DEL PERMISO (Pide el permiso al iniciar el servicio)
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The projection is built only when the user grants consent and data is present; on
            // refusal nothing here runs.
            mediaProjection = mediaProjectionManager.getMediaProjection(result.resultCode, result.data!!)
            // The callback runs on the main looper, so its release of resources happens on the UI
            // thread.
            mediaProjection?.registerCallback(CaptureCallback(), Handler(Looper.getMainLooper()))

            val dm: DisplayMetrics = resources.displayMetrics
            val width = dm.widthPixels
            val height = dm.heightPixels
            val density = dm.densityDpi
            // RGBA_8888 frames at the size of the display metrics; room for two images lets
            // acquireLatestImage drop older frames.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            // Auto-mirror copies the default display into the reader's surface, so the reader
            // always holds recent frames.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "CapturaDoyob",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface, null, null
            )
            // The capture button is shown and wired only after consent, so clicks can reach
            // hacerCapturaDePantalla only while a projection exists.
            val botonCaptura = findViewById<ImageView>(R.id.icono_captura)
            val colorTextoActual = findViewById<TextView>(R.id.title).currentTextColor
            botonCaptura.setColorFilter(colorTextoActual)
            botonCaptura.visibility = View.VISIBLE
            botonCaptura.setOnClickListener {
                hacerCapturaDePantalla() // Al darle clic, dispara la captura
            }
            Toast.makeText(this, "Permiso concedido. ¡Listo para capturar!", Toast.LENGTH_SHORT).show()
        }
    }

    // RESULTADO DEL PERMISO DE VPN
    private val vpnConsentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onResultadoPermisoVpn(result.resultCode == Activity.RESULT_OK)
    }

    /**
     * When the projection is stopped from outside this activity, the same teardown runs as from
     * the menu.
     */
    private inner class CaptureCallback : MediaProjection.Callback() {

        override fun onStop() {
            Log.i("CAPTURA_LOG", "MediaProjection terminado desde afuera (por otra App).")
            this@inicio.detenerCapturaDefinitivo()
        }
    }

    /**
     * Starts ScreenCaptureService as a foreground service, then asks for consent; a second request
     * while a projection is active only shows a toast.
     */
    fun permiso_captura() {
        if (mediaProjection == null) {
            // 1. ARRANCA EL SERVICIO EN PRIMER PLANO ANTES DE PEDIR EL PERMISO
            val serviceIntent = Intent(this, ScreenCaptureService::class.java)
            this.startForegroundService(serviceIntent)

            // 2. LANZA LA VENTANA PARA QUE EL USUARIO ACEPTE EL PERMISO
            val permisos = mediaProjectionManager.createScreenCaptureIntent()
            // The answer arrives asynchronously in captureLauncher.
            captureLauncher.launch(permisos)
        } else {
            Toast.makeText(this, "El servicio de captura ya está activo", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the newest mirrored frame into a bitmap, trims the row padding and puts the result on
     * the clipboard.
     */
    fun hacerCapturaDePantalla() {
        if (mediaProjection == null || imageReader == null) {
            Toast.makeText(this, "No puedes capturar. Primero debes seleccionar la opción 'Iniciar Servicio' en el menú.", Toast.LENGTH_LONG).show()
            return
        }
        //Definir las métricas actuales del dispositivo
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        var image: android.media.Image? = null
        try {
            //EXTRAER UN FOTOGRAMA ACTUAL DEL BUFFER DE MEMORIA
            image = imageReader?.acquireLatestImage()

            //SI IMAGEN ES NULL SOLTAMOS MENSAJE AL USUARIO
            if(image == null) {
                // acquireLatestImage returns null when no new frame has arrived since the last one
                // was taken.
                Toast.makeText(this, "Inténtalo de nuevo en un segundo", Toast.LENGTH_SHORT).show()

                return
            }
            // SI TENEMOS IMAGEN PROCESAMOS MEMORIA
            if(image != null) {
                // For example, with a width of 1080, pixelStride 4 and rowStride 4352, rowPadding
                // is 32 bytes, so the temporary bitmap is 1088 px wide before it is cropped back
                // to 1080.
                val planes = image.getPlanes()             //EXTRAER LOS Planos del buffer de rgba_8888
                val corteMemoria = planes[0].buffer
                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride

                //CALCULAR EL PADDING DE ALINEACIÓN DE CADA FILA (CASI SIEMPRE 0)
                val rowPadding = rowStride - (pixelStride * width)

                //CONVERTIR LA MEMORIA EN UN BITMAP
                val bmp_con_marcas = Bitmap.createBitmap(
                    width + rowPadding / pixelStride,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                // The buffer's padded rows match the widened bitmap exactly, which is why it is
                // created with the extra columns.
                bmp_con_marcas.copyPixelsFromBuffer(corteMemoria)

                //RECORTE AL TAMAÑO DE LA PANTALLA
                val capturaLimpia = Bitmap.createBitmap(bmp_con_marcas, 0, 0, width, height)
                //MANDAR AL PORTAPAPELES
                mandarImagenAlClipboard(capturaLimpia)
            }
        }catch(e:Exception){

            e.printStackTrace()

        }finally{

            // Closing returns the image to the reader; with only two slots, images that are never
            // closed would stop new frames from arriving.
            image?.close()

        }



    }


    /**
     * Releases everything in order: listener, reader, virtual display, projection, then the
     * service. Each step checks for null, so repeated calls only repeat stopService and the toast.
     */
    fun detenerCapturaDefinitivo() {
        //PRIMERO DESACTIVAR EL LISTENER DE MANERA SEGURA
        imageReader?.setOnImageAvailableListener(null, null)
        imageReader?.close()
        imageReader = null
        //LIBERAR LA PANTALLA VIRTUAL
        virtualDisplay?.release()
        virtualDisplay = null
        //DETENER EL CANAL DE DATOS PRINCIPAL
        mediaProjection?.stop()
        mediaProjection = null
        //ELIMINAR EL SERVICIO DE FONDO Y LA NOTIFICACIÓN
        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        stopService(serviceIntent)
        Toast.makeText(this, "Captura desactivada y recursos liberados", Toast.LENGTH_SHORT).show()
    }

    fun nada(V:View) { }

    /**
     * Writes the bitmap to one fixed PNG file in the cache, overwriting the last capture, and puts
     * its content URI on the clipboard; any failure shows an error toast.
     */
    private fun mandarImagenAlClipboard(bitmap: Bitmap) {
        try {
            // Inside the initializer, cacheDir still refers to the activity's property, because
            // the local of the same name is not yet in scope.
            val cacheDir = File(cacheDir, "shared_captures").apply { mkdirs() }
            val capturaFile = File(cacheDir, "screen_capture.png")

            val fos = capturaFile.outputStream()
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            // FileProvider throws IllegalArgumentException unless the manifest declares this
            // authority with a path covering the shared_captures folder.
            val contentUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", capturaFile)

            contentUri?.let { uri ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // newUri reads the MIME type through contentResolver, so apps that paste can
                // recognise the clip as an image.
                val clip = ClipData.newUri(contentResolver, "Captura", uri)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "¡Captura copiada al portapapeles!", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error al copiar al portapapeles", Toast.LENGTH_SHORT).show()
        }
    }



    /**
     * GetContent returns the picked URI, or null when the user cancels.
     */
    private val lanzadorImportarZip =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // A new GestorModulos imports the archive, and both tabs are reloaded right after.
                GestorModulos(this, viewModel).importarZipDesdeUri(uri)

                viewModel.reload(0)
                viewModel.reload(1)
            } else {
                // Cancelling leaves the tabs untouched.
                Toast.makeText(this, "Importación cancelada", Toast.LENGTH_SHORT).show()
            }
        }
}// fin de inicio
