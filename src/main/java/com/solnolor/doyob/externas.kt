/*
 * Shows one tab's local web page in a WebView, connects that page to a JavaScript bridge from the
 * activity's shared PageViewModel, and forwards local ACTUALIZA broadcasts into page JavaScript.
 * onCreate reads the arguments and rebuilds the top-level assetLoader over the solnolor folder.
 * onViewCreated configures the WebView with the two nested clients. MyWebViewClient passes .dybz
 * requests through encriptar() and sends other requests to assetLoader. The back callback walks
 * WebView history and asks before closing the app; it is enabled only while the fragment is
 * resumed and not hidden. Page state saved in onPause is reused when the view is rebuilt without a
 * saved bundle.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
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
import android.widget.Toast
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
import org.json.JSONTokener

/**
 * Shared by externas, internas and webview; each one rebuilds it in onCreate for <ext>/solnolor.
 */
lateinit var assetLoader: WebViewAssetLoader

class externas : Fragment() {
    /**
     * Base path from the arguments. It is the parent of the solnolor folder and the prefix of the
     * loaded page, which onPageFinished checks again. If there are no arguments it stays null, and
     * dirbase!! in onViewCreated throws.
     */
    private var dirbase:String?=null
    /**
     * Read with getLong, so a missing key gives 0; it is passed on only to viewModel.inicia.
     */
    private var version:Long?=null
    /**
     * Tab index of this fragment. focusea compares it with viewModel.pestana, and onViewCreated
     * uses it to pick the first page to load.
     */
    private var objeto:Int=0
    private lateinit var contextBasedReceiver: BroadcastReceiver
    private var filter: IntentFilter?=null
    lateinit var pbar: ProgressBar
    lateinit var wve: WebView
    /**
     * Snapshot taken in onPause. It is restored when the view is rebuilt with a null
     * savedInstanceState, for example when the fragment instance outlives its view.
     */
    private var webviewstate:Bundle?=null
    lateinit var viewModel: PageViewModel

