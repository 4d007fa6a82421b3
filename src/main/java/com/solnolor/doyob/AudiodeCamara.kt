/*
 * Plays an audio file, lets the user type a comment, and on accept copies the audio into an
 * "internas" folder under the app's external files directory and reports the result through the
 * activity's shared PageViewModel. The arguments written by newInstance are read back in onCreate,
 * and desde picks the source: "A" is a path relative to filesDir, and "G" is a content URI that is
 * first copied to a cache file. The MediaPlayer is built in onViewCreated and released in
 * onDetach.
 */
package com.solnolor.doyob

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.solnolor.doyob.ui.main.PageViewModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val ARG_PARAM_PATH = "path"
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_NOMBREAUDIO = "nombreaudio"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_DESDE = "desde"

class AudiodeCamara : Fragment() {

    lateinit var viewModel: PageViewModel
    lateinit var mediaPlayer: MediaPlayer
    private var path: String? = null
    private var objeto : Int = 0
    private var modulo : String = ""
    private var almacen : String = ""
    private var nombreaudio : String = ""
    private var funcionret : String = ""
    private var fnrvars : String = ""
    private var desde : String = ""

    //inicializa el boton BACK
    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        // Registered in onViewCreated against viewLifecycleOwner, so it is only active while this
        // view exists; it pops one back stack entry.
        override fun handleOnBackPressed() {
            Log.d("*BACK* ", "AUDIO DE CAMARA DENTRO DE ONBACK ")
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every string argument uses !!, so each one must be in the bundle; newInstance always
        // puts all of them.
        arguments?.let {
            path = it.getString(ARG_PARAM_PATH)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombreaudio = it.getString(ARG_PARAM_NOMBREAUDIO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            desde = it.getString(ARG_PARAM_DESDE)!!

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audiode_camara, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("respuesta", "(AudiodeCamara) onViewCreated");
        // Scoped to the activity, so the view model is shared with the other fragments of inicio;
        // engatget stays true until the accept button resets it.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true //modifica engatget
        val comentario = view.findViewById<EditText>(R.id.comentario_audio)

        if(desde.equals("A")){
            // For "A" the path becomes absolute, e.g. "rec.m4a" becomes "<filesDir>/rec.m4a"; for
            // "G" it stays a content URI string.
            path = requireContext().getFilesDir().getPath() + "/" + path
        }


        val uri : Uri = Uri.parse(path)
        Log.d("RESPUESTA", "AAA: " + path)
        mediaPlayer = MediaPlayer().apply {

            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            )
        }

        if (mediaPlayer.audioSessionId != -1) {
            Log.d("RESPUESTA", "AUDIO ssid: " + mediaPlayer.audioSessionId)
        }

        mediaPlayer.setDataSource(this.context!!, uri)

        mediaPlayer.prepareAsync()

        // Playback starts automatically once preparation finishes.
        mediaPlayer.setOnPreparedListener {
            it.start()
        }

        Thread.sleep(100)

        val botonplay = view.findViewById<ImageButton>(R.id.botonplay)
        botonplay.setOnClickListener {
            playalo()
        }
        //
         val boton = view.findViewById<Button>(R.id.aceptavideo)
         boton.setOnClickListener {
             Log.d("RESPUESTA", "AAA boton: " + path)
             val rootPath = activity?.getExternalFilesDir("")?.absolutePath
             // Any non-empty modulo or almacen passes compareTo("") > 0. E.g. modulo "m", almacen
             // "a", nombreaudio "x.mp3" gives root/internas/m/a/x.mp3.
             var camino :String = "$rootPath/internas/"
             // Empty parts are skipped, so with both empty the file lands directly in
             // root/internas/.
             if (modulo.compareTo("") > 0 ) {
                 camino = "$camino$modulo/"
             }
             if (almacen.compareTo("") > 0 ) {
                 camino = "$camino$almacen/"
             }
             camino = "$camino$nombreaudio"
             Log.d("RESPUESTA", "CAMINO: $camino")

             lateinit var elaudio : File
             if(desde.equals("A")){
                 elaudio = File(path!!)
             }

             if (desde.equals("G")) {
                 elaudio = fileFromContentUri(requireContext(), Uri.parse(path))
             }

             // Kotlin's copyTo creates the missing parent folders and overwrites an existing
             // target.
             elaudio.copyTo(File(camino), true, 2048)

            // The comment is Base64-encoded so quotes or newlines in it cannot break the JSON
            // string; fnrvars is inserted unquoted, so it must already be a JSON value.
            val comenbyte = comentario.text.toString().trim().toByteArray()
            val comData: String = Base64.encodeToString(comenbyte, Base64.NO_WRAP)
            // estado 0 with an empty error marks success, and archivo holds only the file name,
            // not the full path.
            viewModel.mandapatras(objeto, funcionret, "{ \"estado\": 0, \"error\": \"\", \"archivo\":\"$nombreaudio\", \"fnrvars\":$fnrvars, \"comentario\":\"$comData\" }")

             Thread.sleep(380)

             val pila = parentFragmentManager.backStackEntryCount
            if(desde.equals("A")){ //venimos desde el boton audio
             // 0..pila-2 pops pila-1 entries and leaves the bottom one, e.g. pila 4 pops 3; with
             // pila 1 the range is empty and nothing is popped.
             for(i in 0..pila - 2){
                 parentFragmentManager.popBackStack()
             }
             // This removes the original file under filesDir once it has been copied.
             elaudio.delete()
            }

            if(desde.equals("G")) { //venimos desde AGALERIA
            // This deletes only the cache copy, not the content the URI points to.
            elaudio.delete()
            for(i in 0..pila - 2){
                parentFragmentManager.popBackStack()
            }
            }

             viewModel.pestana = objeto
             viewModel.engatget = false
             activity?.onBackPressedDispatcher

         }



        val onBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)


    }

