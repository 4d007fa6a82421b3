/*
 * Shows a picked or captured image, lets the user type a comment and, on accept, saves a stamped
 * PNG copy under the app's internas folder. It then reports the outcome through
 * viewModel.mandapatras. newInstance packs the arguments into a Bundle that onCreate reads back,
 * and onViewCreated loads the image with Glide, wires the accept button and registers the back
 * callback. The accept handler writes the file, sends a JSON reply, trims the back stack when
 * desde is F or G and hands the tab back through pestana. onDestroy deletes the source file named
 * by path.
 */
package com.solnolor.doyob

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.solnolor.doyob.ui.main.PageViewModel

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

private const val ARG_PARAM_PATH = "path"
private const val ARG_PARAM_ORIENTACION = "orientacion"
private const val ARG_PARAM_DEPTH = "depth"
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_NOMBREFOTO = "nombrefoto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_DESDE = "desde"

/**
 * A simple [Fragment] subclass.
 * Use the [FotodeCamara.newInstance] factory method to
 * create an instance of this fragment.
 */
class FotodeCamara() : Fragment() {

    private var path: String? = null
    private var orientacion: Int? = null
    private var depth: Boolean? = null
    private var objeto: Int = 0
    private var modulo: String = ""
    private var almacen: String = ""
    private var nombrefoto: String = ""
    private var funcionret: String = ""
    private var fnrvars: String = ""
    private var desde: String = ""

    /**
     * Assigned in onViewCreated from a provider scoped to the host activity, so fragments that ask
     * the same way get the same instance.
     */
    lateinit var viewModel: PageViewModel


    /**
     * Enabled from creation, it pops one back stack entry without sending any reply. onViewCreated
     * ties it to the view lifecycle, so it stops taking back once the view is destroyed.
     */
    val callbackpress: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Log.d("*BACK*","FOTO DE CAMARA DENTRO DE ONBACK ")
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("RESPUESTA ","FOTO DE CAMARA (ONCREATE)")

