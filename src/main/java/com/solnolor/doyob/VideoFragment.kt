package com.solnolor.doyob

/**
 * These are the fragment argument keys; writer and reader must use identical strings.
 */
private const val ARG_PARAM_CAMARA   = "camara"
private const val ARG_PARAM_CONFIG   = "config"
private const val ARG_PARAM_ALMACEN  = "almacen"
private const val ARG_PARAM_FNRVARS  = "fnrvars"
private const val ARG_PARAM_DETCAN   = "detcan"
private const val ARG_PARAM_OBJETO   = "objeto"
private const val ARG_PARAM_MODULO   = "modulo"
private const val ARG_PARAM_NOMBREVIDEO = "nombrevideo"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
