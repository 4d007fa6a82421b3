package com.solnolor.doyob.ui.main

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import com.solnolor.doyob.CameraFragment
import com.solnolor.doyob.MlFragment
import com.solnolor.doyob.OCRFragment
import com.solnolor.doyob.QRFragment
import com.solnolor.doyob.R
import com.solnolor.doyob.VideoFragment
import com.solnolor.doyob.galeria
import com.solnolor.doyob.webview
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class PageViewModel : ViewModel() {

    var objetoparajs = Array(2, {JsObject() } )

    private var engatget = false
    fun pide_qr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, regex:Boolean, verificar:Boolean, tiempo:Boolean, fnn: String, fnrv: String, demora: Long, ciclico:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val qrf:QRFragment = QRFragment.newInstance(ob, fnn, fnrv, demora, ciclico, salvar, modulo, almacen, nombre, regex, verificar, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, qrf )
            p.addToBackStack(qrf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            mandapatras(ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    fun pide_mlkqr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, fnn: String, fnrv: String, ciclico: Boolean, milis: Long, maxi: Long, lineasocr: Int, esperaocr: Boolean, tiempo:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val mlf:MlFragment = MlFragment.newInstance(ob,  fnn, fnrv, salvar, modulo, almacen, nombre, ciclico, milis, maxi, lineasocr, esperaocr, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, mlf )
            p.addToBackStack(mlf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras(ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    fun pide_mlkocr(ob:Int, salvar:Boolean, modulo:String, almacen:String, nombre:String, fnn: String, fnrv: String, ciclico: Boolean, milis: Long, maxi: Long, lineasocr: Int, tiempo:Boolean) {

        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            val mlf:MlFragment = OCRFragment.newInstance(ob,  fnn, fnrv, salvar, modulo, almacen, nombre, ciclico, milis, maxi, lineasocr, tiempo)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, mlf )
            p.addToBackStack(mlf.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }

    }

    fun pon_camara(ob:Int, modulo: String, almacen: String, nombrefoto: String, fnn: String, fnrv: String, detcan: Boolean, camara:Int, ancho:Int, alto:Int) {
        if( valida_permiso("CAMERA") ){
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            var queo = CameraFragment()
            queo.newInstance(ob, modulo, almacen, nombrefoto, fnn, fnrv, detcan, camara, ancho, alto)
            val p = this.manejador_Fragmentos!!.beginTransaction()
            p.replace(R.id.fragmentParaGadget, queo )
            p.addToBackStack(queo.javaClass.name)
            p.commit()

        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }



    }

    fun pon_video(ob:Int, modulo:String, almacen: String, nombrevideo: String, fnn: String, fnrv: String, detcan:Boolean, camara:Int, config:String) {
        if( valida_permiso("CAMERA") ){
            if( valida_permiso("AUDIO") ){
                // garantizamos que se muestre el fragmento
                mueve_fragmento("hide", ob )

                val queo = VideoFragment.newInstance(ob, modulo, almacen, nombrevideo, fnn, fnrv, detcan, camara, config)
                val p = this.manejador_Fragmentos!!.beginTransaction()
                p.replace(R.id.fragmentParaGadget, queo )
                p.addToBackStack(queo.javaClass.name)
                p.commit()
            } else {
                val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
                mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
                return
            }
        } else {
            val errorcito = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray( )
            mandapatras( ob, fnn, "{ \"error\": \"" + Base64.encodeToString(errorcito, Base64.DEFAULT) + "\" }" )
            return
        }
    }

    fun muestra_webview(ob:Int, url: String, fnn: String, fnrv: String) {
        mueve_fragmento( "hide", ob)
        var nuevo = webview.newInstance(ob, fnn, fnrv, url)
        val p = this.manejador_Fragmentos?.beginTransaction()
        p!!.replace( R.id.fragmentParaGadget, nuevo)
        p.addToBackStack(nuevo.javaClass.name)
        p.commit()

    }

    fun media_galeria(ob:Int, modu: String, alma: String, nombrefoto: String, fnn: String, fnrv: String, detcan: Boolean, filtro: String, copiadirecto: Boolean, encima: Boolean ) {

        engatget = true

        val nuevo = galeria.newInstance(ob, modu, alma, nombrefoto, fnn, fnrv, detcan, filtro, copiadirecto)
        val p = this.manejador_Fragmentos?.beginTransaction()

        if(encima) {
            p?.add( R.id.fragmentParaGadget, nuevo)
            p?.addToBackStack(nuevo.javaClass.name)
            p?.commit()
        } else {
            // garantizamos que se muestre el fragmento
            mueve_fragmento("hide", ob )

            p?.replace( R.id.fragmentParaGadget, nuevo)
            p?.addToBackStack(nuevo.javaClass.name)
            p?.commit()
        }
    }

    fun sendWebRequest(objeto: Int, fnretorno:String, fnrvars:String, url: String, tipo: String, parametros:String, hH: Handler) {

        Thread( Runnable {
            kotlin.run {

                val ingo: Int     // Codigo de respuesta del servidor

                var siguio=0
                var errormsg = ""


                try {
                    // Se crea una conexion con el objeto URL y obtenemos conexion y respuesta.
                    val u1 = if (tipo=="POST") {
                        URL(url)
                    } else {
                        URL(url + parametros)
                    }
                    val conn = u1.openConnection() as HttpURLConnection
                    // Se define el metodo por el cual se enviaran los datos
                    conn.requestMethod = tipo
                    // Se definen los tiempos máximos de espera
                    conn.connectTimeout = 3000
                    conn.readTimeout = 6000

                    if (tipo=="POST") {
                        // en caso de ser POST se prepara el string post



                        val streamawr = OutputStreamWriter(conn.outputStream)

                        // Se envian los parametros
                        streamawr.write(parametros)
                        streamawr.flush()
                    }



                    ingo = conn.responseCode
                    Log.i("* * *", ingo.toString())
                    val rbr = BufferedReader(InputStreamReader(conn.inputStream))
                    rbr.use { reader ->
                        // Se lee la respuesta
                        val resulde = StringBuffer()
                        var lec = reader.readLine()
                        while (lec != null) {
                            resulde.append(lec)
                            lec = reader.readLine()
                        }
                        reader.close()
                        Log.i("* * *", resulde.toString())
                        val mm2 = Message()
                        mm2.what = 312
                        val bdl4mj = Bundle()
                        bdl4mj.putInt("objeto", objeto)
                        // ahora lo que vamos a colocar en el objeto de texto
                        val potjuelga = "{\"respuesta\":\"" + Base64.encodeToString(resulde.toString().toByteArray(), Base64.DEFAULT) + "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }"
                        bdl4mj.putString("comando", potjuelga)
                        bdl4mj.putBoolean("permiso", false)
                        mm2.data = bdl4mj
                        hH.sendMessage(mm2)

                    }



                }
                catch (e: Exception) {
                    siguio = 1
                    errormsg = e.message.toString()
                }

                if(siguio>0) {
                    val mm = Message()
                    mm.what = 311

                    val bdl3mk = Bundle()

                    bdl3mk.putInt("objeto", objeto)

                    val potjuecaja = "{\"error\":\"" + Base64.encodeToString(errormsg.toByteArray(), Base64.DEFAULT) + "\", \"fnretorno\":\"" + fnretorno + "\", \"fnrvars\":" + fnrvars + " }"

                    bdl3mk.putString("comando", potjuecaja)

                    bdl3mk.putBoolean("permiso", false)

                    mm.data = bdl3mk


                    hH.sendMessage(mm)
                }


            }
        }).start()
    }

    fun eliminar_archivos(objeto: Int, fnretorno:String, fnrvars:String, modulo:String, almacen:String, subdirectorio: String, archivo: String, regex: Boolean) {
        var qhetia = ""
        var chido = 0

        if(regex==false) {
            // borrado puntual
            val mc = File(subdirectorio, archivo)
            if(mc.exists() && estaDentroDe(File(subdirectorio), mc)) {
                try {
                    if (!mc.delete()) {
                        qhetia = Base64.encodeToString( ("ERROR AL INTENTAR ELIMINACION DE " + archivo ).toByteArray( ), Base64.DEFAULT)
                    } else {
                        chido++
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    qhetia = Base64.encodeToString(Unit.toString().toByteArray(), Base64.DEFAULT)
                }
            } else {
                qhetia = Base64.encodeToString(("ARCHIVO (" + archivo + ") NO ENCONTRADO").toByteArray(), Base64.DEFAULT)
            }

        } else {
            // borrado por expresion regular
            val mc = File(subdirectorio)
            if(mc.exists()) {
                val filenames = mc.listFiles()
                for (fnm in filenames) {
                    Log.d("RESPUESTA * * * FILE", fnm.name)
                    val qv = fnm.name.contains(Regex(archivo))
                    if(qv) {
                        chido += deleteRecursive(fnm)
                    }
                }
                Log.d("RESPUESTA ", "BORRADOS: ${chido}")
            } else {
                qhetia = Base64.encodeToString(("(" + modulo + "/" + almacen + ") NO ENCONTRADO").toByteArray(), Base64.DEFAULT)
            }
        }

        mandapatras(objeto, fnretorno, "{ \"error\": \"" + qhetia + "\", \"borrados\": \"${chido}\", \"fnrvars\": " + fnrvars  + " }")

    }

    private fun estaDentroDe(base: File, archivo: File): Boolean {
        return try {
            val raiz = base.canonicalPath
            val prefijo = if (raiz.endsWith(File.separator)) raiz else raiz + File.separator
            archivo.canonicalPath.startsWith(prefijo)
        } catch (ex: IOException) {
            false
        }
    }

    fun deleteRecursive(fileOrDirectory: File): Int {
        var chido = 0
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) {
                chido += deleteRecursive(child)
            }

        fileOrDirectory.delete()
        ++chido
        return chido
    }

    fun focusea(ob:Int) {
        // muestra fragmento y focus
        mueve_fragmento("show", ob )
        objetoparajs[ob].wb.requestFocus()
    }

    fun mandapatras(ob:Int, fnn: String, tx:String) {
        Log.i("MANDAPATRAS", "OBJ: ${ob} FUNCION: ${fnn} TX: ${tx}")
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + """var data = JSON.parse('$tx'); $fnn(data); """)
    }

    fun mandamensaje(ob: Int, mnj: String) {
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + "cmdzAndroid.Snackbar('$mnj'); ")
    }

    fun reload(ob:Int) {
        objetoparajs[ob].wb.requestFocus()
        objetoparajs[ob].wb.loadUrl("javascript: " + "location.reload(); ")
    }

    fun mueve_fragmento(que:String, nf: Int) {
        val p = this.manejador_Fragmentos?.beginTransaction()
        if(que=="hide") {
            if(nf==1) {
                p!!.hide(this.fr1)
            }
            if(nf==0) {
                p!!.hide(this.fr0)
            }
        }
        if(que=="show") {
            if (nf == 1) {
                p!!.show(this.fr1)
                p.hide(this.fr0)
            }
            if(nf==0) {
                p!!.show(this.fr0)
                p.hide(this.fr1)
            }
        }
        p!!.commit()
    }

}
