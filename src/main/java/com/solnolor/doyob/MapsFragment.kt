package com.solnolor.doyob

import android.graphics.Bitmap

private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_LAT = "arg_latitud"
private const val ARG_LON = "arg_longitud"
private const val ARG_ZOOM = "arg_zoom"
private const val ARG_INCLINACION = "arg_inclinacion"
private const val ARG_CRISTAL = "arg_cristal"
private const val ARG_TITULO = "arg_titulo"
/**
 * -1f marks that no zoom has been processed yet.
 */
internal var ultimoZoomProcesado: Float = -1f
/**
 * These caches are file-level, so they outlive any one fragment and are shared by all of them.
 */
internal val cacheBitmapsVariantesPuros = HashMap<String, Pair<Bitmap, Bitmap>>()
internal val cacheEtiquetasPuras = HashMap<String, Bitmap>()
