package com.solnolor.doyob

/**
 * These are file-private keys, so they can repeat names used in other files.
 */
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_PAQUETES = "paquetes"
private const val ARG_PARAM_LANZAR = "lanzar"
private const val ARG_PARAM_TITULO = "titulo"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"
