package com.solnolor.doyob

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
