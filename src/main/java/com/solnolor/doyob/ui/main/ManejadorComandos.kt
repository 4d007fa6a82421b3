/*
 * Receives commands from pages in the app's web views as Messages: what picks the action, and the
 * data bundle carries a JSON command, a base directory, the calling page's index and a permission
 * flag. handleMessage works out the page's own module from its URL and the module the command
 * targets, stops restricted cross-module access, then runs each if block whose code equals what.
 * Most blocks build a path under the base directory's internas folder, do the work here or through
 * PageViewModel, and reply with mandapatras, echoing fnrvars. Codes such as 41, 101 or 311 do no
 * work and only turn command fields into a reply.
 */
package com.solnolor.doyob.ui.main

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.viewModelScope
import com.solnolor.doyob.DBNoti
import com.solnolor.doyob.DBSincro
import com.solnolor.doyob.DatabaseManager
import com.solnolor.doyob.cosas
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.mimeboundary
import com.solnolor.doyob.QRFragment
import com.solnolor.doyob.network.ServerForegroundService
import com.solnolor.doyob.qrGen
import com.solnolor.doyob.resoluciones
import com.solnolor.doyob.utils.AdaptadorBluetooth
import com.solnolor.doyob.zip
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.io.walkTopDown
import kotlin.io.writeBytes
import kotlin.io.writeText
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handler bound to one PageViewModel, which supplies the page list, the context, permission checks
 * and mandapatras. It keeps no fields besides that view model, so every value a command needs
 * comes from the message or from the view model, and several blocks pass this handler itself on to
 * view model methods.
 */
class ManejadorComandos(private val viewModel: PageViewModel) : Handler() {

    override fun handleMessage(msg: Message) {
        val bundle = msg.data
        // A message without a comando string throws here, and the text must be a JSON object or
        // the JSONObject constructor below throws JSONException; neither case is caught in this
        // method, so the page gets no reply.
        val comando: String = bundle.getString("comando")!!

        val cda = JSONObject(comando)
        // dirbase is read as nullable; blocks that use it with !! throw when it is missing, while
        // string templates would insert the text null.
        val dir_base=bundle.getString("dirbase")
        val objeto=bundle.getInt("objeto")
        val permiso=bundle.getBoolean("permiso")

        // objeto indexes the view model's page list, and that page's current URL must be non-null
        // for any command to run.
        val direccion = viewModel.objetoparajs[objeto].wb.url!!
        // Five slashes are appended so the split and the segment lookups below always find enough
        // parts. For a file URL the text after the scheme is three slashes, so servidor comes out
        // empty; for an address with a host, part 2 is that host.
        val completa="$direccion/////"
        val partesUrl=completa.split("/")
        val protocolo=partesUrl[0]
        val servidor=partesUrl[2]
        // The first path segment after /internas/ is the page's own module: a page at
        // /internas/ventas/reportes/index.html gives ventas. A page outside /internas/ gets an
        // empty module.
        val webview=if(completa.contains("/internas/")){completa.substringAfter("/internas/").split("/").first()}else{""}
        // Empty segments, the module name and the last segment (the page file) are dropped,
        // leaving the folders between them: the example above gives reportes, and a page directly
        // inside ventas gives an empty string.
        val subcarpeta=if(completa.contains("/internas/")){completa.substringAfter("/internas/").split("/").filter { it.isNotEmpty() }.drop(1).dropLast(1).joinToString("/")}else{""}

        var relativo: Boolean
        var modulo =""

        // A missing or non-boolean relativo field counts as false.
        try{
           relativo=cda.getBoolean("relativo")
        }catch (e:Exception){
           relativo=false
        }

        try{

           // The value of this call is discarded; it only makes a missing modulo field throw into
           // the catch below, which applies the same defaults as an empty modulo.
           cda.getString("modulo")

           // An empty modulo means the page's own module: with relativo it becomes
           // webview/subcarpeta, for example ventas/reportes, and otherwise just webview. Any
           // other value is used exactly as sent.
           if(cda.getString("modulo")==""){
               if(relativo){
                   Log.i("*MODULO*","SI RELATIVO: $relativo")
                   // With an empty subcarpeta this gives a trailing slash, for example ventas/,
                   // and the access check below builds the same text, so the two still compare
                   // equal.
                   modulo=("$webview/$subcarpeta").replace("//","/")
               }else{
                   modulo = webview
               }
           }else{
               modulo=cda.getString("modulo")
           }

        }catch (e:Exception){
             Log.i("*MODULO*","NO MODULO - EN BLANCO")
             if(relativo){
                 Log.i("*MODULO*","SI RELATIVO: $relativo")
                 modulo=("$webview/$subcarpeta").replace("//","/")
             }else{
                 modulo = webview
             }
        }

        // modulo is final from here on and is the folder every later path is built from.
        Log.i("*MODULO*","WEBVIEW: $webview MODULO: $modulo  | RELATIVO: $relativo RELATIMOD: $subcarpeta")

        // A page may only touch its own module (or its relative sub-path) unless it is an external one
        var accesoRestringido=if(webview==modulo){false}else{
            // A module other than the page's own is allowed only with relativo set and only when
            // it equals the page's own webview/subcarpeta text; any other target, such as a
            // sibling folder or a different module, is marked restricted.
            if(relativo) {
                if("$webview/$subcarpeta".replace("//", "/")==modulo){false}else{
                    Log.i("*MODULO*", "**** NO VA ****")
                    true
                }
            }else{
                Log.i("*MODULO*", "**** NO VA ****")
                true
            }
        }
        // ../externas is let through for every page, whatever the check above decided.
        if(modulo=="../externas"){accesoRestringido=false}

        // Command 220, which deletes files, is exempt from the check when the page URL contains
        // one fixed portal page address; the contains test matches that text anywhere in the URL.
        if(completa.contains("https://portal.example/index.php?pantalla=doyob_index")&&msg.what==220){accesoRestringido=false}

        // When permiso is set, a restricted command ends here after a dialog shows the raw command
        // and both module names; the dialog's button only closes it, and the page gets no reply.
        if(accesoRestringido){
            if(permiso){
             MaterialAlertDialogBuilder(viewModel.contexto_fragmento)
                .setTitle("Atención\nIntento de Acceso Restringido")
                .setMessage("$comando\n\nEl módulo $webview intenta accesar a $modulo")
                .setPositiveButton("Entendido") { _, _ ->
                }
                .show()
            return
            }
        }





        // Echo: txt is placed between quotes as is, so it must hold no double quote or backslash
        // for the reply to stay valid JSON.
        if(msg.what==1) {
            var txt = cda.getString("txt")
            var fnr = cda.getString("fnr")

            viewModel.mandapatras(objeto, fnr, "{\"echo\":\"$txt\"}")
        }

        // Runs one SQL statement on a database file in the module and replies with a JSON array
        // whose first element carries error, fnrvars and, for a SELECT, the row and column counts;
        // each further element is one result row keyed by column name.
        if(msg.what==2) {
            var almacen = cda.getString("almacen")
            var qry = cda.getString("qry")
            var fnr = cda.getString("fnr")
            var fnrvars = cda.getString("fnrvars")
            var dbf = cda.getString("dbf")
            val clavedb=cda.optString("clavedb","")

            var B64 :Boolean
            try{
                B64 = cda.getBoolean("B64")
                // With B64 true, qry arrives Base64-encoded and is decoded here; when the flag is
                // missing or decoding throws, B64 is false and qry stays as sent.
                if(B64){
                    qry=String( Base64.decode(qry, Base64.DEFAULT))
                }
            }catch (e: Exception){
                B64=false
            }

            var RES64 :Boolean
            // RES_B64 decides below whether text cells go back Base64-encoded; missing means
            // false.
            RES64 = try{
                cda.getBoolean("RES_B64")
            }catch (e: Exception){
                false
            }

            var resultado = ""

            // Every backtick becomes a single quote before the statement runs, so WHERE a=`x` runs
            // as WHERE a='x'.
            qry=qry.replace("`","'",true)

                // Each .. is removed from the database file name, so ../x.db becomes /x.db before
                // it is appended to the folder path.
                dbf=dbf.replace("..","",true)
            try {

                    // The path is base/internas/, then the module and almacen folders when
                    // non-empty, then dbf: modulo ventas and almacen datos give
                    // base/internas/ventas/datos/ followed by dbf. A string compared > "" is true
                    // for any non-empty text.
                    var dir=("${dir_base!!}/internas/")
                    if(modulo>""){ dir=("$dir$modulo/").replace("//","/")}
                    if(almacen>""){ dir=("$dir$almacen/").replace("//","/")}
                    dir="$dir$dbf"

                    // The database is opened from the full file path and the clavedb value, which
                    // is an empty string when the field is absent.
                    val doyobdbmanager = DatabaseManager.getDatabase(viewModel.contexto_fragmento, dir, clavedb)

                    var sql = qry.trim().uppercase(Locale.ROOT)
                    // Only statements whose trimmed, uppercased text starts with SELECT go down
                    // the query path; every other statement runs through execSQL, which returns no
                    // rows.
                    if(sql.substring(0,6)=="SELECT"){
                        val cursor = doyobdbmanager.query(qry)
                        val nombresColumnas=cursor.columnNames

                        // The header takes rows and cols from the cursor before iteration; fnrvars
                        // is inserted raw, so it must already be a JSON value such as an object,
                        // number or quoted string.
                        resultado = "[  { \"error\": \"\", \"rows\": ${cursor.count}, \"cols\": ${nombresColumnas.size}, \"fnrvars\": $fnrvars } "

                        while (cursor.moveToNext()) {
                            resultado = "$resultado, { "
                            var separador = ""
                                for (i in 0..nombresColumnas.size-1){
                                    // Numbers go unquoted, everything else as a quoted string
                                    var elvalor=if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER || cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                        // Integer and float cells go out unquoted as getString's
                                        // text, for example 12 or 3.5; a NULL cell reports
                                        // FIELD_TYPE_NULL, so it takes the text branch below and
                                        // comes out as an empty string.
                                        if (cursor.getString(i) != null) {
                                        cursor.getString(i)
                                    } else {
                                        "0"
                                    }
                                    } else {
                                        val texto = if (cursor.getString(i) != null) {
                                            // With RES_B64 the cell text is Base64-encoded, and
                                            // the DEFAULT flag breaks lines every 76 characters
                                            // and ends with a newline; without it, double and
                                            // single quotes are deleted so O'Brien "Jr" becomes
                                            // OBrien Jr.
                                            if(RES64){
                                                Base64.encodeToString(cursor.getString(i).toByteArray(),Base64.DEFAULT)
                                            }else{
                                               cursor.getString(i).replace("\"", "", true)
                                                   .replace("'", "", true)
                                            }

                                        } else {
                                            ""
                                        }
                                        "\"$texto\""
                                    }
                                    // Each cell is appended as "column":value with a comma before
                                    // all but the first, so a row with id 7 and nombre Ana gives {
                                    // "id":7,"nombre":"Ana" }.
                                    resultado = "$resultado$separador\"${nombresColumnas[i]}\":$elvalor"
                                    separador=","
                                }
                            resultado = "$resultado }"
                        }
                        resultado = "$resultado ]"


                        // Cursor and database are both closed once every row has been appended.
                        cursor.close()
                        doyobdbmanager.close()
                    }else{
                        // execSQL runs the statement without returning rows, so UPDATE, DELETE,
                        // CREATE and INSERT all land here.
                        doyobdbmanager.execSQL(qry)

                        val sql2 = qry.trim().uppercase(Locale.ROOT)
                        var lastid: String = ""
                        // For an INSERT the third space-separated word is taken as the table name,
                        // so INSERT INTO clientes VALUES gives clientes, and its last sequence
                        // value is read from SQLITE_SEQUENCE.
                        if(sql2.substring(0,6)=="INSERT"){
                        val linea = qry.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if(linea.size>=2) {
                                lastid = linea[2]
                                Log.i("* * * INSERT",lastid+"|"+linea.size)
                                // SQLITE_SEQUENCE holds rows only for AUTOINCREMENT tables, so
                                // other tables find no row and the reply has no ultimo_id.
                                val cursor=doyobdbmanager.query("SELECT * from SQLITE_SEQUENCE where name = '$lastid' ")
                                if(cursor.moveToFirst()){
                                    val valorid = cursor.getLong(cursor.getColumnIndex("seq"))
                                    // lastid becomes a ready-made , "ultimo_id": N fragment that
                                    // is spliced after fnrvars in the header below; with seq 42
                                    // the header ends "fnrvars": X , "ultimo_id": 42 }.
                                    lastid=", \"ultimo_id\": $valorid"
                                    Log.i("* * * INSERT","Ultimo id : $valorid")
                                }else{
                                    lastid=""
                                }
                                cursor.close()
                            }else{
                                lastid=""
                            }
                        }else{
                            lastid=""
                        }

                        resultado = "[  { \"error\": \"\", \"fnrvars\": $fnrvars $lastid }"
                        doyobdbmanager.close()

                        resultado = "$resultado ]"
                    }

            }catch (e:Exception){
                    // Any failure, from opening the file to a bad statement, replies with the
                    // exception message Base64-encoded in the header and no rows.
                    val err=e.message!!.toByteArray()
                    resultado="[  { \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": $fnrvars }"
                    resultado="$resultado ]"

            }

