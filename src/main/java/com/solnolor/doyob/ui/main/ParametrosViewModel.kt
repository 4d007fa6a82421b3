package com.solnolor.doyob.ui.main

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.view.WindowCompat

/**
 * Controles de la ventana que MapsFragment vuelve a aplicar con cada valor de estado_mapa cuando su
 * pestaña es la que está en foco: el color de la barra de estado y el contraste de sus íconos que la
 * página pidió con BARRA-SUP (estadoBarra), como inicio.cambiarBarraEstado.
 */
class ParametrosViewModel(private val viewModel: PageViewModel) {
    fun ajustarControlesUI(activity: Activity, view: View) {
        val estado = viewModel.estadoBarra.value ?: return
        activity.window.statusBarColor = Color.parseColor(estado.colorHex)
        WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = estado.esClaro
    }
}
