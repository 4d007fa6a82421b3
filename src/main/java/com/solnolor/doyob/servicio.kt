/*
 * Runs as both a started and a bound Android service with one background loop. Each cycle checks
 * whether an FCM token is saved in the "doyob_prefs" preferences. If none is saved, it fetches the
 * current token and POSTs it to serverTCP, saving it only on a "BIEN" reply. After each cycle it
 * sends a local UDPMENSA broadcast with hay_comando_udp. onCreate fills tkn and APP_VERSION, which
 * the request headers need, before the loop starts; notifica_app also sends ACTUALIZA broadcasts
 * and can add a stored notification through cosas.
 */
package com.solnolor.doyob

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL

// Servicio en segundo plano que registra el token FCM en el servidor
class servicio : Service() {
    private val binder = LocalBinder()
    var ciclos = 0
    var ciclando = false
    var subiendo = false
    var bajando = false
    var bajando_archivo = false
    var subiendo_archivo = false
    var hay_comando_udp = false
    var registrando = false
    /**
     * True from a successful token fetch until its request thread ends, whatever the outcome; the
     * loop skips valida_fcm_token meanwhile.
     */
    var validando_token = false
    var serverTCP: String = "servidor.example"
    var tkn: String = ""
    var AutBearer: String = ""
    var tiempociclo: Long = 5000L

    var dire: String = ""
    var APP_VERSION: String = ""

    /**
     * Not assigned anywhere in this class, so reading it here would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var udpSocket: DatagramSocket

    /**
     * Returns ciclos, the number of loop cycles started so far.
     */
    fun dameCiclos(): Int = ciclos

    // Binder local que devuelve la instancia del servicio
    inner class LocalBinder : Binder() {
        /**
         * Callers that bind get this instance and can read its public fields and call its methods
         * directly.
         */
        fun getService(): servicio = this@servicio
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        // Sent as the X-App-Tkn header and hashed into X-App-Chequeo, so it must be set before any
        // registration request.
        tkn = encriptar().aid_encriptado(this)

        subiendo = false
        bajando = false
        Log.d("RESPUESTA SERVICIO","ONCREATE ("+ciclos+")")

        super.onCreate()
        // Sent as the X-App-Version header.
        APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).longVersionCode.toString()

