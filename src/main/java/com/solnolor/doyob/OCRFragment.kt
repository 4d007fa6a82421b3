/*
 * Shows the back camera preview and runs ML Kit text recognition on each analysis frame.
 * Recognized blocks collect in the shared txt_ocr until enough lines are read or the time window
 * runs out. Then manda_patras sends a JSON result through the shared PageViewModel, plays a beep
 * and may save the preview bitmap as a PNG. After sending, it either leaves through the back-press
 * path or, when ciclico is set, clears its state after milisegundos so a new read can start. Every
 * piece of state lives in EstadoOCR's globals, so onCreate has to copy the arguments before any
 * frame is analyzed.
 */
package com.solnolor.doyob

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import com.google.android.material.internal.ContextUtils
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

// Claves de los argumentos del fragmento
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_SALVAR = "salvar"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_NOMBRE = "nombre"
private const val ARG_PARAM_CICLICO = "ciclico"
private const val ARG_PARAM_MILISEGUNDOS = "milisegundos"
private const val ARG_PARAM_MAXIMO = "maximo"
private const val ARG_PARAM_LINEASOCR = "lineasocr"
private const val ARG_PARAM_TIEMPO = "tiempo"

class OCRFragment : Fragment() {

    /**
     * Assigned in onViewCreated; its listener binds the camera use cases once the provider is
     * ready.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    /**
     * Pops this fragment off the back stack; retorna reaches it by calling the activity's
     * onBackPressed while the view is alive.
     */
    val callbackpress  = object: OnBackPressedCallback(true){
        override fun handleOnBackPressed(){
            Log.d("*-* ", "OCR FRAGMENT DENTRO DE ONBACK ")
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Copies the arguments into the globals. getString returns null for a missing key, so the !!
     * throws when any string argument is absent. cuentacero starts the timeout window in whole
     * seconds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            salvar = it.getBoolean(ARG_PARAM_SALVAR)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombre = it.getString(ARG_PARAM_NOMBRE)!!
            ciclico = it.getBoolean(ARG_PARAM_CICLICO)
            milisegundos = it.getLong(ARG_PARAM_MILISEGUNDOS)
            maximo = it.getLong(ARG_PARAM_MAXIMO)
            lineasocr = it.getInt(ARG_PARAM_LINEASOCR)
            tiempo = it.getBoolean(ARG_PARAM_TIEMPO)

        }
        txt_ocr = ""
        porfuera_ocr = false
        cuentacero = System.currentTimeMillis() / 1000
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_ocr, container, false)
        //Obteniendo el preview del lienzo de cámara
        previewView = view.findViewById(R.id.ocr_previewView)
        // Kept as a global so the analyzer can reach the beep, the external files directory and
        // the activity.
        contexto = context!!
        txt_ocr = ""
        porfuera_ocr = false

