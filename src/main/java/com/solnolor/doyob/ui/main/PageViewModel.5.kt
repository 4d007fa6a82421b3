package com.solnolor.doyob.ui.main

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.solnolor.doyob.AudioFragment
import com.solnolor.doyob.R
import com.solnolor.doyob.encriptar
import com.solnolor.doyob.utils.AdaptadorBluetooth
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat

// Part 5 of 9 of the PageViewModel class. This part holds the audio screen launch,
// Bluetooth printing, and the image and file upload helpers that report progress
// through a handler. Members used here and declared in other parts:
//   var contexto_fragmento: Context?
//   var manejador_Fragmentos: FragmentManager?
//   var textToSpeech: TextToSpeech?
//   fun mandapatras(ob: Int, fnn: String, tx: String)
//   fun mueve_fragmento(que: String, nf: Int)
//   fun upload_2(obnum: Int, selectedPath: String, ret: String, fnrvars: String, handler: Handler, script: String, narch: String, parametros: String, fecharch: String, bearer: String)
//   fun mensajeconteo(ob: Int, mensa: String, hh: Handler)
//   fun valida_permiso(cual: String): Boolean
//   class JsObject
class PageViewModel : ViewModel() {

    private val gH : Handler

    private var objetoparajs : Array<JsObject> = emptyArray()
    private var hayhablador = false

    private var versionApp : Long = 0



    fun pon_audio(ob: Int,modulo:String, almacen:String,nombreaudio:String,fnn:String, fnrv: String){
        if ( valida_permiso("CAMERA")) {
            if ( valida_permiso("AUDIO")) {
                mueve_fragmento("hide",ob)
                val newragmentAudio = AudioFragment.newInstance(ob,modulo,almacen,nombreaudio,fnn,fnrv)

                val transaction = manejador_Fragmentos?.beginTransaction()
                transaction!!.replace(R.id.fragmentParaGadget, newragmentAudio)
                transaction.addToBackStack(newragmentAudio.javaClass.name)
                transaction.commit()
            }else {
                val miBase64 = Base64.encodeToString("FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray(), Base64.DEFAULT)

                var retu1 = "{ \"error\": \"" + miBase64 + "\" }"
                mandapatras(ob, fnn, retu1)
            }

        } else {
            val miBase64 = Base64.encodeToString("FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray(), Base64.DEFAULT)

            var retu1 = "{ \"error\": \"" + miBase64 + "\" }"
            mandapatras(ob, fnn, retu1)
        }
    }

    fun setea(mf: FragmentManager) {
        manejador_Fragmentos = mf
    }

    fun inicia(cc:Context,wv:WebView,dirb: String,ob: Int,vApp: Long): PageViewModel.JsObject {
        objetoparajs[ob].setea(cc,wv,gH,dirb,ob)
        contexto_fragmento = cc

        versionApp = vApp

            textToSpeech = TextToSpeech(contexto_fragmento, TextToSpeech.OnInitListener {
                if (it == TextToSpeech.SUCCESS) {
                    Log.d("RESPUESTA", "TextToSpeech Initialization Success")
                    hayhablador=true
                } else {
                    Log.d("RESPUESTA", "TextToSpeech Initialization Failed")
                }
            })


        return objetoparajs[ob]

    }

    fun imprimir_x_bt(obj: Int, puuid: String, iadd:String, prtnm: String, fnretorno: String, fnrvars:String, impri: String) {
        var dirServ = iadd

        if (iadd=="") {
            var btAdapter = AdaptadorBluetooth(puuid,"").getBTAdapter()
            if (btAdapter != null) {
                var pairedDevices: Set<BluetoothDevice>? = btAdapter.bondedDevices
                if (pairedDevices != null) {
                    for (blueDevice in pairedDevices) {
                        if (blueDevice.name == prtnm) dirServ = blueDevice.address
                    }
                }
            }
        }


        var btAdapterMain = AdaptadorBluetooth(puuid,dirServ)

        val btAdapter = btAdapterMain.getBTAdapter()
        if (btAdapter==null) {
            val txdescripcion = "BLUETOOTH DESACTIVADO"
            var miBase64 = Base64.encodeToString(txdescripcion.toByteArray(),Base64.DEFAULT)
            mandapatras(obj, fnretorno,"{ \"error\": \"$miBase64\", \"fnrvars\": $fnrvars }")
            return
        }

        val btDevice = btAdapterMain.getDevice(btAdapter)


        if (btDevice == null) {
            val txdescripcion = "NO HAY DISPOSITIVO O BT ESTA DESACTIVADO"
            var miBase64 = Base64.encodeToString(txdescripcion.toByteArray(),Base64.DEFAULT)
            mandapatras(obj, fnretorno,"{ \"error\": \"$miBase64\", \"fnrvars\": $fnrvars  }")
            return
        }
        val string = impri
        var elasci = ""
        var schr = ""
        for (elcr in string) {
            val asciiCode: Byte = elcr.code.toByte() // Convertir el carácter a su código ASCII
            elasci += schr + asciiCode
            schr = ","
        }

        val partes: List<String> = elasci.split(",")
        try {

            val micaracteres = ByteArray(partes.size) { partes[it].trim().toByte() }


                btAdapterMain.sendData(micaracteres,  btAdapterMain.getSocket(btDevice!!)!!)



            mandapatras(obj, fnretorno,"{ \"error\": \"\", \"dato\": \"\", \"fnrvars\": $fnrvars }")
        } catch (e: IOException) {
                mandapatras(obj, fnretorno,"{ \"error\": \"VERIFICAR DISPOSITIVO (" + e + ".message)\", \"fnrvars\": $fnrvars }")
        }

        return
    }

    fun sincroniza_imagen(obnum: Int, ret:String,subdirectorio: String,nombrearch: String, extension: String, retorno: String, fnrvars: String, hH: Handler, script: String ) {
        var selectedPath  = subdirectorio + nombrearch + "." + extension
        val file = File(selectedPath)

        if (file.exists()) {
            val lastModifiedMillis = file.lastModified()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
            val fechaModificacion = dateFormat.format(lastModifiedMillis)

            val threadsin: Thread = Thread {
                try {
                    upload(obnum, selectedPath, retorno,fnrvars,hH,script,nombrearch,extension,fechaModificacion)
                } catch (ex: java.lang.Exception) {
                    val elmensaje = "(${ex.message})".replace("\"","")

                    var setea: Message = Message()
                    setea.what = 42
                    var lp: Bundle = Bundle()
                    lp.putInt("objeto",obnum)
                    var miBase64 = Base64.encodeToString("ERROR ENVIANDO [${nombrearch}]... $elmensaje".toByteArray(),Base64.DEFAULT)
                    lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}.$extension\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
                    lp.putBoolean("permiso",false)

                    setea.data = lp
                    hH.sendMessage(setea)

                }
            }
            threadsin.start()
        } else {
            var setea: Message = Message()
            setea.what = 42
            var lp: Bundle = Bundle()
            lp.putInt("objeto",obnum)
            var miBase64 = Base64.encodeToString("ARCHIVO NO EXISTE".toByteArray(),Base64.DEFAULT)
            lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}.$extension\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
            lp.putBoolean("permiso",false)

            setea.data = lp
            hH.sendMessage(setea)
        }


    }