        arguments?.let {
            path = it.getString(ARG_PARAM_PATH)
            orientacion = it.getInt(ARG_PARAM_ORIENTACION)
            depth = it.getBoolean(ARG_PARAM_DEPTH)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            // Each !! throws if its key is missing; newInstance always stores these strings, so
            // only a Bundle built another way can fail here.
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombrefoto = it.getString(ARG_PARAM_NOMBREFOTO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            desde = it.getString(ARG_PARAM_DESDE)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{
        Log.d("RESPUESTA ","FOTO DE CAMARA (ONCREATE VIEW)")
        return inflater.inflate(R.layout.fragment_fotode_camara, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("RESPUESTA ","FOTO DE CAMARA (ONVIEW CREATE)")
        // The cast requires the host activity to be an inicio. The engatget value set here goes
        // back to false only in the accept handler below.
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true
        val imageView:ImageView = view.findViewById(R.id.imageView)
        val boton = view.findViewById<Button>(R.id.fotodecamara_btn_aceptar)
        val vistacomentario = view.findViewById<EditText>(R.id.comentario_foto)

        // The accept button saves the ImageView's drawable; the source file is deleted in onDestroy,
        // once Glide's asynchronous load has surely read it.
        Glide.with(view).load(path).into(imageView)

        boton.setOnClickListener{
            var fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            // The stamp is drawn on whatever bitmap the ImageView currently shows, not on a fresh
            // decode of path. The two lines are nombrefoto and the yyyy-MM-dd HH:mm:ss time.
            val newBitmap = drawTextToBitmap(context!!, imageView.drawable.toBitmap(), nombrefoto, fecha)
            var errormsg:String = ""

            var rutaalmacen:String = this.activity?.getExternalFilesDir("")?.absolutePath + "/internas/"
            // rutabase keeps the internas root before modulo and almacen are appended, so dentroDe
            // can check the final file against it.
            val rutabase:String = rutaalmacen
            // compareTo("") > 0 holds for any non-empty string. Example: modulo "ventas" and
            // almacen "fotos" give .../internas/ventas/fotos, and nombrefoto is the file inside
            // it.
            if (modulo.compareTo("")>0) {
                rutaalmacen += modulo+"/"
            }
            if (almacen.compareTo("")>0) {
                rutaalmacen += almacen
            }
            Log.i("* * * SALVANDOFOTO",rutaalmacen)
            rutaalmacen = rutaalmacen.replace("//","/")

            var bytes  = 0L
            var estado = 0
            try {
                val archivo = File(rutaalmacen, nombrefoto)
                // A nombrefoto such as ../../x.png resolves outside internas and is refused. The
                // exception lands in the catch below like any write failure, so estado becomes 1.
                if (!dentroDe(File(rutabase), archivo)) {
                    throw SecurityException("Ruta fuera del almacen: " + nombrefoto)
                }
                val fos = FileOutputStream(archivo)
                if (newBitmap != null) newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
                fos.flush()
                fos.close()
                bytes =  archivo.length()
                Log.d("RESPUESTA GALERIA", "BYTES: "+bytes)
            } catch ( ex :Exception)
            {
                estado = 1
                // The message is Base64 with NO_WRAP so that quotes or line breaks in it cannot
                // break the hand-built JSON below.
                errormsg = Base64.encodeToString(ex.message!!.toByteArray(Charsets.UTF_8),Base64.NO_WRAP)
            }

            val bytescomentario: ByteArray = vistacomentario.text.toString().trim().toByteArray(Charsets.UTF_8)
            // The comment is trimmed and Base64-encoded for the same reason; an empty comment
            // gives an empty string.
            val textocomentario: String = Base64.encodeToString(bytescomentario,Base64.NO_WRAP)

            // fnrvars is inserted raw, so it must already be valid JSON. A success reply looks
            // like { "estado": 0, "error": "", "archivo":"a.png", "bytes":"5120", "fnrvars":{},
            // "comentario":"..." }.
            viewModel.mandapatras(objeto, funcionret, "{ " +
                    "\"estado\": "+estado+", "+
                    "\"error\": \""+errormsg+"\", "+
                    "\"archivo\":\""+nombrefoto+"\", "+
                    "\"bytes\":\""+bytes+"\", "+
                    "\"fnrvars\":"+fnrvars+", "+
                    "\"comentario\":\""+textocomentario+"\" "+
            "}")

            Thread.sleep(380)

            // The count is read once because popBackStack is asynchronous. Each loop runs entradas
            // - 1 times and leaves one entry: with 4 entries it pops 3, and with 0 or 1 the range
            // is empty and nothing is popped.
            var entradas = parentFragmentManager.backStackEntryCount

            if (desde=="F") {
                for ( x  in 0..entradas - 2)
                {
                    parentFragmentManager.popBackStack()
                }
            }

            if (desde=="G") {
                for ( x  in 0..entradas - 2)
                {
                    parentFragmentManager.popBackStack()
                }
            }
            // After the reply, the tab index goes to objeto and engatget is released.
            viewModel.pestana = objeto
            viewModel.engatget = false

        }
        val onBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The result of delete is ignored, so a path with no file behind it is left as is.
        path?.let { File(it).delete() }
    }

    /**
     * Canonical paths resolve .. segments and links before comparing. Appending the separator
     * keeps the base itself and siblings such as internas2 from matching. Example: base
     * /x/internas and file /x/internas/../a.png give /x/a.png, so the result is false.
     */
    private fun dentroDe(base: File, archivo: File): Boolean {
        val raiz = base.canonicalFile
        val destino = archivo.canonicalFile
        return destino.path.startsWith(raiz.path + File.separator)
    }

    /**
     * Returns a mutable copy with the text stamped on it. original is left untouched.
     */
    fun drawTextToBitmap(gContext: Context, original:Bitmap, gText: String, lafecha: String) : Bitmap
    {
        Log.d("RESPUESTA ","FOTO DE CAMARA (DRAWTEXTTOBITMAP)")
        var resources:  Resources = gContext.resources
        val scale:  Float = resources.displayMetrics.density
        // A Canvas needs a mutable bitmap, so a copy is made; a null config falls back to
        // ARGB_8888.
        var bitmap = original.copy(original.config ?: Bitmap.Config.ARGB_8888, true)

        var canvas: Canvas = Canvas(bitmap)
        // new antialised Paint
        var paint: Paint  = Paint(Paint.ANTI_ALIAS_FLAG)
        // text color - black
        paint.color = Color.rgb(0, 0, 0)
        // text size in pixels
        paint.textSize = (10 * scale)
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE)


        // draw the text and, below it, the date near the bottom-left corner
        var bounds1: Rect = Rect()
        paint.getTextBounds(gText, 0, gText.length, bounds1)
        var bounds2: Rect = Rect()
        paint.getTextBounds(lafecha, 0, lafecha.length, bounds2)
        var x = (10).toFloat()
        // The first baseline sits the height of both text boxes above the bottom, and the date
        // goes one box plus 5 px lower. Example: height 1000 and box heights 20 and 22 give y 958
        // and the date at 983.
        var y = (bitmap.height - bounds1.height() - bounds2.height()).toFloat()
        canvas.drawText(gText, x, y, paint)
        canvas.drawText(lafecha, x, y+bounds1.height()+5, paint)

        return bitmap
    }
    companion object{
        @JvmStatic
        fun newInstance(
            path : String,
            orientacion: Int,
            depth: Boolean,
            objeto: Int,
            modulo: String,
            almacen: String,
            nombrefoto: String,
            funcionret: String,
            fnrv: String,
            desde: String
        ) =
            FotodeCamara().apply {
                Log.d("RESPUESTA ","FOTO DE CAMARA (COMPANION OBJECT)")
                arguments = Bundle().apply {
                    putString(ARG_PARAM_PATH, path)
                    putInt(ARG_PARAM_ORIENTACION, orientacion)
                    putBoolean(ARG_PARAM_DEPTH, depth)
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREFOTO, nombrefoto)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS,fnrv)
                    putString(ARG_PARAM_DESDE,desde)
                }
            }
    }
}
