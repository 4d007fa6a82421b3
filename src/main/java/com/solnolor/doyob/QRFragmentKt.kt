package com.solnolor.doyob

private const val ARG_PARAM_OBJETO:String = "objeto"
private const val ARG_PARAM_FUNCIONRET:String = "funcionret"
private const val ARG_PARAM_FNRVARS:String = "fnrvars"
private const val ARG_PARAM_MILISEGUNDOS:String = "milisegundos"
private const val ARG_PARAM_CICLICO:String = "ciclico"
private const val ARG_PARAM_SALVAR:String = "salvar"
private const val ARG_PARAM_MODULO:String = "modulo"
private const val ARG_PARAM_ALMACEN:String = "almacen"
private const val ARG_PARAM_NOMBRE:String = "nombre"
private const val ARG_PARAM_REGEX:String = "regex"
private const val ARG_PARAM_VERIFICAR:String = "verificar"
private const val ARG_PARAM_TIEMPO:String = "tiempo"
