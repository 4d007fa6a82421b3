package com.solnolor.doyob

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.WebViewAssetLoader
import com.solnolor.doyob.ui.main.PageViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_LAT = "arg_latitud"
private const val ARG_LON = "arg_longitud"
private const val ARG_ZOOM = "arg_zoom"
private const val ARG_INCLINACION = "arg_inclinacion"
private const val ARG_CRISTAL = "arg_cristal"
private const val ARG_TITULO = "arg_titulo"
/**
 * -1f marks that no zoom has been processed yet.
 */
internal var ultimoZoomProcesado: Float = -1f
/**
 * These caches are file-level, so they outlive any one fragment and are shared by all of them.
 */
internal val cacheBitmapsVariantesPuros = HashMap<String, Pair<Bitmap, Bitmap>>()
internal val cacheEtiquetasPuras = HashMap<String, Bitmap>()

class MapsFragment : Fragment() {
    public lateinit var viewModel: PageViewModel
    private var miMapa: GoogleMap? = null
    private var capaWebFlotante : WebView?=null
    private var objeto:Int=0;
    private var funcionret:String="";
    private var fnrvars:String="";
    private var archivoCristal:String=""
    private lateinit var assetLoader: WebViewAssetLoader
    private var marcadorDestino: Marker? = null;
    private var permitirClicsMarcador = true
    private var permitirLongClicsMapa = true
    private val cacheIconosVariantes = HashMap<String, Pair<BitmapDescriptor, BitmapDescriptor>>()
    // Libreta de seguimiento: Relaciona el ID del proceso con el Marcador físico en el mapa
    private val marcadoresActivos = HashMap<String, Marker>()
    private val etiquetasActivas = HashMap<String, Marker>()

