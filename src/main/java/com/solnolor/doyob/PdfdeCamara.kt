/*
 * Shows the first page of a PDF, taken from a content URI, as a preview. When the user accepts, it
 * copies the PDF into an app-specific folder built from modulo and almacen, saves a PNG of the
 * preview stamped with the file name and a timestamp, and reports a JSON result through the shared
 * PageViewModel. newInstance packs the arguments into a Bundle and onCreate unpacks them.
 * onViewCreated then renders the preview, wires the accept button and registers the back callback.
 * The view model's engatget flag is set true when the view is created and false after accept
 * handling.
 */
package com.solnolor.doyob

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solnolor.doyob.ui.main.PageViewModel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bundle keys shared by newInstance and onCreate, so a renamed key must change in both places.
 */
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
 * Use the [PdfdeCamara.newInstance] factory method to
 * create an instance of this fragment.
 */
class PdfdeCamara : Fragment() {
    /**
     * Holds a content URI string, which is parsed both for the preview and for copying the PDF.
     */
    private var path: String? = null
    private var orientacion: Int? = null
    private var depth: Boolean? = null
    private var objeto: Int = 0
    private var modulo: String = ""
    private var almacen: String = ""
    /**
     * Serves as the saved PDF's file name, the base of the PNG name, the first stamped text line
     * and the "archivo" field of the result.
     */
    private var nombrefoto: String = ""
    private var funcionret:String = ""
    private var fnrvars:String = ""
    private var desde:String = ""

