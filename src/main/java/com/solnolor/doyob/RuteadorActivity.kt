package com.solnolor.doyob

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solnolor.doyob.network.WifiConnector
import com.solnolor.doyob.service.RuteadorVpnService

/**
 * Compose reads isRouterRunning and activeConnectedSsid; onResume replaces both with the service's
 * companion values so the screen follows the service, except right after the VPN dialog's approval,
 * when the service has not started yet.
 */
class RuteadorActivity : ComponentActivity() {

    private lateinit var wifiConnector: WifiConnector

    // Estados observados por la interfaz Compose
    var isRouterRunning by mutableStateOf(false)
        private set
    var activeConnectedSsid by mutableStateOf("")
        private set
    // El onResume que sigue a la aprobación del diálogo VPN conserva el estado puesto al arrancar
    private var arranquePendiente = false

    // Lanzador moderno para permisos de ubicación y notificaciones
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val locationGranted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Only location decides the warning here; a refused notification permission is ignored.
        if (!locationGranted) {
            Toast.makeText(this, "Se requiere ubicación para asociar el Wi-Fi", Toast.LENGTH_LONG).show()
        }
    }

    // Lanzador moderno para capturar la aprobación de creación de túnel VPN
    private val vpnLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Reached only after the user approves the system VPN dialog. onResume runs next,
            // before the service has started.
            startVpnServiceDirectly()
            arranquePendiente = true
        } else {
            // On refusal the running flag is reset, but the SSID shown since initiateConnection
            // stays set.
            isRouterRunning = false
            Toast.makeText(this, "Permiso de VPN denegado", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        wifiConnector = WifiConnector(this)

        checkAndRequestPermissions()

        setContent {
            MaterialTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    RouterScreen(
                        modifier = Modifier.padding(innerPadding),
                        connected = isRouterRunning,
                        activeSsid = activeConnectedSsid,
                        onStartClicked = { ssid, password ->
                            initiateConnection(ssid, password)
                        },
                        onStopClicked = {
                            stopRouter()
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sincronizar el estado real de la interfaz con el estado del servicio de fondo
        if (arranquePendiente) arranquePendiente = false else actualizarEstadoUI()
    }

    /**
     * Pide los permisos de localización y notificaciones si falta alguno de ellos.
     */
    private fun checkAndRequestPermissions() {
        val requiredPermissions = mutableListOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

        // Permiso de notificaciones en Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // The request runs only if at least one permission is missing, and it then asks for the
        // whole list again.
        if (requiredPermissions.any {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }) {
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    /**
     * Inicia la asociación del Wi-Fi asíncronamente.
     */
    fun initiateConnection(ssid: String, pass: String) {
        // The SSID is shown before the link exists, and startVpnServiceDirectly reads it later for
        // the extra. An error does not clear it.
        activeConnectedSsid = ssid // Dibuja el SSID en la tabla de inmediato

        wifiConnector.connectToWifi(
            ssid = ssid,
            passphrase = pass,
            onSuccess = { network ->
                runOnUiThread {
                    Toast.makeText(this, "Wi-Fi enlazado con éxito", Toast.LENGTH_SHORT).show()
                    // Guardar referencia estática del Network
                    RuteadorVpnService.activeWifiNetwork = network
                    prepareAndStartVpn()
                }
            },
            onFailure = { error ->
                runOnUiThread {
                    isRouterRunning = false
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Solicita al SO permiso nativo para instalar el túnel VPN si es necesario.
     */
    private fun prepareAndStartVpn() {
        // VpnService.prepare returns null once the user has already approved this app. Otherwise
        // the returned intent must be launched and the answer arrives in vpnLauncher.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnLauncher.launch(intent)
        } else {
            // El permiso ya existía previamente
            startVpnServiceDirectly()
        }
    }

    /**
     * Levanta físicamente el servicio en primer plano.
     */
    private fun startVpnServiceDirectly() {
        val intent = Intent(this, RuteadorVpnService::class.java).apply {
            action = RuteadorVpnService.ACTION_CONNECT
            putExtra(RuteadorVpnService.EXTRA_SSID, activeConnectedSsid)
        }
        // The service has to call startForeground soon after this call. The flag is set without
        // waiting for the service to confirm.
        startForegroundService(intent)
        isRouterRunning = true
    }

    /**
     * Desconecta el Wi-Fi, detiene el servicio y apaga el ruteador.
     */
    fun stopRouter() {
        wifiConnector.disconnect()

        val intent = Intent(this, RuteadorVpnService::class.java).apply {
            action = RuteadorVpnService.ACTION_DISCONNECT
        }
        // Stopping uses startService because this request does not have to put the service in the
        // foreground.
        startService(intent)

        isRouterRunning = false
        activeConnectedSsid = ""
        Toast.makeText(this, "Ruteador detenido", Toast.LENGTH_SHORT).show()
    }

    /**
     * Consulta los companion properties del Servicio para mantener la interfaz sincronizada.
     */
    private fun actualizarEstadoUI() {
        // After a return from the background, the service's state takes priority over whatever the
        // activity last set.
        isRouterRunning = RuteadorVpnService.isRunning
        activeConnectedSsid = RuteadorVpnService.currentSsid
    }
}

/**
 * The caller owns the connection state. Only the typed SSID and password live here, held with
 * remember, so they are lost if the activity is recreated.
 */
@Composable
fun RouterScreen(
    modifier: Modifier = Modifier,
    connected: Boolean,
    activeSsid: String,
    onStartClicked: (ssid: String, password: String) -> Unit,
    onStopClicked: () -> Unit
) {
    var ssid by remember { mutableStateOf("RedEjemplo") }
    var password by remember { mutableStateOf("<WIFI_PASSWORD>") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Enrutador WiFi no Persistente",
            style = MaterialTheme.typography.headlineSmall,
            fontSize = 18.sp
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Feedback visual mostrando el estado actual
        val statusText = if (connected) "Conexión activa con el SSID: ${activeSsid.ifEmpty { ssid }}" else "Sin servicio activo"
        val statusColor = if (connected) Color(0xFF2E7D32) else Color.Gray

        // While connected, an empty activeSsid makes the status show the SSID typed in the field
        // instead.
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 15.sp
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Both fields lock while connected, so the values sent to onStartClicked stay on screen
        // until stop.
        OutlinedTextField(
            value = ssid,
            onValueChange = { ssid = it },
            label = { Text("Nombre de la red (SSID)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !connected // Deshabilita la edición si ya está conectado
        )

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña de la red") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            enabled = !connected // Deshabilita la edición si ya está conectado
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Lógica para alternar entre botón de Comenzar/Detener
        if (!connected) {
            // The current field values are forwarded as is, with no check. An empty SSID or
            // password reaches onStartClicked unchanged.
            Button(
                onClick = { onStartClicked(ssid, password) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
            ) {
                Text("Comenzar Servicio")
            }
        } else {
            // Only one button is composed at a time. The parent must flip connected for the view
            // to switch.
            Button(
                onClick = { onStopClicked() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("Detener Servicio")
            }
        }
    }
}
