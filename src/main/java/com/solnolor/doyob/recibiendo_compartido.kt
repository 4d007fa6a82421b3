/*
 * Handles a QR payload that arrives either as a shared image, which ZXing decodes, or as a
 * TEXTO_QR_DIRECTO string extra. procesarTextoQR splits the text into latipo, lanombre, laurl and
 * lalogo, and it must run before the accept button or the download path reads them. A "URL"
 * payload inserts a row into sitios_externos.db. A "MOD" payload downloads a zip on a worker
 * thread, checks its entry paths, extracts it and reports back through manejadorDescarga with what
 * 6 or 9. Each outcome ends in an alert or a jump to inicio that finishes the task.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import com.solnolor.doyob.databinding.RecibiendoCompartidoBinding
import com.solnolor.doyob.ui.main.PageViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.zip.ZipInputStream

class recibiendo_compartido : AppCompatActivity() {
    lateinit var viewModel: PageViewModel
    private lateinit var binding: RecibiendoCompartidoBinding
    /**
     * Filled only by procesarTextoQR. While latipo is still empty, pressing accept falls into the
     * "ERROR EN QR" alert.
     */
    var latipo = ""
    var lanombre = ""
    var laurl = ""
    var lalogo =""
    /**
     * Created in onCreate before any path can show it. iniciarDescargaAutomatica and
     * manejadorDescarga both rely on that.
     */
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recibiendo_compartido)
        binding = RecibiendoCompartidoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Inicializar progressDialog
        progressDialog = ProgressDialog(this)

        val imgcompartida = binding.imagencompartida
        val acepta = binding.rcAceptar
        // Dispatches on latipo: "MOD" starts the download, "URL" stores the site, and anything
        // else gives an error alert.
        acepta.setOnClickListener{
            if (latipo == "MOD") {
                iniciarDescargaAutomatica()
            } else {
                if (latipo == "URL") {
                    val rutabase = getExternalFilesDir("")?.absolutePath
                    val laruta = File("$rutabase/externas/",  "sitios_externos.db")
                    var db: SQLiteDatabase? = null
                    try {
                        db = SQLiteDatabase.openOrCreateDatabase(laruta, null)
                        // The values are bound in the order url, nombre, logo.
                        // openOrCreateDatabase creates only the file, not the sitios table, so the
                        // insert fails into the catch unless the table already exists.
                        db.execSQL("insert into sitios (borrado, url, nombre, logo) values ('', ?, ?, ?) ", arrayOf<Any>(laurl, lanombre, lalogo))
                        db.close()
                        // Passing true makes the OK button open inicio with RECARGAR_MODULOS
                        // before the task finishes.
                        alerta("TODO BIEN", "SITIO EXTERNO AGREGADO CON EXITO", true)
                    } catch (e: Exception) {
                        Log.d("QR * * * ", "Error opening sqlite database: " + e.message)
                        Base64.getEncoder().encodeToString(e.message!!.toByteArray())
                        alerta("ALERTA", e.message!!, false)
                    }
                } else {
                    alerta("ATENCION", "ERROR EN QR", false)
                }
            }
        }

        // Obtain the intent that started this activity by the share sheet
        val action = intent.getAction()
        val type = intent.getType()

        // Only share-sheet intents with an image/ MIME type are processed. Other shared types
        // leave the screen idle.
        if (Intent.ACTION_SEND == action) {
            // Es un intent de compartir desde otra app
            if (type != null && type.startsWith("image/")) {
                // Single image shared
                val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                imageUri?.let {
                    // Update UI to reflect image being shared
                    imgcompartida.setImageURI(it)
                    // The view decodes the URI first, and its drawable is then turned into a
                    // Bitmap so ZXing can read the pixels.
                    val drawable: Drawable = imgcompartida.drawable
                    val bMap: Bitmap = drawable.toBitmap()

                    // Holds one ARGB int per pixel with a row stride equal to the width. For
                    // example, a 640x480 image gives 307,200 entries.
                    val intArray = IntArray(bMap.width * bMap.height)
                    bMap.getPixels(intArray, 0, bMap.width, 0, 0, bMap.width, bMap.height)

                    val source = RGBLuminanceSource(bMap.width, bMap.height, intArray)
                    val bitmap = BinaryBitmap(HybridBinarizer(source))

                    // MultiFormatReader tries each barcode format it supports, not only QR.
                    val reader = MultiFormatReader()
                    try {
                        val result = reader.decode(bitmap)
                        val decodedText = result.text
                        procesarTextoQR(decodedText)
                    } catch (e: NotFoundException) {
                        Log.i("QR***", "NO DECODIFICADA : ${e.message}")
                        alerta("ATENCION", "QR NO DECODIFICADO", false)

                    }
                }
            }
        } else {
            // Manejar intent extra pasado directamente (mismo proceso)
            if (intent.hasExtra("TEXTO_QR_DIRECTO")) {
                // No image comes with this path, so the preview is hidden.
                imgcompartida.visibility = View.GONE
                val texto = intent.getStringExtra("TEXTO_QR_DIRECTO") ?: ""
                procesarTextoQR(texto)
            } else {
                // Handle other intents, such as being started from the home screen
                if (Intent.ACTION_MAIN == action) {
                    Log.i("QR***", "ENTRANDO DIRECTO")
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, then runs download on a new thread
     * so network and file work stay off the main thread. Any exception from download is sent to
     * manejadorDescarga as what 9, with its message under "error".
     */
    fun iniciarDescargaAutomatica() {
        if (latipo == "MOD") {
            // Verificar si es descarga automática
            val esDescargaAutomatica = intent.getBooleanExtra("AUTO_DESCARGA", false)

            if (esDescargaAutomatica) {
                progressDialog.setTitle("Instalando Módulo Inicial...")
            } else {
                progressDialog.setTitle("Instalando Módulo...")
            }
            progressDialog.apply {
                setCancelable(false) // No permitir cerrar el diálogo manualmente
                show()
            }
            Thread {
                try {
                    download(laurl, manejadorDescarga)
                } catch (e: Exception) {
                    Log.i("QR*** E R R O R * * *", "Error in GetData :: ${e.message}")
                    val msg: Message = Message()
                    msg.what = 9
                    val b = Bundle()
                    b.putString("error", e.message)
                    msg.data = b
                    manejadorDescarga.sendMessage(msg)
                }
            }.start()
        }
    }

    /**
     * Expects exactly four "|"-separated fields and strips every double quote from each. For
     * example, "MOD"|Ventas|u|l gives latipo MOD, lanombre Ventas, laurl u and lalogo l. Three
     * fields, or a URL that itself contains "|", gives the format alert instead.
     */
    fun procesarTextoQR(textoDecodificado: String) {
        Log.i("QR***", "PROCESANDO TEXTO: (${textoDecodificado})")
        val lineas = textoDecodificado.split("|")
        if (lineas.size == 4) {
            latipo = lineas[0].replace("\"", "")
            lanombre = lineas[1].replace("\"", "")
            laurl = lineas[2].replace("\"", "")
            lalogo = lineas[3].replace("\"","")
            binding.rcModulo.setText(lanombre)
            binding.rcUrl.setText(laurl)

        // Verificar si es descarga automática
            val esDescargaAutomatica = intent.getBooleanExtra("AUTO_DESCARGA", false)
            // With AUTO_DESCARGA set, the button is hidden and the download starts at once without
            // user confirmation.
            if (esDescargaAutomatica) {
                // Ocultar botones y mostrar mensaje de espera
                binding.rcAceptar.visibility = View.GONE
                val textoAdvertencia = findViewById<android.widget.TextView>(R.id.texto_advertencia)
                textoAdvertencia.text = "ℹ️ DESCARGANDO MÓDULO INICIAL\n\nPor favor espera un momento mientras configuramos tu entorno de trabajo automáticamente..."
                textoAdvertencia.setTextColor(android.graphics.Color.parseColor("#1976D2"))
                // Lanzar descarga automática
                iniciarDescargaAutomatica()
            } else {
                binding.rcAceptar.visibility = View.VISIBLE
                // Only "MOD" and "URL" relabel the button. Any other type keeps the layout's label
                // visible.
                if(latipo == "MOD") binding.rcAceptar.text = "BAJAR MODULO"
                if(latipo == "URL") binding.rcAceptar.text = "AGREGAR WEB"
            }
        } else {
            alerta("ATENCION", "QR CON FORMATO EQUIVOCADO", false)
        }
    }

    override fun onBackPressed() {
        finishAndRemoveTask()
    }

    /**
     * The Handler is built during construction on the main thread. handleMessage therefore runs on
     * the UI thread, where dismissing dialogs and starting activities is allowed.
     */
    val manejadorDescarga = object: Handler(){
        override fun handleMessage(msg: Message) {
            val objBundle: Bundle = msg.getData()
            val textoError: String? = objBundle.getString("error")

            // Code 6 is sent only as the last step of a download that completed without throwing.
            if (msg.what == 6) {
                progressDialog.dismiss()
                // Si es descarga automática, ir al menú principal
                if (intent.getBooleanExtra("AUTO_DESCARGA", false)) {
                    // Marcar que el módulo inicial fue instalado
                    getSharedPreferences("doyob_prefs", MODE_PRIVATE)
                        .edit()
                        .putBoolean("modulo_inicial_instalado", true)
                        .apply()
                    // Ir al menú principal con recarga de módulos
                    val menuIntent  = Intent(this@recibiendo_compartido, inicio::class.java)
                    menuIntent.putExtra("RECARGAR_MODULOS", true)
                    // CLEAR_TOP with SINGLE_TOP reuses an existing inicio instance and removes the
                    // activities above it, instead of stacking a new copy.
                    menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(menuIntent)
                    finishAndRemoveTask()
                } else {
                    alerta("TODO BIEN", "MODULO BAJADO CON EXITO", true)
                }
            }
            // Code 9 comes from the catch in iniciarDescargaAutomatica, with the exception message
            // in the bundle.
            if (msg.what == 9) {  // error en getdata
                progressDialog.dismiss()
                alerta("ERROR", textoError!!, false)
            }
        }
    }

    /**
     * Runs on the worker thread and throws rather than catching, so any failure reaches the
     * caller's what 9 message. The order is: stream to compartido.zip, verify entries, extract,
     * delete the zip, then post what 6.
     */
    fun download(url: String, manejador: Handler) {
        val rutabase = getExternalFilesDir("")?.absolutePath
        // FileOutputStream does not create folders, so internas must already exist under the
        // external files directory.
        val laruta = File("$rutabase/internas/",  "compartido.zip")
        var os = FileOutputStream(laruta)

        val urlModulo = URL(url)
        val hc: HttpURLConnection = urlModulo.openConnection() as HttpURLConnection
        hc.requestMethod = "GET"
        hc.connect()
        val inn: InputStream = hc.inputStream
        val buffer = ByteArray(1024)
        var size = 0
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the size
        // bytes actually read into the 1 KB buffer.
        while (inn.read(buffer).also { size = it } > 0) {
            os.write(buffer, 0, size)
        }
        os.flush()
        os.close()


        // Same file as laruta, reopened by path now that the write stream is closed.
        val archivoZip = File("$rutabase/internas/compartido.zip")
        try {
            // The check runs before any extraction. On failure the zip is deleted and the
            // exception is rethrown, so nothing is unpacked.
            verificarEntradasZip(archivoZip, File("$rutabase/internas"))
        } catch (e: Exception) {
            archivoZip.delete()
            throw e
        }
        var fis = FileInputStream(archivoZip)
        var zis = ZipInputStream(fis)

        // The open zip stream and the internas folder are handed to zip().unzipea.
        zip().unzipea("$rutabase/internas", zis)

        archivoZip.delete()

        val msg: Message = Message()
        msg.what = 6
        val b: Bundle = Bundle()
        b.putString("error", "")
        msg.data = b
        manejador.sendMessage(msg)
    }

    /**
     * Walks the entries without extracting and resolves each name against destino canonically.
     * With destino /x/internas, the entry "../a" resolves to /x/a, which matches neither the base
     * nor "/x/internas/", so it throws. The trailing separator in prefijo keeps /x/internas2/a
     * from passing as a prefix match.
     */
    private fun verificarEntradasZip(archivo: File, destino: File) {
        val baseCanonica = destino.canonicalPath
        val prefijo = baseCanonica + File.separator
        ZipInputStream(FileInputStream(archivo)).use { zis ->
            var entrada = zis.nextEntry
            while (entrada != null) {
                val ruta = File(destino, entrada.name).canonicalPath
                if (ruta != baseCanonica && !ruta.startsWith(prefijo)) {
                    throw SecurityException("Entrada de zip fuera de la carpeta de destino: ${entrada.name}")
                }
                entrada = zis.nextEntry
            }
        }
    }

    /**
     * The dialog cannot be dismissed without OK. OK always finishes and removes the task, first
     * opening inicio with RECARGAR_MODULOS when recargarMenu is true.
     */
    fun alerta(titulo: String, mensaje: String, recargarMenu: Boolean = false) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val dialog: AlertDialog
        builder.setTitle(titulo)
        builder.setMessage(mensaje)
        builder.setCancelable(false)

        builder.setPositiveButton("OK") { _, _ ->
            if (recargarMenu) {
                // Volver al menú principal y recargar módulos
                val menuIntent = Intent(this, inicio::class.java)
                menuIntent.putExtra("RECARGAR_MODULOS", true)
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(menuIntent)
            }
            finishAndRemoveTask()
        }
        dialog = builder.create()
        dialog.show()
    }
}
