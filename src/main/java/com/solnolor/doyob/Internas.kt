/*
 * Hosts the main WebView: it loads dirbase + "/externas/index2.html", exposes the object returned
 * by viewModel.inicia as cmdzAndroid and answers page requests in MyWebViewClient. There, .dybz
 * files are decrypted in memory through encriptar and served as HTML, and paths under
 * /solnolor-doyob/ go to the assetLoader built in onCreate. Anything else loads normally. A local
 * ACTUALIZA broadcast, received between onStart and onStop, becomes a call to the page's
 * doyob_datos_llegando. The back callback walks the WebView history, then asks before finishing
 * the activity, and onPause saves the WebView into webviewstate for the next view.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebViewAssetLoader

import com.solnolor.doyob.ui.main.PageViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

class internas : Fragment() {

    /**
     * Both come from the arguments; onViewCreated unwraps them with !!, so the fragment must be
     * made with newInstance.
     */
    private var version: Long? = null
    private var dirbase: String? = null
    lateinit var wve: WebView
    lateinit var pbar: ProgressBar
    lateinit var viewModel: PageViewModel
    /**
     * Assigned in onCreateView and registered in onStart, which runs after onCreateView, so it is
     * set before use.
     */
    private lateinit var contextBasedReceiver: BroadcastReceiver
    private var filter: IntentFilter? = null
    /**
     * Outlives the view: onPause fills it, and onViewCreated restores from it when there is no
     * saved instance state, for example after returning from a fragment that replaced this one.
     */
    private var webviewstate : Bundle? = null

    /**
     * Starts disabled. onResume enables it unless the fragment is hidden, and onPause or hiding
     * disables it, so it acts only while this page is in front.
     */
    private val callback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {

            Log.i("*BACK*", "INTERNAS - Dentro de handleOnBackPressed")
            // Page history is consumed first; the exit dialog appears only when the WebView cannot
            // go back.
            if(wve.canGoBack())
            {
                wve.goBack()
                Log.i("*BACK*", "INTERNAS - Dentro de handleOnBackPressed("+wve.canGoBack()+")")
                return
            }

            Log.i("*BACK*", "INTERNAS - YA NO HAY MAS PATRAS")



            // Only the Salir button finishes the activity; Cancelar just dismisses the dialog.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Salir de la aplicación")
                .setMessage("¿Estás seguro de que deseas cerrar la aplicación?")
                .setNegativeButton("Cancelar") { dialog, _ ->
                    // El usuario canceló, no hacer nada.
                    dialog.dismiss()
                }
                .setPositiveButton("Salir") { _, _ ->
                    // El usuario confirmó la salida.
                    requireActivity().finish() // Cierra la actividad que contiene este fragmento.
                }
                .show()


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dirbase = it.getString(ARG_DIR)
            version = it.getLong(ARG_VERSION)
        }

        val rootDir = File(dirbase, "solnolor")
        // The handler receives the URL path after /solnolor-doyob/ on the loader's default domain.
        // The canonical check refuses paths that leave rootDir: "img/a.jpg" is served from
        // dirbase/solnolor/img/a.jpg, while "../x" returns null, so the request falls through.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/solnolor-doyob/") { path ->
                val file = File(rootDir, path)
                // Solo se sirven archivos que quedan dentro de la carpeta solnolor
                if (file.canonicalPath.startsWith(rootDir.canonicalPath + File.separator) && file.exists()) {

                    val extension = file.extension // "jpg", "dybz", etc.
                    // Extensions with no known type, such as dybz, give null, which becomes
                    // application/octet-stream below.
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

                    Log.d("WEBVIEW_DEBUG", "Cargando: ${file.name} | Tipo: $mimeType")
                    // Fallback a octet-stream si el tipo es null para evitar errores
                    val finalMime = mimeType ?: "application/octet-stream"


                    WebResourceResponse(finalMime, "UTF-8", FileInputStream(file))
                } else {
                    Log.e("WEBVIEW_DEBUG", "No encontrado: ${file.absolutePath}")
                    null
                }
            }
            .build()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Log.i("*** onCreateView", "onCreateView***")

        // Built here but registered only in onStart. A missing extra becomes the text null inside
        // the script, since Kotlin string concatenation turns null into "null".
        contextBasedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "com.solnolor.doyob.ACTUALIZA") {

                    val modulopide = intent.getStringExtra("MODULO")
                    val datodevuelto = intent.getStringExtra("ACCION")
                    val tablita = intent.getStringExtra("TABLA")
                    val idpide = intent.getStringExtra("ID")

                    Log.d("RESPUESTA ", "* * * BROADCAST EN FRAGMENTO INTERNAS ("+datodevuelto+")-("+modulopide+")-("+tablita+")-(" + idpide + ")  * * *")

                    // The JavaScript try/catch keeps a page without doyob_datos_llegando from
                    // raising an error.
                    var lafuncion =
                        "try { doyob_datos_llegando('" + datodevuelto + "','" + modulopide + "','" + tablita + "','" + idpide + "'); } catch (e) {}"

                    // LocalBroadcastManager delivers on the main thread, where evaluateJavascript
                    // must be called.
                    wve.evaluateJavascript(lafuncion,null)

                }

            }

        }

        // RETURN VIEW
        return inflater.inflate(R.layout.fragment_internas, container, false)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("com.solnolor.doyob.ACTUALIZA")
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // Broadcasts sent while the fragment is stopped do not reach the page, since onStop
        // unregisters the receiver.
        localBroadcastManager.registerReceiver(contextBasedReceiver, filter)
    }

    fun focusea(){
        // Focus goes to the WebView only when tab 1 is current; wve must already be set, so this
        // needs onViewCreated to have run.
        if(viewModel.pestana==1) {
            wve.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.setea(parentFragmentManager)

        Log.i("*** INTERNAS onViewCreated", "onViewCreated***")

        wve = view.findViewById(R.id.webvuew_internas)

        pbar = view.findViewById(R.id.progressBar3)

        wve.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {

                // The listener only logs and returns false, so the key event is never consumed
                // here.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !viewModel.engatget) {
                    Log.i("*BACK*", "INTERNAS - Dentro de onKey()")

                }
                return false
            }
        })

        wve.settings.javaScriptEnabled = true

        // setcontexto must run before the client is attached, because its fields are lateinit and
        // the progress callback uses them.
        var elcromcli = MyWebChromeClient()
        elcromcli.setcontexto(requireContext(), pbar, wve)
        wve.setWebChromeClient(elcromcli)

        var elcliente = MyWebViewClient()
        elcliente.setcontexto(requireContext())

        wve.setWebViewClient(elcliente)

        wve.isVerticalScrollBarEnabled = false

        //cache para la webview
        wve.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        wve.settings.domStorageEnabled = true
        wve.settings.databaseEnabled = true

        // Interfaces become visible to pages loaded afterwards, so this comes before loadUrl.
        // dirbase!! and version!! throw when the arguments are missing.
        wve.addJavascriptInterface(viewModel.inicia(context!!, wve, dirbase!!, 1, version!!), "cmdzAndroid")

        wve.settings.allowFileAccess = true
        wve.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

        wve.isScrollbarFadingEnabled = false

        //Activa el control de zoom
        wve.settings.builtInZoomControls = true
        //Permite que el zoom aplique al contenido completo
        wve.settings.setSupportZoom(true)
        //Elimina los botones de zoom que muestra la webview
        wve.settings.displayZoomControls = false

        wve.settings.defaultTextEncodingName = "utf-8";


        // Restore order: the framework's saved state first, then webviewstate from the last
        // onPause, and otherwise a fresh load. Example: coming back from a fragment that replaced
        // this one gives a new view with no saved state, so history comes from webviewstate.
        if (savedInstanceState != null) {
            wve.restoreState(savedInstanceState)
        } else {

            if(webviewstate == null) {
                wve.loadUrl(dirbase + "/externas/index2.html")
                Log.i("* * * URL", wve.getUrl()+"")
            }else{
                wve.restoreState(webviewstate!!)

            }

        }

        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback
        )

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.i("*** INSTERNAS onActivityCreated", "onActivityCreated***")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.i("*** INTERNAS onSaveInstanceState", "onSaveInstanceState***")

        // The WebView's history goes into outState and is read back by restoreState in
        // onViewCreated.
        wve.saveState(outState)
    }

    override fun onStop() {
        super.onStop()
        try {

            activity?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(contextBasedReceiver)
            }

            Log.d("RESPUESTA FRAGMENTO", "BroadcastReceiver desregistrado.")
        } catch (e: IllegalArgumentException) {
            Log.e(
                "RESPUESTA FRAGMENTO",
                "BroadcastReceiver ya desregistrado o nunca registrado.",
                e
            )
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i("*BACK*", "INTERNAS - ON HIDDEN CHANGE (" + hidden + ")")


        // A hidden fragment never handles back; showing it again re-enables the callback.
        callback.isEnabled = !hidden
    }

    override fun onPause() {

        Log.i("*BACK*", "INTERNAS - ONPAUSE***")
        // Disabled before super.onPause so back stops reaching this page as soon as it leaves the
        // foreground. A fresh Bundle replaces the previous snapshot each time.
        callback.isEnabled = false

        super.onPause()

        Log.i("*** INTERNAS ONPAUSE", "ONPAUSE***")

        webviewstate =  Bundle()
        wve.saveState(webviewstate!!)

    }

    override fun onResume() {
        super.onResume()
        Log.i("*** INTERNAS onResume", "onResume*** " + viewModel.pestana)

        focusea()

        Log.i("*BACK*", "INTERNAS - ONRESUME***")


        // Re-enabled only when visible, since onPause disabled it and a hidden fragment must not
        // take back.
        if(!isHidden) {
            callback.isEnabled = true
        }

    }

    companion object {
        const val ARG_DIR = "dirbase"
        const val ARG_VERSION = "version"

        @JvmStatic
        fun newInstance(dirbase: String, version: Long): internas {
            val fragment = internas()
            val args = Bundle()
            args.putString(ARG_DIR, dirbase)
            args.putLong(ARG_VERSION,version)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Not inner, so it holds no fragment reference; setcontexto supplies the context, progress bar
     * and WebView it uses.
     */
    class MyWebChromeClient : WebChromeClient() {

        lateinit var elcc: Context
        lateinit var elpb: ProgressBar
        lateinit var wb: WebView

        fun setcontexto(cc: Context, pgrsbar: ProgressBar, elwebview: WebView) {
            this.elcc = cc
            this.elpb = pgrsbar
            this.wb = elwebview
        }

        override fun onProgressChanged(view: WebView, progress: Int) {

            this.elpb.setProgress(progress, true)
            // At 100 the bar stays visible for one more second and then hides; any lower value
            // shows it again.
            if (progress == 100) {

                object : CountDownTimer(1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        //aqui podriamos cambiar el valor que tenemos en una barra cada segundo
                    }

                    override fun onFinish() {
                        elpb.setVisibility(View.INVISIBLE)
                    }
                }.start()

            } else {
                this.elpb.setVisibility(View.VISIBLE)
            }
        }

        /**
         * Shows msg in a dialog that lets touches outside pass through and does not dim the page;
         * only OK closes it.
         */
        fun muestra(msg: String) {

            var dialogo = AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                .setCancelable(false)
                .create()
            // Deja pasar los toques fuera del dialogo y quita el oscurecido del fondo
            dialogo.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            dialogo.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogo.show()

        }


        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

            var lamuestra = consoleMessage.message()
            // Every console message, not only errors, appears in a snackbar over the WebView; "+"
            // opens the full text with muestra.
            val snack = Snackbar.make(wb, lamuestra, Snackbar.LENGTH_LONG).setAction("+" ) {
                muestra(lamuestra)
            }
            snack.show()

            return super.onConsoleMessage(consoleMessage)

        }


        //El mensaje que emitia el DIALOGO ALGUNA PRUEBA  con los botones positivo y negativo
        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {

            // Returning true tells the WebView the app shows the dialog. Since the dialog cannot
            // be cancelled, one of the buttons always completes result, which the page waits for.
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    result.confirm()
                })
                .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, which -> result.cancel() })
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        /**
         * Same pattern, with a single OK that confirms result.
         */
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            // MUESTRATA suena del javascript, pero en el dialog del sistema
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, which ->
                    result.confirm()
                }
                .setCancelable(false)
                .create()
                .show()

            return true

        }

    }

    /**
     * onPageFinished compares the URL after its first seven characters with dire +
     * "/externas/index1.html"; dire is "" until setdirec is called.
     */
    inner class MyWebViewClient : WebViewClient() {

        lateinit var elcc: Context
        var dire: String = ""

        fun setcontexto(cc: Context){
            this.elcc = cc
        }

        fun setdirec(dd: String){
            this.dire = dd
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            // The code is computed on every finished page but injected only into index1.
            var codigointerno = encriptar().aid_encriptado(elcc)

            val targeturl = url?.substring(7)


            if(targeturl == (dire + "/externas/index1.html")) {
                Log.i("* * * CCOODD * * *", codigointerno)
                // A javascript: URL defines codigointerno as a global in the page just loaded.
                view?.loadUrl("javascript: var codigointerno = \'" + codigointerno + "\';")
            }

        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        /**
         * Every navigation stays inside this WebView; returning true after loadUrl means no link
         * is handed to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {           // Handle the error
            // Replaces the page content with a fixed text.
            view.loadData("ERROR DE ACCESO o NO HAY INTERNET", "text/html", "utf-8")
        }

        /**
         * Runs on a WebView background thread. Order: .dybz files, then assetLoader, then the
         * default load; the first one that returns a response wins.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val path = request.url.path ?: ""
            Log.d("*PRUEBA* INT", "Petición detectada: $url - PATH: $path")

            //Todos .dybz tratalos como HTML

            if (path.endsWith(".dybz")) {
                try {
                    val localFile = File(path)
                    // Si el archivo existe en nuestra memoria interna
                    if (localFile.exists()) {

                        // Primer directorio despues de /internas/, o vacio si no esta en /internas/
                        val dirBaseActual = if (path.contains("/internas/")) {
                            // Example: /storage/x/internas/ventas/pag.dybz gives "ventas", and a
                            // path without /internas/ gives "". This directory and the file name
                            // feed the key lookup.
                            path.substringAfter("/internas/").split("/").first()
                        } else { "" }

                        val elnombrehtmlz = localFile.name

                        // 1. Obtenemos la llave a partir del nombre del archivo
                        val llave = encriptar().obtenerLlaveDesdeNombre(elnombrehtmlz, dirBaseActual)

                        // 2. Leemos el HTMLZ encriptado
                        val containerData = localFile.readBytes()

                        // 3. Desencriptamos en RAM
                        val contenidoBytes = encriptar().desencriptarDoyob(containerData, llave)

                        // 4. Retornamos el contenido desde memoria
                        val streamSolnolor = ByteArrayInputStream(contenidoBytes)

                        Log.e("*PRUEBA* INT", "HTMLZ Interceptado con \u00e9xito: $url")
                        // The decrypted bytes are served from memory as UTF-8 HTML, whatever their
                        // content.
                        return WebResourceResponse("text/html", "UTF-8", streamSolnolor)
                    }

                    // A missing file or an exception falls through to the assetLoader and then the
                    // normal load.
                    Log.e("*PRUEBA*", "HTMLZ NO EXISTE: $url")

                } catch (e: Exception) {

                    Log.e("*PRUEBA*", "Error en HTMLZ: ${e.message}")

                }
            }

            //si no es .dybz trata lo de siempre

            // 1. Ejecutar el assetLoader que configuraste antes
            val response = assetLoader.shouldInterceptRequest(request.url)

            if (response != null) {
                // 2. SI LLEGA AC\u00c1, el assetLoader SI encontr\u00f3 algo
                Log.d("*PRUEBA*", "Interceptado con \u00e9xito: $url")
                return response
            }

            // 3. Si el assetLoader no reconoci\u00f3 la ruta, se deja pasar la carga normal
            return super.shouldInterceptRequest(view, request)
        }

    }




}
