package com.solnolor.doyob.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Handler
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import com.solnolor.doyob.MapsFragment
import com.solnolor.doyob.R
import com.solnolor.doyob.camaraB64
import com.solnolor.doyob.editor
import com.google.android.material.internal.ContextUtils.getActivity
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

class PageViewModel : ViewModel() {

    fun leeArch(ob: Int, fnn: String, fnrv: String, subdir: String, nombre: String) {
        try {
            val archivo = File(subdir, nombre)
            if (archivo.exists()) {
                val texto = archivo.readText()
                mandapatras(ob, fnn, "{ \"error\": \"\", \"texto\": \"" + texto + "\", \"fnrvars\": "+ fnrv + " }")
            } else {
                var mensajeerror = ("ARCHIVO " + subdir + " " + nombre + " NO EXISTE").toByteArray()
                var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
                mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            var mensajeerror = ("ERROR AL LEER ARCHIVO (" + Unit + ")").toByteArray()
            var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    fun creaArch(ob: Int, fnn: String, fnrv: String, subdir: String, nombre: String, texto: String) {
        try {
            File(subdir, nombre).outputStream().use { archivooo ->
                OutputStreamWriter(archivooo).use { out -> out.write(texto) }
            }
            mandapatras(ob, fnn, "{ \"error\": \"\", \"nombre\": \"" + nombre + "\", \"fnrvars\": "+ fnrv + " }")
        } catch (e: Exception) {
            e.printStackTrace()
            var mensajeerror = ("ERROR AL CREAR ARCHIVO (" + Unit + ")").toByteArray()
            var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    fun tomaFotoB64(ob: Int, fnn: String, fnrv: String, camara: Int, ancho: Int, alto: Int, grados: Int, marcaagua: Boolean, textoagua: String, salvar: Boolean, modulo: String, almacen: String, nombre: String) {
        // PIDO PERMISO DE CAMARA
        if(valida_permiso("CAMERA")) {
            mueve_fragmento("hide", ob)
            val nfragmento = camaraB64.newInstance(ob, fnn, fnrv, camara, ancho, alto, grados, marcaagua, textoagua, salvar, modulo, almacen, nombre)
            val fp: FragmentTransaction = manejador_Fragmentos?.beginTransaction()!!
            fp.replace(R.id.fragmentParaGadget, nfragmento)
            fp.addToBackStack(nfragmento::class.java.name)
            fp.commit()
        } else {
            var mensajeerror = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    fun captura_web(ob: Int, caminoimg: String, nombrefoto: String, fnn: String, fnrv: String, elwebview: WebView, x: Double, y: Double, ancho: Double, alto: Double) {

        Log.d("CAPTURA", caminoimg + " | " + nombrefoto)

        try {
            // 1. Crear Bitmap del tamaño de la WEBAVIEW
            val bitmap = Bitmap.createBitmap(elwebview.width, elwebview.height, Bitmap.Config.ARGB_8888)

            // 2. Renderizar el contenido visible
            val canvas = Canvas(bitmap)
            elwebview.draw(canvas)

            var bitmapFinal: Bitmap = bitmap

            // 3. Recorte (X, Y, W, H)
            if (ancho > 0 || alto > 0) {
                // Validación o Clamping de valores
                val maxLeft = elwebview.width
                val maxTop = elwebview.height

                // Limitar x e y a los límites de la imagen original
                val finalX = x.toInt().coerceIn(0, maxLeft - 1)
                val finalY = y.toInt().coerceIn(0, maxTop - 1)

                // Limitar w y h al espacio restante
                val finalW = ancho.toInt().coerceAtMost(maxLeft - finalX)
                val finalH = alto.toInt().coerceAtMost(maxTop - finalY)

                // Verificar si las dimensiones resultantes son válidas
                if (finalW <= 0 || finalH <= 0) {
                    // Usar la imagen completa y NO recortar
                } else {
                    // Asegurar que el recorte realmente se haga
                    bitmapFinal = Bitmap.createBitmap(
                        bitmap,
                        finalX,
                        finalY,
                        finalW,
                        finalH,
                    )
                    Log.d("CAPTURA", "¡Éxito! Recorte creado.")
                }

            }

            // 4. Guardar la imagen (PNG)
            val file = File((caminoimg+ "/" + nombrefoto).replace("//", "/"))
            FileOutputStream(file).use { fos ->
                bitmapFinal.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            mandapatras(ob, fnn, "{ \"error\": \"\", \"archivo\": \"" + nombrefoto + "\", \"fnrvars\": "+ fnrv + " }")
            // 5. Reciclar Bitmaps
            bitmap.recycle()
            bitmapFinal.recycle()

            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var mensajeerror = Unit.toString().toByteArray()
        var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
        Log.d("CAPTURA", stringb64)
        mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\", \"archivo\": \"" + nombrefoto + "\", \"fnrvars\": "+ fnrv + " }")

    }

    fun abreeditor(modulo: String, almacen: String, archivo: String) {
        val laidaleditor = Intent(contexto_fragmento, editor::class.java)
        laidaleditor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        laidaleditor.putExtra("MODULO", modulo)
        laidaleditor.putExtra("ALMACEN", almacen)
        laidaleditor.putExtra("ARCHIVO", archivo)
        ContextCompat.startActivity(contexto_fragmento, laidaleditor, null)
    }

    fun connectToWifi(ob: Int, fnn: String, fnrv: String, ssid: String, password:String, oculto:Boolean, hH: Handler) {
        val iris = ContextCompat.getSystemService(contexto_fragmento, ConnectivityManager::class.java) as ConnectivityManager
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .setIsHiddenSsid(oculto)
            .build()

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build()

        val networkCallback = connectToWifiNetworkCallback(iris, ob, fnn, fnrv, hH)
        iris.requestNetwork(networkRequest, networkCallback)
    }

    @Suppress("DEPRECATION")
    fun estawifiactivado(ob: Int, fnn: String, fnrv: String, presentar: Boolean) {
            val thewifi = contexto_fragmento.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiactivo = thewifi.isWifiEnabled
            if(!wifiactivo && presentar==true) {
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                contexto_fragmento.startActivity(panelIntent)
            }
        mandapatras(ob, fnn, "{ \"error\":\"\", \"fnrvars\": "+fnrv+", \"wifiactivo\": "+wifiactivo+" }")
    }

    fun addNetworkAndroidQ(ob: Int, fnn: String, fnrv: String, networkName: String, networkPassword: String? = null, accion:String, oculta: Boolean) {
        val wifiManager = contexto_fragmento.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val netSuggestion = mutableListOf<WifiNetworkSuggestion>()
        val suggestion1 = WifiNetworkSuggestion.Builder().apply{
            this.setSsid(networkName)
            if(oculta) this.setIsHiddenSsid(true)
            if(!networkPassword.isNullOrEmpty()) setWpa2Passphrase(networkPassword)
        }.build()
        netSuggestion.add(suggestion1)
        var status = 0
        if(accion=="A") status = wifiManager.addNetworkSuggestions(netSuggestion)
        if(accion=="R") status = wifiManager.removeNetworkSuggestions(netSuggestion)
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Log.d("RESPUESTA AppLog", "success")
            mandapatras(ob, fnn, "[ { \"error\":\"\", \"fnrvars\": "+fnrv+" } ]")
            if(accion=="A") {
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                contexto_fragmento.startActivity(panelIntent)
            }
        } else {
            Log.d("RESPUESTA AppLog", "failed")
            val mensajeerror = "WiFi sugerido no conectado".toByteArray()
            val stringb64 = Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\":\"" + stringb64 + "\", \"fnrvars\": "+fnrv+" }")
        }
    }

    fun pantalla_completa(ob: Int, fnn: String, fnrv: String, modo: Int) {
        WindowCompat.setDecorFitsSystemWindows(getActivity(contexto_fragmento)?.window!!, true)
        val ventanainsets = WindowCompat.getInsetsController(getActivity(contexto_fragmento)?.window!!, getActivity(contexto_fragmento)?.window!!.decorView)
        ventanainsets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val barradetitulodeapp = getActivity(contexto_fragmento)!!.findViewById<View>(R.id.barradetitulodeapp)
        when(modo) {
            0 -> { Log.d("RESPUESTA SCREEN", "0 - FULL")
                ventanainsets.hide(WindowInsetsCompat.Type.systemBars())
                barradetitulodeapp.visibility = View.GONE
            }
            1 -> { Log.d("RESPUESTA SCREEN", "1 - NORMAL")
                ventanainsets.show(WindowInsetsCompat.Type.systemBars())
                ventanainsets.show(WindowInsetsCompat.Type.navigationBars())
                ventanainsets.show(WindowInsetsCompat.Type.captionBar())
                barradetitulodeapp.visibility = View.VISIBLE
            }
            2 -> { Log.d("RESPUESTA SCREEN", "2 - SIN CABECERA DE APP NI BOTONES DE ABAJO")
                ventanainsets.hide(WindowInsetsCompat.Type.navigationBars())
                barradetitulodeapp.visibility = View.GONE
            }
            3 -> { Log.d("RESPUESTA SCREEN", "3 - SIN CABECERA DE APP pero con BOTONES DE ABAJO")
                ventanainsets.hide(WindowInsetsCompat.Type.captionBar())
                barradetitulodeapp.visibility = View.GONE
            }
        }
        mandapatras(ob, fnn, "{ \"error\":\"\", \"fnrvars\": "+fnrv+" }")
    }

    fun modo_horizontal_vertical(ob: Int, fnn: String, fnrv: String, modo: Int) {
        if(modo==1) getActivity(contexto_fragmento)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if(modo==2) getActivity(contexto_fragmento)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        mandapatras(ob, fnn, "[ { \"error\":\"\", \"fnrvars\": "+fnrv+" } ]")
    }







    internal fun startSpeechToText(ob: Int, fnn: String, fnrv: String, hH: Handler) {
        // PIDO PERMISO DE AUDIO
        if (valida_permiso("AUDIO")){
            val sr = SpeechRecognizer.createSpeechRecognizer(contexto_fragmento)
            val mIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            mIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            mIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault()
            )
            val speechRecognizerInterface = startSpeechToTextListener(ob, fnn, fnrv, hH)
            sr.setRecognitionListener(speechRecognizerInterface)
            sr.startListening(mIntent)
        } else {
            var mensajeerror = "FAVOR INTENTAR ACCION NUEVAMENTE".toByteArray()
            var stringb64 = android.util.Base64.encodeToString(mensajeerror, Base64.DEFAULT)
            mandapatras(ob, fnn, "{ \"error\": \"" + stringb64 + "\" }")
        }
    }

    fun muestra_mapa(ob: Int, fnn: String, fnrv: String, lati: Double, longi: Double, zzz: Float, incli: Float, titulo: String, cris: String) {
        mueve_fragmento("hide", ob)
        val nfragmento = MapsFragment.newInstance(ob, fnn, fnrv, lati, longi, zzz, incli, titulo, cris)
        val fp: FragmentTransaction = manejador_Fragmentos?.beginTransaction()!!
        fp.replace(R.id.fragmentParaGadget, nfragmento)
        fp.addToBackStack(nfragmento::class.java.name)
        fp.commit()
    }



}
