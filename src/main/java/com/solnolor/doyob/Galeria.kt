/*
 * Opens the system content picker with filtro as the MIME filter and routes what the user picks.
 * When copiadirecto is false, the URI goes by MIME type to FotodeCamara, VideodeCamara,
 * AudiodeCamara or PdfdeCamara, which replace this fragment in fragmentParaGadget with desde "G".
 * When it is true, the content is copied straight to internas/modulo/almacen/nombrefoto and
 * reported through mandapatras. detcan keeps its argument value until a URI arrives; if it is
 * still true in onDestroy, a CANCELADO error is sent. engatget is set in onResume and cleared in
 * onDetach, which also calls focusea(objeto).
 */
package com.solnolor.doyob

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import java.io.File
import java.io.FileOutputStream

private const val ARG_PARAM_OBJETO      = "objeto"
private const val ARG_PARAM_FILTRO      = "filtro"
private const val ARG_PARAM_FUNCIONRET  = "funcionret"
private const val ARG_PARAM_FNRVARS     = "fnrvars"
private const val ARG_PARAM_MODULO      = "modulo"
private const val ARG_PARAM_ALMACEN     = "almacen"
private const val ARG_PARAM_NOMBREFOTO  = "nombrefoto"
private const val ARG_PARAM_DETCAN      = "detcan"
private const val ARG_PARAM_COPIADIRECTO = "copiadirecto"

class galeria : Fragment() {

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Log.i("RESPUESTA GALERIA", "onCreate***")

