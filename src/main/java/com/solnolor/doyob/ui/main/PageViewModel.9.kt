package com.solnolor.doyob.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel

/**
 * PeticionVpn is a data class, so equality and hashing compare every field, including the Context.
 */
class PageViewModel : ViewModel() {

    /** Datos de una petición de conexión VPN. */
    data class PeticionVpn(
        val context: Context,
        val ssid: String,
        val pass: String,
        val obj: Int,
        val fnretorno: String,
        val fnrvars: String,
        val appsPermitidas: String = "",
        val anchoBandaKbps: Int = 0,
        val script: String,
        val bearer: String = "",
        val tikete: String,
        val email: String
    )

}
