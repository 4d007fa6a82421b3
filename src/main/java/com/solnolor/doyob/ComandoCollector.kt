package com.solnolor.doyob

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * emit runs once per command in arrival order. The flow waits for each call to return before
 * sending the next command.
 */
internal class ComandoCollector(private val fragment: MapsFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.i("MAPA", value)
        fragment.procesarComando(value)
    }
}

// Block launched by MapsFragment: hands every map command to the fragment; the collection never completes.
internal fun escuchaComandosMapa(fragment: MapsFragment): suspend CoroutineScope.() -> Unit = {
    fragment.viewModel.comandoJsonMapa.collect(ComandoCollector(fragment))
}