        // Makes the service start itself even when it was only bound, so onStartCommand runs and
        // the loop begins.
        startService(Intent(this, servicio::class.java))

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("RESPUESTA SERVICIO","ONSTARTCOMMAND")
        performLongTask()
        // START_STICKY lets the system recreate the service after a kill, so onStartCommand can
        // run again. The check below keeps that from starting a second loop.
        return START_STICKY
    }

    private fun performLongTask() {
        Log.d("RESPUESTA SERVICIO","DENTRO DE LONGTASK ("+ciclos+")")
        // ciclos is 0 only before the first cycle, and ciclando is set here, before the thread starts,
        // so any later start is rejected, even one that comes before the first cycle, and a single
        // loop thread runs.
        if (ciclos==0 && !ciclando) {
            ciclando = true
            Thread {
                try {

                    // One cycle every tiempociclo ms (5000 by default). Any exception other than
                    // SocketException or IOException, including an interrupt during sleep, ends
                    // the loop. Because ciclando stays set, it is not started again in this
                    // process.
                    while (true) {
                        ciclos += 1
                        Log.d("RESPUESTA SERVICIO", "CICLO ($ciclos) $dire")

                        // Cleared at the start of each cycle; the UDPMENSA broadcast at the end of
                        // the cycle carries whatever value it has then.
                        hay_comando_udp = false

                        try {
                            Log.d("RESPUESTA SERVICIO", "* * TIEMPO CICLO - (" + tiempociclo + ") - * *")

                            // With a default tiempociclo of 5000, a request still in flight keeps
                            // this false, so that cycle skips the check.
                            if (!validando_token) {
                                valida_fcm_token()
                            }

                            Thread.sleep(tiempociclo)

                        } catch (e: SocketException) {
                            Log.d("RESPUESTA SERVICIO", "SOCKET ERROR (" + e.message + ")")
                        } catch (e: IOException) {
                            Log.d("RESPUESTA SERVICIO", "CICLO INICIAL SOCKET IO ERROR (" + e.message + ")")
                        }
                        // Placed after the try, so the broadcast still goes out after a caught
                        // SocketException or IOException.
                        notifica_app("UDP","","","",false)
                        // Cleared after each cycle; it is logged at the start of the next one.
                        dire = ""


                    }
                } catch (e: Exception) {}

            }.start()
        } else {
            Log.d("RESPUESTA SERVICIO","RECHAZANDO ($ciclos)")
        }

    }

    override fun onDestroy() {
        Log.d("RESPUESTA SERVICIO","ONDESTROY")
        super.onDestroy()
    }

    /**
     * Builds a local broadcast for laaccion. With notificar true, it also stores a notification
     * whose text is lavalor.
     */
    fun notifica_app( laaccion:String, lavalor:String, latabla:String, nuevoid:String, notificar:Boolean) {

        lateinit var ourIntent : Intent
        if (laaccion=="UDP") {
            ourIntent = Intent("com.solnolor.doyob.UDPMENSA")
            // UDP carries only hay_comando_udp. The other arguments are not used.
            ourIntent.putExtra("MENSA", hay_comando_udp)
        }

        // BAJ, ACT, ARC, ARQ and BAL all build the same ACTUALIZA intent; only the ACCION extra
        // tells them apart.
        if (laaccion=="BAJ") {
            ourIntent = Intent("com.solnolor.doyob.ACTUALIZA")
            ourIntent.putExtra("ACCION", laaccion)
            ourIntent.putExtra("MODULO", lavalor)
            ourIntent.putExtra("TABLA", latabla)
            ourIntent.putExtra("ID", nuevoid)
        }
        if (laaccion=="ACT") {
            ourIntent = Intent("com.solnolor.doyob.ACTUALIZA")
            ourIntent.putExtra("ACCION", laaccion)
            ourIntent.putExtra("MODULO", lavalor)
            ourIntent.putExtra("TABLA", latabla)
            ourIntent.putExtra("ID", nuevoid)
        }
        if (laaccion=="ARC") {
            ourIntent = Intent("com.solnolor.doyob.ACTUALIZA")
            ourIntent.putExtra("ACCION", laaccion)
            ourIntent.putExtra("MODULO", lavalor)
            ourIntent.putExtra("TABLA", latabla)
            ourIntent.putExtra("ID", nuevoid)
        }
        if (laaccion=="ARQ") {
            ourIntent = Intent("com.solnolor.doyob.ACTUALIZA")
            ourIntent.putExtra("ACCION", laaccion)
            ourIntent.putExtra("MODULO", lavalor)
            ourIntent.putExtra("TABLA", latabla)
            ourIntent.putExtra("ID", nuevoid)
        }
        if (laaccion=="BAL") {
            ourIntent = Intent("com.solnolor.doyob.ACTUALIZA")
            ourIntent.putExtra("ACCION", laaccion)
            ourIntent.putExtra("MODULO", lavalor)
            ourIntent.putExtra("TABLA", latabla)
            ourIntent.putExtra("ID", nuevoid)
        }
        // laaccion must be one of the six values above; otherwise ourIntent is never assigned and
        // this line throws.
        LocalBroadcastManager.getInstance(this).sendBroadcast(ourIntent)

        if (notificar==true) {

            Log.d("RESPUESTA SERVICIO","LAACCION: " + laaccion + " VALOR: " + lavalor)
            try{
                // Seconds since the epoch, not milliseconds, so the value fits in an Int; it is
                // passed as the creation value of the new notification.
                val intcreacion = (System.currentTimeMillis() / 1000).toInt()

                val base = cosas()
                val idNoti= base.agreganotificacion(applicationContext,intcreacion,lavalor,"Nueva Notificación","inicio.html")
                Log.d("RESPUESTA SERVICIO", "NUEVANOTI: "+ idNoti)
            } catch(e:Exception) {

                // Failures while storing the notification are only logged; the broadcast has
                // already been sent.
                Log.d("RESPUESTA SERVICIO * ERROR *", e.message.toString() )

            }
        }
    }

    /**
     * Forwards data unchanged to DataRepository.updateData.
     */
    fun publishDataToViewModel(data: String) {
        // Publica los datos al repos
        DataRepository.updateData(data) // Usa el objeto DataRepository
    }

    /**
     * Does nothing while a token is saved. Otherwise it asks Firebase for the token asynchronously
     * and returns at once; the request runs later in its own thread.
     */
    fun valida_fcm_token() {
        val shPref = getSharedPreferences("doyob_prefs", MODE_PRIVATE)
        val savedToken = shPref.getString("fcm_token", "")

        // Registra en el servidor el token FCM actual mientras no haya uno guardado
        if (savedToken=="") {
            // The completion listener runs on the main thread, so the network request is moved to
            // the thread started below.
            FirebaseMessaging.getInstance().token.addOnCompleteListener( OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FIREBASE", "Fallo al obtener el token", task.exception)
                    return@OnCompleteListener
                }
                // Set only after a successful fetch; a failed fetch leaves it false, so the next
                // cycle tries again.
                validando_token = true
                val laseccion:String="fcmtkn"

                val token_actual = task.result
                Log.d("SERVICIO FCM", "ENVIANDO TOKEN")

                // - - - - - - - - - - CHEQUEO - - - - - - - - - -
                val encriptador = encriptar()
                // Joins tkn and the FCM token between two fixed markers and hashes the result with
                // SHA-256; the X-App-Chequeo header carries this hash.
                val str:String="CHECK_SALT_A|"+tkn+"|"+token_actual+"|CHECK_SALT_B"
                val chequeo = encriptador.sha256(str)
                // - - - - - - - - - - FINAL CHEQUEO - - - - - - - - - -

                var laURL:String="https://"+serverTCP+"/doyob/ajax_"+laseccion+".php"
                // Body in form style, "fcmtkn=" followed by the raw token.
                var informacion:String=laseccion+"="+token_actual
                var metodo:String="POST"
                var mensa:String=""
                var err:Int=0

                val hilo = Thread(Runnable {

                    try {

                        // metodo is always "POST" here, so the URL is laURL and informacion goes
                        // in the body.
                        val url = if (metodo=="POST") {
                            URL(laURL)
                        } else {
                            URL("$laURL$informacion")
                        }
                        val conn = url.openConnection() as HttpURLConnection

                        conn.setRequestProperty("Authorization","Bearer $AutBearer")

                        // Header app
                        conn.setRequestProperty("X-App-Tkn",tkn)
                        conn.setRequestProperty("X-App-Version",APP_VERSION)
                        conn.setRequestProperty("X-App-Chequeo", chequeo)


                        conn.requestMethod = metodo
                        // Values are in milliseconds: 3 s to connect and 6 s to read.
                        conn.connectTimeout = 3000
                        conn.readTimeout = 6000

                        if (metodo == "POST") {
                            val os = conn.outputStream
                            val writer = OutputStreamWriter(os)
                            writer.write(informacion)
                            writer.flush()
                        }

                        // Reading responseCode completes the request; for an error status,
                        // inputStream below throws IOException, which the catch counts in err.
                        val statusCode = conn.responseCode.toString()

                        Log.i("* * *",statusCode)

                        val iss = conn.inputStream
                        val reader = BufferedReader(InputStreamReader(iss))
                        reader.use { reader ->
                            val response = StringBuffer()

                            var line = reader.readLine()
                            while (line != null) {
                                response.append(line)
                                line = reader.readLine()
                            }
                            reader.close()

                            Log.i("RESPUESTA SERVICIO * * *", "FCM RESPUESTA: $response")
                            // The lines are joined without separators and must equal "BIEN"
                            // exactly. Only then is the token saved, which stops later cycles from
                            // registering again; any other reply leaves nothing saved, so the next
                            // cycle repeats the registration.
                            if (response.contentEquals("BIEN")) {

                                Log.d("RESPUESTA SERVICIO","------------------------------------------------")
                                Log.d("RESPUESTA SERVICIO", "TOKEN ACTUAL REGISTRADO")
                                Log.d("RESPUESTA SERVICIO","------------------------------------------------")

                                val sh = getSharedPreferences("doyob_prefs", MODE_PRIVATE)
                                val editor = sh.edit()
                                editor.putString("fcm_token", token_actual)
                                editor.apply()
                            }

                        }
                    }catch (e: Exception) {
                        // Every exception, from the URL, the connection or the read, ends up here;
                        // err only chooses whether to log it.
                        mensa = e.message.toString()
                        ++err
                    }
                    if (err>0) {
                        Log.i("RESPUESTA SERVICIO * * *", "FCM ERROR  "+mensa)
                    }
                    // Cleared on success and on failure, so the next cycle can run the check
                    // again.
                    validando_token = false
                })

                // Se inicia el Thread
                hilo.start()

            })
        }
    }
}
