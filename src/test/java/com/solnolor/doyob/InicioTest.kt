/*
 * Starts inicio in Robolectric and checks what it does on its own: first-run folders and page, the
 * two tabs and their panels, the options menu items, deep links, the compass, screen capture, and
 * how the WebView handles links and long presses. Most tests call arranca, which builds the
 * activity through resume and drains the main looper. They then pick menu items by clicking the
 * menu button and the matching item of the latest popup. The controller is kept so tests can
 * deliver new intents and move the activity through pause, resume and destroy.
 */
package com.solnolor.doyob

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewAssetLoader
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The start screen (inicio) from its launcher intent, its tabs, menu, links and sensors.
 * Run the app in Robolectric with: mvn test -Dtest=InicioTest#arrancaDesdeElLanzador
 */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Absolute path of the app's external files folder, where internas, externas and solnolor are
     * created.
     */
    private val raiz get() = app.getExternalFilesDir(null)!!.absolutePath
    private lateinit var ctl: ActivityController<inicio>
    private val act get() = ctl.get()
    /**
     * What a tab loads when it is told to reload its page.
     */
    private val recarga = "javascript: location.reload(); "

    @Before
    fun antes() = preparaDispositivo(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Defaults to the intent the launcher sends; setup runs create, start and resume.
     */
    private fun arranca(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, inicio::class.java)): inicio {
        ctl = Robolectric.buildActivity(inicio::class.java, i).setup()
        idle()
        return act
    }

    /**
     * Opens the options menu and picks an item as a tap would, then runs what the item posts.
     */
    private fun menu(id: Int) {
        act.findViewById<View>(R.id.btn_menu_opciones).performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(id))
        idle()
    }

    /**
     * The last URL loaded into a WebView, which is how these tests see what a page was sent.
     */
    private fun web(w: WebView) = shadowOf(w).lastLoadedUrl
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The manifest makes inicio a launcher activity, and the first start creates the three folders
     * and copies index2.html into externas. Both tabs load that page with the first one shown. A
     * service starts, and exactly one job tagged with the sincro class name is queued.
     */
    @Test
    fun arrancaDesdeElLanzador() {
        // Arranque: el manifiesto lleva a inicio como lanzador; primera vez con la carpeta limpia
        val lanzadores = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertTrue(lanzadores.any { it.activityInfo.name == inicio::class.java.name })
        assertFalse(File(raiz, "externas").exists())
        arranca()

        for (d in listOf("internas", "externas", "solnolor")) assertTrue(d, File(raiz, d).isDirectory)
        assertTrue(File(raiz, "externas/index2.html").isFile)
        assertEquals(app.getString(R.string.app_name), act.findViewById<TextView>(R.id.title).text.toString())
        val tabs = act.findViewById<TabLayout>(R.id.barratab)
        assertEquals(2, tabs.tabCount)
        assertEquals(app.getString(R.string.tab_text_2), tabs.getTabAt(0)!!.text)
        assertEquals("$raiz/externas/index2.html", web(act.fr0.wve))
        assertEquals("$raiz/externas/index2.html", web(act.fr1.wve))
        assertFalse(act.fr0.isHidden)
        assertTrue(act.fr1.isHidden)
        assertEquals(servicio::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val trabajos = WorkManager.getInstance(app).getWorkInfosByTag(sincro::class.java.name).get()
        assertEquals(WorkInfo.State.ENQUEUED, trabajos.single().state)
    }

    /**
     * A tab click changes the shown panel only while engatget is false; with it true, tab 0 stays
     * hidden.
     */
    @Test
    fun pestanasCambianDePagina() {
        // Pestanas
        arranca()
        val tabs = act.findViewById<TabLayout>(R.id.barratab)
        tabs.getTabAt(1)!!.view.performClick(); idle()
        assertEquals(1, act.viewModel.pestana)
        assertTrue(act.fr0.isHidden); assertFalse(act.fr1.isHidden)
        act.viewModel.engatget = true // un gadget abierto: las pestanas no cambian
        tabs.getTabAt(0)!!.view.performClick(); idle()
        assertTrue(act.fr0.isHidden)
        act.viewModel.engatget = false
        tabs.getTabAt(0)!!.view.performClick(); idle()
        assertFalse(act.fr0.isHidden); assertTrue(act.fr1.isHidden)
    }

    /**
     * Actualizar reloads only the active panel, the one chosen by the panel menu items.
     */
    @Test
    fun actualizarYPaneles() {
        // Actualizar y paneles: cada pestana recarga su propia pagina
        arranca()
        menu(R.id.menu_opcion_panelsecundario)
        assertFalse(act.fr1.isHidden); assertEquals(1, act.viewModel.pestanaActiva)
        menu(R.id.menu_opcion_actualizar)
        assertEquals(recarga, web(act.fr1.wve))
        menu(R.id.menu_opcion_panelprincipal)
        assertFalse(act.fr0.isHidden); assertEquals(0, act.viewModel.pestanaActiva)
        menu(R.id.menu_opcion_actualizar)
        assertEquals(recarga, web(act.fr0.wve))
    }

    /**
     * The editor opens with an empty MODULO; the SQLite manager opens with
     * FLAG_ACTIVITY_MULTIPLE_TASK set.
     */
    @Test
    fun editorYGestorDeBases() {
        // Editor y gestor SQLite
        arranca()
        menu(R.id.menu_opcion_editor)
        val ed = shadowOf(app).nextStartedActivity
        assertEquals(editor::class.java.name, ed.component!!.className)
        assertEquals("", ed.getStringExtra("MODULO"))
        menu(R.id.menu_opcion_sqlite)
        val db = shadowOf(app).nextStartedActivity
        assertEquals(DatabaseManagerActivity::class.java.name, db.component!!.className)
        assertTrue(db.flags and Intent.FLAG_ACTIVITY_MULTIPLE_TASK != 0)
    }

    /**
     * The policy and terms dialogs show the asset file's text unchanged; the version dialog names
     * the build's VERSION_CODE.
     */
    @Test
    fun dialogosDeTextos() {
        // Politicas, terminos, version y contacto
        arranca()
        for ((id, archivo) in listOf(R.id.menu_opcion_app_politicas to "politicas.txt",
                R.id.menu_opcion_terminos_condiciones to "terminos.txt")) {
            menu(id)
            val texto = dialogo().findViewById<TextView>(R.id.texto_legal).text.toString()
            assertEquals(app.assets.open(archivo).bufferedReader().readText(), texto)
        }
        menu(R.id.menu_opcion_app_version)
        assertEquals("doyob - Compilación No. ${BuildConfig.VERSION_CODE}", shadowOf(dialogo()).message.toString())
        menu(R.id.menu_opcion_app_contacto)
        assertEquals("soporte@app.example", shadowOf(dialogo()).message.toString())
    }

    /**
     * Of the four folders created, the list shows two, with ventas at position 1; measuring and
     * laying out the RecyclerView binds its rows. Deleting goes through an androidx confirmation
     * dialog, then the folder is gone, the list shrinks and both tabs reload.
     */
    @Test
    fun mantenimientoListaYBorraModulos() {
        // Mantenimiento: tmp y la carpeta de ceros no se listan
        arranca()
        for (d in listOf("ventas", "agenda", "tmp", "0".repeat(64))) File(raiz, "internas/$d").mkdirs()
        File(raiz, "internas/ventas/inicio.html").writeText("<p>v</p>")
        menu(R.id.menu_opcion_mantenimiento)
        val rv = dialogo().findViewById<RecyclerView>(R.id.recycler_directorios)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 800)
        assertEquals(2, rv.adapter!!.itemCount)
        val celda = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("ventas", celda.findViewById<TextView>(R.id.tv_nombre_directorio).text.toString())
        celda.findViewById<View>(R.id.btn_borrar_directorio).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(raiz, "internas/ventas").exists())
        assertTrue(File(raiz, "internas/agenda").exists())
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals(recarga, web(act.fr0.wve))
        assertEquals(recarga, web(act.fr1.wve))
    }

    /**
     * A cancelled picker only shows a toast. A zip picked by Uri is unpacked into
     * internas/modulo_importado, and tab 0 reloads.
     */
    @Test
    fun importarModulos() {
        // Importar zip (crear y modificar, en GestorModulosTest)
        arranca()
        menu(R.id.menu_opcion_importar)
        val pide = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pide.intent.action)
        assertEquals("application/zip", pide.intent.type)
        shadowOf(act).receiveResult(pide.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Importación cancelada", ShadowToast.getTextOfLatestToast())

        val zip = File(app.cacheDir, "nuevo.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("index.html")); z.write("<p>n</p>".toByteArray())
        }
        menu(R.id.menu_opcion_importar)
        val pide2 = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pide2.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        idle()
        assertTrue(File(raiz, "internas/modulo_importado/index.html").isFile)
        assertEquals(recarga, web(act.fr0.wve))
    }

    /**
     * Entering programmer mode outside a module shows an error and keeps the icon hidden. Once tab
     * 0 shows a page under internas the icon appears, and leaving the mode hides it.
     */
    @Test
    fun modoProgramador() {
        // Modo programador: solo dentro de un modulo (lo que abre el icono, en GestorModulosTest)
        arranca()
        val icono = act.findViewById<ImageView>(R.id.icono_programador)
        menu(R.id.menu_opcion_prog_entrar)
        assertEquals(View.GONE, icono.visibility)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"))
        act.fr0.wve.loadUrl("file://$raiz/internas/ventas/paginas/inicio.html")
        menu(R.id.menu_opcion_prog_entrar)
        assertEquals(View.VISIBLE, icono.visibility)
        menu(R.id.menu_opcion_prog_salir)
        assertEquals(View.GONE, icono.visibility)
    }

    /**
     * Clearing first drops the services recorded at launch, so the next started service is the
     * capture one. Starting asks consent through an activity for result; stopping stops the
     * service and hides the capture icon.
     */
    @Test
    fun capturaDePantallaPideConsentimientoYSeDetiene() {
        // Captura de pantalla hasta la respuesta del dispositivo (consentimiento de MediaProjection)
        arranca()
        shadowOf(app).clearStartedServices()
        menu(R.id.menu_opcion_prog_activa_servicio)
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(act).nextStartedActivityForResult != null)
        menu(R.id.menu_opcion_prog_detener_servicio)
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(View.GONE, act.findViewById<View>(R.id.icono_captura).visibility)
    }

    /**
     * The bell is blue while notifications are allowed and opens the app's notification settings.
     * After they are turned off, pause and resume switch it to gray.
     */
    @Test
    fun campanaAbreAjustesDeNotificaciones() {
        // La campana ( el toque de una notificacion esta en NotificacionesTest)
        arranca()
        val campana = act.findViewById<ImageView>(R.id.boton_de_titulo)
        assertEquals(R.drawable.campana_azul, shadowOf(campana.drawable).createdFromResId)
        campana.performClick()
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", ajustes.action)
        assertEquals(app.packageName, ajustes.getStringExtra("android.provider.extra.APP_PACKAGE"))
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        ctl.pause().resume()
        assertEquals(R.drawable.campana_gris, shadowOf(campana.drawable).createdFromResId)
    }

    /**
     * The link resolves to inicio and reaches the running activity through newIntent, which stores
     * its token.
     */
    @Test
    fun enlaceDeRegistroGuardaElToken() {
        // Enlace de registro: llega a la pantalla abierta (singleTop)
        arranca()
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse("doyob://registro?token=tk-123"))
        assertEquals(inicio::class.java.name, app.packageManager.resolveActivity(enlace, 0)!!.activityInfo.name)
        ctl.newIntent(enlace)
        assertEquals("tk-123", act.viewModel.obtenerTokenActual())
    }

    /**
     * When the link starts the activity, a TKN-REG LEER command replies with the token.
     */
    @Test
    fun enlaceDeRegistroQueArrancaLaApp() {
        // Enlace de registro: es lo que arranca inicio; la pagina lee el token con TKN-REG
        arranca(Intent(Intent.ACTION_VIEW, Uri.parse("doyob://registro?token=tk-456")).setClass(app, inicio::class.java))
        act.viewModel.objetoparajs[0].Solnolor("""{"com":"TKN-REG","accion":"LEER","fnr":"fn","fnrvars":{}}"""); idle()
        assertTrue(web(act.fr0.wve).contains("tk-456"))
    }

    /**
     * The sensor is added before the activity starts so that hayBrujula is true. The values are x,
     * y, z and w of the rotation: 0.7071 is both the sine and cosine of 45 degrees, so they
     * describe a 90 degree turn about z, expected as 270 within one degree.
     */
    @Test
    fun brujulaDaElAngulo() {
        // Brujula: con el sensor de rotacion, un giro de 90 grados sobre z da 270
        val sm = app.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)
        arranca()
        assertTrue(act.viewModel.hayBrujula.value)
        val s = Math.sqrt(0.5).toFloat()
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, s, s)).build())
        assertEquals(270f, act.viewModel.rotationAngle.value, 1f)
    }

    /**
     * The camera grant lets Instalar open the QR reader, and back leaves canal in the gadget
     * container. After RECARGAR_MODULOS both tabs reload, and an ECO sent through object 1 still
     * reaches tab 1's WebView.
     */
    @Test
    fun trasUnGadgetLaPestanaSecundariaConservaSuPuente() {
        // RECARGAR_MODULOS tras un gadget: el tercer fragmento (canal) vuelve a crear su vista y no toma el objeto 1
        arranca()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        menu(R.id.menu_opcion_instalar)
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) is canal)
        menu(R.id.menu_opcion_panelsecundario)
        menu(R.id.menu_opcion_actualizar)
        assertEquals(recarga, web(act.fr1.wve))
        ctl.newIntent(Intent(app, inicio::class.java).putExtra("RECARGAR_MODULOS", true))
        assertEquals(recarga, web(act.fr0.wve))
        assertEquals(recarga, web(act.fr1.wve))
        act.viewModel.objetoparajs[1].Solnolor("""{"com":"ECO","txt":"hola","fnr":"fn"}"""); idle()
        assertTrue(web(act.fr1.wve).contains("hola"))
    }

    /**
     * The consent result carries a Binder whose local interface is a proxy of IMediaProjection
     * whose stop sets detenida. Destroying the activity must call stop and stop the capture
     * service.
     */
    @Test
    fun capturaActivaSeLiberaAlCerrarLaPantalla() {
        // Captura con la proyeccion que da el sistema al consentir: cerrar inicio la detiene
        var detenida = false
        val proyeccion = ReflectionHelpers.createDelegatingProxy(IMediaProjection::class.java, object { fun stop() { detenida = true } })
        val token = object : Binder() { override fun queryLocalInterface(d: String): IInterface = proyeccion }
        arranca()
        menu(R.id.menu_opcion_prog_activa_servicio)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) }))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.icono_captura).visibility)
        ctl.pause().stop().destroy()
        assertTrue(detenida)
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * The asset loader serves files under solnolor and returns null for a path that escapes with
     * an encoded ../. An https link goes to another activity and is not loaded in the tab, while a
     * file under externas loads in place.
     */
    @Test
    fun laPestanaSirveSoloSolnolorYAbreFueraLasPaginasRemotas() {
        arranca()
        File(raiz, "solnolor/a.js").apply { parentFile!!.mkdirs(); writeText("x") }
        File(raiz, "externas/b.txt").apply { parentFile!!.mkdirs(); writeText("y") }
        val base = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/solnolor-doyob/"
        assertNotNull(assetLoader.shouldInterceptRequest(Uri.parse(base + "a.js")))
        assertNull(assetLoader.shouldInterceptRequest(Uri.parse(base + "..%2Fexternas%2Fb.txt")))
        val wv = act.fr0.wve
        val cliente = shadowOf(wv).webViewClient
        cliente.shouldOverrideUrlLoading(wv, "https://ejemplo.test/a")
        assertEquals(Uri.parse("https://ejemplo.test/a"), shadowOf(app).nextStartedActivity.data)
        assertFalse(web(wv) == "https://ejemplo.test/a")
        cliente.shouldOverrideUrlLoading(wv, "file://$raiz/externas/c.html")
        assertEquals("file://$raiz/externas/c.html", web(wv))
    }

    /**
     * Long-pressing an editable field opens a dialog; item 1 asks the page for the field's text,
     * which comes back as a JSON string literal. The clipboard must hold it unescaped, with a real
     * newline and plain quotes.
     */
    @Test
    fun copiarTodoElTextoDeUnCampoDaElTextoReal() {
        arranca()
        val wv = act.fr0.wve
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null))
        shadowOf(wv).onLongClickListener.onLongClick(wv)
        shadowOf(dialogo()).clickOnItem(1)
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"Línea 1\\nDi \\\"sí\\\"\"")
        assertEquals("Línea 1\nDi \"sí\"", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    /**
     * Back while a sub-browser opened by WEBVIEW has history goes back once inside that browser.
     */
    @Test
    fun atrasEnElSubNavegadorVuelveEnSuHistorial() {
        arranca()
        act.viewModel.objetoparajs[1].Solnolor("""{"com":"WEBVIEW","fnr":"fn","fnrvars":{},"url":"mimod/a.html"}"""); idle()
        val sub = act.supportFragmentManager.findFragmentById(R.id.fragmentParaGadget) as webview
        shadowOf(sub.wve).pushEntryToHistory("file://$raiz/internas/mimod/a.html")
        shadowOf(sub.wve).pushEntryToHistory("file://$raiz/internas/mimod/b.html")
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals(1, shadowOf(sub.wve).goBackInvocations)
    }
}
