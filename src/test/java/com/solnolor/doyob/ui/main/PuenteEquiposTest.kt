/*
 * Tests the location and Bluetooth commands. Each test sets what Robolectric's LocationManager and
 * BluetoothAdapter shadows report, then reads what the command answers. Permissions are granted on
 * the application before the commands run. ubicacion builds one fixed position, and the same
 * position is fed to both the satellite and the network provider.
 */
package com.solnolor.doyob.ui.main

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Device commands: location and Bluetooth, from the point where the device answers. */
@RunWith(RobolectricTestRunner::class)
class PuenteEquiposTest : Puente() {

    /**
     * Latitude 19.5 and longitude -99.25 come back as the strings 19.5 and -99.25.
     */
    private fun ubicacion(proveedor: String) = Location(proveedor).apply { latitude = 19.5; longitude = -99.25; time = 1; accuracy = 1f }

    @Test
    fun gpsSatelitalYDeRed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = act.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider off, GPS-SAT answers with GPS DESACTIVADO.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("GPS DESACTIVADO", b64(obj(cmd("GPS-SAT")).getString("error")))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With the provider on but no location simulated yet, lat is 99999.99.
        assertEquals("99999.99", obj(cmd("GPS-SAT")).getString("lat"))
        shadowOf(lm).simulateLocation(ubicacion(LocationManager.GPS_PROVIDER))
        // After simulateLocation, the next GPS-SAT reports the simulated latitude.
        assertEquals("19.5", obj(cmd("GPS-SAT")).getString("lat"))
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // This first GPS-RED runs before any network location exists, and its answer is not
        // checked.
        obj(cmd("GPS-RED"))
        shadowOf(lm).simulateLocation(ubicacion(LocationManager.NETWORK_PROVIDER))
        assertEquals("-99.25", obj(cmd("GPS-RED")).getString("lon"))
    }

    @Test
    fun gpsCombinadoSinServiciosDeGoogle() {
        // the fused provider needs Google Play services, which this host lacks: the task fails and GPS says so
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val r = obj(cmd("GPS"), 5000)
        assertEquals("ERROR DE UBICACION (17: API: LocationServices.API is not available on this device. Connection failed with: " +
            "ConnectionResult{statusCode=SERVICE_INVALID, resolution=null, message=null})", b64(r.getString("error")))
        // Even when the command fails, the answer carries fnrvars back unchanged.
        assertEquals("{\"k\":1}", r.getJSONObject("fnrvars").toString())
    }

    @Test
    fun listaEImprimePorBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptador = BluetoothAdapter.getDefaultAdapter()
        val impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(impresora).setName("impresora")
        shadowOf(adaptador).setBondedDevices(setOf(impresora))
        // With the adapter disabled, BTLIST puts its error in element 0 of the array.
        shadowOf(adaptador).setEnabled(false)
        assertEquals("BLUETOOTH DESCONECTADO O SIN PERMISOS", b64(arr(cmd("BTLIST", "puuid" to UUID_SPP)).getJSONObject(0).getString("error")))
        shadowOf(adaptador).setEnabled(true)
        val lista = arr(cmd("BTLIST", "puuid" to UUID_SPP))
        // rows counts the one bonded device, and the device itself follows in element 1 with its
        // mac.
        assertEquals(1, lista.getJSONObject(0).getInt("rows"))
        assertEquals("00:11:22:33:44:55", lista.getJSONObject(1).getString("mac"))
        // PRTBT gets an empty iadd and a prtnm equal to the bonded device's name. It answers with
        // an empty error and an empty dato.
        val r = obj(cmd("PRTBT", "data" to "HOLA", "puuid" to UUID_SPP, "iadd" to "", "prtnm" to "impresora"))
        assertEquals("", r.getString("error")); assertEquals("", r.getString("dato"))
    }

    companion object {
        /**
         * The same value is passed as puuid to both BTLIST and PRTBT.
         */
        const val UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB"
    }
}
