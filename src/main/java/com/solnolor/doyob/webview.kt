/*
 * Shows a local HTML page from the app's external files folder in a WebView and sends a result
 * back to the caller when the capture button is pressed. newInstance stores objeto, funcionret,
 * fnrvars and url as arguments. onCreate reads them and builds the asset loader for the solnolor
 * folder. onViewCreated then sets up the WebView, its two clients and the cmdzAndroid bridge, and
 * loads the page under internas. Each request passes through MyWebViewClient, where .dybz files
 * are decrypted with encriptar and others go to the asset loader. The WebView held in
 * viewModel.objetoparajs[1].wb is saved in wbPrevio and put back when the button is pressed or the
 * view is destroyed.
 */
package com.solnolor.doyob

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader

import com.solnolor.doyob.ui.main.PageViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Create it with newInstance, because onCreate reads every field from the arguments that
 * newInstance sets.
 */
class webview : Fragment() {

    /*objeto es el numero del objeto en donde se llama a esta funcion desde solnolor*/
    var objeto=0

    /*la funcion a que se tiene que llamar cuando el botón se presione desde el WebView*/
    var funcionret=""

    /*variables que se regresan junto con la funcion de retorno*/
    var fnrvars=""

    /**
     * Assigned in onViewCreated; the back callback reads it, so the callback must not run before
     * the view exists.
     */
    lateinit var wve: WebView
    /**
     * Obtained from the inicio activity's ViewModelProvider, so the tab state and the bridge
     * outlive this fragment.
     */
    lateinit var viewModel: PageViewModel

    /*private variable to save state of WebView*/
    private var webviewstate: Bundle? = null

    lateinit var pbar: ProgressBar
    /**
     * Path of the page relative to the internas folder, taken from the arguments.
     */
    private var url = ""

    /**
     * Absolute path of the external files dir, set in onCreate; the web client uses it to match
     * index2.html and the bridge receives it.
     */
    var directoriobase = ""

    /*el WebView de la pestaña 1, cuyo puente se presta al sub-navegador mientras está abierto*/
    private var wbPrevio: WebView? = null

