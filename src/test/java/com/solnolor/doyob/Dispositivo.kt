package com.solnolor.doyob

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What a device has when inicio starts and Robolectric leaves out (test helper, call it first):
 * an activity context with its display (inicio reads `this.display`), an ANDROID_ID, servicio answering
 * inicio's bindService with its LocalBinder, and WorkManager
 * set up as the manifest's androidx.startup InitializationProvider does at process start
 * (Robolectric installs no content providers; FileProvider caches the roots of an earlier test's folders; WorkManager keeps its instance in statics that
 * outlive each test's application, so they are cleared first).
 */
fun preparaDispositivo(app: Application, ejecutaTrabajos: Boolean = false) {
    System.setProperty("robolectric.createActivityContexts", "true")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    for (campo in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
    }
    // ejecutaTrabajos: the app's default process, as on a device (Robolectric leaves processName null),
    // so WorkManager runs the enqueued work on its own threads
    WorkManager.initialize(app, Configuration.Builder().apply { if (ejecutaTrabajos) setDefaultProcessName(app.packageName) }.build())
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    val srv = Robolectric.buildService(servicio::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, servicio::class.java), srv.onBind(Intent(app, servicio::class.java)))
}
