/*
 * Exercises the media commands end to end without real hardware. A Robolectric camera with id 0
 * and two JPEG sizes is registered, and each test opens a gadget by command. It then calls the
 * fragment method that would receive the device output (guardaFoto, procesaFoto, muestraVideo),
 * writes the recorder's output file itself, or answers the gallery request. Control then passes to
 * a viewer fragment, whose accept button saves the file in its store and answers the module;
 * acepta checks that answer in each capture flow that ends in a viewer.
 */
package com.solnolor.doyob

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Looper
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.solnolor.doyob.ui.main.Puente
import com.solnolor.doyob.utils.AutoFitSurfaceView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

// FOTO, FOTOB64, VIDEO, AUDIO, MEDIA y CAMLIST pedidos por una página del módulo "prueba". Cámara y
// micrófono no existen aquí: cada gadget abre y pide su cámara, y desde lo que el dispositivo daría
// (el JPEG, el MP4 o el audio grabado, la Uri de la galería) el visor guarda y contesta.
@RunWith(RobolectricTestRunner::class)
class MediosTest : Puente() {

    /**
     * Whatever fragment sits in the gadget container now; null when it is empty.
     */
    private fun gadget(): Fragment? = act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget)
    /**
     * Polls up to 300 times, calling idle() and sleeping 10 ms between checks, so it waits roughly
     * 3 s plus idle time before failing with the name of what it awaited.
     */
    private fun espera(que: String, cond: () -> Boolean) {
        for (i in 0 until 300) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("no llegó: $que")
    }
    /**
     * Capture commands must not answer at once (pide returns null); the module's answer comes
     * later from the gadget, which is returned for the test to drive.
     */
    private fun pregunta(json: String): Fragment? { assertEquals(null, pide(json)); return gadget() }
    /**
     * A real 40x30 PNG is enough for the viewer to decode and for the save to write non-empty
     * bytes.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    // El visor acepta con un comentario; la respuesta lleva estado, archivo y comentario
    private fun acepta(boton: Int, comentario: Int, archivo: String) {
        val v = gadget()!!.requireView()
        v.findViewById<EditText>(comentario).setText("hola")
        v.findViewById<View>(boton).performClick()
        val r = respuesta() as JSONObject
        // The whole answer is the failure message, so a non-zero estado shows its error.
        assertEquals(r.toString(), 0, r.getInt("estado"))
        assertEquals(archivo, r.getString("archivo"))
        // comentario arrives base64-encoded; b64 turns it back into hola.
        assertEquals("hola", b64(r.getString("comentario")))
        assertEquals(1, r.getJSONObject("fnrvars").getInt("k"))
        // Accepting closes the gadget, so engatget is false again.
        assertFalse(vm.engatget)
    }

    @Before
    fun dispositivo() {
        // Granted up front, so the camera and audio gadgets run as if the user had already allowed
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Every prepared media file reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // Camera 0 advertises JPEG outputs of 1920x1080 and 640x480; CAMLIST is expected to list
        // exactly these.
        val car = ShadowCameraCharacteristics.newCameraCharacteristics()
        val blob = 0x21  // el formato interno de los JPEG (HAL_PIXEL_FORMAT_BLOB)
        Shadow.extract<ShadowCameraCharacteristics>(car).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(blob, Size(1920, 1080))
                .addOutputSize(blob, Size(640, 480)).build())
        // Only id 0 exists, so camera 7 in the error test is unknown.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", car)
    }

    @Test
    fun fotoAbreLaCamaraYfotodeCamaraGuardaConComentario() {
        // The fotos store is created before the command names it.
        File(carpeta, "fotos").mkdirs()
        val cf = pregunta(cmd("FOTO", "almacen" to "fotos", "nombre" to "f1.png", "detcan" to true, "camara" to 0))
        assertTrue(cf is CameraFragment)
        assertTrue(vm.engatget)
        // Con la superficie lista abre la cámara 0 y su sesión sin error; el disparo va a la cámara
        val visor = cf!!.requireView().findViewById<AutoFitSurfaceView>(R.id.view_finder)
        // Firing surfaceCreated on every registered callback is the moment the fragment opens
        // camera 0 and its session.
        shadowOf(visor).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(visor.holder) }
        // No answer within 300 means no error was reported while opening.
        assertEquals(null, respuesta(300))
        cf.requireView().findViewById<View>(R.id.capture_button).performClick()
        (cf as CameraFragment).guardaFoto(png())  // el JPEG que la cámara entrega
        idle()
        val iv = gadget()!!.requireView().findViewById<ImageView>(R.id.imageView)
        // The image may not be set after a single idle(), so the test polls for a drawable.
        espera("la foto en el visor") { iv.drawable != null }
        acepta(R.id.fotodecamara_btn_aceptar, R.id.comentario_foto, "f1.png")
        // The saved file is non-empty, so the PNG bytes reached the store.
        assertTrue(File(carpeta, "fotos/f1.png").length() > 0)
        // After accepting, the container holds act.fr3 again.
        assertTrue(gadget() === act.fr3)
    }

    @Test
    fun fotoB64GiraMarcaYguarda() {
        // Camera 0 at 640x480, turned 90 degrees, watermarked AGUA and also saved as b64/b.jpg.
        val fb = pregunta(cmd("FOTOB64", "camara" to 0, "ancho" to 640, "alto" to 480, "grados" to 90,
            "marcaagua" to true, "textoagua" to "AGUA", "salvar" to true, "almacen" to "b64", "nombre" to "b.jpg"))
        (fb as camaraB64).procesaFoto(png())
        // procesaFoto leads straight to the answer, with no viewer step.
        val r = respuesta() as JSONObject
        assertEquals(0, r.getInt("estado"))
        // resultado carries the encoded picture; bytes is the size of the saved file, written as a
        // string.
        assertTrue(r.getString("resultado").isNotEmpty())
        assertEquals(File(carpeta, "b64/b.jpg").length().toString(), r.getString("bytes"))
        idle()
        assertTrue(gadget() === act.fr3)
    }

    @Test
    fun videoGrabadoPasaAvideodeCamaraYseGuarda() {
        // config packs size and frame rate as 640x480@30.
        val vf = pregunta(cmd("VIDEO", "almacen" to "videos", "nombre" to "v1.mp4", "detcan" to true,
            "camara" to 0, "config" to "640x480@30"))
        // The recorder's output, written by hand with the text mp4.
        val grabado = File(app.filesDir, "VID_prueba.mp4").apply { writeText("mp4") }
        (vf as VideoFragment).muestraVideo(grabado)
        idle()
        val vv = (gadget() as VideodeCamara).requireView().findViewById<View>(R.id.videoView)
        // The viewer plays the recording from its own path before anything is saved.
        assertEquals(grabado.path, shadowOf(vv as android.widget.VideoView).videoURIString)
        acepta(R.id.aceptavideo, R.id.comentario_video, "v1.mp4")
        assertEquals("mp4", File(carpeta, "videos/v1.mp4").readText())
        // Saving moves the recording: the store holds its bytes and the temporary file is gone.
        assertFalse(grabado.exists())
    }

    @Test
    fun audioGrabadoTresSegundosPasaAaudiodeCamaraYseGuardaEnSuAlmacen() {
        val af = pregunta(cmd("AUDIO", "almacen" to "audios", "nombre" to "a1.mp3")) as AudioFragment
        val boton = af.requireView().findViewById<View>(R.id.capture_button)
        // Pressing the capture button starts recording; output stays empty until the recorder has
        // a file path.
        boton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        espera("la grabación") { af.output != "" }
        File(af.output).writeText("aac")  // lo que el micrófono grabó
        act.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)  // la ventana se ve: el cronómetro corre
        // Four seconds of main-looper time take the clock past the three seconds the test name
        // calls for, before the button is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Releasing the button stops recording and hands the file to AudiodeCamara.
        boton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        espera("el reproductor") { gadget() is AudiodeCamara }
        acepta(R.id.aceptavideo, R.id.comentario_audio, "a1.mp3")
        // The answer names a1.mp3 and the store holds exactly what was written to output.
        assertEquals("aac", File(carpeta, "audios/a1.mp3").readText())
    }

    @Test
    fun audioDejadoGrabandoSueltaElMicrofono() {
        val af = pregunta(cmd("AUDIO", "almacen" to "audios", "nombre" to "a2.mp3")) as AudioFragment
        af.requireView().findViewById<View>(R.id.capture_button)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        espera("la grabación") { af.output != "" }
        // recorder is private, so reflection grabs the MediaRecorder before BACK.
        val grabadora = AudioFragment::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(af)
        act.onBackPressedDispatcher.onBackPressed()
        idle()
        // Leaving by BACK while recording leaves the recorder in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(grabadora as MediaRecorder).state)
    }

    @Test
    fun mediaLlevaAudioYvideoDeLaGaleriaAsuVisor() {
        // These mappings let the extensions mp3 and mp4 resolve to audio/mpeg and video/mp4, which
        // picks the viewer.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // The same MEDIA flow runs twice: an mp3 must land in AudiodeCamara and an mp4 in
        // VideodeCamara.
        for ((origen, visor, comentario) in listOf(
                Triple("sonido.mp3", AudiodeCamara::class.java, R.id.comentario_audio),
                Triple("clip.mp4", VideodeCamara::class.java, R.id.comentario_video))) {
            val fuente = archivo("galeria/$origen", "datos de $origen")
            assertTrue(pregunta(cmd("MEDIA", "almacen" to "med", "nombre" to "n", "detcan" to true,
                "filtro" to "*/*", "copiadirecto" to false)) is galeria)
            // galeria starts a GET_CONTENT request for a result; the test answers it as the picker
            // would.
            val pedido = shadowOf(act).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
            // A FileProvider content Uri under the app's authority is what comes back as the
            // picked item.
            val uri = FileProvider.getUriForFile(app, "com.solnolor.doyob.fileprovider", fuente)
            shadowOf(act).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
            idle()
            assertEquals(visor, gadget()!!.javaClass)
            // The saved name keeps the requested n and adds the source's extension: sonido.mp3
            // gives n.mp3, and clip.mp4 gives n.mp4.
            val nombre = "n." + origen.substringAfter('.')
            acepta(R.id.aceptavideo, comentario, nombre)
            assertEquals("datos de $origen", File(carpeta, "med/$nombre").readText())
            // Unlike a recording, the picked source stays in place.
            assertTrue(fuente.exists())
        }
    }

    @Test
    fun camlistDaLasResolucionesDeLaCamara() {
        // camara is sent as a string here; resoluciones holds one object per size.
        val r = obj(cmd("CAMLIST", "camara" to "0")).getJSONArray("resoluciones")
        // Each entry becomes width x height plus proportion, e.g. 1920x1080 reduces to 16:9 and
        // 640x480 to 4:3; compared as a set, so order does not matter.
        val todas = (0 until r.length()).map { r.getJSONObject(it).let { o -> "${o["ancho"]}x${o["alto"]} ${o["proporcion"]}" } }
        assertEquals(setOf("1920x1080 16:9", "640x480 4:3"), todas.toSet())
    }

    @Test
    fun errores_camaraInexistenteYnombreFueraDeInternas() {
        // Una cámara que no existe: el gadget lo dice al abrir la vista previa y se cierra
        val cf = pregunta(cmd("FOTO", "almacen" to "", "nombre" to "x.png", "detcan" to false, "camara" to 7))
        val visor = cf!!.requireView().findViewById<AutoFitSurfaceView>(R.id.view_finder)
        shadowOf(visor).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(visor.holder) }
        val r = respuesta() as JSONObject
        // estado 1 marks failure, and the decoded error names the camera id in quotes.
        assertEquals(1, r.getInt("estado"))
        assertTrue(b64(r.getString("error")), b64(r.getString("error")).contains("'7'"))
        // The failing gadget closes itself, back to act.fr3.
        assertTrue(gadget() === act.fr3)
        // Un nombre que sale de internas/ no se escribe
        val cf2 = pregunta(cmd("FOTO", "almacen" to "fotos", "nombre" to "../../../fuera.png", "detcan" to false, "camara" to 0))
        (cf2 as CameraFragment).guardaFoto(png())
        idle()
        val iv = gadget()!!.requireView().findViewById<ImageView>(R.id.imageView)
        espera("la foto en el visor") { iv.drawable != null }
        // The check happens at accept time, after the photo was taken and shown.
        gadget()!!.requireView().findViewById<View>(R.id.fotodecamara_btn_aceptar).performClick()
        val r2 = respuesta() as JSONObject
        assertEquals(1, r2.getInt("estado"))
        assertTrue(b64(r2.getString("error")).startsWith("Ruta fuera del almacen"))
        // No fuera.png appears under raiz.
        assertFalse(File(raiz, "fuera.png").exists())
    }
}