    /**
     * Set in onViewCreated from the activity's ViewModelProvider, so it is shared with other
     * fragments of that activity; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: PageViewModel

    /**
     * Back pops a single entry from the parent fragment manager, whereas accept may pop several.
     */
    val callbackpress = object : OnBackPressedCallback(true /* enabled by default */) {

        override fun handleOnBackPressed() {

            Log.d("*BACK*", "PDF DE CAMARA DENTRO DE ONBACK ")

            parentFragmentManager.popBackStack()

        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("RESPUESTA ", "PDF DE CAMARA (ONCREATE)")
        // The six strings are read with !!, so onCreate throws if any key is missing; newInstance
        // puts every key.
        arguments?.let {
            path = it.getString(ARG_PARAM_PATH)
            orientacion = it.getInt(ARG_PARAM_ORIENTACION)
            depth = it.getBoolean(ARG_PARAM_DEPTH)
            objeto = it.getInt(ARG_PARAM_OBJETO)
            modulo = it.getString(ARG_PARAM_MODULO)!!
            almacen = it.getString(ARG_PARAM_ALMACEN)!!
            nombrefoto = it.getString(ARG_PARAM_NOMBREFOTO)!!
            funcionret = it.getString(ARG_PARAM_FUNCIONRET)!!
            fnrvars = it.getString(ARG_PARAM_FNRVARS)!!
            desde = it.getString(ARG_PARAM_DESDE)!!
        }
    }

    /**
     * The layout must contain imageView, fotodecamara_btn_aceptar and comentario_foto, which
     * onViewCreated looks up by id.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("RESPUESTA ", "PDF DE CAMARA (ONCREATE VIEW)")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fotode_camara, container, false)
    }


    /**
     * Renders only page 0, at the page width and height reported by PdfRenderer, and returns null
     * if the descriptor can't be opened or any step throws.
     */
    private fun generarPreviewPdf(uri: Uri): Bitmap? {
        return try {
            val parcelFileDescriptor =
                requireContext().contentResolver.openFileDescriptor(uri, "r") ?: return null

            val renderer = PdfRenderer(parcelFileDescriptor)
            val page = renderer.openPage(0)

            // ARGB_8888 takes 4 bytes per pixel, so a 612 by 792 page needs 1,938,816 bytes.
            val bitmap = Bitmap.createBitmap(
                page.width,
                page.height,
                Bitmap.Config.ARGB_8888
            )

            // Fondo blanco antes de renderizar
            bitmap.eraseColor(Color.WHITE)

            // With null clip and transform, the whole page is drawn to fill the bitmap, which
            // already matches the page size.
            page.render(
                bitmap,
                null,
                null,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            )

            // The page is closed before its renderer, and the descriptor last.
            page.close()
            renderer.close()
            parcelFileDescriptor.close()

            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("RESPUESTA ", "PDF DE CAMARA (ONVIEW CREATE)")

        // Casts the host to inicio, so any other host activity throws ClassCastException.
        viewModel = (activity as inicio).run {
            ViewModelProvider(this).get(PageViewModel::class.java)
        }

        viewModel.engatget = true

        val imgview1 = view.findViewById<ImageView>(R.id.imageView)
        val btnaceptar = view.findViewById<Button>(R.id.fotodecamara_btn_aceptar)
        val comentario = view.findViewById<EditText>(R.id.comentario_foto)

        // If path is null or rendering fails, the ImageView keeps the drawable from the layout.
        path?.let { pdfPath ->

            val uri = Uri.parse(pdfPath)

            val previewBitmap = generarPreviewPdf(uri)

            if (previewBitmap != null) {
                imgview1.setImageBitmap(previewBitmap)
            }

        }

        btnaceptar.setOnClickListener {

            // hh is the 12-hour field with no AM/PM marker, so 15:04:09 formats as 03:04:09.
            val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())

            val fecha = simpleDateFormat.format(Date())

            // The stamp is drawn on a copy of the drawable currently shown, not on a fresh render
            // of the PDF.
            val bm = drawTextToBitmap(
                requireContext(),
                imgview1.drawable.toBitmap(),
                nombrefoto,
                fecha
            )

            var salida = ""
            var estado: Int
            var totalbytes = 0L


            // If the activity or external dir is null, the concatenation yields "null/internas/".
            var folderPath =
                activity?.getExternalFilesDir("")?.absolutePath + "/internas/"

            // compareTo("") > 0 holds for any non-empty string. For example, modulo "ventas" and
            // almacen "A1" give ".../internas/ventas/A1", and File adds the separator before the
            // file name.
            if (modulo.compareTo("") > 0) {
                folderPath += "$modulo/"
            }

            if (almacen.compareTo("") > 0) {
                folderPath += "$almacen"
            }

            Log.i("* * * SALVANDOPDF", folderPath)

            try {

                // GUARDAR PDF ORIGINAL
                val carpeta = File(folderPath)

                if (!carpeta.exists()) {
                    carpeta.mkdirs()
                }

                // FileOutputStream truncates, so an existing file with the same name is
                // overwritten.
                val file = File(folderPath, nombrefoto)

                val input = requireContext()
                    .contentResolver
                    .openInputStream(Uri.parse(path!!))

                // If openInputStream returns null, nothing is copied, and totalbytes reflects
                // whatever is already at that path, or 0 if nothing is.
                input?.use { inputStream ->

                    FileOutputStream(file).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }

                }

                totalbytes = file.length()
            
                // GUARDAR PREVIEW EN PNG
                val thumbFile = File(folderPath, "$nombrefoto.png")

                // PNG is lossless, so the quality value 90 has no effect.
                FileOutputStream(thumbFile).use { fos ->
                    bm?.compress(Bitmap.CompressFormat.PNG, 90, fos)
                }

                Log.d("RESPUESTA GALERIA",
                    "BYTES PDF: $totalbytes, PREVIEW PNG GUARDADO")
                estado = 0

            } catch (e: Exception) {

                // The message is Base64-encoded so that quotes in it cannot end the JSON string
                // early; estado 1 marks the failure.
                salida = Base64.encodeToString(e.message!!.toByteArray(), Base64.DEFAULT)
                estado = 1
            }

            val strComentario = comentario.text.toString().trim()
            // The comment is encoded to UTF-8 and then Base64, so any characters survive inside
            // the JSON string.
            val bytesComentario = strComentario.toByteArray(charset = Charsets.UTF_8)

            val base64Comentario = Base64.encodeToString(bytesComentario, Base64.DEFAULT)

            // The JSON is built by hand: fnrvars is inserted unquoted and so must already be JSON
            // value text, while bytes is sent as a string. On success, error is empty and estado
            // is 0.
            viewModel.mandapatras(
                objeto, funcionret,
                "{ \"estado\": $estado, \"error\": \"$salida\", \"archivo\":\"$nombrefoto\", \"bytes\":\"$totalbytes\", \"fnrvars\":$fnrvars, \"comentario\":\"$base64Comentario\" }")
            // Blocks the main thread for 380 ms before the back stack is changed.
            Thread.sleep(380)

            // The count is read before any pop. With 3 entries and desde "G", two pops are queued
            // and one entry remains; any other desde pops nothing here.
            var vueltas:Int = parentFragmentManager.backStackEntryCount

            if (desde == "G") {
                vueltas -= 1

                for (i in 0 until vueltas) {
                    parentFragmentManager.popBackStack()
                }
            }

            // Runs after the pops are queued, and resets engatget, which was set true in
            // onViewCreated.
            viewModel.pestana = objeto
            viewModel.engatget = false
        }

        requireActivity()
            .onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, callbackpress)

    }

    /**
     * Text size is 10 times the display density, so density 2.0 gives 20 px. With a bitmap height
     * of 792 and line heights of 15 and 14, the name's baseline is at 763 and the date's at 783,
     * both at x 10.
     */
    fun drawTextToBitmap(gContext: Context,
                         bb: Bitmap,
                         gText: String,
                         lafecha: String): Bitmap {

        Log.d("RESPUESTA ", "PDF DE CAMARA (DRAWTEXTTOBITMAP)")
        var resources: Resources = gContext.getResources()
        val scale = resources.getDisplayMetrics().density
        // Canvas needs a mutable bitmap, hence the mutable copy; ARGB_8888 is used when the source
        // reports no config.
        var bitmap = bb.copy(bb.config ?: Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        // new antialised Paint
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // text color - black
        paint.color = Color.rgb(0,0,0)
        // text size in pixels
        paint.textSize = (10 * scale)
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE)

        // measure both lines to place them at the bottom left
        val bounds = Rect()
        paint.getTextBounds(gText, 0, gText.length, bounds)

        val bounds2 = Rect()
        paint.getTextBounds(lafecha, 0, lafecha.length, bounds2)

        var x = 10f
        var y = (bitmap.height - bounds.height() - bounds2.height()).toFloat()

        canvas.drawText(gText, x, y, paint)
        canvas.drawText(lafecha, x, y+bounds.height()+5, paint)

        return bitmap
    }

    /**
     * Arguments are set on the fragment before it is attached, so onCreate can read them and the
     * fragment manager restores them after recreation.
     */
    companion object {
        @JvmStatic
        fun newInstance(path: String,
                        orientacion: Int,
                        depth: Boolean,
                        objeto: Int,
                        modulo: String,
                        almacen: String,
                        nombrefoto: String,
                        funcionret: String,
                        fnrv: String,
                        desde: String) =
            PdfdeCamara().apply {
                Log.d("RESPUESTA ", "PDF DE CAMARA (COMPANION OBJECT)")
                Bundle().apply {
                    putString(ARG_PARAM_PATH, path)
                    putInt(ARG_PARAM_ORIENTACION, orientacion)
                    putBoolean(ARG_PARAM_DEPTH, depth)
                    putInt(ARG_PARAM_OBJETO, objeto)
                    putString(ARG_PARAM_MODULO, modulo)
                    putString(ARG_PARAM_ALMACEN, almacen)
                    putString(ARG_PARAM_NOMBREFOTO, nombrefoto)
                    putString(ARG_PARAM_FUNCIONRET, funcionret)
                    putString(ARG_PARAM_FNRVARS, fnrv)
                    putString(ARG_PARAM_DESDE, desde)
                }.also {
                    arguments = it
                }
            }
    }
}