            // Exactly one reply leaves this block, whether the statement succeeded or failed.
            viewModel.mandapatras(objeto, fnr, resultado)
        }

        // Camera capture: ancho and alto default to 640 and 480 when absent, while every other
        // field is required and a missing one throws JSONException out of this method.
        if(msg.what==3){
            val almacen=cda.getString("almacen")
            val nombre=cda.getString("nombre")
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val detcan = cda.getBoolean("detcan")
            val camara = cda.getInt("camara")
            val anchoRequerido = cda.optInt("ancho", 640)
            val altoRequerido = cda.optInt("alto", 480)

            viewModel.pon_camara(objeto,modulo,almacen,nombre,fnr,fnrvars,detcan,camara, anchoRequerido, altoRequerido)
        }


        // The folder is built without the non-empty checks used elsewhere, and the replace
        // collapses the double slash an empty module or almacen leaves: base/internas//datos/
        // becomes base/internas/datos/.
        if(msg.what==4){
            val archivo=cda.getString("archivo")
            val extension=cda.getString("extension")
            val fnr = cda.getString("fnr")
            val script = cda.getString("script")
            val almacen = cda.getString("almacen")
            val fnrvars = cda.getString("fnrvars")
            val dirinter = "$dir_base/internas/$modulo/$almacen/".replace("//","/")

            // fnr is passed twice, once in each of two parameter positions, along with this
            // handler.
            viewModel.sincroniza_imagen(objeto,fnr,dirinter,archivo,extension,fnr,fnrvars,this,script)
        }

        // Builds a success reply from fields only; variable2 appears both in parentheses inside
        // mensaje and on its own as sinextension, and every value goes in unescaped.
        if(msg.what==41){
            val variable=cda.getString("variable")
            val variable2=cda.getString("variable2")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            val imagen=cda.getString("imagen")
            val fechahora=cda.getString("fechahora")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"\", \"mensaje\": \"${variable} (${variable2})\", \"imagen\": \"${imagen}\", \"sinextension\": \"${variable2}\", \"fechahora\": \"${fechahora}\", \"fnrvars\": ${fnrvars} }")

        }

        // Builds an error reply from fields only: error carries variable and mensaje carries
        // variable2, both as sent.
        if(msg.what==42){
            val variable=cda.getString("variable")
            val variable2=cda.getString("variable2")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")

            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${variable}\", \"mensaje\": \"${variable2}\", \"fnrvars\": ${fnrvars} }")

        }

        // Existence check for one path: with dir true only a directory counts; otherwise any
        // existing entry counts and its length is reported. largo goes out as a quoted string, for
        // example "2048", and is "0" when nothing matches.
        if(msg.what==5){
            val nombre=cda.getString("nombre")
            val dir=cda.getBoolean("dir")
            val fnr = cda.getString("fnr")
            val almacen = cda.getString("almacen")
            val fnrvars = cda.getString("fnrvars")
            var dirinter = "$dir_base/internas/"
           if(modulo>""){ dirinter = "$dirinter$modulo/".replace("//","/")}
           if(almacen>""){ dirinter = "$dirinter$almacen/".replace("//","/")}
           dirinter = "$dirinter$nombre"

            var existe = false
            var longitud = 0L
            val verificar = File(dirinter)

            if (dir) {
                if (verificar.isDirectory) {
                    existe = true
                }
            } else {
                if (verificar.exists()) {
                    existe = true
                    longitud = verificar.length()
                }
            }
            viewModel.mandapatras(objeto,fnr,"{ \"existe\": ${existe}, \"largo\": \"${longitud}\", \"fnrvars\":${fnrvars} }")
        }

        // Batch form of code 5 for the elements of arr, each naming an entry and its dir flag
        // under one shared folder; the reply lists one object per element in input order, and an
        // empty arr gives "resultado": [].
        if(msg.what==50){
            val arreglo=cda.getJSONArray("arr")
            val fnr = cda.getString("fnr")
            val almacen = cda.getString("almacen")
            val fnrvars = cda.getString("fnrvars")

            var dirinter = "$dir_base/internas/"
            if(modulo>""){ dirinter = "$dirinter$modulo/".replace("//","/")}
            if(almacen>""){ dirinter = "$dirinter$almacen/".replace("//","/")}


            var resultado = ""
            var separador = ""

            Log.i("RESPUESTA    * * *",arreglo.length().toString())

            for (i in 0..arreglo.length()-1) {
                val objetoArr = arreglo.getJSONObject(i)

                val nombreArchivo=objetoArr.getString("nombre")
                val nombreDirectorio=objetoArr.getBoolean("dir")

                var existe = false
                var longitud = 0L
                // dirinter ends with a slash when module or almacen is set, so plain concatenation
                // with the name gives the full path.
                val verificar = File(dirinter+nombreArchivo)

                if (nombreDirectorio) {
                    if (verificar.isDirectory) {
                        existe = true
                    }
                } else {
                    if (verificar.exists()) {
                        existe = true
                        longitud = verificar.length()
                    }
                }
                resultado=resultado+separador+"{ \"nombre\": \"$nombreArchivo\", \"existe\": $existe, \"largo\": \"$longitud\" }"
                separador=","
            }
            Log.i("RESPUESTA * * *",resultado)
            viewModel.mandapatras(objeto,fnr,"{ \"resultado\": [$resultado], \"fnrvars\":${fnrvars} }")
        }

        // Starts a scan through the same pide_qr as code 230, with salvar, regex, verificar and
        // tiempo false and empty module, almacen and name; only fnr, fnrvars, demora and ciclico
        // come from the command.
        if(msg.what==6){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val demora = cda.getLong("demora")
            val ciclico = cda.getBoolean("ciclico")
          viewModel.pide_qr(objeto,false,"", "","",false,false,false,fnr,fnrvars,demora,ciclico)
        }

        // Decodes a barcode from an image file under the module and almacen folders and replies
        // with its text, or with a Base64 reason when the file is missing or holds no code.
        if(msg.what==7) {
            var fnr = cda.getString("fnr")
            var fnrvars = cda.getString("fnrvars")
            var nombre = cda.getString("nombre")
            var almacen = cda.getString("almacen")

            var dirinter = "$dir_base/internas"
            if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
            if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}
            dirinter=("$dirinter/$nombre".replace("//","/"))
            val imagenatomada=File(dirinter)

            if (imagenatomada.exists()) {

                // The image is decoded at full size and its pixels copied into an int array, the
                // form RGBLuminanceSource takes; the bitmap is recycled as soon as the copy is
                // made.
                val originalBmp = BitmapFactory.decodeStream(FileInputStream(imagenatomada))
                val width = originalBmp.width
                val height = originalBmp.height
                val pixels = IntArray(width * height)
                originalBmp.getPixels(pixels, 0, width, 0, 0, width, height)
                originalBmp.recycle()

                // HybridBinarizer turns luminance into black and white, and MultiFormatReader with
                // no hints tries every format it supports, not only QR.
                val source: LuminanceSource = RGBLuminanceSource(width, height, pixels)
                val binarizer: Binarizer = HybridBinarizer(source)
                val binaryBitmap = BinaryBitmap(binarizer)

                val reader = MultiFormatReader()
                try {
                    val result = reader.decode(binaryBitmap)
                    // El texto va como cadena JSON, escapada para la cadena JS de mandapatras
                    val texto = QRFragment.cadenaJson(result.text)

                    // texto goes in without quotes of its own, so the value from cadenaJson must
                    // already be a complete JSON string, while nombre is placed between quotes as
                    // is.
                    val mensaje = "{ \"error\": \"\", \"nombre\": \"${nombre}\", \"texto\": ${texto}, \"fnrvars\": ${fnrvars} }"
                    viewModel.mandapatras(objeto, fnr, mensaje)

                } catch (e: NotFoundException) {
                    // When no code is found the reply keeps the same keys, with texto empty and
                    // the Base64 reason in error.
                    val err = "IMAGEN NO DECODIFICADA".toByteArray()
                    val mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"nombre\": \"${nombre}\", \"texto\": \"\", \"fnrvars\": ${fnrvars} }"
                    viewModel.mandapatras(objeto, fnr, mensaje)
                }
            } else {
                // A missing file gets the same reply shape as an undecodable one, with a different
                // message.
                val err = "IMAGEN NO EXISTE".toByteArray()
                val mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"nombre\": \"${nombre}\", \"texto\": \"\", \"fnrvars\": ${fnrvars} }"
                viewModel.mandapatras(objeto, fnr, mensaje)
            }
        }

        // Lists module folders directly under internas that contain a pro.conf, skipping internas
        // itself and one fixed reserved folder; the reply is an array whose first element holds
        // only fnrvars, followed by one object per module.
        if(msg.what==10) {
           val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")

           var dirinter = "$dir_base/internas"
           val direxterbase="$dir_base/internas/0000000000000000000000000000000000000000000000000000000000000000"
           var resultado = "[ { \"fnrvars\": ${fnrvars} } "

           val sc=File(dirinter)
           val completo = dirinter.split("/")

            // Lists the first-level module folders that carry a pro.conf
            sc.walkTopDown().forEach {
                if (it.isDirectory) {
                    if(it.toString()!=dirinter&&it.toString()!=direxterbase) {
                        val parciales = it.toString().split("/")
                        // Depth comes from counting path segments: a folder one level below
                        // internas splits into exactly one more part than internas, so deeper
                        // folders that walkTopDown also visits fail this test.
                        if(parciales.size == completo.size + 1){
                            val modulo=parciales.last()
                            val configur="$dirinter/$modulo/pro.conf"
                            if(File(configur).exists()){
                                var pro = ""
                                var isindex = ""
                                var img = ""
                                var nombre=""
                                var doyob=""
                                var dbreg=""
                                var csstexto=""
                                var cssfondo=""
                                try {
                                    // Each line is split on =, and only the text between the first
                                    // and second = is kept, so nombre=Ventas gives Ventas and
                                    // img=a=b gives a. Unknown keys are ignored, and values read
                                    // before an IOException are kept.
                                    File(configur).readLines(Charsets.UTF_8).forEach {
                                        val parte=it.split("=")
                                        when (parte[0]){
                                            "pro"->{pro=parte[1]}
                                            "index"->{isindex=parte[1] }
                                            "img"->{img=parte[1]}
                                            "nombre"->{nombre=parte[1]}
                                            "doyob"->{doyob=parte[1]}
                                            "dbreg"->{dbreg=parte[1]}
                                            "csstexto"->{csstexto=parte[1]}
                                            "cssfondo"->{cssfondo=parte[1]}
                                        }
                                    }
                                }catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                // Every pro.conf value is quoted as read, and keys absent from the
                                // file go out as empty strings.
                                resultado=resultado+", {"+" \"modulo\": \"${modulo}\", \"pro\": \"${pro}\", \"index\": \"${isindex}\", \"img\":\"${img}\", \"nombre\":\"${nombre}\", \"doyob\": \"${doyob}\", \"dbreg\": \"${dbreg}\", \"csstexto\": \"${csstexto}\", \"cssfondo\": \"${cssfondo}\" "+" }"
                            }
                        }
                    }
                }
            }

           resultado=resultado+" ] "
            Log.e("* * * ",resultado )
            viewModel.mandapatras(objeto, fnr, resultado)
        }

      // Bluetooth printing starts only when valida_permiso("BLUETOOTH") is true; otherwise this
      // block sends no reply.
      if(msg.what==20){
             var data=cda.getString("data")
             var uuidImpresora=cda.getString("puuid")
             var macImpresora=cda.getString("iadd")
             var fnr=cda.getString("fnr")
             var fnrvars=cda.getString("fnrvars")
             var nombreImpresora=cda.getString("prtnm")

          if(viewModel.valida_permiso("BLUETOOTH")){
             viewModel.imprimir_x_bt(objeto,uuidImpresora,macImpresora,nombreImpresora,fnr,fnrvars,data)
          }
      }

    // The folder path here has no trailing slash, unlike codes 4 and 540; baja_archivo also gets
    // the base directory and this handler.
    if(msg.what==100){
        var fnr=cda.getString("fnr")
        var almacen = cda.getString("almacen")
        var nombre=cda.getString("nombre")
        var extension=cda.getString("extension")
        var fnrvars=cda.getString("fnrvars")
        var url=cda.getString("url")

        var dirinter = "$dir_base/internas"
        if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
        if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}

       viewModel.baja_archivo(objeto,dir_base!!,dirinter,nombre,extension,fnr,fnrvars,this,url)
    }

    // Builds a reply from fields only, with error, nombre and extension placed as sent.
    if(msg.what==101) {
       val error=cda.getString("error")
       val nombre=cda.getString("nombre")
       val extension=cda.getString("extension")
       val fnretorno=cda.getString("fnretorno")
       val fnrvars=cda.getString("fnrvars")
        Log.i("*MODULO*","101 [$error] [$nombre] [$extension] [$fnretorno] [$fnrvars]")
        viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${error}\", \"nombre\": \"${nombre}\", \"extension\": \"${extension}\", \"fnrvars\": ${fnrvars} }")
    }

    // Unpacks nombre.extension from the module and almacen folder. With relativo the entries go
    // into that same folder; without it they go into internas itself, so entry paths then start at
    // module level.
    if(msg.what==110) {
       val almacen=cda.getString("almacen")
       val nombre=cda.getString("nombre")
       val extension=cda.getString("extension")
       val fnr = cda.getString("fnr")
       val fnrvars = cda.getString("fnrvars")
       val elim = cda.getBoolean("elim")
       var dirinter = "$dir_base/internas"
       if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
       if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}
       val archivozip="$nombre.$extension"

       val imagenatomada=File(dirinter,archivozip)
       Log.i("*MODULO*","DIRECTORIO-BASE: ${dir_base!!} SUBDIRECTORIO: $dirinter")

       if (imagenatomada.exists()) {
           Log.i("*MODULO*","EXISTE $nombre $extension")
           val fis: InputStream = FileInputStream(imagenatomada)
           val entradaZip = ZipInputStream(fis)
           if(relativo){(zip()).unzipea(dirinter,entradaZip)}else{(zip()).unzipea("$dir_base/internas",entradaZip)}
           val mensaje = "{ \"error\": \"\", \"nombre\": \"${nombre}\", \"extension\": \"${extension}\", \"fnrvars\": ${fnrvars} }"
           // The success reply is sent before the optional delete of the zip, so the page learns
           // of success even when elim then removes the archive.
           viewModel.mandapatras(objeto, fnr, mensaje)

          if(elim){imagenatomada.delete()}
       } else {
           val err = "ARCHIVO ZIP NO EXISTE".toByteArray()
           val mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"nombre\": \"${nombre}\", \"extension\": \"${extension}\", \"fnrvars\": ${fnrvars} }"
           viewModel.mandapatras(objeto, fnr, mensaje)
       }

    }


    // Zips the module and almacen folder into a file at resultado, a path taken relative to either
    // the public Downloads folder or the base directory depending on mediadownload.
    if(msg.what==120) {
      val almacen=cda.getString("almacen")
      val resultado=cda.getString("resultado")
      val mediadownload=cda.getBoolean("mediadownload")
      val fnr = cda.getString("fnr")
      val fnrvars = cda.getString("fnrvars")
      var dirinter = "$dir_base/internas"
      if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
      if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}
      Log.d("RESPUESTA ZIP",dirinter)
      val tmpdescargas=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
      var rutaabsoluta: String
          // resultado is appended directly, so it must start with a slash: /respaldo.zip under
          // base gives base/respaldo.zip, while respaldo.zip gives baserespaldo.zip, which the
          // check below refuses.
          if(mediadownload){rutaabsoluta="$tmpdescargas$resultado"}else{rutaabsoluta="$dir_base$resultado"}
      Log.d("RESPUESTA ZIP",rutaabsoluta)
      val file = File(rutaabsoluta)
      // El zip resultante se queda dentro de su carpeta (descargas o la base de la app)
      if(!file.canonicalPath.startsWith(File(if(mediadownload) tmpdescargas else dir_base!!).canonicalPath + File.separator)){
          // canonicalPath resolves .. and symbolic links, so /../x.zip lands outside and is
          // refused with NO_WRAP Base64 text before anything is deleted.
          val err = "RUTA DEL RESULTADO FUERA DE SU CARPETA".toByteArray()
          viewModel.mandapatras(objeto, fnr, "{ \"error\": \"${Base64.encodeToString(err,Base64.NO_WRAP)}\", \"fnrvars\": ${fnrvars} }")
          return
      }
      // An existing file at the target is deleted first, so zipAll starts from no file at that
      // path.
      if(file.exists()){Log.d("RESPUESTA ZIP","EXISTE");file.delete();Log.d("RESPUESTA ZIP","BORRADO")}
      val directorio=File(dirinter)
      // A missing source folder is reported after the old target has already been deleted.
      if(directorio.isDirectory){
          (zip()).zipAll(dirinter,rutaabsoluta)
          val mensaje = "{ \"error\": \"\", \"fnrvars\": ${fnrvars} }"
          viewModel.mandapatras(objeto, fnr, mensaje)
      }else{
          val err = "DIRECTORIO A COMPRIMIR NO EXISTE".toByteArray()
          val mensaje = "{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
          viewModel.mandapatras(objeto, fnr, mensaje)
      }
    }

        // Passes the image and script paths, both under the same module and almacen folder, with
        // the contrast, negative and flip flags and the target size, to imagen_a_pos together with
        // this handler.
        if(msg.what==200) {

          val almacen=cda.getString("almacen")
          val archivo=cda.getString("archivo")
          val script=cda.getString("script")
          val arreglo=cda.getString("arreglo")
          val contraste=cda.getBoolean("contraste")
          val negativo=cda.getBoolean("negativo")
          val voltear_h=cda.getBoolean("voltear_h")
          val voltear_v=cda.getBoolean("voltear_v")
          val fnr = cda.getString("fnr")
          val fnrvars = cda.getString("fnrvars")
          val dimx=cda.getInt("dim_x")
          val dimy=cda.getInt("dim_y")
          var dirinter = "$dir_base/internas"
          if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
          if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}

          viewModel.imagen_a_pos(objeto,dir_base!!,fnr,fnrvars,this,"$dirinter/$archivo","$dirinter/$script",arreglo,contraste,negativo,voltear_h,voltear_v,dimx,dimy)

        }

        // Builds a reply from fields only, with error and salida placed as sent.
        if(msg.what==201) {
            val error=cda.getString("error")
            val salida=cda.getString("salida")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${error}\", \"salida\": \"${salida}\", \"fnrvars\": ${fnrvars} }")
        }

        // Deletes files in the module and almacen folder that match archivo, read as a pattern
        // when regex is true.
        if(msg.what==220){
          var almacen=cda.getString("almacen")
          var archivo=cda.getString("archivo")
          var regex=cda.getBoolean("regex")
          var fnr=cda.getString("fnr")
          var fnrvars=cda.getString("fnrvars")

          var dirinter = "$dir_base/internas"
          if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
          if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}

          // Deleting files requested from a server page needs the user's confirmation
          if(servidor>""&&modulo!="tmp"){
               // servidor is non-empty only for pages loaded from a host, so such pages deleting
               // outside the tmp module must get OK in a dialog that back or an outside touch
               // cannot dismiss; Cancel sends no reply. Local pages and tmp go straight to
               // eliminar_archivos.
               val ventana= AlertDialog.Builder(viewModel.contexto_fragmento)
              ventana.setTitle("ATENCION [$servidor] PRETENDE BORRAR ARCHIVOS")
              ventana.setMessage("Favor confirmar para borrar archivos en $modulo/$almacen bajo el filtro ($archivo)")
              ventana.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, whichButton ->
                  viewModel.eliminar_archivos(objeto,fnr,fnrvars,modulo,almacen,dirinter,archivo,regex)
              })
              ventana.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, whichButton ->
              })
              ventana.setCancelable(false).create().show()
          }else{
               viewModel.eliminar_archivos(objeto,fnr,fnrvars,modulo,almacen,dirinter,archivo,regex)
          }

        }

    // Scan with optional saving: every option, plus the resolved modulo, goes to pide_qr
    // unchanged.
    if(msg.what==230) {
        var salvar = cda.getBoolean("salvar")
        var almacen = cda.getString("almacen")
        var nombre = cda.getString("nombre")
        var regex = cda.getBoolean("regex")
        var verificar = cda.getBoolean("verificar")
        var tiempo = cda.getBoolean("tiempo")
        var fnr = cda.getString("fnr")
        var fnrvars = cda.getString("fnrvars")
        var demora = cda.getLong("demora")
        var ciclico = cda.getBoolean("ciclico")

        viewModel.pide_qr(objeto,salvar,modulo, almacen,nombre,regex,verificar,tiempo,fnr,fnrvars,demora,ciclico)
    }

    // Lists bonded Bluetooth devices as an array whose header holds error, rows and fnrvars,
    // followed by one name and mac object per device.
    if(msg.what==240){
        var fnr=cda.getString("fnr")
        var fnrvars=cda.getString("fnrvars")
        var uuidImpresora=cda.getString("puuid")
        var resultado: String?=""
        var separador=""
        var rows=0
        if(viewModel.valida_permiso("BLUETOOTH")){
            rows=0
         val adaptador=AdaptadorBluetooth(uuidImpresora,"")
         // A missing adapter or a null device set skips the loop, leaving rows at 0.
         val device: Set<BluetoothDevice>?= adaptador.getBTAdapter()?.bondedDevices
         device?.iterator()?.forEach {
            val deviceName=it.name
            val deviceImpresora = it.address
            resultado="${resultado}${separador}{ \"name\": \"$deviceName\", \"mac\":\"$deviceImpresora\" }"
            separador=","
            rows=rows+1
         }
        }
        var mensajeError=""
        // resultado starts as an empty string, so it is still empty when permission, adapter or
        // devices are missing, and then error carries a Base64 notice.
        if(resultado==""){
            val err = "BLUETOOTH DESCONECTADO O SIN PERMISOS".toByteArray()
            mensajeError=Base64.encodeToString(err,Base64.DEFAULT)
        }

        // separador is a comma only once a device was added, so with no devices the array holds
        // just the header.
        resultado = "[ { \"error\": \"$mensajeError\", \"rows\": $rows, \"fnrvars\": $fnrvars }$separador$resultado ]"

        Log.i("* * *",resultado)
        viewModel.mandapatras(objeto, fnr, resultado)
    }

    // Replies with the text aid_encriptado returns for this context, inside a quoted token field.
    if(msg.what==260){
        var fnr = cda.getString("fnr")
        var fnrvars = cda.getString("fnrvars")
        val encriptar=encriptar()
        val keyb64= encriptar.aid_encriptado(viewModel.contexto_fragmento)
        viewModel.mandapatras(objeto,fnr,"{\"token\":\"$keyb64\", \"fnrvars\": $fnrvars }")
    }

    // The general GPS permission is checked first; valida_permiso_gps then goes on with the
    // location work, and with the permission missing this block sends no reply.
    if(msg.what==300){
        val fnr = cda.getString("fnr")
        val fnrvars = cda.getString("fnrvars")

        if(viewModel.valida_permiso("GPS")){
          viewModel.valida_permiso_gps(viewModel.contexto_fragmento,objeto,fnr,fnrvars)
        }
    }

        // Web request: url, tipo, parametros and this handler go to sendWebRequest.
        if (msg.what == 310) {
            var fnr = cda.getString("fnr")
            var url = cda.getString("url")
            var tipo = cda.getString("tipo")
            var parametros = cda.getString("parametros")
            var fnrvars = cda.getString("fnrvars")
            viewModel.sendWebRequest(objeto, fnr, fnrvars, url, tipo, parametros, this)
        }

        // Builds an error reply from fields only, with error as sent.
        if(msg.what==311) {
            val error=cda.getString("error")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${error}\", \"fnrvars\": ${fnrvars} }")
        }

    // Builds a success reply from fields only; respuesta is placed between quotes as is.
    if(msg.what==312){
        val respuesta=cda.getString("respuesta")
        val fnretorno=cda.getString("fnretorno")
        val fnrvars=cda.getString("fnrvars")
        viewModel.mandapatras(objeto,fnretorno,"{ \"respuesta\":\"${respuesta}\", \"error\": \"\", \"fnrvars\": ${fnrvars} }")
    }

    // Navigates the calling page's web view back one step; no reply.
    if(msg.what==320){
        viewModel.objetoparajs[objeto].wb.goBack()
    }

    // Notification records kept through DBNoti, picked by accion; variables is JSON text whose
    // fields each action reads. Any exception in any action replies with the Base64 message.
    if(msg.what==330) {
        var fnr=cda.getString("fnr")
        var fnrvars=cda.getString("fnrvars")
        var accion=cda.getString("accion")
        var variables=cda.getString("variables")
        try{
        val consulta= DBNoti(viewModel.contexto_fragmento,null)
        var estado = ""
        var creacion = 0L
        var tiempo = 0L
        var id = 0L
        var cursor: Cursor

             // A calls borrala with the creacion value before addCod and replies with the id
             // addCod returns; the module stored is the resolved modulo, not a field from
             // variables.
             if(accion=="A") {
                var jsonInterno = JSONObject(variables)

                 creacion=jsonInterno.getLong("creacion")
                 var url=jsonInterno.getString("url")
                 var fecha=jsonInterno.getString("fecha")
                 var texto=jsonInterno.getString("texto")
                 var enlace1=jsonInterno.getInt("enlace1")
                 var enlace2=jsonInterno.getInt("enlace2")
                 var enlace3=jsonInterno.getInt("enlace3")
                 estado=jsonInterno.getString("estado")

                consulta.borrala(creacion)
                id=consulta.addCod(modulo,creacion,fecha,url,texto,enlace1,enlace2,enlace3,estado)

                 Log.d("RESPUESTA ID AAA",id.toString())

                 viewModel.mandapatras(objeto,fnr,"{ \"respuesta\":\"${id}\", \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

              // C keeps the zero and empty defaults above when no row matches creacion, so the
              // reply then has id 0 and empty estado.
              if(accion=="C") {

                 var jsonInterno = JSONObject(variables)

                  cursor=consulta.leeCod(jsonInterno.getLong("creacion"))
                  if(cursor.moveToFirst()){
                      id=cursor.getLong(cursor.getColumnIndex("id"))
                      estado=cursor.getString(cursor.getColumnIndex("estado"))
                      creacion=cursor.getLong(cursor.getColumnIndex("creacion"))
                      tiempo=cursor.getLong(cursor.getColumnIndex("tiempo"))
                  }
                  cursor.close()
                  Log.d("RESPUESTA CONSULTA","${id} || ${estado}")
                  viewModel.mandapatras(objeto,fnr,"{ \"id\":\"${id}\", \"estado\":\"${estado}\", \"creacion\":\"${creacion}\", \"tiempo\":\"${tiempo}\", \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

              // B passes creacion to quitanotificacion narrowed to Int, so values beyond the Int
              // range wrap.
              if(accion=="B") {
                 var jsonInterno = JSONObject(variables)
                 creacion=jsonInterno.getLong("creacion")

                 consulta.borrala(creacion)
                 cosas().quitanotificacion(viewModel.contexto_fragmento,creacion.toInt())
                 viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

              // T reads the first row of leeTocado; with no row, creacion is 0 and modulo and url
              // are empty.
              if(accion=="T"){
                  var jsonInterno = JSONObject(variables)
                  cursor=consulta.leeTocado()
                  var creacion2=0
                  var url ="";var modulo2 =""
                  if(cursor.moveToFirst()){
                      creacion2=cursor.getInt(cursor.getColumnIndex("creacion"))
                      url=cursor.getString(cursor.getColumnIndex("url"))
                      modulo2=cursor.getString(cursor.getColumnIndex("modulo"))
                  }
                  cursor.close()
                  viewModel.mandapatras(objeto,fnr,"{ \"creacion\": ${creacion2}, \"modulo\":\"${modulo2}\", \"url\":\"${url}\", \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

              // D calls desmarca_tocados and replies with an empty error.
              if(accion=="D"){
                consulta.desmarca_tocados()
                viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

            // Q uses the resolved modulo for both cancelanotificacionesportitulo and
            // borrala_x_modulo.
            if(accion=="Q"){
                cosas().cancelanotificacionesportitulo(viewModel.contexto_fragmento,modulo)
                consulta.borrala_x_modulo(modulo)
                viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")
            }

              if(accion=="E"){
                consulta.borra_usadas()
                viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")
              }

            // Z inserts the value from conteo_de_notificaciones raw as listado, so it must already
            // be valid JSON.
            if(accion=="Z"){
                var resultado=cosas().conteo_de_notificaciones(viewModel.contexto_fragmento)
                viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"listado\": ${resultado}, \"fnrvars\": ${fnrvars} }")
            }

            consulta.close()
        }catch (e:Exception){
        // The catch replies to fnr, which was read before the try, so every failure inside still
        // reaches the page.
        val err=e.message!!.toByteArray()
        val msj="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
        viewModel.mandapatras(objeto,fnr,msj)
        }
     }

        // Opens a send intent with address, subject and body; when archivo is set the file must
        // exist and be readable under the module and almacen folder, otherwise the block replies
        // with an error and no intent starts.
        if(msg.what==340) {
          var fnr = cda.getString("fnr")
          var correo = cda.getString("correo")
          var asunto = cda.getString("asunto")
          var texto = cda.getString("texto")
          var almacen = cda.getString("almacen")
          var archivo = cda.getString("archivo")
          var fnrvars = cda.getString("fnrvars")

          val emailIntent= Intent(Intent.ACTION_SEND)
              emailIntent.setType("text/plain")
              emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(correo))
              emailIntent.putExtra(Intent.EXTRA_SUBJECT,asunto)
              emailIntent.putExtra(Intent.EXTRA_TEXT,texto)
              emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

         if(archivo>""){

                var dirinter = "$dir_base/internas"
                if(modulo>""){ dirinter = ("$dirinter/$modulo".replace("//","/"))}
                if(almacen>""){ dirinter = ("$dirinter/$almacen".replace("//","/"))}
                var archivoaleer:File=File(dirinter,"${archivo}")
                    if(archivoaleer.exists()&&archivoaleer.canRead()){

                            // The authority string must match a FileProvider declared by the app,
                            // or getUriForFile throws IllegalArgumentException.
                            val fileuri: Uri = FileProvider.getUriForFile(viewModel.contexto_fragmento, "com.solnolor.doyob.fileprovider", archivoaleer)
                            emailIntent.putExtra(Intent.EXTRA_STREAM,fileuri)

                    }else{
                        Log.d("RESPUESTA EMAIL","SALIENDO")
                        val err = "ARCHIBO NO EXISTE".toByteArray()
                        val mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
                        viewModel.mandapatras(objeto,fnr,mensaje)
                        return
                    }
         }

            // Success is replied once startActivity returns, which only means the intent was
            // started.
            ContextCompat.startActivity(viewModel.contexto_fragmento, emailIntent,null)
            viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")

        }

    // Gallery pick: encima defaults to false, the other fields are required, and the resolved
    // modulo goes along.
    if(msg.what==350) {
      var almacen=cda.getString("almacen")
      var nombre=cda.getString("nombre")
      var fnr = cda.getString("fnr")
      var fnrvars = cda.getString("fnrvars")
      var detcan = cda.getBoolean("detcan")
      var filtro = cda.getString("filtro")
      var copiadirecto = cda.getBoolean("copiadirecto")
      var encima= cda.optBoolean("encima",false)

      viewModel.media_galeria(objeto,modulo,almacen,nombre,fnr,fnrvars,detcan,filtro,copiadirecto,encima)
    }

    if(msg.what==360) {
        var fnr = cda.getString("fnr")
        var fnrvars = cda.getString("fnrvars")
        var almacen = cda.getString("almacen")
        var archivo = cda.getString("archivo")

        var rutabase="$dir_base/internas"
        if(modulo>""){ rutabase = ("$rutabase/$modulo".replace("//","/"))}
        if(almacen>""){ rutabase = ("$rutabase/$almacen".replace("//","/"))}
        rutabase="$rutabase/$archivo"
        val archivonew=File(rutabase)

        Log.d("RESPUESTA COMPARTIR",rutabase)
        if(archivonew.exists()){
            var picuri = FileProvider.getUriForFile(
                viewModel.contexto_fragmento,
                "com.solnolor.doyob.fileprovider",
                archivonew
            )
            val sharingIntent= Intent(Intent.ACTION_SEND)
            sharingIntent.addCategory(Intent.CATEGORY_DEFAULT)
            sharingIntent.putExtra(Intent.EXTRA_STREAM,picuri)
            sharingIntent.setType("*/*")
            // Wrapping the intent in createChooser shows the picker each time instead of a
            // remembered default.
            ContextCompat.startActivity(viewModel.contexto_fragmento, Intent.createChooser(sharingIntent, ("Compartir con:")),null)
            val mensaje = "{ \"error\": \"\", \"fnrvars\": ${fnrvars} }"
            viewModel.mandapatras(objeto,fnr,mensaje)
        }else{
            val err = "ARCHIVO A COMPARTIR NO EXISTE".toByteArray()
            val mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
            viewModel.mandapatras(objeto,fnr,mensaje)
        }

    }

        // Encodes texto as a 512 by 512 black and white QR and writes it as a PNG named archivo in
        // the module and almacen folder; PNG is lossless, so the quality value 90 has no effect.
        if (msg.what == 370){
         var almacen=cda.getString("almacen")
         var archivo=cda.getString("archivo")
         var fnr = cda.getString("fnr")
         var fnrvars = cda.getString("fnrvars")
         var texto = cda.getString("texto")

         val bitmap: Bitmap? = qrGen().encodeAsBitmap(texto)
         val outStream: FileOutputStream
         var dirimagen="$dir_base/internas"
         if(modulo>""){ dirimagen = ("$dirimagen/$modulo".replace("//","/"))}
         if(almacen>""){ dirimagen = ("$dirimagen/$almacen".replace("//","/"))}

                try {
                    val file = File(dirimagen, archivo)
                    outStream = FileOutputStream(file)
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 90, outStream)
                    outStream.flush()
                    outStream.close()
                 }catch (e: Exception){
                     val err = e.message!!.toByteArray()
                     var mensaje="{ \"error\": \"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
                     viewModel.mandapatras(objeto,fnr,mensaje)
                     return
                 }
            viewModel.mandapatras(objeto,fnr,"{ \"error\": \"\", \"fnrvars\": ${fnrvars} }")
        }

    // Video capture: the resolved modulo and the raw config text go to pon_video unchanged.
    if(msg.what==380) {
      var almacen=cda.getString("almacen")
      var nombre=cda.getString("nombre")
      var fnr = cda.getString("fnr")
      var fnrvars = cda.getString("fnrvars")
      var detcan = cda.getBoolean("detcan")
      var camara = cda.getInt("camara")
      var config=cda.getString("config")

       viewModel.pon_video(objeto,modulo,almacen,nombre,fnr,fnrvars,detcan,camara,config)
    }

    // Audio recording into the module and almacen folder under nombre.
    if(msg.what==390) {
        var almacen=cda.getString("almacen")
        var nombre=cda.getString("nombre")
        var fnr = cda.getString("fnr")
        var fnrvars = cda.getString("fnrvars")

        viewModel.pon_audio(objeto,modulo,almacen,nombre,fnr,fnrvars)
    }

    // Speech recognition starts with this handler passed along.
    if(msg.what==400) {
         var fnr = cda.getString("fnr")
         var fnrvars = cda.getString("fnrvars")

         viewModel.startSpeechToText(objeto,fnr,fnrvars,this)
    }

    // Builds an error reply from fields only, with error as sent.
    if(msg.what==401){
        val error=cda.getString("error")
        val fnretorno=cda.getString("fnretorno")
        val fnrvars=cda.getString("fnrvars")
        Log.d("RESPUESTA","ERROR PA TRAS:"+error)
        viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"${error}\", \"fnrvars\": ${fnrvars} }")
    }

    // Builds a success reply from fields only; texto is placed between quotes as is.
    if(msg.what==402){
        val texto=cda.getString("texto")
        val fnretorno=cda.getString("fnretorno")
        val fnrvars=cda.getString("fnrvars")
        Log.d("RESPUESTA","TEXTO PA TRAS:"+texto)
        viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"\", \"texto\":\"${texto}\", \"fnrvars\": ${fnrvars} }")
    }

    // timbre and velocidad arrive as strings and are parsed with toFloat, where 1.0 is the normal
    // pitch and rate, and non-numeric text throws NumberFormatException. QUEUE_FLUSH drops
    // anything still being spoken, and the listener set just before speak replaces any earlier
    // one.
    if(msg.what==410) {
        var texto = cda.getString("texto")
        var timbre = cda.getString("timbre")
        var velocidad = cda.getString("velocidad")
        if(viewModel.hayhablador) {

            var fnr = cda.getString("fnr")
            var fnrvars = cda.getString("fnrvars")

         viewModel.textToSpeech.setOnUtteranceProgressListener(DictadoProgressListener(texto,objeto,fnr,fnrvars,this))

                viewModel.textToSpeech.setPitch(timbre.toFloat())
                viewModel.textToSpeech.setSpeechRate(velocidad.toFloat())
                viewModel.textToSpeech.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "IIDD")

            }else{
                // Without a speech engine the page gets a Base64 notice at once instead.
                var fnr = cda.getString("fnr")
                var fnrvars = cda.getString("fnrvars")
                var err="LA FUNCION DE TEXTO A HABLA NO ESTA DISPONIBLE".toByteArray()
                val mensaje="{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
                viewModel.mandapatras(objeto,fnr,mensaje)
            }
       }


        // Builds a success reply from fields only; codigo is placed between quotes as is.
        if(msg.what==411){
            val codigo=cda.getString("codigo")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            Log.d("RESPUESTA","TEXTO PA TRAS:"+codigo)
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"\", \"codigo\":\"${codigo}\", \"fnrvars\": ${fnrvars} }")
        }

        // Builds an error reply from fields only, with error as sent.
        if(msg.what==412){
            val error=cda.getString("error")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            Log.d("RESPUESTA","TEXTO PA TRAS:"+error)
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"${error}\", \"fnrvars\": ${fnrvars} }")
        }


        // filtro is a regular expression matched anywhere in each name, so abc matches xabcy and
        // an empty filter matches everything. walkTopDown includes the start folder and every
        // nested entry, and only bare names go back, not their paths.
        if(msg.what==420) {
       var almacen=cda.getString("almacen")
       var filtro=cda.getString("filtro")
       var fnr = cda.getString("fnr")
       var fnrvars = cda.getString("fnrvars")

        var dirinterno="$dir_base/internas"

        if(modulo>""){ dirinterno = ("$dirinterno/$modulo".replace("//","/"))}
        if(almacen>""){ dirinterno = ("$dirinterno/$almacen".replace("//","/"))}


            try {
                val recorrido = File(dirinterno).walkTopDown()
                var resultado="[  { \"error\": \"\", \"fnrvars\": ${fnrvars} } "
                for(it in recorrido) {
                        if(filtro.toRegex().containsMatchIn(it.name)) {
                        var archivo=it.name
                        var esdir=it.isDirectory
                        var extension=it.extension
                        var longi=it.length()
                        var fecha=it.lastModified()
                        resultado=resultado+",{ \"archivo\": \"$archivo\", \"extension\": \"${extension}\", \"longitud\": ${longi}, \"fecha\": ${fecha} } "
                        }
                }
              resultado=resultado+" ] "
                viewModel.mandapatras(objeto,fnr,resultado)
            }catch (e: Exception) {
                // An invalid pattern throws PatternSyntaxException inside the loop, and it is
                // reported here like a read failure.
                val err=e.message.toString().toByteArray()
                var mensaje="[ { \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} } ]"
                viewModel.mandapatras(objeto,fnr,mensaje)
            }
        }

    // modo 91 and 99 never reach pantalla_completa: 91 sets the keep-screen-on flag to true and 99
    // sets it to false, and neither sends a reply from here.
    if(msg.what==430) {
      val modo=cda.getInt("modo")
      val fnr = cda.getString("fnr")
      val fnrvars = cda.getString("fnrvars")

      if(modo!=91&&modo!=99){
        viewModel.pantalla_completa(objeto,fnr,fnrvars,modo)
      }else{
        if(modo==91){
          viewModel.mantenerPantallaEncendida.value=true
        }
        if(modo==99){
          viewModel.mantenerPantallaEncendida.value=false
        }
      }
    }

    // Orientation: modo goes to modo_horizontal_vertical unchanged.
    if(msg.what==440) {
      val modo=cda.getInt("modo")
      val fnr = cda.getString("fnr")
      val fnrvars = cda.getString("fnrvars")

            viewModel.modo_horizontal_vertical(objeto,fnr,fnrvars,modo)
    }

    // Wi-Fi connection by name and key, with oculta for a hidden network, and this handler passed
    // along.
    if(msg.what==450) {
      val fnr = cda.getString("fnr")
      val fnrvars = cda.getString("fnrvars")
      val wifinombre = cda.getString("wifinombre")
      val wificlave = cda.getString("wificlave")
      val oculta = cda.getBoolean("oculta")

        viewModel.connectToWifi(objeto,fnr,fnrvars,wifinombre,wificlave,oculta, this)
    }

        // Builds a reply from fields only, with error as sent.
        if(msg.what==451){
            val error=cda.getString("error")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            Log.d("RESPUESTA","TODO BIEN")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"${error}\", \"fnrvars\": ${fnrvars} }")
        }

        // The reply forwards error unchanged.
        if(msg.what==452){
            val error=cda.getString("error")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            Log.d("RESPUESTA","TEXTO PA TRAS:"+ Base64.decode(error, Base64.DEFAULT))
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\":\"${error}\", \"fnrvars\": ${fnrvars} }")
        }

    // Wi-Fi network request with accion and the hidden-network flag passed to addNetworkAndroidQ.
    if(msg.what==460) {
      val fnr = cda.getString("fnr")
      val fnrvars = cda.getString("fnrvars")
      val wifinombre = cda.getString("wifinombre")
      val wificlave = cda.getString("wificlave")
      val accion= cda.getString("accion")
      val oculta = cda.getBoolean("oculta")
        viewModel.addNetworkAndroidQ(objeto,fnr,fnrvars,wifinombre,wificlave,accion,oculta)
    }

    // presentar goes to estawifiactivado unchanged with the reply callback.
    if(msg.what==470) {
        var fnr=cda.getString("fnr")
        var fnrvars=cda.getString("fnrvars")
        var presentar=cda.getBoolean("presentar")
        viewModel.estawifiactivado(objeto,fnr,fnrvars,presentar)
    }

    // Stores one record through DBSincro.addRegistro and closes the database; no reply is sent.
    if(msg.what==480) {
        var de=cda.getLong("de")
        var para=cda.getLong("para")
        var tipo=cda.getString("tipo")
        var codmod=cda.getString("codmod")
        var texto=cda.getString("texto")
        var parametros=cda.getString("parametros")
        var tiempo=cda.getLong("tiempo")
        var estado=cda.getString("estado")

      val sincro= DBSincro(viewModel.contexto_fragmento, null)
      sincro.addRegistro(de,para,tipo,codmod,texto,parametros,tiempo,estado)
      sincro.close()

    }

    // Calls DBSincro.limpia for codmod and closes the database; no reply is sent.
    if(msg.what==490) {
       var codmod=cda.getString("codmod")
      val sincro= DBSincro(viewModel.contexto_fragmento, null)
      sincro.limpia(codmod)
      sincro.close()
    }

        // Scan with OCR options: the resolved modulo and every field go to pide_mlkqr unchanged.
        if(msg.what==500) {
           var salvar=cda.getBoolean("salvar")
           var almacen=cda.getString("almacen")
           var nombre=cda.getString("nombre")
           var fnr = cda.getString("fnr")
           var fnrvars = cda.getString("fnrvars")
           var ciclico=cda.getBoolean("ciclico")
           var milisegundos=cda.getLong("milisegundos")
           var maximo=cda.getLong("maximo")
           var lineasocr=cda.getInt("lineasocr")
           var esperaocr=cda.getBoolean("esperaocr")
           var tiempo=cda.getBoolean("tiempo")

         viewModel.pide_mlkqr(objeto,salvar,modulo, almacen,nombre,fnr,fnrvars,ciclico,milisegundos,maximo,lineasocr,esperaocr,tiempo)
    }

    // Same options as code 500 without esperaocr, passed to pide_mlkocr.
    if(msg.what==510) {
           var salvar=cda.getBoolean("salvar")
           var almacen=cda.getString("almacen")
           var nombre=cda.getString("nombre")
           var fnr = cda.getString("fnr")
           var fnrvars = cda.getString("fnrvars")
           var ciclico=cda.getBoolean("ciclico")
           var milisegundos=cda.getLong("milisegundos")
           var maximo=cda.getLong("maximo")
           var lineasocr=cda.getInt("lineasocr")
           var tiempo=cda.getBoolean("tiempo")

         viewModel.pide_mlkocr(objeto,salvar,modulo, almacen,nombre,fnr,fnrvars,ciclico,milisegundos,maximo,lineasocr,tiempo)
    }

    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an activity. When
    // no app handles the URL, startActivity throws ActivityNotFoundException and its message goes
    // back Base64-encoded.
    if(msg.what==520) {
    var url1=cda.getString("url")
    var fnr=cda.getString("fnr")
    var fnrvars=cda.getString("fnrvars")

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url1))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(viewModel.contexto_fragmento,intent,null)
            var resultado = "{ \"error\": \"\", \"fnrvars\": ${fnrvars} }"
            viewModel.mandapatras(objeto,fnr,resultado)
        }catch (e:Exception){
            Log.i("MALA URL",e.message.toString())
            val err=e.message?.toByteArray()
            var mensa="{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
            viewModel.mandapatras(objeto,fnr,mensa)
        }

    }

    // Opens the URL in a custom tab restricted to the package named in setPackage, with the page
    // title shown, sharing off and the URL bar kept visible; this command sends no reply.
    if(msg.what==530) {
        var url1=cda.getString("url")

        val customTabIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setUrlBarHidingEnabled(false)
            .build()
        customTabIntent.intent.setPackage("com.android.chrome")
        customTabIntent.launchUrl(viewModel.contexto_fragmento, Uri.parse(url1))
    }

    // Upload with parameters: the folder path ends in a slash, bearer is empty when absent, and
    // fnr is passed twice along with this handler.
    if(msg.what==540) {
          val archivo=cda.getString("archivo")
          val parametros=cda.getString("parametros")
          val fnr = cda.getString("fnr")
          val script = cda.getString("script")
          val almacen = cda.getString("almacen")
          val fnrvars = cda.getString("fnrvars")
          val bearer = cda.optString("bearer")
          val dirinter = "$dir_base/internas/$modulo/$almacen/".replace("//","/")

          viewModel.sincroniza_subeconpar(objeto,fnr,dirinter,archivo,fnr,fnrvars,script,parametros,this,bearer)

        }

        // Builds a success reply from fields only; mensaje, imagen and fechahora are placed
        // between quotes as sent.
        if(msg.what==541) {
           val mensaje=cda.getString("mensaje")
           val fnretorno=cda.getString("fnretorno")
           val fnrvars=cda.getString("fnrvars")
           val imagen=cda.getString("imagen")
           val fechahora=cda.getString("fechahora")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"\", \"mensaje\": \"${mensaje}\", \"imagen\": \"${imagen}\", \"fechahora\": \"${fechahora}\", \"fnrvars\": ${fnrvars} }")
        }

        // Builds an error reply from fields only: error carries variable and mensaje carries
        // variable2.
        if(msg.what==542) {
            val variable=cda.getString("variable")
            val variable2=cda.getString("variable2")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${variable}\", \"mensaje\": \"${variable2}\", \"fnrvars\": ${fnrvars} }")
        }

    // Opens the editor on the file in the module and almacen folder; no reply is sent from here.
    if(msg.what==550) {
            var almacen=cda.getString("almacen")
            var archivo=cda.getString("archivo")
            viewModel.abreeditor(modulo,almacen,archivo)
        }

        // Captures a region of the calling page's own web view, given by x, y, ancho and alto,
        // into nombre under the module and almacen folder.
        if(msg.what==570){
          val almacen=cda.getString("almacen")
          val nombre=cda.getString("nombre")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val x=cda.getDouble("x")
          val y=cda.getDouble("y")
          val ancho=cda.getDouble("ancho")
          val alto=cda.getDouble("alto")
          val dirbase="$dir_base/internas/$modulo/$almacen/".replace("//","/")
          val lawebview=viewModel.objetoparajs[objeto].wb

            viewModel.captura_web(objeto,dirbase,nombre,fnr,fnrvars,lawebview,x,y,ancho,alto)

        }

        // The list from obtenerListaResolucionesJson is inserted raw via toString, so it must
        // already be JSON text.
        if(msg.what==580){
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val camara=cda.getString("camara")
          val listaresoluciones=resoluciones()
          val result = listaresoluciones.obtenerListaResolucionesJson(viewModel.contexto_fragmento,camara)

           viewModel.mandapatras(objeto,fnr,"{ \"resoluciones\": ${result.toString()}, \"fnrvars\": ${fnrvars} }")

        }

         // Photo returned as Base64: watermark, saving, almacen and nombre are optional with false
         // or empty defaults, while camera, size and rotation are required.
         if(msg.what==590) {
             val fnr = cda.getString("fnr")
             val fnrvars = cda.getString("fnrvars")
             val camara = cda.getInt("camara")
             val ancho = cda.getInt("ancho")
             val alto = cda.getInt("alto")
             val grados = cda.getInt("grados")
             val marcaagua = cda.optBoolean("marcaagua", false)
             val textoagua = cda.optString("textoagua", "")
             val salvar = cda.optBoolean("salvar", false)
             val almacen = cda.optString("almacen", "")
             val nombre = cda.optString("nombre", "")

             viewModel.tomaFotoB64(objeto, fnr, fnrvars, camara, ancho, alto, grados, marcaagua, textoagua, salvar, modulo, almacen, nombre)
        }

         // Writes texto to nombre in the module and almacen folder through creaArch, which also
         // sends the reply.
         if(msg.what==600){
          val almacen=cda.getString("almacen")
          val nombre=cda.getString("nombre")
          val texto=cda.getString("texto")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val dirbase="$dir_base/internas/$modulo/$almacen/".replace("//","/")

            viewModel.creaArch(objeto,fnr,fnrvars,dirbase,nombre,texto)
        }

        // Reads nombre from the module and almacen folder through leeArch.
        if(msg.what==610){
          val almacen=cda.getString("almacen")
          val nombre=cda.getString("nombre")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val dirbase="$dir_base/internas/$modulo/$almacen/".replace("//","/")

            viewModel.leeArch(objeto,fnr,fnrvars,dirbase,nombre)
        }

        // Puts one EstadoBarra with colour and dark-controls flag into estadoBarra through
        // setValue and replies success right after.
        if(msg.what==620){
          val colorfondo=cda.getString("colorfondo")
          val controloscuro=cda.getBoolean("controloscuro")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")

          viewModel.estadoBarra.setValue(EstadoBarra(colorfondo,controloscuro))

         viewModel.mandapatras(objeto,fnr,"{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")
        }

 // zipFiltered packs entries of the module and almacen folder chosen by lista into nombrezip,
 // written inside that same folder.
 if(msg.what==630) {
       val almacen = cda.getString("almacen")
       val nombrezip = cda.getString("nombrezip")
       val lista = cda.getString("lista")
       val fnr = cda.getString("fnr")
       val fnrvars = cda.getString("fnrvars")

       val origen = "$dir_base/internas/$modulo/$almacen/".replace("//", "/")
       val destino = "$dir_base/internas/$modulo/$almacen/$nombrezip".replace("//", "/")

       try {
           zip().zipFiltered(origen, destino, lista)
           viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")
       } catch (e: Exception) {
           val err = e.message?.toByteArray()
           var mensa = "{ \"error\":\"${Base64.encodeToString(err, Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
           viewModel.mandapatras(objeto, fnr, mensa)
        }
    }

        // Unpacks a MIME multipart file into the destino folder of the module. Text parts are
        // written as ISO-8859-1, which maps each char from 0 to 255 to one byte. Binary parts are
        // written only when desbin is true, decoded from Base64, and a part that fails to decode
        // becomes an empty file.
        if(msg.what==640){
          val almacen=cda.getString("almacen")
          val archivo=cda.getString("archivo")
          val destino=cda.getString("destino")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val decodificarBinarios=cda.getBoolean("desbin")
          val dirbase="$dir_base/internas/$modulo/$almacen/".replace("//","/")
          val dirdestino="$dir_base/internas/$modulo/$destino/".replace("//","/")

          try{
              val origen = File(dirbase, archivo)
              if(!origen.exists()){
                  val err="Archivo $archivo no existe".toByteArray()
                  var mensaje="{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
                  viewModel.mandapatras(objeto,fnr,mensaje)
                  return
              }

              val archivos = (mimeboundary()).processMimeFile(origen)
                  for(archivo in archivos){
                      val archivoNuevo=File(dirdestino,archivo.path)
                          // Ninguna entrada se escribe fuera de la carpeta destino
                          if(!archivoNuevo.canonicalPath.startsWith(File(dirdestino).canonicalPath + File.separator)){
                              // Throwing stops the whole unpack, and parts already written stay on
                              // disk; the catch below turns the message into the error reply.
                              throw IOException("Entrada ${archivo.path} fuera del destino")
                          }
                          // Parent folders are created for each part, even binary ones that are
                          // then skipped because desbin is false.
                          archivoNuevo.parentFile?.mkdirs()
                          if(!archivo.isBinary){
                             archivoNuevo.writeText(archivo.contentText, StandardCharsets.ISO_8859_1)
                          }else{
                             val contenidoB64: String = archivo.contentText
                             if(decodificarBinarios){
                                 try{
                                    val bytes = Base64.decode(contenidoB64, Base64.DEFAULT)
                                    archivoNuevo.writeBytes(bytes)
                                 }catch (e2: Exception){
                                    archivoNuevo.writeBytes(ByteArray(0))
                                 }
                             }
                          }
                  }

              viewModel.mandapatras(objeto,fnr,"{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")

          }catch (e: Exception) {
              val err = e.message?.toByteArray()
              var mensa="{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
              viewModel.mandapatras(objeto,fnr,mensa)
          }

        }

        // Packs the module and almacen folder into one MIME text file named archivo inside the
        // destino folder.
        if(msg.what==650){
          val almacen=cda.getString("almacen")
          val destino=cda.getString("destino")
          val archivo=cda.getString("archivo")
          val fnr=cda.getString("fnr")
          val fnrvars=cda.getString("fnrvars")
          val dirbase="$dir_base/internas/$modulo/$almacen/".replace("//","/")
          val dirdestino="$dir_base/internas/$modulo/$destino/".replace("//","/")
          val miCarpeta = File(dirbase)
          val archivoMime = File(dirdestino, archivo)

          try {
              val timestamp = System.currentTimeMillis()
              // The boundary carries the current time in milliseconds, so two packs of the same
              // folder get different boundary lines.
              val boundaryDoyob = "Doyob_Android_$timestamp"
              val contenidoMime = (mimeboundary()).packDirectory(miCarpeta,boundaryDoyob)
              // writeText replaces any existing file, and a missing destino folder throws
              // FileNotFoundException into the catch.
              archivoMime.writeText(contenidoMime,Charsets.UTF_8)
              viewModel.mandapatras(objeto,fnr,"{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")

          }catch (e: Exception) {
              val err = e.message?.toByteArray()
              var mensa="{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"fnrvars\": ${fnrvars} }"
              viewModel.mandapatras(objeto,fnr,mensa)
           }
        }

        // Compass control by accion. Only ACTIVA without a compass sets error; angulo stays 0.0
        // unless LEE finds a compass, and an unknown accion still gets a reply with empty error
        // and angle "0.0".
        if(msg.what==660) {
            val accion=cda.getString("accion")
            val fnr=cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")

            var mensajerror=""
            var angulo=0.0F

            if(accion=="DESACTIVA") {
                if (viewModel.hayBrujula.value == true) {
                    viewModel.desconectarRadar()
                }
            }

            if(accion=="ACTIVA") {
                if (viewModel.hayBrujula.value == true) {
                    viewModel.conectarRadar()
                }else{
                    val err="NO-BRUJULA".toByteArray()
                    mensajerror=Base64.encodeToString(err,Base64.DEFAULT)

                }
            }

            if(accion=="LEE") {
                if (viewModel.hayBrujula.value == true) {
                     angulo = viewModel.rotationAngle.value
                }
            }

            // angulo goes out as a quoted string, for example "135.5".
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"${mensajerror}\", \"angulo\": \"${angulo}\", \"fnrvars\": ${fnrvars} }")
        }

        // Satellite location after the general GPS permission check; no reply from here without
        // it.
        if(msg.what==670) {
            val fnr=cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")


            if(viewModel.valida_permiso("GPS")){
                viewModel.valida_permiso_gps_sat(viewModel.contexto_fragmento,objeto,fnr,fnrvars)
            }
        }

        // Network location after the general GPS permission check; no reply from here without it.
        if(msg.what==680) {
            val fnr=cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")

            if(viewModel.valida_permiso("GPS")){

                viewModel.valida_permiso_gps_red(viewModel.contexto_fragmento,objeto,fnr,fnrvars)
            }
        }

        // Shows url in a separate web view through muestra_webview.
        if(msg.what==690){
        val fnr=cda.getString("fnr")
        val fnrvars=cda.getString("fnrvars")
        val url1=cda.getString("url")
            viewModel.muestra_webview(objeto,url1,fnr,fnrvars)
        }

        // LEER returns the stored token, LIMPIAR stores an empty one and then reads it back, and
        // any other accion replies with an empty tokenregistro.
        if(msg.what==700){
            val fnr=cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")
            val accion=cda.getString("accion")
            var resultado = ""

            if(accion=="LEER"){ resultado = viewModel.obtenerTokenActual() }

            if(accion=="LIMPIAR"){ viewModel.guardarToken(""); resultado = viewModel.obtenerTokenActual()}

            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"tokenregistro\": \"${resultado}\", \"fnrvars\": ${fnrvars} }")
        }

        // zoom and inclinacion arrive as doubles and are narrowed to Float for muestra_mapa.
        if(msg.what==710){
            val fnr=cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")
            val latitud=cda.getDouble("latitud")
            val longitud=cda.getDouble("longitud")
            val zoom=cda.getDouble("zoom").toFloat()
            val inclinacion=cda.getDouble("inclinacion").toFloat()
            val titulo=cda.getString("titulo")
            val cristal=cda.getString("cristal")
            viewModel.muestra_mapa(objeto,fnr,fnrvars,latitud,longitud,zoom,inclinacion,titulo,cristal)
        }

        if(msg.what==720){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val cdmjson = cda.getString("cdmjson")

            // cdmjson goes to the fragment as raw text.
            viewModel.enviarComandoAlFragmento(cdmjson)
                // The success reply is posted 200 ms later on the main looper and is sent whatever
                // the fragment does with cdmjson.
                Handler(Looper.getMainLooper()).postDelayed({
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")
                }, 200)
        }

        if(msg.what==730){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val colorfondo = cda.getString("colorfondo")
            val iconososcuros = cda.getBoolean("iconososcuros")
            val titulo = cda.getString("titulo")
            val colortitulo = cda.getString("colortitulo")
            val imagen = cda.getString("logo")
            // The logo path sits directly under the module folder, with no almacen part.
            val imagenlogo="$dir_base/internas/$modulo/$imagen".replace("//", "/")

            Log.d("BARRA",objeto.toString())

            viewModel.cambiarEstiloBarra(objeto,colorfondo,iconososcuros,titulo, colortitulo,imagenlogo)
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==740){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val url=cda.getString("url")
            val almacen = cda.getString("almacen")
            val archivo = cda.getString("archivo")
            val notificacion = cda.getBoolean("notificacion")
            val tmp = "$dir_base/internas/$modulo/$almacen/".replace("//", "/")
            // The value returned by descargarConDownloadManager goes out unquoted as id, and code
            // 750 reads id back with getLong.
            val retid = viewModel.descargarConDownloadManager(viewModel.contexto_fragmento,url,tmp,archivo,notificacion)
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"id\": ${retid}, \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==750){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val id = cda.getLong("id")
            // estado is inserted unquoted, so verificarDescargaAntigua's value must print as a
            // JSON value.
            val estado = viewModel.verificarDescargaAntigua(viewModel.contexto_fragmento, id)
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"estado\": ${estado}, \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==760) {
            val archivo = cda.getString("archivo")
            val parametros = cda.getString("parametros")
            val fnr = cda.getString("fnr")
            val script = cda.getString("script")
            val almacen = cda.getString("almacen")
            val fnrvars = cda.getString("fnrvars")
            val bearer = cda.optString("bearer","")
            // Unlike code 540, this path names the file itself, not only its folder.
            val dirinter = "$dir_base/internas/$modulo/$almacen/$archivo".replace("//", "/")

            val idPeticion = viewModel.enviarAjaxConWorkManager(
                viewModel.contexto_fragmento,
                objeto,
                dirinter,
                fnr,
                fnrvars,
                script,
                archivo,
                parametros,
                "",
                bearer
            )
            // The id goes out quoted at once; code 770 takes it back, parses it as a UUID and
            // reports the numeric state.
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"id\": \"${idPeticion}\", \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==770){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val id = cda.getString("id")
            // UUID.fromString throws IllegalArgumentException on malformed text, and nothing in
            // this method catches it.
            val uuid = UUID.fromString(id)
            val estado = viewModel.obtenerEstadoNumericoPorId(viewModel.contexto_fragmento, uuid)
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"estado\": ${estado}, \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==780) {
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val url = cda.getString("url")
            val almacen = cda.getString("almacen")
            val archivo = cda.getString("archivo")
            val bearer = cda.optString("bearer", "")
            val tmp = "$dir_base/internas/$modulo/$almacen/".replace("//", "/")

            // Same id scheme as code 760: the quoted WorkManager request id is what code 770
            // accepts.
            val idPeticion = viewModel.descargarArchivoConWorkManager(viewModel.contexto_fragmento,url,tmp,archivo,bearer)

            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"id\": \"${idPeticion}\", \"fnrvars\": ${fnrvars} }")
        }

        if(msg.what==790){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val server = cda.getString("server")
            val puerto = cda.getInt("puerto")
            val maxtiempo= cda.getInt("maxtiempo")
            val dato = cda.getString("dato")

            // The UDP exchange runs in viewModelScope; the callback checks error first and replies
            // once, with either the Base64 error, TIMEOUT among them, or the Base64 response. When
            // both are null nothing is sent.
            viewModel.viewModelScope.launch { enviarUdpConRespuesta({  respuesta,error ->
                if(error!=null){
                    if(error=="TIMEOUT"){
                        Log.e("MI_APP", "El servidor no responde")
                    }else{
                        Log.e("MI_APP", "Error: $error")
                    }
                    val err=Base64.encodeToString(error.toByteArray(),Base64.DEFAULT)
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"${err}\", \"respuesta\": \"\", \"fnrvars\": ${fnrvars} }")
                }else if(respuesta!=null){
                    Log.i("MI_APP", "Respuesta del server UDP: $respuesta")
                    val res=Base64.encodeToString(respuesta.toByteArray(),Base64.DEFAULT)
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"respuesta\": \"${res}\", \"fnrvars\": ${fnrvars} }")
                }
            }, dato, server, maxtiempo, puerto) }
        }

        // Scales an image from the module and almacen folder and returns it as NO_WRAP Base64 JPEG
        // at quality 80.
        if(msg.what==800) {
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val alto = cda.getInt("alto")
            val ancho = cda.getInt("ancho")
            val almacen = cda.getString("almacen")
            val archivo = cda.getString("archivo")
            val rutabase = "$dir_base/internas/$modulo/$almacen/$archivo".replace("//","/")
            val archivonew=File(rutabase)

            if(archivonew.exists()){

                var bitmapOriginal = BitmapFactory.decodeFile(archivonew.absolutePath)
                // createScaledBitmap stretches to exactly ancho by alto without keeping the aspect
                // ratio, so 400x300 becomes 100x100 when asked. It may return the original bitmap
                // when the size already matches, hence the check before the second recycle.
                val bitmapEscalado= Bitmap.createScaledBitmap(bitmapOriginal, ancho, alto, true)
                val outputStream = java.io.ByteArrayOutputStream()
                bitmapEscalado.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                val bytesEscalados=outputStream.toByteArray()
                bitmapOriginal?.recycle()
                if (bitmapEscalado != bitmapOriginal) {
                    bitmapEscalado?.recycle()
                }

                val resultado=Base64.encodeToString(bytesEscalados,Base64.NO_WRAP)
                viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"resultado\": \"${resultado}\", \"fnrvars\": ${fnrvars} }")

            }else{
                val err="Archivo no existe".toByteArray()
                viewModel.mandapatras(objeto, fnr, "{ \"error\":\"${Base64.encodeToString(err,Base64.DEFAULT)}\", \"resultado\": \"\", \"fnrvars\": ${fnrvars} }")
            }

        }

        if(msg.what==810){
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val variable = cda.getString("variable")
            val valor = cda.optString("valor", "")
            val accion = cda.getString("accion")

            // Values live in the doyob_prefs file under the key modulo_variable, so module ventas
            // and variable color use ventas_color, and two modules can share a variable name
            // without clashing.
            val prefs = viewModel.contexto_fragmento.getSharedPreferences("doyob_prefs", Context.MODE_PRIVATE)

            if (accion == "LEER") {
                val valorLeido = prefs.getString("${modulo}_${variable}", "")
                viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"valor\": \"${valorLeido}\", \"fnrvars\": ${fnrvars} }")
            } else if (accion == "SALVAR") {
                // apply writes asynchronously, and the reply echoes the value just saved.
                prefs.edit().putString("${modulo}_${variable}", valor).apply()
                viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"valor\": \"${valor}\", \"fnrvars\": ${fnrvars} }")
            } else {
                val err = "ACCION NO RECONOCIDA".toByteArray()
                viewModel.mandapatras(objeto, fnr, "{ \"error\":\"${Base64.encodeToString(err, Base64.DEFAULT)}\", \"valor\": \"\", \"fnrvars\": ${fnrvars} }")
            }
        }

        // All three actions require the GPS permission check; with it missing, or with an accion
        // other than C, D or E, this block sends no reply.
        if(msg.what==820) {
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")
            val accion = cda.getString("accion")

            if(viewModel.valida_permiso("GPS")){

                // For C every option is optional, with empty text or 0 as default, and the tikete
                // field is passed as the session token.
                if(accion=="C"){
                    val ssid = cda.optString("ssid", "")
                    val clave = cda.optString("clave", "")
                    val appspermitidas = cda.optString("appspermitidas", "")
                    val anchodebanda = cda.optInt("anchodebanda", 0)
                    val script = cda.optString("script","")
                    val bearer = cda.optString("bearer","")
                    val sessiontoken = cda.optString("tikete","")
                    val emailrecibo = cda.optString("email","")
                    viewModel.iniciar_ruteador_vpn(viewModel.contexto_fragmento,ssid,clave,objeto,fnr,fnrvars,appspermitidas,anchodebanda,script,bearer,sessiontoken,emailrecibo, this)
                } else if(accion=="D") {
                    viewModel.detener_ruteador_vpn(viewModel.contexto_fragmento,objeto,fnr,fnrvars,this)
                } else if(accion=="E") {
                    viewModel.estado_ruteador_vpn(objeto,fnr,fnrvars,this)
                }
            }
        }

        // Builds a reply from fields only, reading the callback from fnretorno.
        if(msg.what==821){
            val error = cda.getString("error")
            val fnr = cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            viewModel.mandapatras(objeto, fnr, "{ \"error\":\"${error}\", \"fnrvars\": ${fnrvars} }")
        }

        // Interactive Google sign-in: the option lists all accounts with no authorized-account
        // filter and no auto-select, and handleInteractiveLogin then runs in viewModelScope and
        // sends the reply.
        if(msg.what==830){
            val fnr = cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")
            val context = viewModel.contexto_fragmento
            val credentialManager = CredentialManager.create(context)
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            viewModel.viewModelScope.launch {
                try {
                    handleInteractiveLogin(credentialManager, context, request, fnrvars, viewModel, objeto, fnr)
                } catch (e: GetCredentialException) {
                    Log.e("AUTH", "Error al obtener credenciales: ${e.localizedMessage}")
                }

            }
        }

        // Silent sign-in check: the option keeps only accounts already authorized and allows
        // auto-select, and handleSilentLogin compares the returned address with correo.
        if(msg.what==840){
            val fnr = cda.getString("fnr")
            val fnrvars=cda.getString("fnrvars")
            val email = cda.getString("correo")
            val context = viewModel.contexto_fragmento
            val credentialManager = CredentialManager.create(context)
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(true)
                .setAutoSelectEnabled(true)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            viewModel.viewModelScope.launch {
                try {
                    handleSilentLogin(credentialManager, context, request, email, viewModel, objeto, fnr, fnrvars)
                } catch (e: GetCredentialException) {
                    Log.e("AUTH", "Error al obtener credenciales: ${e.localizedMessage}")
                }

            }
        }

        // Upload to an ip address with the module name; the folder path ends in a slash and this
        // handler is passed along.
        if(msg.what==850) {
            val archivo = cda.getString("archivo")
            val parametros = cda.getString("parametros")
            val fnr = cda.getString("fnr")
            val script = cda.getString("script")
            val almacen = cda.getString("almacen")
            val fnrvars = cda.getString("fnrvars")
            val ip = cda.getString("ip")
            val dirinter = "$dir_base/internas/$modulo/$almacen/".replace("//", "/")

            viewModel.sincroniza_subeconpar_doyob(objeto,fnr,dirinter,archivo,fnr,fnrvars,ip,modulo,script,parametros,this)
        }

        // Builds a success reply from fields only; mensaje, imagen and fechahora are placed
        // between quotes as sent.
        if(msg.what==851) {
            val mensaje=cda.getString("mensaje")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            val imagen=cda.getString("imagen")
            val fechahora=cda.getString("fechahora")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"\", \"mensaje\": \"${mensaje}\", \"imagen\": \"${imagen}\", \"fechahora\": \"${fechahora}\", \"fnrvars\": ${fnrvars} }")
        }

        // Builds an error reply from fields only: error carries variable and mensaje carries
        // variable2.
        if(msg.what==852) {
            val variable=cda.getString("variable")
            val variable2=cda.getString("variable2")
            val fnretorno=cda.getString("fnretorno")
            val fnrvars=cda.getString("fnrvars")
            viewModel.mandapatras(objeto,fnretorno,"{ \"error\": \"${variable}\", \"mensaje\": \"${variable2}\", \"fnrvars\": ${fnrvars} }")
        }

        // Controls the foreground server, with the port defaulting to 8080. iniciar and terminar
        // set the shared isServerRunning flag as they send the start or stop intent, while estado
        // asks isServiceRunning instead of reading that flag.
        if (msg.what == 860) {
            val puerto = cda.optInt("puerto", 8080)
            val accion = cda.getString("accion")
            val fnr = cda.getString("fnr")
            val fnrvars = cda.getString("fnrvars")

            when (accion) {
                "iniciar" -> {
                    // When the flag already says running, no intent is sent and the reply reports
                    // currentPort rather than the requested port.
                    if (!ServerForegroundService.isServerRunning) {
                        val serviceIntent = Intent(viewModel.contexto_fragmento, ServerForegroundService::class.java).apply {
                            action = ServerForegroundService.ACTION_START
                            putExtra("PORT", puerto)
                        }
                        viewModel.contexto_fragmento.startForegroundService(serviceIntent)
                        ServerForegroundService.isServerRunning = true

                        val mensaje = Base64.encodeToString("Servidor iniciando en puerto $puerto".toByteArray(), Base64.NO_WRAP)
                        viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"mensaje\":\"$mensaje\", \"activo\": true, \"puerto\": \"${puerto}\", \"fnrvars\": ${fnrvars} }")
                    } else {
                        val mensaje = Base64.encodeToString("El servidor ya se encuentra activo".toByteArray(), Base64.NO_WRAP)
                        viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"mensaje\":\"$mensaje\", \"activo\": true, \"puerto\": \"${ServerForegroundService.currentPort}\", \"fnrvars\": ${fnrvars} }")
                    }
                }
                "terminar" -> {
                    ServerForegroundService.isServerRunning = false
                    val serviceIntent = Intent(viewModel.contexto_fragmento, ServerForegroundService::class.java).apply {
                        action = ServerForegroundService.ACTION_STOP
                    }
                    viewModel.contexto_fragmento.startService(serviceIntent)

                    val mensaje = Base64.encodeToString("Servidor detenido".toByteArray(), Base64.NO_WRAP)
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"mensaje\":\"$mensaje\", \"activo\": false, \"puerto\": \"0\", \"fnrvars\": ${fnrvars} }")
                }
                "estado" -> {

                    val isRunning = viewModel.isServiceRunning(ServerForegroundService::class.java)
                    val textoEstado = if (isRunning) "Activo" else "Inactivo"
                    val portasiActivo = if (isRunning) ServerForegroundService.currentPort else 0
                    val msjRetorno = Base64.encodeToString(textoEstado.toByteArray(), Base64.NO_WRAP)
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"mensaje\":\"$msjRetorno\", \"activo\": $isRunning, \"puerto\": \"$portasiActivo\", \"fnrvars\": ${fnrvars} }")
                }
                else -> {
                    val statusValue = ServerForegroundService.isServerRunning
                    val currentPort = ServerForegroundService.currentPort
                    val mensaje = Base64.encodeToString("Acción no reconocida: $accion (use: iniciar, terminar o estado)".toByteArray(), Base64.NO_WRAP)
                    // Only this branch sets error, and it uses the plain text accion_invalida
                    // rather than Base64; mensaje lists the accepted actions.
                    viewModel.mandapatras(objeto, fnr, "{ \"error\":\"accion_invalida\", \"mensaje\":\"$mensaje\", \"activo\": $statusValue, \"puerto\": \"$currentPort\", \"fnrvars\": ${fnrvars} }")
                }
            }
        }

  if(msg.what==870) {
      val archivo = cda.getString("archivo")
      val parametros = cda.getString("parametros")
      val fnr = cda.getString("fnr")
      val script = cda.getString("script")
      val almacen = cda.getString("almacen")
      val fnrvars = cda.getString("fnrvars")
      val ip = cda.getString("ip")

      val dirinter = "$dir_base/internas/$modulo/$almacen/$archivo".replace("//", "/")
      val dircompleta = File(dirinter)
      // fechahora stays empty when the file is missing; otherwise it is the last-modified time
      // formatted yyyy-MM-dd HH:mm:ss in the device's default locale and time zone.
      var fechahora = ""

          if(dircompleta.exists()){
             val millis = dircompleta.lastModified()
             val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
             fechahora = sdf.format(millis)
          }

      val idPeticion = viewModel.enviarAjaxDoyobConWorkManager(
          viewModel.contexto_fragmento,
              objeto,
              dirinter,
              fnr,
              fnrvars,
              ip,
              modulo,
              script,
              archivo,
              parametros,
              fechahora
          )
          // The quoted request id is replied at once, before the queued work runs.
          viewModel.mandapatras(objeto, fnr, "{ \"error\":\"\", \"id\": \"${idPeticion}\", \"fnrvars\": ${fnrvars} }")
      }

      if(msg.what==880){
          val fnr = cda.getString("fnr")
          val fnrvars = cda.getString("fnrvars")
          val titulo = cda.getString("titulo")
          val lanzar = cda.optBoolean("lanzar", false)
          val paquetes = cda.optString("paquetes", "")

          // lanzar defaults to false and paquetes to an empty string when absent.
          viewModel.muestra_lista_de_apps(objeto,fnr,fnrvars,titulo,lanzar,paquetes)
      }

        if(msg.what==999){
          var mensaje = cda.getString("mensaje")
          // Passes mensaje to mandamensaje with no callback or fnrvars.
          viewModel.mandamensaje(objeto,mensaje)
        }


    }


}