        // Each !! needs its key present; newInstance always stores these strings.
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombrefoto = it.getString(ARG_PARAM_NOMBREFOTO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            detcan = it.getBoolean(ARG_PARAM_DETCAN)
            filtro = it.getString(ARG_PARAM_FILTRO)!!
            copiadirecto = it.getBoolean(ARG_PARAM_COPIADIRECTO)
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        Log.i("RESPUESTA GALERIA", "onCreateView***")
        val view = inflater.inflate(R.layout.fragment_galeria, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("RESPUESTA GALERIA onViewCreated", "onViewCreated***")
        //todos los fragmentos en un solo modelo.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        // onViewCreated runs before this fragment's own onResume, so on first creation the picker
        // opens only if engatget was already true in the shared ViewModel.
        if (viewModel.engatget) {
            pidela(filtro)
        }


    }

    //Esta parte que tiene etarget es para saber que ya esta en el proceso de escoger la foto, ya no hay
    //nada en el fragments que nos pueda dar problemas.
    fun pidela(ff: String) {
        galleryLauncher.launch(ff)

    }

    override fun onResume() {
        super.onResume()
        Log.i("RESPUESTA GALERIA onResume", "onResume***")
        //vas a atrapar las teclas.
        val view = view ?: return
        // Made focusable in touch mode so the view can take focus and receive key events.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        viewModel.engatget = true
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("RESPUESTA GALERIA onDetach", "onDetach***")
        // viewModel is lateinit and set only in onViewCreated, so it must have run before this.
        viewModel.engatget = false
        viewModel.focusea(objeto)

    }

    override fun onStop() {
        super.onStop()


    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("RESPUESTA GALERIA onDestroy", "onDestroy***")
        // detcan is still true only when no URI came back, because the result callback clears it
        // for a non-null uri.
        if(detcan){
            var cadenamandarerror: ByteArray = "CANCELADO".trim().toByteArray()
            var encodedError: String =
                    Base64.encodeToString(cadenamandarerror, Base64.DEFAULT)
            // The cancel reply carries estado 1, the encoded CANCELADO text, an empty archivo and
            // fnrvars inserted raw.
            viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 1, \"error\": \"" + encodedError + "\", \"archivo\":\"\", \"fnrvars\":" + fnrvars + "}")

        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("RESPUESTA GALERIA onDestroy View", "onDestroyView***")
    }

    /**
     * Registered in a property initializer, while the fragment is being constructed, as
     * registerForActivityResult requires. A null uri means the user left the picker without
     * choosing.
     */
    val galleryLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->

        try {
            Log.i("RESPUESTA GALERIA", "registerForActivityResult")
            if (uri != null) {
                //es un boleano
                detcan = false

                //Esto no tiene a "a" copiadirecto porque no hay que levantar la camara.
                if (!copiadirecto) {
                    // getType may return null for a URI with no known type; the !! then throws and
                    // the catch below reports it.
                    var elmimetype = context!!.contentResolver.getType(uri)
                    Log.d("RESPUESTA GALERIA", "Tipo MIME: " + elmimetype)
                    var untipo = elmimetype!!.split("/")
                    Log.d("RESPUESTA GALERIA", "TIPO(" + untipo.size + "): " + untipo[0])

                    // Only the part before the slash decides, except for PDF, which needs the
                    // exact type. Example: "video/mp4" opens VideodeCamara. A type such as
                    // "text/plain" matches no branch, so nothing is opened, and since detcan is
                    // already false, no reply is sent.
                    if (untipo.size > 0) {
                    //Esto va a levantar la camara
                        if (untipo[0] == "image") {
                            Log.i("RESPUESTA GALERIA",uri.toString())
                            // The extension is added here per type (.png, .mp4, .mp3, .pdf), so
                            // nombrefoto arrives without one; the URI string becomes the target's
                            // path.
                            var camara = FotodeCamara.newInstance(uri.toString(), 1, true, objeto,
                                    modulo, almacen, nombrefoto + ".png", funcionret, fnrvars, "G")
                            var transaction = parentFragmentManager.beginTransaction()
                            transaction.replace(R.id.fragmentParaGadget, camara)
                            // The transaction is pushed under the class name. FotodeCamara, for
                            // one, uses desde "G" to pop all but one entry after saving.
                            transaction.addToBackStack(camara::class.java.name)
                            transaction.commit()
                        }
                        if (untipo[0] == "video") {
                            Log.i("RESPUESTA GALERIA",uri.toString())
                            var camara = VideodeCamara.newInstance(uri.toString(), 1, true, objeto,
                                    modulo, almacen, nombrefoto + ".mp4", funcionret, fnrvars, "G")
                            var transaction = parentFragmentManager.beginTransaction()
                            transaction.replace(R.id.fragmentParaGadget, camara)
                            transaction.addToBackStack(camara::class.java.name)
                            transaction.commit()

                        }
                        if (untipo[0] == "audio") {
                            Log.i("RESPUESTA GALERIA",uri.toString())
                            var camara = AudiodeCamara.newInstance(uri.toString(), objeto,
                                    modulo, almacen, nombrefoto + ".mp3", funcionret, fnrvars, "G")
                            var transaction = parentFragmentManager.beginTransaction()
                            transaction.replace(R.id.fragmentParaGadget, camara)
                            transaction.addToBackStack(camara::class.java.name)
                            transaction.commit()

                        }
                        if (elmimetype == "application/pdf") {
                            Log.i("RESPUESTA GALERIA", "PDF Seleccionado: " + uri.toString())
                            var camara = PdfdeCamara.newInstance(uri.toString(), 1, true, objeto,
                                    modulo, almacen, nombrefoto + ".pdf", funcionret, fnrvars, "G")
                            var transaction = parentFragmentManager.beginTransaction()
                            transaction.replace(R.id.fragmentParaGadget, camara)
                            transaction.addToBackStack(camara::class.java.name)
                            transaction.commit()
                        }
                    }

                } else {
                    //copiadirecto
                    //El almacen y el modulo tambien se usan en este lugar.
                    Log.i("RESPUESTA GALERIA", "DIRECTO")

                    // Example: modulo "m" and almacen "a" give .../internas/m/a, and nombrefoto is
                    // used as given, with no extension added.
                    var direccionfinal = activity?.getExternalFilesDir("")?.absolutePath + "/internas/"
                    if (modulo.compareTo("") > 0) {
                        direccionfinal = (direccionfinal + modulo + "/").replace("//", "/")
                    }
                    var theDir = direccionfinal
                    if (almacen.compareTo("") > 0) {
                        theDir = (direccionfinal + almacen).replace("//", "/")
                    }

                    val targetFile = File(theDir, nombrefoto)
                    // The target file is created before the source is opened; if openInputStream
                    // returns null, no bytes are copied and bytes below reports 0.
                    val fos = FileOutputStream(targetFile)
                    // use closes the input stream, and fos.use closes the output stream after
                    // copyTo moves all bytes.
                    context?.contentResolver?.openInputStream(uri)?.use { inputStream ->
                        inputStream.bufferedReader().use { reader ->
                            fos.use { outputStream ->
                                inputStream.copyTo(fos)
                            }
                            fos.close()
                        }
                    }
                    val bytes: Long = targetFile.length()
                    Log.d("RESPUESTA GALERIA", "BYTES: " + bytes)
                    // This reply has no estado key, an empty comentario and bytes as a string.
                    viewModel.mandapatras(objeto, funcionret, "{ \"error\": \"\", \"archivo\": \"" + nombrefoto + "\", \"bytes\":\"" + bytes + "\", \"fnrvars\":" + fnrvars + ", \"comentario\": \"\"}")
                    // Pops the top back stack entry once the copy is reported.
                    parentFragmentManager.popBackStack()
                }


            } else {
                //No hay nada que leer.
                //CANCELADO
                Log.i("RESPUESTA GALERIA", "* * * NADA SELECCIONADO * * * ")

                // On cancel the fragment only pops; detcan keeps its argument value, so onDestroy
                // sends CANCELADO when it was requested.
                parentFragmentManager.popBackStack()

            }
        } catch (e: Exception) {
            // Any exception in routing or copying ends here; the reply carries only error and
            // fnrvars.
            e.printStackTrace()

            val enerror: String = Unit.toString()

            var cadenamandarerror: ByteArray = enerror.trim().toByteArray()
            var encodedError: String =
                Base64.encodeToString(cadenamandarerror, Base64.DEFAULT)
            Log.i("RESPUESTA GALERIA ERROR 2222", encodedError)

            viewModel.mandapatras(objeto, funcionret, "{ \"error\": \""+encodedError+"\", \"fnrvars\":" + fnrvars + "}")

        }
    }

