/*
 * Checks notices from both ends under Robolectric. A push message handed straight to
 * FireBaseService must post a notification whose tap intent reopens inicio, and opening inicio
 * with such an intent marks the matching DBNoti row as tapped and cancels the notice. A second
 * path has the sincro worker, enqueued when inicio launches, post only stored notices that are due
 * and still pending. The last tests pin that servicio runs a single cycle when started twice, and
 * the DBNoti calls these flows lean on: insert, read by code, mark and unmark tapped, and delete.
 */
package com.solnolor.doyob

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.Cursor
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** Push messages, the sincro worker, the notification tap and the DBNoti rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class NotificacionesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks the application for the NotificationManager again.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Matches the date strings addCod receives, such as 2024-01-01 10:00:00.
     */
    private val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Reads a text column by name, throwing if the cursor lacks it.
     */
    private fun Cursor.txt(c: String) = getString(getColumnIndexOrThrow(c))

    @Before
    fun antes() = preparaDispositivo(app)

    /**
     * setup() runs create, start and resume; idling the main looper then runs what those steps
     * posted.
     */
    private fun abreInicio(i: Intent) {
        Robolectric.buildActivity(inicio::class.java, i).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mensajePushPublicaAvisoYTocarloLoMarca() {
        // A data-only message: notiid 77, the module, the text and the page url to open on tap.
        val msg = RemoteMessage.Builder("doyob@fcm.googleapis.com").addData("notiid", "77")
            .addData("modulo", "ventas").addData("mensaje", "Pedido nuevo").addData("url", "ventas/pedido.html").build()
        Robolectric.buildService(FireBaseService::class.java).create().get().onMessageReceived(msg)

        // The notification id is the message's notiid.
        val n = shadowOf(nm).getNotification(77)
        assertEquals("DOYOB", n.channelId)
        // The title is the module name and the text is the message.
        assertEquals("ventas", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pedido nuevo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap intent reopens inicio carrying noti_id and noti_url.
        val toque = shadowOf(n.contentIntent).savedIntent
        assertEquals(inicio::class.java.name, toque.component!!.className)
        assertEquals(77, toque.extras!!.get("noti_id"))
        assertEquals("ventas/pedido.html", toque.getStringExtra("noti_url"))

        // Opening inicio with the tap intent records the tap: leeTocado returns a row whose
        // creacion column holds 77, and notification 77 is gone.
        abreInicio(toque)
        DBNoti(app, null).leeTocado().use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(77L, c.getLong(c.getColumnIndexOrThrow("creacion")))
            assertEquals("ventas", c.txt("modulo"))
            assertEquals("ventas/pedido.html", c.txt("url"))
        }
        assertNull(shadowOf(nm).getNotification(77))
    }

    @Test
    fun toqueSinUrlMarcaElAvisoGuardadoYUnArranqueLimpioLoDesmarca() {
        val db = DBNoti(app, null)
        // Stores notice 12 for agenda, due now, with no url and state P.
        db.addCod("agenda", 12, fecha.format(Date()), "", "Cita", 0, 0, 0, "P")
        // A tap without a url still marks the stored notice.
        abreInicio(Intent(app, inicio::class.java).putExtra("noti_id", 12).putExtra("noti_url", ""))
        db.leeTocado().use { c -> assertTrue(c.moveToFirst()); assertEquals("Cita", c.txt("texto")) }
        // A launch without noti_id clears every tapped mark.
        abreInicio(Intent(Intent.ACTION_MAIN).setClass(app, inicio::class.java))
        db.leeTocado().use { c -> assertFalse(c.moveToFirst()) }
    }

    @Test
    fun sincroPublicaSoloLosAvisosVencidos() {
        // sincro tal como lo encola inicio (periodico, 15 min), con WorkManager ejecutando el trabajo
        preparaDispositivo(app, ejecutaTrabajos = true)
        // ejecutaTrabajos makes enqueued work actually run. Of the rows below, 501 was due a
        // minute ago and is pending, 502 is due in an hour, and 503 is overdue but already in
        // state L; only 501 qualifies.
        val db = DBNoti(app, null)
        val ahora = System.currentTimeMillis()
        db.addCod("agenda", 501, fecha.format(Date(ahora - 60_000)), "agenda/cita.html", "Cita hoy", 0, 0, 0, "P")
        db.addCod("agenda", 502, fecha.format(Date(ahora + 3_600_000)), "", "Cita mañana", 0, 0, 0, "P")
        db.addCod("agenda", 503, fecha.format(Date(ahora - 60_000)), "", "Ya leida", 0, 0, 0, "L")
        abreInicio(Intent(Intent.ACTION_MAIN).setClass(app, inicio::class.java))

        // One idle is not enough for the worker, so the loop idles every 50 ms until notice 501
        // appears or 10 s pass.
        val limite = System.currentTimeMillis() + 10_000
        while (shadowOf(nm).getNotification(501) == null && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val n = shadowOf(nm).getNotification(501)
        assertEquals("Cita hoy", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("agenda/cita.html", shadowOf(n.contentIntent).savedIntent.getStringExtra("noti_url"))
        // Exactly one notification was posted, so neither the future notice nor the read one went
        // out.
        val textos = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(listOf("Cita hoy"), textos)
    }

    @Test
    fun servicioArrancadoDosVecesCorreUnSoloCiclo() {
        // Registro del token: el arranque que servicio se pide en onCreate y el de inicio llegan antes del primer ciclo
        val srv = Robolectric.buildService(servicio::class.java).create().startCommand(0, 1).startCommand(0, 2).get()
        // Half a second lets the first cycle run; ciclos equal to 1 shows the second start did not
        // begin another.
        Thread.sleep(500)
        assertEquals(1, srv.ciclos)
    }

    @Test
    fun dbNotiAgregaLeeMarcaYBorra() {
        val db = DBNoti(app, null)
        // addCod returns a positive value on insert.
        assertTrue(db.addCod("m1", 100, "2024-01-01 10:00:00", "u1", "primero", 1, 2, 3, "P") > 0)
        // A second row reuses code 100, with state L.
        db.addCod("m1", 100, "2024-01-01 11:00:00", "u2", "segundo", 0, 0, 0, "L")
        db.addCod("m2", 200, "2024-01-01 12:00:00", "u3", "tercero", 0, 0, 0, "L")
        // With two rows for code 100, the first row leeCod yields is the later one, segundo.
        db.leeCod(100).use { c -> assertTrue(c.moveToFirst()); assertEquals("segundo", c.txt("texto")) }

        // Marks code 200; leeTocado then finds its m2 row.
        db.marca_tocado(200, "X")
        db.leeTocado().use { c -> assertTrue(c.moveToFirst()); assertEquals("m2", c.txt("modulo")) }
        db.desmarca_tocados()
        db.leeTocado().use { c -> assertFalse(c.moveToFirst()) }

        // Code 200 disappears, and code 100 keeps only its P row, primero.
        db.borra_usadas() // solo quedan las 'P'
        db.leeCod(200).use { c -> assertFalse(c.moveToFirst()) }
        db.leeCod(100).use { c -> assertTrue(c.moveToFirst()); assertEquals("primero", c.txt("texto")) }
        // borrala removes the remaining row for code 100.
        db.borrala(100)
        db.leeCod(100).use { c -> assertFalse(c.moveToFirst()) }
    }
}