     /**
      * Replays the audio after playback completes and resumes it if paused.
      */
     fun playalo(){
         mediaPlayer.start()
     }

    //copia el contenido de la uri a un archivo temporal en cache
    private fun fileFromContentUri(context: Context, contentUri: Uri): File {
        // Preparing Temp file name
        val fileExtension = getFileExtension(context, contentUri)
        // The extension comes from the MIME type, e.g. audio/mpeg gives temporary_file.mp3, and an
        // unknown type gives just temporary_file. Every call reuses this one name, so the previous
        // cache copy is overwritten.
        val fileName = "temporary_file" + if (fileExtension != null) ".$fileExtension" else ""

        // Creating Temp file
        val tempFile = File(context.cacheDir, fileName)
        tempFile.createNewFile()

        try {
            val oStream = FileOutputStream(tempFile)
            val inputStream = context.contentResolver.openInputStream(contentUri)

            inputStream?.let {
                copy(inputStream, oStream)
            }

            oStream.flush()
        } catch (e: Exception) {
            // Errors are only logged, and the file is still returned, possibly empty or partly
            // written.
            Log.d("RESPUESTA", "ERROR fileFromContentUri: " + e.printStackTrace())
        }

        return tempFile
    }

    private fun getFileExtension(context: Context, uri: Uri): String? {
        val fileType: String? = context.contentResolver.getType(uri)
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType)
    }

    @Throws(IOException::class)
    private fun copy(source: InputStream, target: OutputStream) {
        val buf = ByteArray(8192)
        var length: Int
        // read returns -1 at end of stream, which ends the loop.
        while (source.read(buf).also { length = it } > 0) {
            target.write(buf, 0, length)
        }
    }






    companion object {
        /**
         * Stores each parameter under its own key so that onCreate can restore them after the
         * fragment is recreated.
         */
        fun newInstance(path:String, objeto: Int, modulo : String, almacen : String, nombreaudio: String, funcionret : String, fnrv : String, desde : String) =
            AudiodeCamara().apply {
                arguments = Bundle().apply {
                 putString(ARG_PARAM_PATH, path)
                 putInt(ARG_PARAM_OBJETO,objeto)
                 putString(ARG_PARAM_MODULO,modulo)
                 putString(ARG_PARAM_ALMACEN,almacen)
                 putString(ARG_PARAM_NOMBREAUDIO,nombreaudio)
                 putString(ARG_PARAM_FUNCIONRET,funcionret)
                 putString(ARG_PARAM_FNRVARS,fnrv)
                 putString(ARG_PARAM_DESDE,desde)
                }
            }
    }

    override fun onDetach() {
        super.onDetach()
        // This relies on onViewCreated having created the player.
        mediaPlayer.release()
    }


}