    @Throws(Exception::class)
    fun upload(obnum: Int,selectedPath:String,ret: String,fnrvars: String,handler: Handler,script: String,narch: String,extarch:String,fecharch: String) {

        val file = File(selectedPath)
        val totalconteo = file.length()

        val archivodoyob = (narch+"."+extarch)

        val ereza = FileInputStream(file)

        val urlarchivo = URL(script)

        val conexion = urlarchivo.openConnection() as HttpURLConnection

        conexion.doInput = true
        conexion.doOutput = true
        conexion.useCaches = false

        conexion.requestMethod = "POST"

        conexion.setRequestProperty("Connection", "Keep-Alive")
        conexion.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")


        val salida = DataOutputStream(conexion.outputStream)

        var bytesRead = 0

        salida.writeBytes("--*****\r\n")
        salida.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + selectedPath + "\"\r\n")
        salida.writeBytes("\r\n")


        val maxBufferSize = 1024 * 1024
        var bufferSize = Math.min(ereza.available(), maxBufferSize)
        val buffer = ByteArray(bufferSize)

        var respuesta = ereza.read(buffer, 0, bufferSize)
        bytesRead += respuesta
        while (respuesta > 0) {
            salida.write(buffer, 0, bufferSize)

            bufferSize = Math.min(ereza.available(), maxBufferSize)
            respuesta = ereza.read(buffer, 0, bufferSize)
            bytesRead += respuesta

            var porc_2 : Int = (100L * bytesRead / totalconteo).toInt()


            mensajeconteo(obnum,"Preparando ${bytesRead} de ${totalconteo} ($porc_2%) de $archivodoyob)",handler)

        }
        salida.writeBytes("\r\n")

        salida.writeBytes("--*****--\r\n")


        Log.d("RESPUESTA ", "${conexion.responseCode} | ${conexion.responseMessage}")

        ereza.close()
        salida.flush()
        salida.close()

        mensajeconteo(obnum,"Enviados ${bytesRead} Bytes de ${totalconteo} (100%) de $archivodoyob)",handler)

        var setea: Message = Message()
        setea.what = 41
        var lp: Bundle = Bundle()
        lp.putInt("objeto",obnum)
        lp.putString("comando","{ \"variable\":\"\", \"variable2\":\"${narch}\", \"fnretorno\":\"$ret\", \"imagen\":\"${narch}.${extarch}\", \"fechahora\":\"$fecharch\", \"fnrvars\":$fnrvars }")
        lp.putBoolean("permiso",false)

