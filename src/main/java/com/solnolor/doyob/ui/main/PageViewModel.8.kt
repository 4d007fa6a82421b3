package com.solnolor.doyob.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModel
import com.solnolor.doyob.encriptar
import com.google.android.material.internal.ContextUtils
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONObject

class PageViewModel : ViewModel() {



    // PERMISOS

    private val PERMISSION_WRITE_EXTERNAL_STORAGE = 0
    private val PERMISSION_CAMERA = 0
    private var PERMISSION_BLUETOOTH = 0
    private var PERMISSION_GPS = 0
    private var PERMISSION_AUDIO = 0

    fun valida_permiso( cual: String ): Boolean
    {
        when(cual)
        {
            "AUDIO" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED )
                {

                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.RECORD_AUDIO ),
                        PERMISSION_AUDIO)
                    return false

                } else
                {
                    return true
                }
            }

            "GPS" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_GPS)

                    return false

                }
            }

            "BLUETOOTH" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )
                {

                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_CONNECT),
                        PERMISSION_BLUETOOTH)
                    return false
                } else {
                    return true
                }
            }

            "WRITE_EXTERNAL_STORAGE" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE ),
                        PERMISSION_WRITE_EXTERNAL_STORAGE)

                    return false


                }
            }

            "CAMERA" ->
            {
                if ( ActivityCompat.checkSelfPermission(
                        this.contexto_fragmento,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(
                        ContextUtils.getActivity(
                            this.contexto_fragmento)!!,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_CAMERA)

                    return false
                } else {
                    return true
                }
            }
        }

        return true
    }



    // Configuración de la barra superior
    data class ConfiguracionBarra(
        val colorFondoHex: String,
        val iconosOscuros: Boolean,
        val titulo: String,
        val colorTituloHex: String,
        val rutaIconoLogo: String = ""
    )



    // JS





    class JsObject {

        lateinit var contexto: Context
        lateinit var wb: WebView
        var obnum: Int = 0
        lateinit var mensajea: Handler
        lateinit var dirbase: String

        fun setea( cnt: Context,
                   wvi: WebView,
                   ggHH: Handler,
                   directbase: String,
                   ob: Int )
        {
            contexto = cnt
            wb = wvi
            mensajea = ggHH
            dirbase = directbase
            obnum = ob
        }



        fun enlazador_new( tipo: Int, comando: String, permiso: Boolean )
        {
            val msg = Message()
            msg.what = tipo


            val mensaje = Bundle()
            mensaje.putString("comando",comando)
            mensaje.putString("dirbase", dirbase  )
            mensaje.putInt("objeto", obnum  )
            mensaje.putBoolean("permiso",permiso)


            msg.data = mensaje

            mensajea.sendMessage(msg)

        }


        @JavascriptInterface
        fun Solnolor( comando: String )
        {

            var objeto = JSONObject( comando )

            when( objeto.getString("com") )
            {

                "CAMLIST" -> { enlazador_new( 580, comando, false ); return }
                "COMPARTIR" -> { enlazador_new( 360, comando, true ); return }
                "DOWNLOAD-MANAGER-ESTADO" -> { enlazador_new( 750, comando, false ); return }
                "DOWNLOAD-MANAGER" -> { enlazador_new( 740, comando, false ); return }
                "TKN-REG" -> { enlazador_new( 700, comando, false ); return }
                "MIMEBOU-CREA" -> { enlazador_new( 650, comando, true ); return }
                "MIMEBOU-INSTA" -> { enlazador_new( 640, comando, true ); return }
                "APPS" -> { enlazador_new( 880, comando, false ); return }
                "SER-VPN" -> { enlazador_new( 820, comando, false ); return }
                "ZIP-REGEX" -> { enlazador_new( 630, comando, true ); return }
                "ZIP" -> { enlazador_new( 120, comando, true ); return }
                "IMGWEB" -> { enlazador_new( 570, comando, false ); return }
                "TXTAVOZ" -> { enlazador_new( 410, comando, false ); return }
                "VOZATXT" -> { enlazador_new( 400, comando, false ); return }

                "VIDEO" -> { enlazador_new( 380, comando, true ); return }
                "AUDIO" -> { enlazador_new( 390, comando, true ); return }
                "UNZIP" -> { enlazador_new( 110, comando, true ); return }
                "PRTBT" -> { enlazador_new( 20, comando, false ); return }
                "QRFOTO" -> { enlazador_new( 230, comando, true ); return }
                "QRGEN" -> { enlazador_new( 370, comando, true ); return }
                "IMG2POS" -> { enlazador_new( 200, comando, true ); return }
                "ELIMFILE" -> { enlazador_new( 220, comando, true ); return }
                "BTLIST" -> { enlazador_new( 240, comando, false ); return }
                "EMAIL" -> { enlazador_new( 340, comando, true ); return }
                "AJAX" -> { enlazador_new( 310, comando, false ); return }
                "GPS" -> { enlazador_new( 300, comando, false ); return }
                "BACK" -> { enlazador_new( 320, comando, false ); return }
                "NOTIFICA" -> { enlazador_new( 330, comando, false ); return }
                "MEDIA" -> { enlazador_new( 350, comando, true ); return }

                "MLK-QR" -> { enlazador_new( 500, comando, true ); return }
                "MLK-OCR" -> { enlazador_new( 510, comando, true ); return }

                "EXISTE-ARR" -> { enlazador_new( 50, comando, true ); return }
                "DIRPRO" -> { enlazador_new( 10, comando, false ); return }
                "BAJA-ARCHIVO" -> { enlazador_new( 100, comando, true ); return }
                "GOOGLEPAY" -> { enlazador_new( 560, comando, false ); return }
                "SINCROLIMPIA" -> { enlazador_new( 490, comando, false ); return }
                "WIFI" -> { enlazador_new( 450, comando, false ); return }
                "WIFISUG" -> { enlazador_new( 460, comando, false ); return }
                "ARCH-CREAR" -> { enlazador_new( 600, comando, true ); return }
                "FOTOB64" -> { enlazador_new( 590, comando, false ); return }
                "MANDA" -> { enlazador_new( 720, comando, false ); return }
                "MAPA" -> { enlazador_new( 710, comando, false ); return }

                "ESTADOWIFI" -> { enlazador_new( 470, comando, false ); return }
                "PANTA" -> { enlazador_new( 430, comando, false ); return }
                "GIRO" -> { enlazador_new( 440, comando, false ); return }
                "DIR" -> { enlazador_new( 420, comando, true ); return }
                "AJAX-2" -> { enlazador_new( 540, comando, true ); return }
                "SINCRO" -> { enlazador_new( 480, comando, false ); return }
                "EXISTE" -> { enlazador_new( 5, comando, true ); return }
                "SUBE" -> { enlazador_new( 4, comando, true ); return }
                "FOTO" -> { enlazador_new( 3, comando, true ); return }
                "SQL" -> { enlazador_new( 2, comando, true ); return }
                "ECO" -> { enlazador_new( 1, comando, false ); return }
                "URL" -> { enlazador_new( 520, comando, false ); return }
                "EDITOR" -> { enlazador_new( 550, comando, false ); return }
                "CHROME-TAB" -> { enlazador_new( 530, comando, false ); return }
                "DOYOB-TOKEN" -> { enlazador_new( 260, comando, false ); return }
                "BARRA-DOYOB" -> { enlazador_new( 730, comando, false ); return }

                "IMGREDIMB64" -> { enlazador_new( 800, comando, false ); return }

                "PREFEMOD" -> { enlazador_new( 810, comando, false ); return }
                "LOGIN-GOOGLE-VALIDA" -> { enlazador_new( 840, comando, false ); return }
                "LOGIN-GOOGLE" -> { enlazador_new( 830, comando, false ); return }
                "UDP" -> { enlazador_new( 790, comando, false ); return }

                "AJAX-3" -> { enlazador_new( 760, comando, false ); return }
                "AJAX-3-ESTADO" -> { enlazador_new( 770, comando, false ); return }
                "AJAX-3-BAJAR" -> { enlazador_new( 780, comando, false ); return }

                "AJAX-4" -> { enlazador_new( 870, comando, false ); return }

                "WEBVIEW" -> { enlazador_new( 690, comando, false ); return }
                "QRDEC" -> { enlazador_new( 7, comando, true ); return }
                "QR" -> { enlazador_new( 6, comando, false ); return }
                "AJAX-DOYOB-SERVER" -> { enlazador_new( 850, comando, false ); return }
                "DOYOB-SERVER" -> { enlazador_new( 860, comando, false ); return }
                "ARCH-LEER" -> { enlazador_new( 610, comando, false ); return }
                "BARRA-SUP" -> { enlazador_new( 620, comando, false ); return }
                "BRUJULA" -> { enlazador_new( 660, comando, false ); return }
                "GPS-SAT" -> { enlazador_new( 670, comando, false ); return }
                "GPS-RED" -> { enlazador_new( 680, comando, false ); return }




                else ->

                {
                    Log.i("ERROR","Comando no programado...")
                }
            }
        }


        @JavascriptInterface
        fun md5( cual: String ) : String {

            return encriptar()!!.md5( cual )
        }

        @JavascriptInterface
        fun sha256( cual: String ) : String {

            return encriptar()!!.sha256( cual )
        }

        @JavascriptInterface
        fun Preferencias( cual: String ): String? {

            return contexto.getSharedPreferences(
                "doyob_prefs",
                0
            ).getString( cual,"")
        }

        @JavascriptInterface
        fun Toast(toast: String) {

            Toast.makeText(contexto, toast, Toast.LENGTH_SHORT).show()


        }

        @JavascriptInterface
        fun Snackbar(mensaje: String) {

            Snackbar
                .make(this.wb as View, mensaje, Snackbar.LENGTH_LONG)
                .setAction("Action",null).show()
        }
        @JavascriptInterface
        fun version(): Long {

            var mipa: PackageInfo =
                contexto.packageManager.getPackageInfo(this.contexto.packageName, 0)

            return mipa.longVersionCode

        }

        @JavascriptInterface
        fun sdkVersion():Int{

            return android.os.Build.VERSION.SDK_INT
        }

        @JavascriptInterface
        fun androidVersion():String{

            return android.os.Build.VERSION.RELEASE
        }

        @JavascriptInterface
        fun doyob_token(): String {

            return encriptar()!!.aid_encriptado( contexto )

        }

        @JavascriptInterface
        fun b64_codifica(txt: String): String {

            return Base64.encodeToString( txt.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

        }

        @JavascriptInterface
        fun b64_decodifica(txt: String): String {

            try {
                return String( Base64.decode( txt, Base64.DEFAULT) )
            } catch( e: IllegalArgumentException ) {
                return ""
            }

        }

        @JavascriptInterface
        fun LongiArch(mediopath: String): Long {

            try {

                var f = File(dirbase, "/internas/$mediopath".replace("//", "/"))
                val base = File(dirbase, "/internas").canonicalFile

                if( !f.canonicalFile.toPath().startsWith( base.toPath() ) ) {
                    return -1
                }

                if( f.exists() and f.isFile ) {
                    return f.length()
                }
                return -1
            } catch (e: Exception) {

            }
            return -1
        }

        @Suppress("DEPRECATION")
        @JavascriptInterface
        fun IpLocal(): String {

            try {

                val interfaces: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for( interf in interfaces ) {

                    if (interf.name.contains("wlan") || interf.name.contains("ap")) {
                        val direcciones = Collections.list(interf.inetAddresses)
                        for (direc in direcciones) {
                            if (!direc.isLoopbackAddress) {
                                if (direc is Inet4Address) {
                                    return direc.hostAddress
                                }

                            }
                        }
                    }
                }
            } catch (e: Exception) {

            }

            return ""
        }

        @JavascriptInterface
        fun esversionPRO(): Boolean {

            return true

        }


    }


}
