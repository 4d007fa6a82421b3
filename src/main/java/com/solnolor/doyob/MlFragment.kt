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
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

private const val ARG_PARAM_OBJETO      = "objeto"
private const val ARG_PARAM_MODULO      = "modulo"
private const val ARG_PARAM_NOMBRE      = "nombre"
private const val ARG_PARAM_ALMACEN     = "almacen"
private const val ARG_PARAM_MILISEGUNDOS = "milisegundos"
private const val ARG_PARAM_CICLICO = "ciclico"
private const val ARG_PARAM_TIEMPO = "tiempo"
private const val ARG_PARAM_MAXIMO = "maximo"
private const val ARG_PARAM_SALVAR = "salvar"
private const val ARG_PARAM_LINEASOCR = "lineasocr"
private const val ARG_PARAM_ESPERAOCR = "esperaocr"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"

/**
 * These file-level variables hold one process-wide set of scan settings and results. A second
 * fragment instance overwrites the first one's values. The settings and the OCR half are the ones
 * of EstadoOCR.kt (the same set serves OCRFragment and MlFragment); the QR half is here.
 */
internal var comaqr: String = ""
internal var esperaocr: Boolean = false
internal var porfuera_qr: Boolean = false
internal var qrtxt: String = ""

/**
 * Lector de ML Kit sobre CameraX: la mitad QR (codigos de barras) y la mitad OCR (texto latino).
 * MLK-QR lo abre con newInstance (trae esperaocr); MLK-OCR con OCRFragment.newInstance, sin
 * esperaocr: entonces solo corre la mitad OCR y responde como OCRFragment.
 */
class MlFragment : Fragment() {

    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    /* false cuando lo abre MLK-OCR: no se leen codigos */
    private var leeqr = true

    /* true desde que se mando la respuesta hasta el siguiente ciclo */
    private var enviado = false

