package com.solnolor.doyob

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.json.JSONArray
import org.json.JSONObject

class resoluciones {
    fun obtenerJsonResolucionSegura(context: Context, cameraId: String?, anchoMinimo: Int, largoMinimo: Int): String {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val resultJson = JSONObject()

        try {
            // 1. VALIDACIÓN: Obtener lista real de IDs del hardware
            val realCameraList = manager.cameraIdList

            // Si el cameraId que nos mandan no está en la lista real, evitamos el IllegalArgumentException
            if (cameraId == null || !realCameraList.contains(cameraId)) {
                resultJson.put("status", "error")
                resultJson.put("message", "ID de cámara '$cameraId' no encontrado o inválido")
                resultJson.put("available_ids", realCameraList.joinToString(","))
                return resultJson.toString()
            }

            // 2. OBTENCIÓN SEGURA DE CARACTERÍSTICAS
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            // Manejo de nulabilidad: si el mapa es nulo, no podemos buscar tamaños
            val outputSizes = map?.getOutputSizes(ImageFormat.JPEG)

            if (outputSizes.isNullOrEmpty()) {
                resultJson.put("status", "error")
                resultJson.put("message", "No se encontraron resoluciones para el formato JPEG")
                return resultJson.toString()
            }

            // 3. Buscar el tamaño más pequeño que cumpla el mínimo
            val bestfit = outputSizes.filter { size ->
                size.width >= anchoMinimo && size.height >= largoMinimo
            }.minByOrNull { size ->
                size.width * size.height
            }

            // 4. CONSTRUIR RESPUESTA SEGÚN CASO
            if (bestfit != null) {
                resultJson.put("width", bestfit.width)
                resultJson.put("height", bestfit.height)
                resultJson.put("status", "success")
            } else {
                // Si ninguna cumple el mínimo, devolvemos la más grande como fallback
                val fallback = outputSizes.maxByOrNull { it.width * it.height }
                resultJson.put("width", fallback?.width)
                resultJson.put("height", fallback?.height)
                resultJson.put("status", "not_found_fallback_to_max")
            }

        } catch (e: Exception) {
            // Captura genérica para cualquier otro error de hardware inesperado
            resultJson.put("status", "error")
            resultJson.put("message", e.localizedMessage)
        }

        return resultJson.toString()
    }

    fun obtenerListaResolucionesJson(context: Context, cameraId: String): JSONArray {
        val jsonArray = JSONArray()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            // 1. Validar si el ID existe en el hardware
            val idsValidos = manager.cameraIdList
            if (!idsValidos.contains(cameraId)) {
                // Si el ID no existe en el hardware, retornamos vacío
                return jsonArray
            }

            // 2. Obtener características
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            // Manejo de nulabilidad (?.)
            val sizes = map?.getOutputSizes(ImageFormat.JPEG)

            if (sizes != null) {
                for (size in sizes) {
                    val obj = JSONObject()
                    obj.put("ancho", size.width)
                    obj.put("alto", size.height)

                    val ratio = size.width.toDouble() / size.height.toDouble()
                    obj.put("proporcion", when {
                        Math.abs(ratio - 1.777) < 0.1 -> "16:9"
                        Math.abs(ratio - 1.333) < 0.1 -> "4:3"
                        Math.abs(ratio - 1.0) < 0.1 -> "1:1"
                        else -> "Otro"
                    })

                    jsonArray.put(obj)
                }
            }
        } catch (e: Exception) {
            // Error silencioso
        }
        return jsonArray
    }
}
