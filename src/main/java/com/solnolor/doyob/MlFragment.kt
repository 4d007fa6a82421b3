package com.solnolor.doyob

import android.app.Activity
import android.content.Context

import androidx.camera.view.PreviewView

import com.solnolor.doyob.ui.main.PageViewModel

private const val ARG_PARAM_OBJETO      = "objeto"
private const val ARG_PARAM_MODULO      = "modulo"
private const val ARG_PARAM_NOMBRE      = "nombre"
private const val ARG_PARAM_ALMACEN     = "almacen"
private const val ARG_PARAM_MILISEGUNDOS = "milisegundos"
private const val ARG_PARAM_CICLICO = "ciclico"
private const val ARG_PARAM_TIEMPO = "tiempo"
private const val ARG_PARAM_MAXIMO = "maximo"
private const val ARG_PARAM_SALVAR = "salvar"
private const val ARG_PARAM_LINEASOCR = "lineasocr"
private const val ARG_PARAM_ESPERAOCR = "esperaocr"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"

private var actividadInicio: Activity? = null
/**
 * These file-level variables hold one process-wide set of scan settings and results. A second
 * fragment instance overwrites the first one's values. viewModel throws if read before it is
 * assigned.
 */
internal var almacen: String = ""
internal var ciclico: Boolean = false
internal var comaqr: String = ""
internal var contexto: Context? = null
internal var cuentacero: Long = 0L
internal var esperaocr: Boolean = false
internal var fnrvars: String = ""
internal var funcionret: String = ""
internal var lineasocr: Int = 0
internal var maximo: Long = 0L
internal var milisegundos: Long = 0L
internal var modulo: String = ""
internal var nombre: String = ""
internal var objeto: Int = 0
internal var porfuera_ocr: Boolean = false
internal var porfuera_qr: Boolean = false
internal var previewView: PreviewView? = null
internal var qrtxt: String = ""
internal var salvar: Boolean = false
internal var tiempo: Boolean = false
internal var tiempo_fuera: Boolean = false
internal var txt_ocr: String = ""
internal lateinit var viewModel: PageViewModel