        // Registered with viewLifecycleOwner, so the callback is removed when the view is
        // destroyed.
        val dispatcher = requireActivity().onBackPressedDispatcher
        dispatcher.addCallback(viewLifecycleOwner, callbackpress)

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, funcionret: String, fnrvars: String, salvar:Boolean,
                        modulo: String, almacen: String,
                        nombre: String, ciclico: Boolean,
                        milis: Long, maximo: Long, lineasocr: Int, tiempo: Boolean)

            =MlFragment().apply {
            // Stores every parameter under the same keys onCreate reads; milis goes under the
            // milisegundos key.
            arguments = Bundle().apply {
                putInt(ARG_PARAM_OBJETO, objeto)
                putString(ARG_PARAM_FUNCIONRET, funcionret)
                putString(ARG_PARAM_FNRVARS, fnrvars)
                putBoolean(ARG_PARAM_SALVAR, salvar)
                putString(ARG_PARAM_MODULO, modulo)
                putString(ARG_PARAM_ALMACEN, almacen)
                putString(ARG_PARAM_NOMBRE, nombre)
                putBoolean(ARG_PARAM_CICLICO, ciclico)
                putLong(ARG_PARAM_MILISEGUNDOS, milis)
                putLong(ARG_PARAM_MAXIMO, maximo)
                putInt(ARG_PARAM_LINEASOCR, lineasocr)
                putBoolean(ARG_PARAM_TIEMPO, tiempo)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The provider future completes asynchronously; binding runs on the main thread once it is
        // available.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases(cameraProvider)
        }, ContextCompat.getMainExecutor(requireContext()))
        //Preparando el modelo para compartirlo con el Activity
        (activity as inicio).let {
            viewModel = ViewModelProvider(it).get(PageViewModel::class.java)

            // engatget stays true while this screen is open; onDetach sets it back to false.
            viewModel.engatget = true

        }
        txt_ocr = ""
        porfuera_ocr = false
    }

    /**
     * Binds a preview to previewView and a frame analyzer, both on the back lens.
     */
    private fun bindCameraUseCases(cameraProvider: ProcessCameraProvider) {

        //Definiendo el lienzo de la cámara a usar
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        //Indicando el modo y propiedades que se utilizarán
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so
        // recognition never falls behind the camera.
        val analyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()

        // Each bind creates its own single-thread executor, so analyze calls never overlap.
        analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), MLKitAnalyzer())

        try {
            // Clears earlier bindings so the same use cases are not bound twice.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                viewLifecycleOwner, cameraSelector, preview, analyzer)
        } catch (e: Exception) {
        }
    }
    /**
     * Tells the view model the screen has closed and asks it to focus the element identified by
     * objeto.
     */
    override fun onDetach() {
        super.onDetach()
        Log.i("* * *", "ONDETACH |" + viewModel.engatget)
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }

    /**
     * Runs on every frame and, through manda_patras, decides when a result is sent.
     */
    internal class MLKitAnalyzer : ImageAnalysis.Analyzer {
        private val barcodeScanner = BarcodeScanning.getClient()

        //Texto
        private val recognizer = TextRecognition
            .getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        fun retorna(){
            val activity = ContextUtils.getActivity(contexto)
            if (activity != null) {
                activity.onBackPressed()
            }
        }

        /**
         * porfuera_ocr is set first, which stops the success listener from collecting more text
         * until the cycle timer clears it.
         */
        fun manda_patras(img: Bitmap){
            var ocrencod:String = ""
            porfuera_ocr = true
            // Sends unless the window timed out with nothing read. Example: tiempo_fuera true and
            // txt_ocr "" sends nothing but still reaches the exit or restart below.
            if ((!(tiempo_fuera)) or (txt_ocr != "")) {
                // A string is greater than "" only when it is non-empty, so an empty read sends
                // ocr as "".
                if (txt_ocr > "") {
                    val textoByteArray = txt_ocr.toByteArray()
                    ocrencod = Base64.encodeToString(textoByteArray, Base64.NO_WRAP)
                }
                // fnrvars is inserted as raw JSON, so it must be a valid JSON value. The text is
                // Base64 with NO_WRAP, which keeps quotes and line breaks out of the JSON string.
                viewModel.mandapatras(
                    objeto, funcionret,
                    "{\"error\": \"\", \"ocr\": \"" + ocrencod
                            + "\", \"fnrvars\":" + fnrvars + " }"
                )
                // A new player is created per send and releases itself when playback ends.
                val mp = MediaPlayer.create(contexto, R.raw.beep)
                mp.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                    // Liberar los recursos cuando la reproducción haya finalizado
                    it.release()
                })
                mp.start()
                // Saving happens after the OCR result is sent, so a save failure reaches the
                // receiver as a second message with an empty ocr.
                if (salvar) {
                    var error = ""
                    if (nombre > "") {
                        // Example: modulo "m1" and almacen "" give <external files
                        // dir>/internas/m1.
                        var path = contexto.getExternalFilesDir("")?.absolutePath + "/internas"
                        if (modulo > "") path += "/" + modulo
                        if (almacen > "") path += "/" + almacen
                        path.replace("//", "/")
                        try {
                            var nombre2 = nombre
                            // With tiempo, the name gets the current millis and a .png suffix:
                            // nombre "ticket" at 12345 becomes "ticket-12345.png". Without it,
                            // nombre is used as is.
                            if (tiempo) {
                                val time = System.currentTimeMillis()
                                Log.i("* * * TIME:", time.toString())
                                nombre2 = nombre + "-" + time + ".png"
                            }
                            val dir = File(path, nombre2)
                            val fileOutputStream = FileOutputStream(dir)
                            // PNG is lossless, so the quality argument of 90 has no effect.
                            img.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)
                            img.recycle()
                            fileOutputStream.flush()
                            fileOutputStream.close()
                        } catch (e: Exception) {
                            error = e.message!!
                            val textoByteArray = error.toByteArray()
                            val errorencod = Base64.encodeToString(textoByteArray, Base64.NO_WRAP)
                            viewModel.mandapatras(
                                objeto, funcionret,
                                "{\"error\": \"" + errorencod + "\", \"ocr\": \"\", \"fnrvars\":" + fnrvars + " }"
                            )
                        }
                    } else {
                        // An empty nombre with salvar set is reported as an error message instead
                        // of a file.
                        error = "ERROR: NOMBRE DE ARCHIVO EN BLANCO"
                        val textoByteArray = error.toByteArray()
                        val errorencod = Base64.encodeToString(textoByteArray, Base64.NO_WRAP)
                        viewModel.mandapatras(
                            objeto, funcionret,
                            "{\"error\": \"" + errorencod + "\", \"ocr\": \"\", \"fnrvars\":" + fnrvars + " }"
                        )
                    }
                }
            }
            // A one-shot read leaves the screen. A cyclic one waits milisegundos and then clears
            // the text, the send flag and the timeout and restarts the window.
            if (!(ciclico)) {
                retorna()
            }else{
                val timer = object : CountDownTimer(milisegundos, 100) {
                    override fun onTick(millisUntilFinished: Long) {
                    }
                    override fun onFinish() {
                        txt_ocr = ""
                        porfuera_ocr = false
                        tiempo_fuera = false
                        cuentacero = System.currentTimeMillis() / 1000
                    }
                }
                timer.start()
            }
        }

        /**
         * Each frame updates the timeout flag, then adds newly recognized blocks to txt_ocr and
         * sends once enough lines are gathered.
         */
        @ExperimentalGetImage
        override fun analyze(imageProxy: ImageProxy) {
            // Obtener tiempo actual en segundos
            val tiempoactual = System.currentTimeMillis() / 1000
            // Restar a tiempo actual el tiempo ingresado
            val tiempotranscurrido = tiempoactual - cuentacero
            // Checar si se sobrepasa el tiempo que se mide únicamente
            // para el segmento de reconocimiento de texto
            if (tiempotranscurrido > maximo) {
                // maximo is compared in seconds. Example: cuentacero 100, now 107 and maximo 5
                // give 7 > 5, so the window is over.
                tiempo_fuera = true
            }
            // Si la cantidad de líneas reconocidas es cero, debe mandarse la salida
            if (lineasocr < 1){
                // With lineasocr below 1 no lines are awaited: the window counts as over, so the
                // next successful recognition sends whatever it read.
                tiempo_fuera = true
            }
            Log.d("RESPUESTA RECOG", tiempotranscurrido.toString() )

            // A frame without a media image is closed at once so the analyzer is not blocked.
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                var rotation = imageProxy.imageInfo.rotationDegrees
                val image =
                    InputImage.fromMediaImage(mediaImage, rotation)

                val result = recognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        val bm= previewView.bitmap
                        // Once a result has been sent, later frames are still recognized, but
                        // their text is ignored.
                        if (!(porfuera_ocr)) {
                            for (block in visionText.textBlocks) {
                                // Blocks build up across frames, and each one is prefixed with
                                // "|". A block already collected from an earlier frame is not
                                // added again, so it does not count as another line.
                                if (block.text !in txt_ocr.split("|")) txt_ocr += "|" + block.text
                            }
                            // Implementando la heurística de filtrado
                            // ordenamiento de líneas
                            val textoSplit = txt_ocr.split("|")
                            // Sorting puts the empty first entry, left by the leading "|", first,
                            // so the joined text keeps its leading separator.
                            val textoOrdenado = textoSplit.sorted()
                            txt_ocr = textoOrdenado.joinToString("|")

                            // Checando si se reconocieron todas las lineas requeridas
                            if ((textoSplit.size > lineasocr ) or tiempo_fuera) {
                                // txt_ocr starts with "|", so N blocks split into N+1 parts.
                                // Example: lineasocr 2 and "|A|B" give 3 parts > 2, so the result
                                // is sent.
                                manda_patras(bm!!)
                            }
                            Log.d("RESPUESTA RECOG", txt_ocr)
                        }

                    }
                    .addOnFailureListener { e ->
                    }
                    // The frame is released once recognition ends, so the analyzer gets the next one.
                    .addOnCompleteListener { imageProxy.close() }
            } else {
                // Closing here returns the buffer to the camera, which is needed for the next
                // frame to arrive.
                imageProxy.close()
            }
        }
    }

}
