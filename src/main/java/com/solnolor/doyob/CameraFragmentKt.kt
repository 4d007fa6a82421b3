package com.solnolor.doyob

//PARA CAMERA FRMENT
private const val ARG_PARAM_ANCHO = "ancho"
/**
 * File-private bundle keys; each must match the string used when the argument is read.
 */
private const val ARG_PARAM_ALTO = "alto"
private const val ARG_PARAM_NOMBREFOTO = "nombrefoto"
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_CAMARA = "camara"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
private const val ARG_PARAM_DETCAN = "detcan"
private const val ARG_PARAM_FNRVARS = "fnrvars"