    companion object {
        fun newInstance( objeto: Int,
                         modulo: String, almacen: String, nombrefoto: String, funcionret: String, fnrv: String, detcan: Boolean, filtro: String,copiadirecto:Boolean) =
                galeria().apply {

                    arguments = Bundle().apply {

                        putInt(ARG_PARAM_OBJETO, objeto)
                        putString(ARG_PARAM_MODULO, modulo)
                        putString(ARG_PARAM_ALMACEN, almacen)
                        putString(ARG_PARAM_NOMBREFOTO, nombrefoto)
                        putString(ARG_PARAM_FUNCIONRET, funcionret)
                        putString(ARG_PARAM_FNRVARS, fnrv)
                        putBoolean(ARG_PARAM_DETCAN, detcan)
                        putString(ARG_PARAM_FILTRO, filtro)
                        putBoolean(ARG_PARAM_COPIADIRECTO, copiadirecto)


                    }
                }
    }
    /**
     * These defaults apply only when the fragment was created without arguments.
     */
    lateinit var viewModel: PageViewModel
    private var objeto = 0
    private var modulo: String = ""
    private var almacen: String = ""
    private var nombrefoto: String = ""
    private var funcionret: String = ""
    private var fnrvars: String = ""
    private var detcan: Boolean = false
    private var filtro: String = ""
    private var copiadirecto: Boolean = false


}
