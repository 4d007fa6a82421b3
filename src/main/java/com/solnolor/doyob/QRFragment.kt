/*
 * Hosts a continuous barcode scanner whose behaviour comes from twelve bundle arguments. For each
 * scanned code it can save the captured frame as a PNG under the app's external "internas" folder.
 * It then either hands the result to ScanCountDownTimer, which answers through the activity-shared
 * PageViewModel after a delay, or, when the delay is -1, leaves and opens recibiendo_compartido
 * with the text. The timer reads this fragment's public fields (objeto, funcionret, fnrvars,
 * ciclico, barcodeView, viewModel), and a BooleanRef carries save failures over to it. Arguments
 * must be set by newInstance before onCreate, and viewModel is assigned in onViewCreated, before
 * any result can be handled.
 */
package com.solnolor.doyob

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

/**
 * Each key is written by newInstance and read back in onCreate; renaming only one side makes a
 * string read return null, and the !! in onCreate then throws.
 */
private const val ARG_PARAM_OBJETO:String = "objeto"
private const val ARG_PARAM_FUNCIONRET:String = "funcionret"
private const val ARG_PARAM_FNRVARS:String = "fnrvars"
private const val ARG_PARAM_MILISEGUNDOS:String = "milisegundos"
private const val ARG_PARAM_CICLICO:String = "ciclico"
private const val ARG_PARAM_SALVAR:String = "salvar"
private const val ARG_PARAM_MODULO:String = "modulo"
private const val ARG_PARAM_ALMACEN:String = "almacen"
private const val ARG_PARAM_NOMBRE:String = "nombre"
private const val ARG_PARAM_REGEX:String = "regex"
private const val ARG_PARAM_VERIFICAR:String = "verificar"
private const val ARG_PARAM_TIEMPO:String = "tiempo"