    private var usarModoNocheManual = false
    private val callback = OnMapReadyCallback { googleMap ->
        miMapa = googleMap

        // 1. Leer coordenadas dinámicas de los argumentos
        val latitud = arguments?.getDouble(ARG_LAT) ?: -34.0
        // Bundle.getDouble and getFloat return 0 for a missing key, so these fallbacks apply only
        // when arguments itself is null. A bundle without arg_latitud centres on 0,0, not on
        // -34,151.
        val longitud = arguments?.getDouble(ARG_LON) ?: 151.0
        val zoom = arguments?.getFloat(ARG_ZOOM) ?: 14.0f
        val inclinacion = arguments?.getFloat(ARG_INCLINACION) ?: 0.0f

        // 2. Posicionar la cámara inicial de forma instantánea y limpia
        val ubicacion = LatLng(latitud, longitud)
        val posicion = CameraPosition.Builder()
            .target(ubicacion)
            .zoom(zoom)
            .tilt(inclinacion)
            .build()
        // moveCamera jumps with no animation, so the first position is set before any command can
        // animate the camera.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(posicion))
        // 3. Listener para cuando el usuario toca un marcador
        googleMap.setOnMarkerClickListener { marker ->
            // 1. Verificación del Guardián: Si los clics están apagados, abortamos la operación.
            if (!permitirClicsMarcador) {
                // Returning false also lets the map run its default marker behaviour, centring on
                // the marker and showing its title.
                return@setOnMarkerClickListener false // Retornar false deja pasar el evento, pero no hace nada.
            }
            // Recuperamos los datos del marcador
            val datosMarcador = marker.tag as? String

            // LA CONDICIÓN DE ORO: Solo disparamos si el marcador tiene datos válidos.
            if (!datosMarcador.isNullOrEmpty()) {
                // Label markers carry a tag with tipo "etiqueta", so tapping a label also reports
                // CLICK under the owning marker's id. The long-press destination marker has no tag
                // and never reports.
                try {
                    val dataObj = JSONObject(datosMarcador)
                    val idMarcador = dataObj.getString("id")
                    val tipoMarcador = dataObj.getString("tipo")
                    val exportarClic = """
                        { "error": "", "accion": "CLICK", "retorno": false, "id": "$idMarcador", "tipo": "$tipoMarcador", "fnrvars": ${fnrvars} }
                    """.trimIndent()
                    viewModel.mandapatras(objeto, funcionret, exportarClic)
                } catch (e: Exception) {
                    Log.e("MAPA_DOYOB", "Error al procesar el tag del marcador", e)
                }

            }
            // Always false, so the map's default marker handling runs even after a CLICK has been
            // sent.
            false
        }

        // Only one destination marker exists at a time; each long press replaces it. zIndex 200
        // keeps it above payload markers, which default to 0.
        googleMap.setOnMapLongClickListener { ubicacion ->
            if (!permitirLongClicsMapa) { return@setOnMapLongClickListener }

            // 1. Borramos el marcador anterior de destino (si existía)
            marcadorDestino?.remove()

            // 2. Creamos el nuevo marcador de destino
            val options = MarkerOptions()
                .position(ubicacion)
                .title("Destino Seleccionado")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .zIndex(200.0f)
            marcadorDestino = googleMap.addMarker(options)
            // 3. ACCIÓN MICROJS: Exportar las coordenadas
            // Armamos el JSON siguiendo tu estructura obligatoria
            val exportarLongClicdeMapa = """
                { "error": "", "accion": "LONG_CLICK", "retorno": false, "lat": ${ubicacion.latitude}, "lng": ${ubicacion.longitude}, "fnrvars": ${fnrvars} }
            """.trimIndent()
            // Envío nativo exigido por tus reglas (retorno: false)
            activity?.runOnUiThread {
                viewModel.mandapatras(objeto, funcionret, exportarLongClicdeMapa)
            }
        }


        // This fires repeatedly while the camera moves. State is forwarded only after the page has
        // called cmdzAndroid.cristalCargado(), so onMapCameraMove is never called on a page that
        // has not declared itself ready. Example payload: {"centerLat": -34.6, "centerLng": -58.4,
        // "zoom": 15.0, "bearing": 0.0, "tilt": 0.0}.
        googleMap.setOnCameraMoveListener {
                val currentCameraPosition = googleMap.cameraPosition
                val cameraState = """
            {
                "centerLat": ${currentCameraPosition.target.latitude},
                "centerLng": ${currentCameraPosition.target.longitude},
                "zoom": ${currentCameraPosition.zoom},
                "bearing": ${currentCameraPosition.bearing},
                "tilt": ${currentCameraPosition.tilt}
            }
            """.trimIndent()
            if(cristal_cargado) {
                activity?.runOnUiThread {
                    // The leading "javascript:" is read by the script engine as a statement label,
                    // so the rest runs as plain script.
                    capaWebFlotante?.evaluateJavascript("javascript:onMapCameraMove(${cameraState});", null)
                }
            }
        }

        // Icons are rebuilt only when zoom has moved at least 0.5 from the last processed value,
        // and that base changes only when a rebuild happens. Example: with a base of 15.0, idle at
        // 15.3 is skipped and idle at 15.6 rebuilds, making 15.6 the new base.
        googleMap.setOnCameraIdleListener {
            val mapa = miMapa ?: return@setOnCameraIdleListener
            val cameraPosition = mapa.cameraPosition ?: return@setOnCameraIdleListener
            val zoomNuevo = cameraPosition.zoom
            // VALIDACIÓN DE UMBRAL: Verificamos qué tanto cambió el zoom desde la última vez que trabajamos
            val diferenciaZoom = Math.abs(zoomNuevo - ultimoZoomProcesado)
            // Solo ejecutamos el ciclo de reescalado de bitmaps si el cambio es mayor a 0.5
            if (diferenciaZoom < 0.5f) {
                // Cambio trivial o rebote del motor nativo, salimos de inmediato sin gastar CPU
                return@setOnCameraIdleListener
            }
            // Actualizamos nuestra nota con el nuevo valor base del validador de zoom
            ultimoZoomProcesado = zoomNuevo
            activity?.runOnUiThread {
                // 1. Recorrer cada marcador activo y reescalar su icono
                for ((id, marcador) in marcadoresActivos) {
                    try {
                        // Leemos la identidad del marcador directamente desde su tag en memoria
                        val datosCrudos = marcador.tag as? String ?: continue
                        val dataObj = JSONObject(datosCrudos)
                        val nombreIcono = dataObj.optString("icono", "")

                        if (nombreIcono.isNotEmpty()) {
                            // The key is the "icono" saved in the tag by Mapa_marcas. It must
                            // match a nombre registered through Mapa_registrar_iconos, otherwise
                            // the icon is left as it is.
                            val pairOriginales = cacheBitmapsVariantesPuros[nombreIcono]

                            if (pairOriginales != null) {
                                val rawOriginal = if (usarModoNocheManual) pairOriginales.second else pairOriginales.first
                                // Scaling always starts from the unscaled original rather than the
                                // current icon, so repeated zoom changes never compound blur or
                                // size.
                                val rawEscalado = obtenerBitmapEscaladoPorZoom(rawOriginal, zoomNuevo)
                                marcador.setIcon(BitmapDescriptorFactory.fromBitmap(rawEscalado))
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MAPA_DOYOB", "Error al re-escalar marcador por zoom", e)
                    }
                }
                // 2. Recorrer cada etiqueta de texto activa y reescalar su fuente escalonada
                for ((id, etiqueta) in etiquetasActivas) {
                    // Labels with no cached text bitmap keep their current icon. The cache uses
                    // the same id as the marker.
                    val textoPuro = cacheEtiquetasPuras[id]
                    if (textoPuro != null) {
                        etiqueta.setIcon(BitmapDescriptorFactory.fromBitmap(obtenerBitmapEscaladoPorZoom(textoPuro, zoomNuevo)))
                    }
                }
            }
        }

    }

    /**
     * Set to true only from the page through PuenteCapaWeb.cristalCargado(). Nothing here resets
     * it, so it stays true for the life of this fragment instance.
     */
    var cristal_cargado:Boolean=false;

    // Función auxiliar que calcula la curva de tamaño escalonada
    private fun obtenerBitmapEscaladoPorZoom(bitmap: Bitmap, zoomActual: Float): Bitmap {
        val zoomReferencia = 16.0f
        // La fórmula exponencial mantiene el tamaño real a 16 y crece/decrece progresivamente
        val factorEscala = Math.pow(1.25, (zoomActual - zoomReferencia).toDouble()).toFloat()
        // Ponemos un límite de seguridad para que la imagen no desaparezca o explote fuera de los bordes de la pantalla
        val factorSeguro = factorEscala.coerceIn(0.3f, 2.0f)
        // The 10 px floor matters at the 0.3 clamp. A 20 px side becomes 6 and is raised to 10.
        val nuevoAncho = (bitmap.width * factorSeguro).toInt().coerceAtLeast(10)
        val nuevoAlto = (bitmap.height * factorSeguro).toInt().coerceAtLeast(10)
        return Bitmap.createScaledBitmap(bitmap, nuevoAncho, nuevoAlto, false)
    }

    // Función auxiliar que crea una imagen temporal a partir del texto local usando Paint de Android
    private fun crearBitmapEtiquetaTexto(texto: String): Bitmap {
        val textoLimpio = texto.trim() // Evitamos espacios en blanco invisibles que estiran el ancho del cálculo
        val paintBorde = Paint().apply {
            isAntiAlias = true
            textSize = 36f
            typeface = Typeface.DEFAULT_BOLD
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeJoin = Paint.Join.ROUND
        }
        val paintTexto = Paint().apply {
            isAntiAlias = true
            textSize = 36f
            typeface = Typeface.DEFAULT_BOLD
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        // Medimos el tamaño del texto puro limpio
        val rect = android.graphics.Rect()
        paintTexto.getTextBounds(textoLimpio, 0, textoLimpio.length, rect)
        // Creamos un lienzo exacto donde el texto calce por completo sin estirarse en una línea infinita
        val paddingLienzo = 16
        // The 16 px of padding on each side also holds the 6 px stroke, which reaches 3 px beyond
        // the glyph bounds.
        val bitmap = Bitmap.createBitmap(rect.width() + paddingLienzo * 2, rect.height() + paddingLienzo * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Pintamos todo ajustándonos al lienzo dimensional estricto
        val xCentro = paddingLienzo.toFloat()
        // rect.top is negative (its distance above the baseline), so subtracting it puts the
        // baseline below the top padding. Example: top = -27 gives a baseline at y = 43.
        val yCentro = paddingLienzo.toFloat() - rect.top
        // The stroke is drawn first and the fill second. The white fill then covers the inner half
        // of the black outline, leaving a 3 px border.
        canvas.drawText(textoLimpio, xCentro, yCentro, paintBorde)
        canvas.drawText(textoLimpio, xCentro, yCentro, paintTexto)
        return bitmap
    }

    /**
     * Each call redraws the text from scratch and then makes a scaled copy.
     */
    private fun crearEtiquetaTextoConZoom(texto: String, zoomActual: Float): BitmapDescriptor {
        val bitmapOriginal = crearBitmapEtiquetaTexto(texto)
        val bitmapEscalado = obtenerBitmapEscaladoPorZoom(bitmapOriginal, zoomActual)
        return BitmapDescriptorFactory.fromBitmap(bitmapEscalado)
    }


    //////////////////////////
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must provide R.id.map, capaWebFlotante, panelModulos, contenedorOpciones,
        // tvTituloMapa and tvTituloMenuPanel. All of them are looked up below.
        return inflater.inflate(R.layout.fragment_maps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to the host activity, which must be an inicio, so its state is
        // shared with that activity's other fragments. engatget = true is reverted in onDetach.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true

        val titulotxt: TextView? = view.findViewById(R.id.tvTituloMapa)
        val titulo = arguments?.getString(ARG_TITULO) ?: "Ubicación"
        titulotxt?.text=titulo





        val callbackNavegacion = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Tu código nativo que cierra y destruye el mapa
                val comandoJsonParaElJS =
                    """
                        { "error": "", "accion": "BACK", "retorno": true, "fnrvars":${fnrvars} }
                    """.trimIndent()
                viewModel.mandapatras(objeto,funcionret,comandoJsonParaElJS)
                // BACK is sent with retorno true before the fragment is popped from the parent's
                // back stack.
                parentFragmentManager.popBackStack()
            }
        }
        // Tied to viewLifecycleOwner, so this back handler is active only while this view exists
        // and is removed with it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackNavegacion)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)

        capaWebFlotante = view.findViewById(R.id.capaWebFlotante)
        capaWebFlotante?.apply {
            // Cache and history are cleared on every view creation, so the overlay always reloads
            // its page from disk. The transparent background lets the map show through.
            clearCache(true)
            clearHistory()
            setBackgroundColor(Color.TRANSPARENT)

            //CASO PARA CRISTAL JS
            settings.javaScriptEnabled = true    // Para que funcione tu lógica UA
            settings.domStorageEnabled = true    // Para que guarde datos locales
            settings.allowFileAccess = true      // Para que lea tus carpetas
            settings.allowContentAccess = true
            // Pages loaded from file URLs can read neither other file URLs nor other origins from
            // script.
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false

            //CASO PARA CONEXION A MAPA

            isLongClickable = true
            isHapticFeedbackEnabled = true
            // Returning true suppresses the WebView's own long-press handling, such as text
            // selection. When permitirLongClicsMapa is false, only editable text fields keep that
            // default handling.
            setOnLongClickListener { v ->
                 // Si la bandera está encendida, mata el evento
                if (permitirLongClicsMapa) return@setOnLongClickListener true
                // Si no hay bandera, permite que el evento se propague hacia abajo hasta el mapa
                val result = (v as? WebView)?.hitTestResult
                val type = result?.type
                // Si el usuario hizo un toque largo sobre un campo de texto editable, lo dejamos seguir.
                // En cualquier otro caso consumimos el toque largo.
                return@setOnLongClickListener type != WebView.HitTestResult.EDIT_TEXT_TYPE
            }
            // With zoom and scrolling off, the overlay stays fixed over the map instead of panning
            // on its own.
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This runs after every page load, including reloads. It forces a transparent
                    // body and turns off text selection and browser touch handling, so gestures
                    // reach the map.
                    view?.evaluateJavascript("javascript:(function() { var style = document.createElement('style'); style.innerHTML = 'body { -webkit-user-select: none; user-select: none; touch-action: none; background-color: transparent !important; }'; document.head.appendChild(style); })();", null)
                }
                // WebView calls this on a background thread, not the main thread. The order is:
                // .dybz files from disk, then assetLoader, then default loading.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url.toString()
                    // Obtenemos la ruta pura y limpia sin el esquema para detectar el archivo sea local o web
                    val pathCompleto = request.url.path ?: ""
                    Log.d("*PRUEBA* EXT", "Petición detectada: $url - PATH: $pathCompleto")
                    // 1. DETECCIÓN POR EXTENSIÓN (Más fiable que el scheme 'file://')
                    if (pathCompleto.endsWith(".dybz")) {
                        try {
                            val file = File(pathCompleto)
                            if (file.exists()) {
                                var wb = ""
                                if (pathCompleto.contains("/internas/")) {
                                    // wb is the first path segment after "/internas/". Example:
                                    // ".../internas/abc/pag/x.dybz" gives "abc". Without that
                                    // segment wb stays empty, and it is passed to
                                    // obtenerLlaveDesdeNombre together with the file name.
                                    wb = pathCompleto.substringAfter("/internas/").split("/").first()
                                }
                                val llave = encriptar().obtenerLlaveDesdeNombre(file.name,wb)
                                val bytesEncriptados = file.readBytes()
                                val bytesLimpios = encriptar().desencriptarDoyob(bytesEncriptados,llave)

                                Log.e("*PRUEBA* EXT", "HTMLZ Interceptado con éxito: $url")
                                // Every .dybz file is served as UTF-8 HTML, whatever it contains.
                                return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(bytesLimpios))
                            } else {
                                Log.e("*PRUEBA*", "HTMLZ NO EXISTE: $url")
                            }
                        } catch (e: Exception) {
                            Log.e("*PRUEBA*", "Error en HTMLZ: ${e.message}")
                        }
                    }
                    // 2. Tu interceptor original de respaldo (assetLoader)
                    val assetResponse = assetLoader.shouldInterceptRequest(request.url)
                    if (assetResponse != null) {
                        Log.d("*PRUEBA*", "Interceptado con éxito: $url")
                        return assetResponse
                    }
                    return super.shouldInterceptRequest(view, request)
                }
            }
            webChromeClient = object : WebChromeClient() {
                // This shows every console message, not only errors. "+" opens the full text in a
                // dialog. Returning super keeps the WebView's default handling.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    val error=consoleMessage.message()
                    val partirRuta=consoleMessage.sourceId().substringAfterLast("/")
                    val msjfull="ERROR JS: $error \nFuente: $partirRuta \nLínea: ${consoleMessage.lineNumber()}"
                    Log.d("RESPUESTA * * *",msjfull)
                    Snackbar.make(capaWebFlotante!!,msjfull,Snackbar.LENGTH_LONG)
                        .setAction("+") {muestra(msjfull)}
                        .show()
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            // Every page loaded into the overlay sees this bridge as window.cmdzAndroid. Only the
            // @JavascriptInterface methods can be called.
            addJavascriptInterface(PuenteCapaWeb(), "cmdzAndroid")
            // The map view is captured once here. The child map fragment comes from the inflated
            // layout, so it already exists; if its view were null, touches would not be forwarded.
            val contenedorFragmento = childFragmentManager.findFragmentById(R.id.map)
            val vistaDelMapa = contenedorFragmento?.view

            // Every overlay touch is also dispatched to the map. Returning false lets the WebView
            // handle the same touch, so both receive the gesture.
            setOnTouchListener { _, event ->
                vistaDelMapa?.dispatchTouchEvent(event)
                false
            }


            // The overlay is shown only when arg_cristal is set and the object's wb url contains
            // "/internas/<wb>". It loads <externalFiles>/internas/<wb>/<archivoCristal>; in every
            // other case it is hidden.
            if(archivoCristal.length>0) {
                // getOrNull means an objeto index outside the list hides the overlay instead of
                // throwing.
                val miobjeto=viewModel.objetoparajs.getOrNull(objeto)
                var wb = ""
                val webmapa=miobjeto?.wb?.url ?: ""
                if (webmapa.contains("/internas/")) {
                    wb = webmapa.substringAfter("/internas/").split("/").first()
                }
                if (wb.length > 0) {
                    this.loadUrl("file://${requireContext().getExternalFilesDir(null)?.absolutePath ?: ""}/internas/$wb/${archivoCristal}") // Carga el HTML en el WebView
                    this.visibility = View.VISIBLE
                }else{
                    this.visibility = View.GONE
                }
            }else{
                this.visibility = View.GONE
            }
        }