    /**
     * Starts disabled. onResume enables it while the fragment is visible, and onPause and
     * onHiddenChanged turn it off so the back key reaches other handlers. It steps back through
     * WebView history first.
     */
    private val callback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Log.i("*BACK*", "WEBVIEW - Dentro de handleOnBackPressed")
            if (wve.canGoBack()) {
                wve.goBack()
                Log.i("*BACK*", "WEBVIEW - Dentro de handleOnBackPressed(" + wve.canGoBack() + ")")
            } else {
                Log.i("*BACK*", "WEBVIEW - YA NO HAY MAS PATRAS")
                // With no history left it asks before finishing the activity, so a stray back
                // press does not close the app.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Salir de la aplicación")
                    .setMessage("¿Estás seguro de que deseas cerrar la aplicación?")

                    // Configuramos el botón "Cancelar" si el usuario se equivocó
                    .setNegativeButton("Cancelar") { dialog, _ ->
                        dialog.dismiss() // Cierra solo el mensajito, no salimos de la app
                    }

                    // Configuramos el botón de salida que cierra todo
                    .setPositiveButton("Salir") { _, _ ->
                        // Aquí llamamos a la lógica de cierre
                        requireActivity().finish()
                    }
                    .show()
            }
        }
    }

    /**
     * setcontexto and setdirec must be called before the first load: elcc is lateinit, and while
     * dire is empty no page matches index2.html.
     */
    inner class MyWebViewClient : WebViewClient() {

        lateinit var elcc: Context

        var dire=""


        fun setcontexto(cc:Context){
            elcc=cc
        }

        fun setdirec(dd:String){dire=dd}

        override fun onPageFinished(view: WebView?, url: String?) {
            // 1. Obtenemos el código de identificación encriptado
            val aid = encriptar().aid_encriptado(elcc)
            // 2. Limpiamos la URL para comparar (quitamos el 'file://' del principio)
            val urlLimpia = url?.substring(7)
            // 3. ¿Es el archivo index2.html?
            if (urlLimpia == dire+"/externas/index2.html") {
                Log.i("* * * CCOODD * * *", aid)
                // 4. Inyección directa: Esto crea la variable 'codigointerno' en el JS de la web
                view?.loadUrl("javascript: var codigointerno = '${aid}';")
            }
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        /**
         * Local means the file or about scheme, or http or https on
         * WebViewAssetLoader.DEFAULT_DOMAIN. A URL with no scheme returns false and is treated as
         * external.
         */
        private fun esLocal(uri: Uri): Boolean {
            val esquema = uri.scheme?.lowercase() ?: return false
            return esquema == "file" || esquema == "about" ||
                ((esquema == "https" || esquema == "http") && uri.host == WebViewAssetLoader.DEFAULT_DOMAIN)
        }

        @SuppressLint("SuspiciousIndentation")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if (esLocal(uri)) {
                view.loadUrl(url)
            } else {
                // Los enlaces externos se abren fuera de la aplicación
                try {
                    elcc.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Log.e("*PRUEBA*", "No se puede abrir: $url")
                }
            }
            // Retorna true para indicar que la aplicación maneja la carga del enlace
            return true
        }
        /**
         * Shows the error description in a plain dialog, using the context given to setcontexto.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            val builder = AlertDialog.Builder(elcc)
            builder.setTitle("MENSAJE DEL BROWSER")
            builder.setMessage(description)
            builder.setPositiveButton("OK", null)
            builder.show()
        }

        /**
         * Tried in order: .dybz files read from disk and decrypted, then the asset loader, then
         * default loading. A missing .dybz file or any exception while decrypting falls through to
         * the next step.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val path = request.url.path ?: ""
            Log.d("*PRUEBA* EXT", "Petición detectada: $url - PATH: $path")

            if (path.endsWith(".dybz")) {
                try {
                    val archivo = File(path)
                    if (archivo.exists()) {
                        // For example, /base/internas/curso1/tema/a.dybz gives "curso1". A path
                        // without /internas/ gives an empty subfolder, and the key comes from the
                        // file name and this value.
                        val subcarpetaTemp = if (path.contains("/internas/")) {
                            path.substringAfter("/internas/").split("/").first()
                        } else ""
                        val llavedoyob = encriptar().obtenerLlaveDesdeNombre(archivo.name, subcarpetaTemp)
                        val bytesEncriptados = archivo.readBytes()
                        val bytesClaros = encriptar().desencriptarDoyob(bytesEncriptados, llavedoyob)
                        Log.e("*PRUEBA* EXT", "HTMLZ Interceptado con éxito: ${request.url}")
                        // Decrypted bytes are always served as UTF-8 text/html, whatever the file
                        // holds.
                        return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(bytesClaros))
                    } else {
                        Log.e("*PRUEBA*", "HTMLZ NO EXISTE: ${request.url}")
                    }
                } catch (e: Exception) {
                    Log.e("*PRUEBA*", "Error en HTMLZ: ${e.message}")
                }
            }
            // Returns null outside the asset domain, outside the /solnolor-doyob/ prefix, or when
            // the path handler returns null.
            val res = assetLoader.shouldInterceptRequest(request.url)

            if (res != null) {
                Log.d("*PRUEBA*", "Interceptado con éxito: ${request.url}")
                return res
            }
return super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * The strings are read with !!, so arguments missing one of them throw. With no arguments at
     * all, the defaults stay. directoriobase also throws if getExternalFilesDir returns null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            objeto = it.getInt("objeto")
            funcionret = it.getString("funcionret")!!
            fnrvars = it.getString("fnrvars")!!
            url = it.getString("url")!!

        }
        val context = requireContext()
        val directorioraiz = context.getExternalFilesDir(null)

        val directorio = File(directorioraiz?.absolutePath, "solnolor")
        directoriobase = directorioraiz!!.absolutePath


        // Configuramos el AssetLoader con el dominio ficticio
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/solnolor-doyob/") { path ->
                val archivo = File(directorio, path)
                // Solo se sirven archivos que quedan dentro de la carpeta solnolor
                if (archivo.canonicalPath.startsWith(directorio.canonicalPath + File.separator) && archivo.exists()) {
                    val extension = archivo.extension
                    // An unknown extension gives null, and the file is then served as
                    // application/octet-stream.
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

                    Log.d("WEBVIEW_DEBUG", "Cargando: ${archivo.name} | Tipo: $mimeType")

                    WebResourceResponse(
                        mimeType ?: "application/octet-stream",
                        "UTF-8",
                        FileInputStream(archivo)
                    )
                } else {
                    Log.e("WEBVIEW_DEBUG", "No encontrado: ${archivo.absolutePath}")
                    null
                }
            }
            .build()
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview, container, false)

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity must be inicio, or this cast throws.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        /*antes de empezar a pintar en el webview, la pestaña, todavia no era visible*/
        viewModel.engatget = true


        /** setting the web view **/
        wve = view.findViewById<WebView>(R.id.webvfrag)
        wve.settings.javaScriptEnabled = true
        // Both clients get their context before loadUrl, because their callbacks use it as soon as
        // loading starts.
        val mycc=MyWebChromeClient()
        mycc.setcontexto(requireContext(),wve)
        wve.webChromeClient = mycc
        val mwvc=MyWebViewClient()
        mwvc.setcontexto(requireContext())
        mwvc.setdirec(directoriobase)
        wve.webViewClient = mwvc

        // ¡ESTA LINEA HACE QUE NO MUESTRE LA BARRA VERTICAL!
        wve.isVerticalScrollBarEnabled=false

        /*no se usa la cache: todo se vuelve a leer cada vez*/
        wve.settings.cacheMode = WebSettings.LOAD_NO_CACHE

// Activa el DOM Storage
        wve.settings.domStorageEnabled = true

// Esto suele ser requerido para que localStorage tenga permisos en la URI local
        wve.settings.databaseEnabled = true

        // The PackageInfoFlags overload exists from API 33; older versions use the deprecated int
        // form.
        val pInfo: PackageInfo = if (Build.VERSION.SDK_INT >= 33) {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            (@Suppress("DEPRECATION") requireContext().packageManager.getPackageInfo(requireContext().packageName, 0))
        }
        val versionCode: Long = pInfo.longVersionCode

        // Saved before inicia receives this WebView for tab 1, so the previous tab-1 WebView can
        // be put back when this screen closes.
        wbPrevio = viewModel.objetoparajs[1].wb
        // Pages call the object returned by inicia through the JavaScript name cmdzAndroid.
        wve.addJavascriptInterface(viewModel.inicia(requireContext(),wve,directoriobase,1,versionCode), "cmdzAndroid")
        wve.settings.allowFileAccess = true

        /*para desplegar/ocultar la barra vertical en el fragment*/
        wve.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wve.isScrollbarFadingEnabled = false

        wve.settings.builtInZoomControls = true
        wve.settings.setSupportZoom(true)
        wve.settings.displayZoomControls = false

        wve.settings.defaultTextEncodingName = "utf-8";

        // For example, base /s/files with url /tema/a.html gives /s/files/internas//tema/a.html,
        // and replace turns that into /s/files/internas/tema/a.html.
        val fullPath = "$directoriobase/internas/$url".replace("//", "/")
        wve.loadUrl("file:///$fullPath")

        val captureButton =  view.findViewById<ImageButton>(R.id.capture_button_wb)
        // Puts the saved WebView back in objetoparajs[1].wb before sending the result, then pops
        // this fragment off the back stack.
        captureButton.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                wbPrevio?.let { viewModel.objetoparajs[1].wb = it }
                // For example, fnrvars {"a":1} sends { "error": "", "boton":"BIEN", "fnrvars":
                // {"a":1} }.
                viewModel.mandapatras(objeto,funcionret,"""{ "error": "", "boton":"BIEN", "fnrvars": ${fnrvars} }""")
                parentFragmentManager.popBackStack()

            }
        }

        // Activar el escuchador del botón "Atrás"
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i("*BACK*", "WEBVIEW - ON HIDDEN CHANGE (" + hidden + ")")
        // Cuando el fragmento está oculto, desactivamos el callback para no interceptar el botón atrás
        callback.isEnabled = !hidden
    }
    /**
     * Disables the back callback, gives webviewstate a new empty Bundle, and calls focusea with
     * the tab held in viewModel.pestana.
     */
    override fun onPause() {
        Log.i("*BACK*", "WEBVIEW - ONPAUSE***")
        callback.isEnabled = false
        super.onPause()
        Log.i("*** WEBVIEW ONPAUSE","ONPAUSE***")
        webviewstate = Bundle()
        viewModel.focusea(viewModel.pestana)


    }
    /**
     * The view can be null here, and the steps below only make sense while it exists.
     */
    override fun onResume() {
        super.onResume()
        if (view == null) {
            return
        }
        viewModel.engatget = true
        // onPause lo desactiva: vuelve a actuar mientras el sub-navegador está visible
        if (!isHidden) callback.isEnabled = true

    }

    /**
     * Also restores the saved WebView, so leaving by back or by popBackStack leaves
     * objetoparajs[1].wb pointing at the tab-1 WebView.
     */
    override fun onDestroyView() {
        wbPrevio?.let { viewModel.objetoparajs[1].wb = it }
        super.onDestroyView()
    }

    /**
     * Clears the engatget flag that onViewCreated and onResume set, then calls focusea with the
     * caller's object number.
     */
    override fun onDetach() {
        super.onDetach()
        /** este onDetach(), es cuando se destruye el fragment, pero eso no implica que se haya destruido el webview**/
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }


    /**
     * The four values go into the arguments, so they survive re-creation of the fragment and are
     * read back in onCreate.
     */
    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, funcionret: String,fnrv: String,url:String) =
            webview().apply {
                arguments = Bundle().apply {
                    putInt("objeto",objeto)
                    putString("funcionret",funcionret)
                    putString("fnrvars",fnrv)
                    putString("url",url)
                }
            }
    }
    /**
     * Not an inner class, so it gets the context and WebView through setcontexto. Both are
     * lateinit and must be set before any callback runs.
     */
    class MyWebChromeClient : WebChromeClient() {

        lateinit var elcc:Context
        lateinit var wb:WebView

        fun setcontexto(cc:Context,elwebview:WebView){elcc=cc;wb=elwebview}


        fun muestra(msg:String){
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok
                ) { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .create()
                .show()

        }



        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val messageT = consoleMessage.message()
            val sourceID = consoleMessage.sourceId()
            val ln=consoleMessage.lineNumber()
            val r="ERROR JS: "+messageT+" \nFuente: "+sourceID.substringAfterLast("/")+" \nLínea: "+ln
            Log.d("RESPUESTA * * *",r)
            Snackbar.make(wb,r,Snackbar.LENGTH_LONG).setAction("+"){
                this.muestra(r)
            }.show()
            return super.onConsoleMessage(consoleMessage)

        }
        /**
         * Always returns true, telling the WebView the dialog is handled. Because the dialog
         * cannot be cancelled, the script's confirm() waits until OK calls confirm (true) or
         * Cancel calls cancel (false).
         */
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {

            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            result.confirm()
                        }
                    })
                .setNegativeButton(android.R.string.cancel,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            result.cancel()
                        }
                    })
                .setCancelable(false)
                .create()
                .show()
            return true
        }



        /**
         * Same pattern with a single OK button: confirm must be called to release the script's
         * alert().
         */
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { _, _ -> result.confirm() }
                .setCancelable(false)
                .create()
                .show()
            return true
        }
    }
}