        setea.data = lp
        handler.sendMessage(setea)


    }


    fun sincroniza_subeconpar(obnum: Int,ret: String, subdirectorio: String,nombrearch: String, retorno: String, fnrvars: String, script: String, parametros: String, hH: Handler, elbearer: String ) {
        var selectedPath  = subdirectorio + nombrearch
        var fechaModificacion = ""
        val file = File(selectedPath)

        if (file.exists()) {
            val lastModifiedMillis = file.lastModified()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
            fechaModificacion = dateFormat.format(lastModifiedMillis)
        }

        val threadsin: Thread = Thread {
            try {
                upload_2(obnum, selectedPath, retorno,fnrvars,hH,script,nombrearch,parametros,fechaModificacion,elbearer)
            } catch (ex: java.lang.Exception) {
                val elmensaje = "(${ex.message})".replace("\"","")

                var setea: Message = Message()
                setea.what = 542
                var lp: Bundle = Bundle()
                lp.putInt("objeto",obnum)
                var miBase64 = Base64.encodeToString("ERROR ENVIANDO [${nombrearch}]... $elmensaje".toByteArray(),Base64.DEFAULT)
                lp.putString("comando","{\"variable\":\"${miBase64}\", \"variable2\":\"${nombrearch}\", \"fnretorno\":\"$ret\", \"fnrvars\":$fnrvars }")
                lp.putBoolean("permiso",false)

                setea.data = lp
                hH.sendMessage(setea)

            }
        }

        threadsin.start()


    }



    @Throws(Exception::class)
    fun upload_subeconpar(obnum:Int,selectedPath:String,ret: String,fnrvars:String,handler: Handler,script:String,narch:String,parametros:String,fecharch:String) {


        val obtkn = (encriptar().aid_encriptado(contexto_fragmento))
        val vakey = "SECRET_PREFIX|" + obtkn + "|" + narch + "|" + parametros  + "|SECRET_SUFFIX"
        val elchequeo = encriptar().sha256(vakey)

        val Json_ar_parametros = "{ \"tkn\":\"" + obtkn + "\", \"parametros\": \"" + parametros+"\", \"chequeo\":\"" + elchequeo + "\" }"



        val file    = File(selectedPath)

        val totalconteo = file.length()

        val ereza   = FileInputStream(file)

        val urlarchivo = URL(script)

        val conexion   = urlarchivo.openConnection() as HttpURLConnection

        conexion.    doInput = true
        conexion.    doOutput = true
        conexion.    useCaches = false

        conexion.    requestMethod = "POST"

        conexion.setRequestProperty("Connection", "Keep-Alive")
        conexion.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")


        val salida     = DataOutputStream(conexion.outputStream)

        var bytesRead   = 0

        salida.writeBytes("--*****\r\n")
        salida.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n")
        salida.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n")
        salida.writeBytes("\r\n")
        salida.writeBytes("$Json_ar_parametros\r\n")

        salida.flush()


        salida.writeBytes("--*****\r\n")
        salida.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + selectedPath + "\"\r\n")
        salida.writeBytes("\r\n")



        val maxBufferSize = 1024 * 1024
        var bufferSize = Math.min(ereza.available(), maxBufferSize)
        val buffer = ByteArray(bufferSize)

        var respuesta = ereza.read(buffer, 0, bufferSize)
        bytesRead += respuesta
        while (respuesta > 0) {
            salida.write(buffer, 0, bufferSize)

            bufferSize = Math.min(ereza.available(), maxBufferSize)
            respuesta = ereza.read(buffer, 0, bufferSize)
            bytesRead += respuesta

            var porc_2 = 100 * (bytesRead / totalconteo)

        }
        ereza.close()



        salida.writeBytes("\r\n")

        salida.writeBytes("--*****--\r\n")

        salida.flush()
        salida.close()


        Log.d("RESPUESTA AJAX-2 ", "${conexion.responseCode} | ${conexion.responseMessage}")


        val entrada = DataInputStream(conexion.inputStream);
        BufferedReader(InputStreamReader(entrada)).use { respuesta ->
            val response = StringBuffer()

            var inputLine = respuesta.readLine()
            while (inputLine != null) {
                response.append(inputLine)
                inputLine = respuesta.readLine()
            }
            respuesta.close()

            // print result
            Log.i("RESPUESTA AJAX-2", "|"+ response + "|")

            if (response.toString().compareTo("") > 0) {

                mensajeconteo(obnum,"Enviados ${bytesRead} Bytes de ${totalconteo} (100%) de $narch)",handler)

                val miBase64 = Base64.encodeToString(response.toString().toByteArray(),Base64.DEFAULT)

                // este es cuando ya esta en la nube
                var setea: Message = Message()
                setea.what = 541
                var lp: Bundle = Bundle()
                lp.putInt("objeto",obnum)
                lp.putString("comando","{ \"mensaje\":\"${miBase64}\", \"fnretorno\":\"$ret\", \"imagen\":\"${narch}\", \"fechahora\":\"$fecharch\", \"fnrvars\":$fnrvars }")
                lp.putBoolean("permiso",false)

                setea.data = lp
                handler.sendMessage(setea)


            }
        }


    }


}