        // ==========================================
        val panelLayout = view.findViewById<LinearLayout>(R.id.panelModulos)
        val scale = activity?.resources?.displayMetrics?.density ?: 1f
        // The bottom padding is set to the system bar height so buttons stay above the navigation
        // bar; other paddings are kept. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(panelLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            insets
        }
        val panelBottomSheet = BottomSheetBehavior.from(panelLayout)
        // The panel starts hidden. Mapa_botones expands it, and Mapa_ocultar_menu hides it again.
        panelBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        // Limpiamos el panel con seguridad blindada de bus logcat
        val contenedorOp = view.findViewById<LinearLayout>(R.id.contenedorOpciones)
        contenedorOp.removeAllViews()
        // Observamos los cambios de estado de la orden de visibilidad
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // pestana is read once each time the block restarts at STARTED, not on every
                // emission. A focus change while started is seen only after the next stop and
                // start.
                val posicionPestaña = viewModel.pestana
                viewModel.estado_mapa.collect { mostrarMenuEnParalelo ->
                    // Solo aplicamos la manipulación de colores si este mapa es el que está base
                    if (posicionPestaña == objeto) {
                        viewModel.parametrosViewModel.ajustarControlesUI(activity = requireActivity(), view = requireView())
                    }
                }
            }
        }

        // Los comandos MANDA (comandoJsonMapa) llegan a procesarComando mientras exista la vista
        viewLifecycleOwner.lifecycleScope.launch(block = escuchaComandosMapa(this))

        // Sent once on every view creation with an empty accion. getMapAsync is asynchronous, so
        // the map may not be ready yet, and commands that use miMapa? do nothing until it is.
        viewModel.mandapatras(objeto,funcionret,"""
            { "error": "", "accion":"", "retorno": false, "fnrvars":${fnrvars} }
        """.trimIndent())

    }

    /**
     * Everything up to the first comma is dropped, which strips a "data:image/...;base64," prefix,
     * and all whitespace is removed before decoding. Returns null for a missing key, bad base64 or
     * undecodable bytes.
     */
    private fun decodificarABitmap(json: JSONObject, anchoFinal: Int, altoFinal: Int, clave: String): Bitmap? {
        return try {
            var base64 = json.getString(clave)
            // Retira espacios y prefijos de imagen si el editor se los puso
            if (base64.contains(",")) base64 = base64.substringAfter(",")
            base64 = base64.replace("\\s".toRegex(), "") // Retira saltos de línea por seguridad

            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            // Escalamos al tamaño solicitado explícitamente
            if (bitmap != null) {
                // The bitmap is scaled to exactly anchoFinal x altoFinal with no aspect ratio
                // kept. A 200x100 source with a 100x100 target is squashed.
                Bitmap.createScaledBitmap(bitmap, anchoFinal, altoFinal, false)
            } else null
        } catch (e: Exception) {
            null
        }
    }
    // Crea un descriptor gráfico para un marcador exclusivamente de texto
    private fun crearEtiquetaTexto(texto: String): BitmapDescriptor {
        // Sizes follow screen density. At density 2 the text is 28 px with an 8 px stroke. Width
        // is text width + 20 (10 px each side), height is descent - ascent + 10, and the baseline
        // sits at ascent + 5.
        val densidadPantalla = activity?.resources?.displayMetrics?.density ?: 1f
        val textoLimpio = texto.trim()
        val pinturaTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f * densidadPantalla
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.LEFT
        }
        val ascenso = -pinturaTexto.ascent()
        val dimAncho = (pinturaTexto.measureText(textoLimpio) + 20).toInt()
        val dimAlto = (pinturaTexto.descent() - pinturaTexto.ascent() + 10).toInt()
        val imagen = Bitmap.createBitmap(dimAncho, dimAlto, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(imagen)
        pinturaTexto.color = Color.BLACK
        pinturaTexto.style = Paint.Style.STROKE
        pinturaTexto.strokeWidth = 4f * densidadPantalla
        canvas.drawText(textoLimpio, 10f, ascenso + 5f , pinturaTexto)
        pinturaTexto.color = Color.WHITE
        pinturaTexto.style = Paint.Style.FILL
        canvas.drawText(textoLimpio, 10f, ascenso + 5f , pinturaTexto)
        return BitmapDescriptorFactory.fromBitmap(imagen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val almacenamientoInterno = File(requireContext().getExternalFilesDir(null)?.absolutePath, "solnolor")
        assetLoader = WebViewAssetLoader.Builder()
            // Esto mapea la ruta virtual con tu carpeta real de almacenamiento interno
            .addPathHandler("/solnolor-doyob/") { path ->
                val file = File(almacenamientoInterno, path)
                // Solo se sirven archivos que quedan dentro de la carpeta solnolor
                if (file.canonicalPath.startsWith(almacenamientoInterno.canonicalPath + File.separator) && file.exists()) {
                    // Unknown extensions are served as application/octet-stream. UTF-8 is declared
                    // for every file, including binary ones.
                    val mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                    Log.d("WEBVIEW_DEBUG", "Cargando: ${file.name} | Tipo: $mimeType")
                    WebResourceResponse(
                        mimeType ?: "application/octet-stream",
                        "UTF-8",
                        java.io.FileInputStream(file)
                    )
                } else {
                    Log.e("WEBVIEW_DEBUG", "No encontrado: ${file.absolutePath}")
                    null
                }
            }
            .build()

        // funcionret and fnrvars are required; a missing one throws here. newInstance always sets
        // both, and arguments survive fragment recreation.
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            archivoCristal = it.getString(ARG_CRISTAL) ?: ""
        }
    }
    /**
     * viewModel is assigned only in onViewCreated, so this relies on the view having been created
     * first. It reverts engatget = true and hands focus back with this objeto.
     */
    override fun onDetach() {
        super.onDetach()
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }

    fun muestra(msg: String) {
        val dialog = AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false) // fuerza a usar el botón
            .create()
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the map behind it. Since it
        // is not cancelable, only OK closes it.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) // Evita el fondo oscuro
        dialog.show()
    }


    /**
     * The WebView calls these methods on its own bridge thread, not the main thread. That is why
     * Solnolor posts its work to the UI thread.
     */
    inner class PuenteCapaWeb {
        /**
         * The page must call cmdzAndroid.cristalCargado() before camera moves are forwarded to
         * onMapCameraMove.
         */
        @JavascriptInterface
        fun cristalCargado() { cristal_cargado=true }

        /**
         * Takes a JSON object text from the page and replaces any fnrvars in it with this
         * fragment's. It fills error "" and retorno false when they are absent. Example:
         * {"accion":"X"} becomes {"accion":"X","fnrvars":{...},"error":"","retorno":false}. Text
         * that is not valid JSON is logged and dropped.
         */
        @JavascriptInterface
        fun Solnolor(jsonDesdeCristal: String) {
            activity?.runOnUiThread {
                try {
                    val estructuraFinal = JSONObject(jsonDesdeCristal).apply {
                        put("fnrvars", if (fnrvars.length > 0) JSONObject(fnrvars) else JSONObject("{}"))
                        if (!has("error")) put("error", "")
                        if (!has("retorno")) put("retorno", false)
                    }
                    // Enviamos el objeto consolidado directo a la pila unificada de Patras
                    viewModel.mandapatras(objeto, funcionret, estructuraFinal.toString())
                } catch (e: Exception) {
                    Log.e("MAPA_DOYOB", "Error al enrutar desde el cristal", e)
                }
            }
        }
    }

    /**
     * Straight linear interpolation. Example: from 10 to 20 at fraction 0.25 gives 12.5.
     */
    private fun posicionAdelantada(inicio: Double, fin: Double, fraccion: Float): Double {
        return inicio + (fin - inicio) * fraccion
    }

    /**
     * Dispatches on "comando"; unknown or missing commands do nothing. A payload field that fails
     * to parse aborts that command only, and nothing is sent back to the script. When this is
     * called off the main thread, exceptions inside runOnUiThread blocks happen later and are not
     * caught here.
     */
    internal fun procesarComando(jsonCrudo: String) {
        /* NOTAS PARA EL DOCUMENTADOR
        comando: Mapa_marcas
        Ejecuta la creación de marcadores

        EL COMANDO ES UN ARRAY donde podemos agregar objetos simples. Si el ID enviado ya existe, el marcador se desplaza
        animado hacia la nueva posición. Los marcadores cuyo ID no venga en el array se borran del mapa.
        EJEMPLOS:
        Alta de marcador: { id:"transporte",lat:-34.234234, lng:-58.234234}
        Movimiento del mismo marcador: { id:"transporte",titulo:"nuevo titulo", lat:-34.234234, lng:-58.234234}
         */
        try {
            val jsonRaiz = JSONObject(jsonCrudo)
            val comando = jsonRaiz.optString("comando", "")
            Log.i("MAPA","COMANDO:${comando}")
            when (comando) {
                "Mapa_centrar_mapa" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val lat = payload.getDouble("lat")
                    val lng = payload.getDouble("lng")

                    val nuevaPosicion = LatLng(lat, lng)
                    activity?.runOnUiThread {
                        miMapa?.animateCamera(CameraUpdateFactory.newLatLng(nuevaPosicion))
                    }
                }

                "Mapa_marcas" -> {
                    // The array is the complete set of markers that should exist. Tracked ids not
                    // present are removed, and an empty array removes every tracked marker and its
                    // label.
                    val payload = jsonRaiz.getJSONArray("payload") // Es un array []

                    activity?.runOnUiThread {
                        // Entries with a blank id are skipped and count as absent. An id repeated
                        // in one array is created by its first entry and animated to the position
                        // of the later one.
                        val idsRecibidosEnEsteJSON = mutableListOf<String>() // EN VEZ de borrarTodosLosMarcadores()

                        for (i in 0 until payload.length()) {
                            val marcadorObj = payload.getJSONObject(i)
                            // lat and lng are required. A missing value throws inside this loop
                            // before the cleanup below runs, so markers left out of the array stay
                            // on the map.
                            val lat = marcadorObj.getDouble("lat")
                            val lng = marcadorObj.getDouble("lng")
                            val titulo=marcadorObj.optString("titulo", "")
                            val iconoNombre = marcadorObj.optString("icono", "")
                            val iconoLimpio = iconoNombre.trim()
                            val isFlat = marcadorObj.optBoolean("plano", false)
                            val rotacion = marcadorObj.optDouble("rotacion", 0.0).toFloat()
                            val mostrarEtiqueta = marcadorObj.optBoolean("etiquetaVisible", false)
                            val idMarcador = marcadorObj.optString("id", "")
                            val idLimpio = idMarcador.trim()

                            // The anchor defaults to 0.5, 0.5, centring the label on the point. It
                            // is applied only when the label is created.
                            val anchorX = marcadorObj.optDouble("etiquetaX", 0.5).toFloat()
                            val anchorY = marcadorObj.optDouble("etiquetaY", 0.5).toFloat()



                            val zIndex = marcadorObj.optDouble("zIndex", 0.0).toFloat()

                            // Anotamos el ID bruto en nuestra libreta de marcadores vigentes
                            if (idLimpio.isNotEmpty()) {
                                idsRecibidosEnEsteJSON.add(idLimpio)

                                val latLng = LatLng(lat, lng)
                                // Zoom falls back to 15 when the map is not ready, which scales
                                // icons by about 0.8.
                                val zoomActual = miMapa?.cameraPosition?.zoom ?: 15.0f

                                // 1. Extraemos las variantes directas desde el caché crudo y puro original
                                val markerIcon = if (iconoLimpio.length>0) {
                                    // An empty or unregistered icono gives null. A new marker then
                                    // gets the default pin, and an existing marker keeps its
                                    // current icon.
                                    cacheBitmapsVariantesPuros[iconoLimpio]?.let { pair ->
                                    // Seleccionamos la variante de día o de noche
                                    val rawOriginal = if (usarModoNocheManual) pair.second else pair.first
                                    // ¡ACÁ SURGE LA MAGIA! Escalamos el bitmap en memoria RAM antes de construir el marcador
                                    val rawEscalado = obtenerBitmapEscaladoPorZoom(rawOriginal, zoomActual)
                                        BitmapDescriptorFactory.fromBitmap(rawEscalado)
                                    }
                                } else {
                                    null
                                }

                                val tipoPuntero = marcadorObj.optString("tipo", "generico").trim()
                                // Built with JSONObject so id, tipo and icono are escaped. The
                                // click, zoom and mode handlers read this tag back.
                                val objetoIdentidad = JSONObject().apply {
                                    put("id", idLimpio)
                                    put("tipo", tipoPuntero)
                                    put("icono", iconoLimpio)
                                }
                                val etiquetaIdentidad = objetoIdentidad.toString()

                                if (marcadoresActivos.containsKey(idLimpio)) {
                                    val marcadorFisico = marcadoresActivos[idLimpio]!!
                                    // The start point is captured when the command arrives; the
                                    // animation runs from here to latLng.
                                    val posicionActualVisual = marcadorFisico.position // 1. ZONA DE MEMORIA: Actualizamos los datos inertes del marcador
                                    // The payload zIndex applies only when a marker is created.
                                    // Existing markers keep the zIndex they were created with.
                                    marcadorFisico.isFlat = isFlat
                                    marcadorFisico.rotation = rotacion
                                    marcadorFisico.tag = etiquetaIdentidad

                                    // 2. Solo tocamos el bitmap si hay un icono registrado para este marcador
                                    if (markerIcon != null) {
                                        marcadorFisico.setIcon(markerIcon)
                                    }

                                    // 3. ANIMACIÓN FLUIDA:
                                    // desplazando el marcador de su posición actual al nuevo destino "latLng".
                                    val animator = ValueAnimator.ofFloat(0f, 1f)
                                    // ValueAnimator uses accelerate-decelerate easing by default,
                                    // so the move starts and ends slowly over the 2 s.
                                    animator.duration = 2000L // 2 segundos para que el traslado sea fluido

                                    // The label is moved to the same intermediate point on every
                                    // frame, so it stays attached during the animation.
                                    animator.addUpdateListener { animation ->
                                        val fraccion = animation.animatedValue as Float
                                        val latActualizada = posicionAdelantada(posicionActualVisual.latitude, latLng.latitude, fraccion)
                                        val lngActualizada = posicionAdelantada(posicionActualVisual.longitude, latLng.longitude, fraccion)
                                        val nuevaPosicionIntermedia = LatLng(latActualizada, lngActualizada)

                                        // Transportamos pixel a pixel el objeto visual en el mapa
                                        marcadorFisico.position = nuevaPosicionIntermedia

                                        // Ordenamos a su etiqueta wraperada que se desplace en paralelo
                                        if (etiquetasActivas.containsKey(idLimpio)) {
                                            val etiquetaFisica = etiquetasActivas[idLimpio]
                                            etiquetaFisica?.position = nuevaPosicionIntermedia
                                        }
                                    }
                                    animator.start()
                                    // ==========================================
                                    // GESTIÓN DINÁMICA DE ETIQUETA TEXTUAL UNIFICADA
                                    // ==========================================
                                    if (mostrarEtiqueta && titulo.isNotEmpty()) {
                                        // Guardamos el texto bruto en la libreta para usarlo luego al cambiar de zoom
                                        cacheEtiquetasPuras[idLimpio] = crearBitmapEtiquetaTexto(titulo)
                                        if (etiquetasActivas.containsKey(idLimpio)) {
                                            // 'Marcador Vivo': Ya tenía etiqueta en pantalla. Solo actualizamos su tamaño escalonado
                                            val etiquetaFisica = etiquetasActivas[idLimpio]!!
                                            etiquetaFisica.setIcon(crearEtiquetaTextoConZoom(titulo, zoomActual))
                                            etiquetaFisica.isFlat = isFlat
                                        } else {
                                            // 'Marcador Nuevo': La activamos por primera vez con el tallado de zoom
                                            val etiquetaOptions = MarkerOptions()
                                                .position(marcadorFisico.position)
                                                .icon(crearEtiquetaTextoConZoom(titulo, zoomActual))
                                                .anchor(anchorX, anchorY)
                                                .flat(isFlat)
                                            // A new label starts at the marker's position before
                                            // the animation. The running animator moves it from
                                            // the next frame on.
                                            val etiquetaGooglePura = miMapa?.addMarker(etiquetaOptions)
                                            etiquetaGooglePura?.let {
                                                it.tag = """{"id": "$idLimpio", "tipo": "etiqueta"}"""
                                                etiquetasActivas[idLimpio] = it
                                            }
                                        }
                                    } else {
                                        // SI EL SWITCH SE APAGÓ o no hay título: Borramos la etiqueta de Google Maps y la sacamos de circulación
                                        val etiquetaExistente = etiquetasActivas[idLimpio]
                                        // The label and its cached text are dropped when
                                        // etiquetaVisible is false or titulo is empty.
                                        etiquetaExistente?.remove()
                                        etiquetasActivas.remove(idLimpio)
                                        // Le decimos al módulo de imágenes que ya no necesitamos guardar este texto en memoria
                                        cacheEtiquetasPuras.remove(idLimpio)
                                    }
                                } else {
                                    // ==========================================
                                    // CAPA 1: EL MARCADOR FÍSICO REAL (Ocurre aquí cuando ID es NUEVO)
                                    // ==========================================
                                    val markerOptions = MarkerOptions().apply { position(latLng).flat(isFlat).rotation(rotacion)
                                        .zIndex(zIndex) // <-- Acá asignamos el valor precalculado offset
                                        // Without a registered icon, the map's default marker is
                                        // used.
                                        markerIcon?.let { icon(it) }
                                    }
                                    // If the map is not ready, nothing is tracked for this id, so
                                    // the next Mapa_marcas treats it as new again.
                                    val marker = miMapa?.addMarker(markerOptions)
                                    marker?.let {
                                        it.tag = etiquetaIdentidad
                                        marcadoresActivos[idLimpio] = it
                                    }
                                    // ==========================================
                                    // CAPA 2: LA ETIQUETA DE TEXTO UNIFICADA (Ocurre aquí cuando ID es NUEVO)
                                    // ==========================================
                                    if (mostrarEtiqueta && titulo.isNotEmpty()) {
                                        // Guardamos el texto bruto en la libreta para usarlo luego al cambiar de zoom
                                        cacheEtiquetasPuras[idLimpio] = crearBitmapEtiquetaTexto(titulo)
                                        val etiquetaOptions = MarkerOptions().apply {
                                            position(latLng)
                                            // Aplicamos el escalado en tiempo real
                                            icon(crearEtiquetaTextoConZoom(titulo, zoomActual))
                                            anchor(anchorX, anchorY)
                                            flat(isFlat)
                                        }
                                        val etiquetaMarker = miMapa?.addMarker(etiquetaOptions)
                                        etiquetaMarker?.let {
                                            it.tag = """{"id": "$idLimpio", "tipo": "etiqueta"}"""
                                            // 2. Guardamos en memoria indexado con el mismo ID
                                            etiquetasActivas[idLimpio] = it
                                        }
                                    }

                                }


                            }


                        }
                        // 6. LIMPIEZA AUTOMÁTICA: Si enviaron un arreglo sin algún marcador existente, lo bajamos del mapa
                        val iterador = marcadoresActivos.entries.iterator()
                        while (iterador.hasNext()) {
                            val entrada = iterador.next()
                            val idGuardado = entrada.key
                            val marcadorFisico = entrada.value
                            if (!idsRecibidosEnEsteJSON.contains(idGuardado)) {
                                marcadorFisico.remove() // Lo borramos del mapa visual
                                iterador.remove() // Lo borramos de nuestro HashMap para liberar RAM
                                val recortarTexto = etiquetasActivas[idGuardado] // Si existía, borramos su etiqueta real asociada junto con su marcador
                                recortarTexto?.remove()
                                etiquetasActivas.remove(idGuardado)

                                // Limpiamos su entrada de la libreta de textos para destruirlo definitivamente de la RAM
                                cacheEtiquetasPuras.remove(idGuardado)
                            }
                        }

                    }
                }

                "Mapa_ocultar_menu" -> {
                    activity?.runOnUiThread {
                        // The panel is only hidden. Its buttons stay in contenedorOpciones until
                        // the next Mapa_botones replaces them.
                        val panelModulos = view?.findViewById<LinearLayout>(R.id.panelModulos)
                        val panelBottomSheet = panelModulos?.let { BottomSheetBehavior.from(it) }
                        panelBottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
                "Mapa_enviar_a_cristal" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val envioacristal = payload.toString()
                    activity?.runOnUiThread {
                        // El texto viaja como literal de cadena escapado para que comillas o barras no rompan el script
                        val jsFuncion = "javascript:apanarComandoDelPrincipal(${JSONObject.quote(envioacristal)})"
                        capaWebFlotante?.evaluateJavascript(jsFuncion, null)
                    }
                }
                "Mapa_quitar_destino"-> {
                    activity?.runOnUiThread {
                        // Only the long-press destination marker is affected.
                        marcadorDestino?.remove()
                        marcadorDestino = null
                    }
                }
                    "Mapa_dibujar_ruta" -> {
                        // Each call adds another polyline that is not tracked, so only
                        // Mapa_limpiar_mapa removes it.
                        val payload = jsonRaiz.getJSONObject("payload")

                        // Extraemos la nueva propiedad de color o usamos azul rey por defecto
                        val colorTexto = payload.optString("color", "#0000FF")
                        // grosor is a width in screen pixels.
                        val grosor = payload.optInt("grosor", 6).toFloat()

                        val arrayCoordenadas = payload.getJSONArray("coordenadas")
                        val puntosRuta = mutableListOf<LatLng>()

                        // Ciclamos el Array de trayectoria recibido
                        for (i in 0 until arrayCoordenadas.length()) {
                            val puntoObj = arrayCoordenadas.getJSONObject(i)
                            val latVal = puntoObj.getDouble("lat")
                            val lngVal = puntoObj.getDouble("lng")
                            puntosRuta.add(LatLng(latVal, lngVal))
                        }

                        // Montamos los disfraces visuales usando la propiedad 'color' del JSON
                        activity?.runOnUiThread {
                            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws on any
                            // other text, so no line is drawn.
                            val polylineOptions = PolylineOptions()
                                .addAll(puntosRuta)
                                .width(grosor)
                                .color(Color.parseColor(colorTexto))
                                .geodesic(true) // Hace que la línea cabalgue patrones esféricos terráqueos
                                .jointType(JointType.ROUND) // Enlaces redondeados fluidos para vueltas en rutas urbanas

                            miMapa?.addPolyline(polylineOptions)
                        }
                    }


                    "Mapa_dibujar_circulo" -> {
                        val payload = jsonRaiz.getJSONObject("payload")
                        val lat = payload.getDouble("lat")
                        val lng = payload.getDouble("lng")
                        // radio is in metres, measured on the ground.
                        val radio = payload.getDouble("radio") // Metros
                        val colorBorde = payload.optString("colorBorde", "#FF0000")
                        // Alpha 0x44 is 68/255, about 27% opacity.
                        val colorRelleno = payload.optString("colorRelleno", "#44FF0000") // Con ~25% opacidad
                        val grosor = payload.optInt("grosor", 5).toFloat()

                        activity?.runOnUiThread {
                            val circleOptions = CircleOptions()
                                .center(LatLng(lat, lng))
                                .radius(radio)
                                .strokeColor(Color.parseColor(colorBorde))
                                .fillColor(Color.parseColor(colorRelleno))
                                .strokeWidth(grosor)

                            miMapa?.addCircle(circleOptions)
                        }
                    }

                "Mapa_registrar_iconos" -> {
                    // Each entry needs a nombre plus both base64_dia and base64_noche. If either
                    // fails to decode, nothing is registered for that name. A repeated nombre
                    // replaces the earlier pair.
                    val payload = jsonRaiz.getJSONArray("payload") // array de iconos
                    for (i in 0 until payload.length()) {
                        val iconoObj = payload.getJSONObject(i)
                        // The name is trimmed here and icono is trimmed in Mapa_marcas, so
                        // surrounding spaces never stop a match.
                        val nombreClave = iconoObj.getString("nombre").trim() // Normalizamos para matchear al marcador
                        val anchoTarget = iconoObj.optInt("ancho", 100)
                        val altoTarget = iconoObj.optInt("alto", 100)

                        try {
                            // Procesamos las variantes directamente con sus respectivas medidas de destino exigidas
                            val rawBitmapDia = decodificarABitmap(iconoObj, anchoTarget, altoTarget, "base64_dia")
                            val rawBitmapNoche = decodificarABitmap(iconoObj, anchoTarget, altoTarget, "base64_noche")

                            // ancho and alto (default 100 px) become the size at zoom 16; other
                            // zooms scale from it.
                            if (rawBitmapDia != null && rawBitmapNoche != null) {
                                // Guardamos copias puras de los Bitmaps reales en la caja fuerte
                                cacheBitmapsVariantesPuros[nombreClave] = Pair(rawBitmapDia, rawBitmapNoche)

                                // Mantenemos las versiones compiladas para cuando se dibuja por primera vez en setIcon
                                cacheIconosVariantes[nombreClave] = Pair(
                                    BitmapDescriptorFactory.fromBitmap(rawBitmapDia),
                                    BitmapDescriptorFactory.fromBitmap(rawBitmapNoche)
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("MAPA_DOYOB", "Error al procesar variantes para: $nombreClave", e)
                        }
                    }
                }
                "Mapa_establecer_modo" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    // The flag also decides which variant later Mapa_marcas commands and zoom
                    // rebuilds use.
                    usarModoNocheManual = payload.optBoolean("es_nocturno", false)
                    activity?.runOnUiThread {
                        for ((id, marcador) in marcadoresActivos) {
                            val datosCrudos = marcador.tag as? String ?: continue
                            try {
                                val dataObj = JSONObject(datosCrudos)
                                // Leemos el nombre lógico del ícono para cruzarlo con el caché
                                val tipoPuntero = dataObj.optString("icono", "")
                                val variantes = cacheIconosVariantes[tipoPuntero]
                                if (variantes != null) {
                                    // These descriptors are at registered size, not zoom-scaled,
                                    // until the next zoom rebuild. Labels are left unchanged.
                                    marcador.setIcon(if (usarModoNocheManual) variantes.second else variantes.first)
                                }
                            } catch (e: Exception) {
                                Log.e("MAPA_DOYOB", "Error al refrescar icono en cambio de modo", e)
                            }
                        }
                    }
                }
                "Mapa_botones"-> {
                    // botones is an array of plain strings. Each string becomes one full-width
                    // button, and the previous buttons are removed.
                    val payload = jsonRaiz.getJSONObject("payload")

                    // 1. Extraemos los datos de configuración de este menú en particular
                    val tituloMenu = payload.optString("titulo", "Opciones del Módulo")
                    val arrayBotones = payload.getJSONArray("botones")

                    activity?.runOnUiThread {
                        // 2. Seteamos el título dinámico super rápido
                        val contenedorOp =  view?.findViewById<LinearLayout>(R.id.contenedorOpciones)
                        val panelModulos = view?.findViewById<LinearLayout>(R.id.panelModulos)
                        val tvTituloMenuPanel = view?.findViewById<TextView>(R.id.tvTituloMenuPanel)
                        tvTituloMenuPanel?.text = tituloMenu

                        val panelBottomSheet = panelModulos?.let { BottomSheetBehavior.from(it) }
                        contenedorOp?.removeAllViews() // Siempre limpiamos los botones basura del menú anterior

                        // 3. Armamos los botones de forma explícita usando los textos que mandó JS
                        for (i in 0 until arrayBotones.length()) {
                            val valorBoton = arrayBotones.getString(i)

                            val btnNuevo = Button(requireContext())
                            btnNuevo.text = valorBoton
                            // The 16 margin is in pixels, not dp.
                            btnNuevo.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                bottomMargin = 16 // Un pequeño espacio entre botones para aireación visual
                            }

                            // 4. Al tocar el botón, devolvemos la posta real seleccionada por el usuario
                            btnNuevo.setOnClickListener {
                                // A tap collapses the panel instead of hiding it. The button text
                                // goes into the JSON unescaped, so texts must not contain double
                                // quotes or backslashes.
                                panelBottomSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
                                val comandoJsonParaElJS = """
                                    { "error": "", "retorno": false, "accion": "BOTON", "boton": "${valorBoton}", "fnrvars": ${fnrvars} }
                                """.trimIndent()

                                viewModel.mandapatras(objeto, funcionret, comandoJsonParaElJS)
                            }
                            contenedorOp?.addView(btnNuevo)
                        }
                        // The panel is expanded only after all buttons are added, so it opens at
                        // its full height.
                        panelBottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
                // COMANDO: { "comando": "Mapa_configurar_estilo", "payload": { "json_estilo": "..." } }
                "Mapa_configurar_estilo" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val estiloJsonMapa = payload.getString("json_estilo")
                    activity?.runOnUiThread {
                        try {
                            miMapa?.setMapStyle(MapStyleOptions(estiloJsonMapa))
                        } catch (e: Exception) {
                            Log.e("MAPA_DOYOB", "Error al parsear el estilo.", e)
                        }
                    }
                }
// COMANDO: {"comando":"Mapa_configurar_trafico","payload":{"activado":true}}
                "Mapa_configurar_trafico"-> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val traficoActivo = payload.optBoolean("activado", false)

                    // Lo enviamos al hilo principal para recalcular los empaquetados de estado del motor GPU
                    activity?.runOnUiThread {
                        miMapa?.isTrafficEnabled = traficoActivo



                    }
                }
// COMANDO: {"comando":"Mapa_configurar_padding","payload":{"izquierdo":0,"superior":0,"derecho":0,"inferior":120}}
                "Mapa_configurar_padding" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val izquierdo = payload.optInt("izquierdo", 0)
                    val superior = payload.optInt("superior", 0)
                    val derecho = payload.optInt("derecho", 0)
                    val inferior = payload.optInt("inferior", 0)

                    // En Android hay que pasar el padding convertido a píxeles reales si el dispositivo tiene alta densidad
                    val densidadPantalla = activity?.resources?.displayMetrics?.density ?: 1f
                    // Values arrive in dp and are converted to pixels. Example: inferior 120 at
                    // density 2.75 gives 330 px. Map padding also shifts the camera centre and the
                    // map controls.
                    val pxIzq = (izquierdo * densidadPantalla).toInt()
                    val pxSup = (superior * densidadPantalla).toInt()
                    val pxDer = (derecho * densidadPantalla).toInt()
                    val pxInf = (inferior * densidadPantalla).toInt()

                    activity?.runOnUiThread {
                        miMapa?.setPadding(pxIzq, pxSup, pxDer, pxInf)
                    }
                }
// COMANDO: {"comando":"Mapa_configurar_gestos","payload":{"scroll":true,"zoom":true,"rotacion":true}}
                "Mapa_configurar_gestos"-> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val permitirScroll = payload.optBoolean("scroll", true)
                    val permitirZoom = payload.optBoolean("zoom", true)
                    val permitirRotacion = payload.optBoolean("rotacion", true)
                    activity?.runOnUiThread {
                        miMapa?.uiSettings?.apply {
                            // Limitamos el movimiento lateral (Paneo / Scroll)
                            isScrollGesturesEnabled = permitirScroll // Si prohíbe el scroll, se agarra la foto y no se puede mudar
                            // Controlamos los diales de distancia planetaria
                            isZoomGesturesEnabled = permitirZoom
                            // Controlamos el eje rotacional circular (Rotate y Tilt / Inclinación 3D)
                            isRotateGesturesEnabled = permitirRotacion
                            // Tilt shares the rotation switch; there is no separate key for it.
                            isTiltGesturesEnabled = permitirRotacion // La inclinación sigue al mismo candado que la rotación
                        }
                    }
                }

                // COMANDO: { "comando": "Mapa_configurar_clics", "payload": { "marcadores": true, "longclick": false } }
                "Mapa_configurar_clics"-> {
                    // These flags are only stored here. The listeners check them at event time,
                    // and longclick also changes the overlay's own long-press handling.
                    val payload = jsonRaiz.getJSONObject("payload")
                    // Guardamos la configuración elegida desde el script
                    permitirClicsMarcador = payload.optBoolean("marcadores", true)
                    permitirLongClicsMapa = payload.optBoolean("longclick", true)
                }


                // COMANDO: { "comando": "Mapa_limpiar_mapa"}
                "Mapa_limpiar_mapa"-> {activity?.runOnUiThread {
                    // 1. Le decimos al motor nativo de Google Maps que suelte todos los puntos crudos, círculos y polígonos del GPU
                    miMapa?.clear()
                    // 2. Vaciamos las libretas de seguimiento de tu Fragmento limpiamente
                    marcadoresActivos.clear()
                    // Only the tracking maps are emptied. Registered icons and night mode stay, so
                    // the next Mapa_marcas recreates every id as new.
                    etiquetasActivas.clear()
                    // 3. Reseteamos el marcador remoto por si el usuario tenía uno pin en la pantalla
                    marcadorDestino = null
                }
                }


// COMANDO: { "comando": "Mapa_dibujar_poligono", "payload": { "coordenadas": [{"lat": -34.12, "lng": -58.15}, {"lat": -34.15, "lng": -58.18}, {"lat": -34.10, "lng": -58.20}], "colorBorde": "#00FF00", "colorRelleno": "#4400FF00", "grosor": 5 } }
                "Mapa_dibujar_poligono" -> {
                    val payload = jsonRaiz.getJSONObject("payload")
                    val colorBorde = payload.optString("colorBorde", "#00FF00")
                    val colorRelleno = payload.optString("colorRelleno", "#4400FF00") // Verde con 25% de opacidad por defecto
                    val grosor = payload.optInt("grosor", 5).toFloat()
                    // Leemos la matriz de coordenadas recibida
                    val arrayCoordenadas = payload.getJSONArray("coordenadas")
                    // The map closes the polygon itself, so the first point need not be repeated
                    // at the end.
                    val listaPuntos = mutableListOf<LatLng>()

                    for (i in 0 until arrayCoordenadas.length()) {
                        val puntoObj = arrayCoordenadas.getJSONObject(i)
                        listaPuntos.add(
                            LatLng(puntoObj.getDouble("lat"), puntoObj.getDouble("lng"))
                        )
                    }

                    // Ejecutamos el dibujo de forma segura sobre el hilo principal de la interfaz gráfica
                    activity?.runOnUiThread {
                        // Programamos los parámetros mágicos del motor del GPU mediante el Options
                        val polygonOptions = PolygonOptions()
                            .addAll(listaPuntos)
                            .strokeColor(Color.parseColor(colorBorde)) // Pone la líneas límites y el color fluorescente
                            .fillColor(Color.parseColor(colorRelleno))   // Aplica la mancha traslúcida interna
                            .strokeWidth(grosor)                                      // Ajusta el espesor de la línea principal

                        miMapa?.addPolygon(polygonOptions)
                    }
                }

// COMANDO: { "comando": "Mapa_alert_dinamico", "payload": {...} }
                "Mapa_alert_dinamico" -> {
                    // The dialog is built on the main thread because it creates views.
                    val payload = jsonRaiz.getJSONObject("payload")

                    activity?.runOnUiThread {
                        mostrarAlertDialogDinamico(payload)
                    }
                }

// COMANDO: { "comando": "Mapa_rotar_mapa", "payload": { "bearing": 90.0, "animado": true } }
                "Mapa_rotar_mapa" -> {
                    // Target, zoom and tilt are kept from the current camera; only bearing
                    // changes.
                    val payload = jsonRaiz.getJSONObject("payload")
                    val nuevoBearing = payload.optDouble("bearing", 0.0).toFloat()
                    val animado = payload.optBoolean("animado", true)
                    activity?.runOnUiThread {
                        miMapa?.let { mapa ->
                            val posicionActual = mapa.cameraPosition

                            // Generamos el nuevo posicionador total del GPU combinando posición, zoom, tilt y el nuevo bearing
                            val nuevaPosicion = CameraPosition.Builder(posicionActual)
                                .bearing(nuevoBearing)
                                .build()

                            // Preparamos el vuelo de cinemática
                            val movimiento = CameraUpdateFactory.newCameraPosition(nuevaPosicion)
                            if (animado) {
                                // Gira suavemente con la animación de cámara
                                mapa.animateCamera(movimiento)
                            } else {
                                // Salto instantáneo sin transiciones
                                mapa.moveCamera(movimiento)
                            }
                        }
                    }}
            }

        } catch (e: Exception) {
            // Parse failures are only printed, and no error reply is sent to the script.
            e.printStackTrace()
        }

    }

    /**
     * Field types are texto_fijo, input, lista and radio. Unknown types add nothing but their
     * label. The dialog is not cancelable, so without botones it cannot be closed.
     */
    private fun mostrarAlertDialogDinamico(payload: JSONObject) {
        val context = requireContext()
        val titulo = payload.optString("titulo", "Alerta")
        val orientacionBotones = payload.optString("orientacion_botones", "horizontal")
        val camposArray = payload.optJSONArray("campos")
        val botonesArray = payload.optJSONArray("botones")

        // Layout principal contenedor del popup
        val scrollContenedor = android.widget.ScrollView(context)
        val layoutPrincipal = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        scrollContenedor.addView(layoutPrincipal)

        // Mapa para recolectar las vistas emisoras de datos y leer sus estados
        val registroVistasRespuesta = HashMap<String, Pair<String, View>>()

        // Procesamiento iterativo de los campos dinámicos
        camposArray?.let { array ->
            for (i in 0 until array.length()) {
                val objetoCampo = array.getJSONObject(i)
                // Answers are keyed by this id. A repeated id keeps only the last field's view.
                val idCampo = objetoCampo.getString("id")
                val tipo = objetoCampo.getString("tipo")
                val label = objetoCampo.optString("label", "")

                // Agregar el texto descriptivo arriba de cada componente
                if (label.isNotEmpty() && tipo != "texto_fijo") {
                    val tvLabel = TextView(context).apply {
                        text = label
                        textSize = 14f
                        setTextColor(Color.GRAY)
                        setPadding(0, 12, 0, 4)
                    }
                    layoutPrincipal.addView(tvLabel)
                }

                when (tipo) {
                    "texto_fijo" -> {
                        // Solo pinta en pantalla, no devuelve nada al enganche final
                        val tvFijo = TextView(context).apply {
                            text = label
                            textSize = 16f
                            setTextColor(Color.BLACK)
                            setPadding(0, 12, 0, 8)
                        }
                        layoutPrincipal.addView(tvFijo)
                    }

                    "input" -> {
                        val editText = android.widget.EditText(context).apply {
                            hint = objetoCampo.optString("placeholder", "Escriba aquí...")
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        }
                        layoutPrincipal.addView(editText)
                        registroVistasRespuesta[idCampo] = Pair("input", editText)
                    }

                    "lista" -> {
                        val spinner = android.widget.Spinner(context)
                        val opcionesArray = objetoCampo.optJSONArray("opciones")
                        val listaOpciones = mutableListOf<String>()

                        opcionesArray?.let {
                            for (j in 0 until it.length()) {
                                listaOpciones.add(it.getString(j))
                            }
                        }

                        val adapter = android.widget.ArrayAdapter(
                            context,
                            android.R.layout.simple_spinner_item,
                            listaOpciones
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = adapter
                        layoutPrincipal.addView(spinner)
                        registroVistasRespuesta[idCampo] = Pair("lista", spinner)
                    }

                    "radio" -> {
                        val radioGroup = android.widget.RadioGroup(context).apply {
                            orientation = android.widget.RadioGroup.VERTICAL
                        }
                        val opcionesArray = objetoCampo.optJSONArray("opciones")

                        opcionesArray?.let {
                            for (k in 0 until it.length()) {
                                val textoOpcion = it.getString(k)
                                val radioBoton = android.widget.RadioButton(context).apply {
                                    text = textoOpcion
                                    // Each radio button needs a unique id for the group to track
                                    // the checked one.
                                    id = View.generateViewId()
                                }
                                // The first option is checked, so a radio field with options
                                // always returns a value.
                                radioGroup.addView(radioBoton)

                                // Marcar por defecto la primera opción
                                if (k == 0) radioBoton.isChecked = true
                            }
                        }
                        layoutPrincipal.addView(radioGroup)
                        registroVistasRespuesta[idCampo] = Pair("radio", radioGroup)
                    }
                }
            }
        }

        // Contenedor dinámico para los botones staf.
        val layoutBotones = LinearLayout(context).apply {
            orientation = if (orientacionBotones == "vertical") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
            }
            // En horizontal, alineamos los botones a la derecha como estándar de Android
            if (orientacionBotones == "horizontal") {
                gravity = Gravity.END
            }
        }
        layoutPrincipal.addView(layoutBotones)

        // instancia de tu popup dentro del contexto nativo
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(titulo)
            .setView(scrollContenedor)
            .setCancelable(false)
            .create()

        // Montar dinámicamente los botones de confirmación/cancelación
        botonesArray?.let { array ->
            for (i in 0 until array.length()) {
                val objetoBoton = array.getJSONObject(i)
                val idBoton = objetoBoton.getString("id")
                val textoBoton = objetoBoton.getString("texto")

                val btnNativo = Button(context).apply {
                    text = textoBoton
                    layoutParams = LinearLayout.LayoutParams(
                        if (orientacionBotones == "vertical") LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // In horizontal layout the first button has no left margin and each later
                        // one gets 16 px. In vertical layout each button gets an 8 px bottom
                        // margin.
                        if (orientacionBotones == "horizontal" && i > 0) leftMargin = 16
                        else if (orientacionBotones == "vertical") bottomMargin = 8
                    }

                    setOnClickListener {
                        // 1. Recolectamos los valores finales actuales de los campos de texto
                        val objetoValores = JSONObject()
                        // Values are read when a button is tapped, and texto_fijo fields are not
                        // included. Example valores: {"nombre":"Ana","zona":"Norte"}. boton_id is
                        // inserted unescaped, while valores comes escaped from JSONObject.
                        for ((idCampo, par) in registroVistasRespuesta) {
                            val (tipoVista, view) = par
                            when (tipoVista) {
                                "input" -> {
                                    objetoValores.put(idCampo, (view as android.widget.EditText).text.toString())
                                }
                                "lista" -> {
                                    val seleccionado = (view as android.widget.Spinner).selectedItem?.toString() ?: ""
                                    objetoValores.put(idCampo, seleccionado)
                                }
                                "radio" -> {
                                    val rg = view as android.widget.RadioGroup
                                    val radioSeleccionado = rg.findViewById<android.widget.RadioButton>(rg.checkedRadioButtonId)
                                    val textoRadio = radioSeleccionado?.text?.toString() ?: ""
                                    objetoValores.put(idCampo, textoRadio)
                                }
                            }
                        }

                        // 2. Rearmamos la matriz de datos estructurada para exportar hacia el motor TS
                        val exportarComandoBoton = """{ "error": "", "accion": "ALERT_RESPUESTA", "retorno": false, "boton_id": "$idBoton", "valores": $objetoValores, "fnrvars": ${fnrvars} }""".trimIndent()

                        // 3. Mandamos por el puente principal de regreso al código JS y cerramos el dialogo
                        viewModel.mandapatras(objeto, funcionret, exportarComandoBoton)
                        // The dialog closes only after the answer has been sent.
                        alertDialog.dismiss()
                    }
                }
                layoutBotones.addView(btnNativo)
            }
        }

        alertDialog.show()
    }
    companion object {
        /**
         * Usar esta función para instanciar MapsFragment desde tu Activity.
         */
        fun newInstance(objeto: Int,
                        funcionret: String,
                        fnrv: String,
                        latitud: Double,
                        longitud: Double,
                        zoom: Float,
                        inclinacion: Float,
                        titulo: String,
                        cristal:String): MapsFragment {
            // The keys written here are read back in onCreate and in the map-ready callback.
            // funcionret and fnrvars must be present.
            val fragment = MapsFragment()
            val args = Bundle()

            // 1. Contextos operativos de tu ecosistema
            args.putInt(ARG_PARAM_OBJETO, objeto)
            args.putString(ARG_PARAM_FUNCIONRET, funcionret)
            args.putString(ARG_PARAM_FNRVARS, fnrv)

            // 2. Inyección de Coordenadas
            args.putDouble(ARG_LAT, latitud)
            args.putDouble(ARG_LON, longitud)
            args.putFloat(ARG_ZOOM, zoom)
            args.putFloat(ARG_INCLINACION, inclinacion)
            args.putString(ARG_TITULO, titulo)
            args.putString(ARG_CRISTAL, cristal)
            fragment.arguments = args
            return fragment
        }
    }

    //////////////////////////
}
