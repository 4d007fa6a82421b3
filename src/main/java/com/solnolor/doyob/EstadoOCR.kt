/*
 * Holds mutable top-level state shared by OCRFragment and its MLKitAnalyzer. onCreate copies the
 * fragment's arguments here, and the analyzer reads and updates the collected text, timing values
 * and send flags.
 */
package com.solnolor.doyob

import android.content.Context
import androidx.camera.view.PreviewView
import com.solnolor.doyob.ui.main.PageViewModel

var txt_ocr = ""
var tiempo_fuera = false

lateinit var viewModel: PageViewModel
lateinit var contexto: Context
lateinit var previewView : PreviewView
var nombre = ""
var cuentacero = 0L

var objeto = 0
var maximo: Long = 0
var milisegundos: Long = 0
var lineasocr: Int = 0
var porfuera_ocr = false

var funcionret = ""
var fnrvars = ""
var salvar = false
var modulo = ""
var almacen = ""
var ciclico: Boolean = false
var tiempo: Boolean = false