    val callbackpress = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Log.d("*-* ", "ML FRAGMENT DENTRO DE ONBACK ")
            parentFragmentManager.popBackStack()
        }
    }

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
            esperaocr = it.getBoolean(ARG_PARAM_ESPERAOCR)
            leeqr = it.containsKey(ARG_PARAM_ESPERAOCR)
        }
        reinicia()
    }

    /* Estado de una lectura nueva: al crear el fragmento y en cada ciclo */
    private fun reinicia() {
        txt_ocr = ""
        qrtxt = ""
        comaqr = ""
        // Si la cantidad de lineas pedidas es cero no hay mitad OCR que esperar
        porfuera_ocr = lineasocr < 1
        porfuera_qr = !leeqr
        tiempo_fuera = false
        enviado = false
        cuentacero = System.currentTimeMillis() / 1000
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ml, container, false)
        previewView = view.findViewById(R.id.previewView)
        contexto = requireContext()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases(cameraProvider)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindCameraUseCases(cameraProvider: ProcessCameraProvider) {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        val analyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), MLKitAnalyzer())
        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, preview, analyzer)
        } catch (e: Exception) {
            Log.e("* * * ML", "No se pudo ligar la camara: ${e.message}")
        }
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("* * *", "ONDETACH |" + viewModel.engatget)
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }

    /* Llegan los codigos que ML Kit leyo en un cuadro; img es el cuadro de la vista previa */
    fun llega_qr(codigos: List<String>, img: Bitmap?) {
        if (porfuera_qr) return
        val leidos = codigos.filter { it != "" }
        if (leidos.isEmpty()) return
        qrtxt = leidos.first()
        comaqr = leidos.joinToString(",")
        porfuera_qr = true
        revisa(img)
    }

    /* Llegan los bloques de texto que ML Kit reconocio en un cuadro */
    fun llega_ocr(bloques: List<String>, img: Bitmap?) {
        if (porfuera_ocr) return
        for (block in bloques) {
            // Un bloque ya leido en un cuadro anterior no cuenta como linea nueva
            if (block !in txt_ocr.split("|")) txt_ocr += "|" + block
        }
        val textoSplit = txt_ocr.split("|")
        txt_ocr = textoSplit.sorted().joinToString("|")
        if ((textoSplit.size > lineasocr) or tiempo_fuera) {
            porfuera_ocr = true
        }
        revisa(img)
    }

    /* Se responde cuando hay QR y, si se pidio esperarlo (o solo hay OCR), el texto */
    private fun revisa(img: Bitmap?) {
        if (enviado) return
        if (!porfuera_qr) return
        if (!(porfuera_ocr || (leeqr && !esperaocr))) return
        enviado = true
        manda_patras(img)
    }

    private fun manda_patras(img: Bitmap?) {
        // Sin nada leido y con el tiempo agotado no se manda nada, pero se regresa o se cicla
        if ((!(tiempo_fuera)) or (txt_ocr != "") or (qrtxt != "")) {
            var ocrencod = ""
            if (txt_ocr > "") {
                ocrencod = Base64.encodeToString(txt_ocr.toByteArray(), Base64.NO_WRAP)
            }
            viewModel.mandapatras(
                objeto, funcionret,
                "{\"error\": \"\", \"qr\":" + QRFragment.cadenaJson(qrtxt) + ", \"ocr\": \"" + ocrencod
                        + "\", \"fnrvars\":" + fnrvars + " }"
            )
            val mp = MediaPlayer.create(contexto, R.raw.beep)
            mp?.setOnCompletionListener { it.release() }
            mp?.start()
            if (salvar) salva(img)
        }
        if (!(ciclico)) {
            activity?.onBackPressed()
        } else {
            object : CountDownTimer(milisegundos, 100) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() { reinicia() }
            }.start()
        }
    }

    /* PNG del cuadro en internas/<modulo>/<almacen>/<nombre>[-<millis>.png] */
    private fun salva(img: Bitmap?) {
        var error: String
        if (nombre > "") {
            var path = contexto.getExternalFilesDir("")?.absolutePath + "/internas"
            if (modulo > "") path += "/" + modulo
            if (almacen > "") path += "/" + almacen
            try {
                var nombre2 = nombre
                if (tiempo) {
                    nombre2 = nombre + "-" + System.currentTimeMillis() + ".png"
                }
                val file = File(path, nombre2)
                if (!file.canonicalPath.startsWith(File(path).canonicalPath + File.separator)) {
                    throw IOException("ERROR: RUTA DE ARCHIVO FUERA DE LA CARPETA")
                }
                if (img == null) throw IOException("ERROR: SIN IMAGEN DE LA CAMARA")
                val fileOutputStream = FileOutputStream(file)
                img.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
                return
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
        } else {
            error = "ERROR: NOMBRE DE ARCHIVO EN BLANCO"
        }
        val errorencod = Base64.encodeToString(error.toByteArray(), Base64.NO_WRAP)
        viewModel.mandapatras(
            objeto, funcionret,
            "{\"error\": \"" + errorencod + "\", \"qr\":" + QRFragment.cadenaJson(qrtxt) + ", \"ocr\": \"\", \"fnrvars\":" + fnrvars + " }"
        )
    }

    /* Cada cuadro de CameraX pasa por las dos mitades que sigan pendientes */
    inner class MLKitAnalyzer : ImageAnalysis.Analyzer {
        private val barcodeScanner = BarcodeScanning.getClient()
        private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        @ExperimentalGetImage
        override fun analyze(imageProxy: ImageProxy) {
            // maximo se cuenta en segundos desde cuentacero, solo para la mitad OCR
            if ((System.currentTimeMillis() / 1000 - cuentacero) > maximo) {
                tiempo_fuera = true
            }
            val mediaImage = imageProxy.image
            if (mediaImage == null || enviado) {
                imageProxy.close()
                return
            }
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            val tareas = mutableListOf<Task<*>>()
            if (!porfuera_qr) {
                tareas.add(barcodeScanner.process(image).addOnSuccessListener { codigos ->
                    llega_qr(codigos.mapNotNull { it.rawValue }, previewView.bitmap)
                })
            }
            if (!porfuera_ocr) {
                tareas.add(recognizer.process(image).addOnSuccessListener { visionText ->
                    llega_ocr(visionText.textBlocks.map { it.text }, previewView.bitmap)
                })
            }
            Tasks.whenAllComplete(tareas).addOnCompleteListener(ContextCompat.getMainExecutor(contexto)) {
                // Sin mitades pendientes (lineasocr 0 en MLK-OCR) se responde con lo que haya
                if (tareas.isEmpty()) revisa(previewView.bitmap)
                imageProxy.close()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(objeto: Int, funcionret: String, fnrvars: String, salvar: Boolean,
                        modulo: String, almacen: String, nombre: String, ciclico: Boolean,
                        milis: Long, maximo: Long, lineasocr: Int, esperaocr: Boolean, tiempo: Boolean) =
            MlFragment().apply {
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
                    putBoolean(ARG_PARAM_ESPERAOCR, esperaocr)
                    putBoolean(ARG_PARAM_TIEMPO, tiempo)
                }
            }
    }
}
