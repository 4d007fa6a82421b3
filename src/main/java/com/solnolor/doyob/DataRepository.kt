/*
 * Holds the latest service text in a process-wide StateFlow; collectors see the placeholder until
 * updateData replaces it.
 */
package com.solnolor.doyob

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DataRepository {
    private val _dataFromService = MutableStateFlow("Esperando datos del servicio...")
    val serviceData: StateFlow<String> = _dataFromService

    fun updateData(newData: String) {
        _dataFromService.value = newData
    }
}
