package com.solnolor.doyob

//PARA CAMARA B64
private const val ARG_PARAM_CAMARA = "camara"
/**
 * These keys are file-private, so the same names in other files never clash; readers must use
 * identical strings.
 */
private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_ANCHO = "ancho"
private const val ARG_PARAM_ALTO = "alto"
private const val ARG_PARAM_NOMBRE = "nombre"
private const val ARG_PARAM_SALVAR = "salvar"
private const val ARG_PARAM_FNRVARS = "fnrvars"
private const val ARG_PARAM_GRADOS = "grados"
private const val ARG_PARAM_MARCAAGUA = "marcaagua"
private const val ARG_PARAM_TEXTOAGUA = "textoagua"
private const val ARG_PARAM_MODULO = "modulo"
private const val ARG_PARAM_ALMACEN = "almacen"