    /**
     * Starts disabled. onResume enables it if the fragment is not hidden, and onPause and
     * onHiddenChanged(true) disable it, so only the visible, resumed tab handles back presses.
     */
    private val callback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Log.i("*BACK*","EXTERNAS - Dentro de handleOnBackPressed")
            if (wve.canGoBack()) {
                wve.goBack()
                Log.i("*BACK*", "EXTERNAS - Dentro de handleOnBackPressed(" + wve.canGoBack() + ")")
            }else{
                Log.i("*BACK*","EXTERNAS - YA NO HAY MAS PATRAS")
                // With no history left, it asks for confirmation. Salir finishes the host
                // activity; Cancelar only dismisses the dialog and leaves the callback enabled.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Salir de la aplicación")
                    .setMessage("¿Estás seguro de que deseas cerrar la aplicación?")
                    .setNegativeButton("Cancelar") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("Salir") { _, _ -> requireActivity().finish() }
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys must match those written by newInstance; without arguments the fields keep their
        // defaults.
        arguments?.let {
            dirbase = it.getString("dirbase")
            version = it.getLong("version")
            objeto = it.getInt("objeto")
        }
        val file = File(dirbase, "solnolor")
        // Because assetLoader is a single top-level variable, the fragment whose onCreate ran last
        // decides the root folder for every WebView that reads it.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/solnolor-doyob/") { path ->
                val archivo = File(file, path)
                // Solo se sirven archivos que quedan dentro de la carpeta solnolor
                if (archivo.canonicalPath.startsWith(file.canonicalPath + File.separator) && archivo.exists()) {
                    // A request path is resolved against the solnolor folder, e.g.
                    // /solnolor-doyob/img/a.png on the loader's domain maps to
                    // <dirbase>/solnolor/img/a.png; an extension with no known MIME type is served
                    // as octet-stream.
                    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(archivo.extension)
                    Log.d("WEBVIEW_DEBUG", "Cargando: ${archivo.name} | Tipo: $type")
                    // The opened stream is handed to the WebView to read, and UTF-8 is declared
                    // for every type, binary ones included.
                    WebResourceResponse(
                        type ?: "application/octet-stream",
                        "UTF-8",
                        FileInputStream(archivo)
                    )
                } else {
                    // Returning null makes assetLoader.shouldInterceptRequest return null, so
                    // MyWebViewClient falls through to the default load.
                    Log.e("WEBVIEW_DEBUG", "No encontrado: ${archivo.absolutePath}")
                    null
                }
            }
            .build()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i("*** EXTERNAS onCreateView", "onCreateView***")
        // A new receiver is made for each view. It is registered in onStart and unregistered in
        // onStop, and it reaches the page through wve, which onViewCreated sets.
        contextBasedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ((intent.action == "com.solnolor.doyob.ACTUALIZA")){
                    val modulo = intent.getStringExtra("MODULO")
                    val accion = intent.getStringExtra("ACCION")
                    val tabla = intent.getStringExtra("TABLA")
                    val id = intent.getStringExtra("ID")
                    Log.d("RESPUESTA ", "* * * BROADCAST EN FRAGMENTO EXTERNAS (" + accion + ")-(" + modulo + ")-(" + tabla + ")-(" + id + ") * * *")
                    // The four extras are joined as single-quoted JS arguments, and a missing
                    // extra becomes the text null. The JS try/catch keeps a page without
                    // doyob_datos_llegando from raising an error.
                    val instruccion="try { doyob_datos_llegando('"+accion+"','"+modulo+"','"+tabla+"','"+id+"'); } catch (e) {}"
                    wve.evaluateJavascript(instruccion,null)
                }
            }
        }
        // The layout must contain webvuew_externas and progressBar2, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_externas, container, false)
    }
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction("com.solnolor.doyob.ACTUALIZA")
        // LocalBroadcastManager only delivers broadcasts sent through that manager inside this
        // process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(contextBasedReceiver, filter)
    }
    /**
     * Requests focus only when this tab is the current one; for example, objeto 1 with pestana 0
     * does nothing. Called from onResume.
     */
    fun focusea(){
        if(viewModel.pestana==objeto){
            wve.requestFocus()
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity, which must be inicio or the cast throws, so every fragment
        // of that activity shares the same PageViewModel.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.setea(parentFragmentManager)
        Log.i("*** EXTERNAS onViewCreated", "onViewCreated***")

        wve = view.findViewById(R.id.webvuew_externas)
        pbar = view.findViewById(R.id.progressBar2)

        // The listener only logs when the back key is released while engatget is false. It always
        // returns false.
        wve.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !viewModel.engatget) {
                Log.i("*BACK*", "EXTERNAS - Dentro de onKey()")
            }
            // Devolver false deja pasar el evento al callback de back
            false
        }

        // JavaScript is needed for the cmdzAndroid bridge, the codigointerno injection and every
        // evaluateJavascript call in this class.
        wve.getSettings().setJavaScriptEnabled(true)

        val mywcc=MyWebChromeClient()
        // The chrome client keeps the progress bar and the WebView for progress display, snackbars
        // and dialogs.
        mywcc.setcontexto(requireContext(),pbar,wve)
        wve.webChromeClient=mywcc
        val mywvc= MyWebViewClient()
        mywvc.setcontexto(requireContext())
        mywvc.setdirec(dirbase!!)
        wve.webViewClient=mywvc
        wve.setVerticalScrollBarEnabled(false)
        // With LOAD_NO_CACHE every load reads its source again, so changed local files appear on
        // reload.
        wve.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        wve.getSettings().setDomStorageEnabled(true)
        wve.getSettings().setDatabaseEnabled(true)

        // The object returned by viewModel.inicia becomes window.cmdzAndroid for page scripts.
        // context, dirbase and version must all be non-null here.
        wve.addJavascriptInterface(viewModel.inicia(context!!,wve,dirbase!!,objeto,version!!), "cmdzAndroid")

        // Needed because the start page is loaded from a file path built from dirbase.
        wve.getSettings().setAllowFileAccess(true)
        wve.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        wve.setScrollbarFadingEnabled(false)
        wve.getSettings().setBuiltInZoomControls(true)
        wve.getSettings().setSupportZoom(true)
        wve.getSettings().setDisplayZoomControls(false)
        wve.settings.defaultTextEncodingName="utf-8"

        // Only editable fields open the paste/copy menu, but the listener returns true for every
        // long press, so the WebView's own selection handling never starts.
        wve.setOnLongClickListener{v ->
            val webView = v as WebView
            val toque=webView.hitTestResult
            when(toque.type){
                WebView.HitTestResult.EDIT_TEXT_TYPE -> mostrarMenuPegar(webView)
            }
            true
        }


        // Restore order: first the system's saved bundle, then the snapshot from the last onPause,
        // and only then a fresh load.
        if(savedInstanceState!=null){
            wve.restoreState(savedInstanceState)
            Log.i("* * *","wve?.restoreState(savedInstanceState)")
        }else{
            if(webviewstate==null){
                // objeto 0 and 1 load the same page; any other value leaves the WebView empty.
                if(objeto==0)wve.loadUrl(dirbase+"/externas/index2.html")
                if(objeto==1)wve.loadUrl(dirbase+"/externas/index2.html")
            }else{
                wve.restoreState(webviewstate!!)
                Log.i("* * *","wve?.restoreState(webviewstate!!)")
            }
        }
        // Tied to viewLifecycleOwner, so the callback is removed with the view and added again for
        // each new view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback
        )
    }

    private fun mostrarMenuPegar(webView: WebView) {
        // The item order sets which index reaches the when below: 0 pastes and 1 copies.
        val opciones = arrayOf("Pegar texto", "Copiar todo el texto")
        AlertDialog.Builder(webView.context)
            .setItems(opciones) { dialog, which ->
                when (which) {
                    0 -> inyectarTextoPegado(webView)
                    1 -> copiarTextoDelWebView(webView)
                }
            }
            .show()
    }
    private fun copiarTextoDelWebView(webView: WebView) {
        // Pedimos al elemento activo (el input enfocado) su contenido
        val script = "(function() { return document.activeElement.value || document.activeElement.innerText; })();"

        webView.evaluateJavascript(script) { textoCapturado ->
            // El resultado llega desde JS como valor JSON (texto entre comillas y con escapes): se lee como tal
            val d = textoCapturado?.let { JSONTokener(it).nextValue() as? String } ?: ""

            if (d.isNotEmpty() && d != "null") {
                val clipboard = webView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Texto de doyob", d)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(webView.context, "Texto copiado", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(webView.context, "El campo está vacío", Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun inyectarTextoPegado(webView: WebView) {
        val clipboard = webView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            // Only the first clip item is used. An item with no text gives null, and then nothing
            // is inserted.
            val item = clipboard.primaryClip?.getItemAt(0)
            val texto = item?.text?.toString()

            if (!texto.isNullOrEmpty()) {
                // Insertamos el contenido con 'insertText'
                // después de escapar los caracteres que romperían la cadena JS
                val textoLimpio = texto.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "")

                // insertText inserts at the caret of the focused element and replaces any
                // selection there.
                val script = "javascript:(function() { document.execCommand('insertText', false, '$textoLimpio');})()"
                webView.evaluateJavascript(script, null)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.i("*** EXTERNAS onActivityCreated", "onActivityCreated***")
    }
    override fun onSaveInstanceState(outState: Bundle) {
        Log.i("*** EXTERNAS onSaveInstanceState", "onSaveInstanceState***")
        // The WebView history goes into outState; onViewCreated reads it back when the fragment is
        // recreated.
        wve.saveState(outState)
    }
    override fun onStop() {
        super.onStop()
        try {
            // Undoes the registration made in onStart. An IllegalArgumentException from a receiver
            // that is not registered is only logged.
            activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(contextBasedReceiver) }
            Log.d("RESPUESTA FRAGMENTO", "BroadcastReceiver desregistrado.")
        } catch (e: IllegalArgumentException) {
            Log.e("RESPUESTA FRAGMENTO", "BroadcastReceiver ya desregistrado o nunca registrado.", e)
        }
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i("*BACK*","EXTERNAS - ON HIDDEN CHANGE (" +hidden+")")
        // El back solo actúa mientras la pestaña está visible
        callback.isEnabled = !hidden
    }

    override fun onPause() {
        Log.i("*BACK*","EXTERNAS - ONPAUSE***")
        // The callback is disabled before anything else, so a paused tab never handles back.
        callback.isEnabled = false
        super.onPause()
        Log.i("*** EXTERNAS ONPAUSE", "ONPAUSE***")
        // The snapshot is a fresh Bundle, so each pause replaces the previous one.
        webviewstate=Bundle().apply { wve.saveState(this) }
        viewModel.focusea(viewModel.pestana)
    }

    override fun onResume() {
        super.onResume()
        Log.i("*** EXTERNAS onResume", "onResume*** "+viewModel.pestana)
        focusea()
        Log.i("*BACK*","EXTERNAS - ONRESUME***")
        // A hidden tab stays disabled after resume until onHiddenChanged(false) is called.
        if(!isHidden) callback.isEnabled = true
    }
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.i("*** EXTERNAS", "onViewStateRestored***")
    }

    //WebViewClient
    inner class MyWebViewClient : WebViewClient() {
        /**
         * Used by encriptar() and startActivity. setcontexto must run before the first page event,
         * or the lateinit access throws.
         */
        lateinit var elcc: Context
        /**
         * Empty until setdirec is called; onPageFinished compares the finished page's path against
         * it.
         */
        var dire:String=""

        fun setcontexto(cc:Context){
            elcc= cc
        }
        fun setdirec(dd:String){
            dire= dd
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Computed on every finished page, including pages that are not index2.html.
            val codigointerno= encriptar().aid_encriptado(elcc)

            // Se quita el prefijo "file://" de la URL
            val file: String? = url?.substring(7)
            if (file==dire + "/externas/index2.html"){
                Log.i("* * * CCOODD * * *",codigointerno)
                // Defines a global codigointerno in the page after each load of the start page.
                view?.loadUrl("javascript: var codigointerno = '" + codigointerno+"';");

            }
        }

        override fun doUpdateVisitedHistory(
            view: WebView?,
            url: String?,
            isReload: Boolean
        ) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        /**
         * An http or https URL on any host other than the asset loader's domain opens in another
         * app. Everything else, such as file URLs or loader URLs, is loaded here by hand. It
         * always returns true.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            val esquema = uri.scheme?.lowercase()
            if ((esquema == "https" || esquema == "http") && uri.host != WebViewAssetLoader.DEFAULT_DOMAIN) {
                // Las páginas remotas se abren fuera de la aplicación, no en el WebView del puente
                try {
                    elcc.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // With no app able to handle the link, it is only logged and the WebView stays
                    // where it was.
                    Log.e("*PRUEBA*", "No se puede abrir: $url")
                }
            } else {
                view.loadUrl(url)
            }
            return true
        }

        override  fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            val mensaje="ERROR DE ACCESO o NO HAY INTERNET"
            // The failed page is replaced by a fixed message loaded as HTML.
            view.loadData(mensaje,"text/html","utf-8")
        }

        /**
         * The WebView calls this off the main thread, so the steps below only read files and do
         * not touch views.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val path = request.url.path ?: ""
            Log.d("*PRUEBA* EXT", "Petición detectada: $url - PATH: $path")

            // For .dybz requests, the URL path is used directly as a filesystem path.
            if (path.endsWith(".dybz")) {
                try {
                    val archivoHtml = File(path)
                    if (archivoHtml.exists()) {

                        // La carpeta bajo "/internas/" forma parte de la llave; si no está, se usa vacía
                        val nombreCarpeta = if (path.contains("/internas/")) {
                            path.substringAfter("/internas/").split("/").first()
                        } else {
                            ""
                        }

                        val nombreArchivo = archivoHtml.name
                        // The key comes from the file name and folder name, and the file bytes go
                        // through desencriptarDoyob. The result is always served as UTF-8 HTML.
                        val llave = encriptar().obtenerLlaveDesdeNombre(nombreArchivo, nombreCarpeta)

                        val bytesEncriptados = archivoHtml.readBytes()
                        val bytesDesencriptados = encriptar().desencriptarDoyob(bytesEncriptados, llave)

                        Log.e("*PRUEBA* EXT", "HTMLZ Interceptado con éxito: ${request.url}")
                        return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(bytesDesencriptados))
                    } else {
                        Log.e("*PRUEBA*", "HTMLZ NO EXISTE: ${request.url}")
                    }
                } catch (e: Exception) {
                    // Any failure is logged, and the request falls through to assetLoader below.
                    Log.e("*PRUEBA*", "Error en HTMLZ: ${e.message}")
                }
            }

            // El resto de recursos (imágenes, etc.) se sirven con el assetLoader
            val response = assetLoader.shouldInterceptRequest(request.url)
            if (response != null) {
                Log.d("*PRUEBA*", "Interceptado con éxito: ${request.url}")
                return response
            }

            // The default implementation lets the WebView load the request itself.
            return super.shouldInterceptRequest(view, request)
        }
    }
    //WebChromeClient
    class MyWebChromeClient : WebChromeClient() {
        /**
         * This nested class cannot reach the fragment. setcontexto must fill all three fields
         * before any callback arrives.
         */
        lateinit var elcc: Context
        lateinit var elpb:ProgressBar
        lateinit var wb:WebView

        fun setcontexto(cc:Context,pgrsbar:ProgressBar,elwebview:WebView){
            elcc= cc
            elpb=pgrsbar
            wb=elwebview
        }

        override fun onProgressChanged(view: WebView, progress: Int) {
            // Progress runs from 0 to 100. At 100 the bar is hidden after a one-second timer;
            // below 100 it is shown again.
            elpb.setProgress(progress, true)
            if(progress==100){
                val timerProgress = object : CountDownTimer(1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }
                    override fun onFinish() {
                        elpb.visibility= View.INVISIBLE
                    }
                }
                timerProgress.start()
            }else {
                elpb.visibility= View.VISIBLE
            }


        }
        fun muestra(msg:String){
            // No dim and not touch-modal, so touches outside the dialog reach the window behind
            // it. It can only be closed with OK.
            val dialog= AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok) { dia, _ -> dia.dismiss() }
                .setCancelable(false)
                .create()
            dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.show()

        }
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

            // Every console message, whatever its level, is labeled ERROR JS and shown in a long
            // snackbar on the WebView. Its + action opens the full text in muestra.
            val mensaje = consoleMessage.message()
            val sourceId = consoleMessage.sourceId()
            val nombre = sourceId.substringAfterLast("/")

            val detalles = "ERROR JS: $mensaje \nFuente: $nombre \nLínea: ${consoleMessage.lineNumber()}"

            Log.d("RESPUESTA * * *", detalles)

            Snackbar.make(
                wb,
                detalles,
                Snackbar.LENGTH_LONG
            ).setAction("+") {
                muestra(detalles)
            }.show()

            // Returns the default result instead of true, so the WebView still treats the message
            // as unhandled.
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            // Returning true tells the WebView the app handles the prompt. Because the dialog
            // cannot be cancelled, exactly one of confirm or cancel is called.
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog:DialogInterface, which:Int) {
                        result.confirm()
                    }
                })
                .setNegativeButton(android.R.string.cancel, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog:DialogInterface, which:Int) {
                        result.cancel()
                    }
                })
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult
        ): Boolean {
            // Same pattern as onJsConfirm, except that OK is the only way out and it confirms.
            AlertDialog.Builder(elcc)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { _, _ ->
                    result.confirm()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }
    }




    companion object {
        @JvmStatic
        fun newInstance(dirbase: String, version: Long, objeto: Int) =
            externas().apply {
                // The keys and types here must match what onCreate reads back.
                arguments = Bundle().apply {
                    putString("dirbase", dirbase)
                    putLong("version", version)
                    putInt("objeto", objeto)
                }
            }
    }

}
