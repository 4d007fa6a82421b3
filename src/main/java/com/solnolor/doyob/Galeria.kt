package com.solnolor.doyob

/**
 * These keys are private to this file, so the same names in other files do not clash.
 */
private const val ARG_PARAM_OBJETO      = "objeto"
private const val ARG_PARAM_FILTRO      = "filtro"
private const val ARG_PARAM_FUNCIONRET  = "funcionret"
private const val ARG_PARAM_FNRVARS     = "fnrvars"
private const val ARG_PARAM_MODULO      = "modulo"
private const val ARG_PARAM_ALMACEN     = "almacen"
private const val ARG_PARAM_NOMBREFOTO  = "nombrefoto"
private const val ARG_PARAM_DETCAN      = "detcan"
private const val ARG_PARAM_COPIADIRECTO = "copiadirecto"