/**
 * A simple [Fragment] subclass.
 * Use the [QRFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class QRFragment : Fragment() {
    /**
     * Set in onCreateView and dereferenced with !! in onResume, onPause and the timer, so those
     * rely on the view having been created.
     */
    var barcodeView: DecoratedBarcodeView? = null
    /**
     * Obtained with the activity as owner, so every fragment of the same inicio activity shares
     * this instance.
     */
    lateinit var viewModel: PageViewModel
    var objeto:Int=0
    var funcionret:String=""
    var fnrvars:String=""
    /**
     * Delay before the timer reports; -1 selects the direct path that opens another activity
     * instead.
     */
    private var milisegundos:Long=0
    var ciclico:Boolean=false
    private var salvar:Boolean=false
    private var modulo:String=""
    private var almacen:String=""
    private var nombre:String=""
    private var regex:Boolean=false
    private var verificar:Boolean=false
    private var tiempo:Boolean=false

    /**
     * Enabled from the start and registered with viewLifecycleOwner, so it stops intercepting back
     * once the view is destroyed; it pops the parent back stack instead of running the activity's
     * default back action.
     */
    val callbackpress = object : OnBackPressedCallback(true)
    {
        override fun handleOnBackPressed() {
            Log.d("*-* ","QR FRAGMENT DENTRO DE ONBACK ")
            parentFragmentManager.popBackStack()
        }

    }

    fun ScanFragment() {
        Log.i("* * *", "SCAN FRAGMENT")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments every field keeps its default; with arguments, a missing string key
        // throws at the !!.
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            milisegundos = it.getLong(ARG_PARAM_MILISEGUNDOS)
            ciclico = it.getBoolean(ARG_PARAM_CICLICO)
            salvar=it.getBoolean(ARG_PARAM_SALVAR)
            modulo=it.getString(ARG_PARAM_MODULO)!!
            almacen=it.getString(ARG_PARAM_ALMACEN)!!
            nombre=it.getString(ARG_PARAM_NOMBRE)!!
            regex = it.getBoolean(ARG_PARAM_REGEX)
            verificar= it.getBoolean(ARG_PARAM_VERIFICAR)
            tiempo = it.getBoolean(ARG_PARAM_TIEMPO)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity must be inicio or this cast throws.
        viewModel = ViewModelProvider(
                activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true
        requireActivity().onBackPressedDispatcher.
        addCallback(viewLifecycleOwner, callbackpress )

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i("* * *", "fragmento oncreateview")
        // Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_q_r, container, false)
        barcodeView = v.findViewById(R.id.barcode_view)

        // Continuous decoding keeps delivering results; every handled result ends in pauseAndWait,
        // so scanning restarts only through an explicit resume.
        barcodeView!!.decodeContinuous(
            object : BarcodeCallback
        {
            override fun barcodeResult(result: BarcodeResult) {
                // Empty results are ignored and the scanner keeps running.
                if (result.text != null && result.text!="") {
                    Log.i("QR","OBJETO: "+objeto+" | REGEX: "+regex+" | VERI: "+verificar+" | TIEMPO: "+tiempo+" | CICLICO: "+ciclico+" | SALVAR: "+salvar+" | NOMBRE: "+nombre +" | MOD: "+modulo+" | ALM: " + almacen)
                    // Set when saving fails; the error has already been reported here, and the
                    // timer reads the flag to leave without reporting again.
                    val hayerror= Ref.BooleanRef()
                    if (salvar) {
                        // For example, modulo "m" and almacen "a" give <external
                        // files>/internas/m/a; the > "" tests are true for any non-empty string.
                        var path = activity?.getExternalFilesDir("")?.absolutePath + "/internas"
                        if (modulo>"") path += "/$modulo"
                        if (almacen>"") path += "/$almacen"

                        // With regex the name is the first match of the nombre pattern in the
                        // text: pattern "\d+" on "ID-42-X" gives "42". No match gives "", which
                        // falls into the blank-name error.
                        var nom = if (regex) {
                            Regex(nombre).find(result.result.toString())?.value?.also { Log.i("* * *", it) }
                                    ?: ""
                        } else {
                            nombre
                        }

                        if (nom>"") {
                            // Passes colour value 0, which is fully transparent, for the drawn
                            // result points.
                            val bitmap = result.getBitmapWithResultPoints(Color.alpha(0))
                            // Decodes the captured frame again; if it yields no code, the scan is
                            // dropped: the scanner resumes, nothing is saved or reported, and no
                            // timer starts.
                            if (verificar) {
                                val width = bitmap.width
                                val height = bitmap.height
                                val pixels = IntArray(width * height)
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

                                val source = RGBLuminanceSource(width, height, pixels)
                                val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
                                val reader = MultiFormatReader()
                                try {
                                    val texto = reader.decode(binaryBitmap).text
                                    Log.i("* * * RERE", texto)
                                    if (texto == "") {
                                        barcodeView!!.resume()
                                        return
                                    }
                                } catch (nfe: NotFoundException) {
                                    barcodeView!!.resume()
                                    return
                                }
                            }
                            try {
                                if (tiempo) {
                                    val ahora = System.currentTimeMillis().also { Log.i("* * * TIME:", it.toString()) }
                                    // Appends the current epoch milliseconds, so "42" becomes
                                    // "42-<millis>" and repeated scans do not overwrite each
                                    // other.
                                    nom+="-"+ahora
                                }
                                val file = File(path, nom)
                                // A name such as "../x" resolves outside path and is rejected; the
                                // IOException is reported by the catch below like any other
                                // failure.
                                if (!estaDentro(File(path), file)) {
                                    throw IOException("ERROR: RUTA DE ARCHIVO FUERA DE LA CARPETA")
                                }
                                val fileOutputStream:FileOutputStream =
                                    FileOutputStream(file)
                                // PNG is lossless, so the quality value of 90 has no effect.
                                bitmap.compress(
                                    Bitmap.CompressFormat.PNG,
                                    90,
                                    fileOutputStream
                                )
                                bitmap.recycle()
                                fileOutputStream.flush()
                                fileOutputStream.close()
                            }
                            catch(e:Exception){
                                // The message is Base64-encoded with NO_WRAP so that it contains
                                // no quotes or newlines inside the JSON string. fnrvars is
                                // inserted verbatim, so it must already be a valid JSON value.
                                val errorencod = Base64.encodeToString(e.message!!.toByteArray(), Base64.NO_WRAP).also { Log.i("* * *", it) }
                                viewModel.mandapatras(objeto,funcionret,"{\"error\": \"${errorencod}\", \"qr\":${cadenaJson(result.text)}, \"fnrvars\":${fnrvars} }")
                                hayerror.element=true
                            }
                        }
                        else {
                            // Reached when nombre is empty, or when the regex finds no match.
                            val errorencod = Base64.encodeToString("ERROR: NOMBRE DE ARCHIVO EN BLANCO".toByteArray(), Base64.NO_WRAP)
                            viewModel.mandapatras(objeto,funcionret,"{\"error\": \"${errorencod}\", \"qr\":${cadenaJson(result.text)}, \"fnrvars\":${fnrvars} }")
                            hayerror.element=true
                        }
                    }
                    // Every value other than -1, including 0, goes through the timer.
                    if (milisegundos != -1L) {
                        ScanCountDownTimer(this@QRFragment,hayerror,result, milisegundos).start()

                
                    } else {
                        // Direct path: it beeps, goes back through the dispatcher (which reaches
                        // callbackpress and pops this fragment), then starts recibiendo_compartido
                        // with the text under "TEXTO_QR_DIRECTO". No success reply is sent through
                        // the view model.
                        Log.i("QR",result.result.toString())
                        BeepManager(activity as Activity).playBeepSoundAndVibrate()
                        activity!!.onBackPressed()
                        val intent = Intent(requireContext(),recibiendo_compartido::class.java)
                        intent.putExtra("TEXTO_QR_DIRECTO",result.result.toString())
                    startActivity(intent)
                    }
                    // Stops decoding until the timer resumes it (ciclico) or the fragment is
                    // resumed.
                    barcodeView!!.pauseAndWait()
                }
            }

            override fun
                possibleResultPoints(resultPoints: List<ResultPoint>) {}
            })
        return v
    }
    /**
     * The separator is appended so that a sibling such as ".../internas2" does not match base
     * ".../internas"; the base folder itself also returns false.
     */
    private fun estaDentro(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * Restarts the camera after onPause, gives the root view focus, and sets engatget back to
     * true, since onDetach clears it.
     */
    override fun onResume(){
        super.onResume()
        barcodeView!!.resume()
        if (this.view == null) return
        this.view?.apply {
            this.isFocusableInTouchMode=true
            this.requestFocus()
        }
        viewModel.engatget = true

    }
    override fun onPause(){
        super.onPause()
        barcodeView!!.pauseAndWait()
    }
    /**
     * Clears engatget and passes objeto to focusea once the fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        Log.i("* * *","ONDETACH |"+viewModel.engatget)
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }

    companion object {
        /**
         * The scanned text as a JSON string, escaped once more for the '...' literal that
         * mandapatras wraps around the reply, so quotes, backslashes or newlines reach the page as read.
         */
        internal fun cadenaJson(texto: String) = JSONObject.quote(texto).replace("\\", "\\\\").replace("'", "\\'")

        /**
         * Pass milis -1 for the direct open-activity path; any other value is the delay in
         * milliseconds before the view model is answered.
         */
        @JvmStatic
        fun newInstance(
            objeto: Int,
            funcionret: String,
            fnrvars: String,
            milis: Long,
            cicli: Boolean,
            salvar: Boolean,
            modulo:String,
            almacen:String,
            nombre: String,
            regex:Boolean,
            verificar: Boolean,
            tiempo: Boolean
        ) =
            QRFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrvars)
                    putLong(ARG_PARAM_MILISEGUNDOS, milis)
                    putBoolean(ARG_PARAM_CICLICO, cicli)
                    putBoolean(ARG_PARAM_SALVAR,salvar)
                    putString(ARG_PARAM_MODULO,modulo)
                    putString(ARG_PARAM_ALMACEN,almacen)
                    putString(ARG_PARAM_NOMBRE, nombre)
                    putBoolean(ARG_PARAM_REGEX, regex)
                    putBoolean(ARG_PARAM_VERIFICAR,verificar)
                    putBoolean(ARG_PARAM_TIEMPO,tiempo)
                }
            }
    }

}
