/*
 * Runs a file deletion on PageViewModel when a dialog button is pressed, passing the stored
 * request values straight to eliminar_archivos.
 */
package com.solnolor.doyob.ui.main

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class EliminarArchivosClickListener(private val model: PageViewModel,
                                    private val objeto: Int,
                                    private val fnretorno: String,
                                    private val fnrvars: String,
                                    private val modulo: Ref.ObjectRef<String>,
                                    private val almacen: String,
                                    private val subdirectorio: Ref.ObjectRef<String>,
                                    private val archivo: String,
                                    private val regex: Boolean) : DialogInterface.OnClickListener {
    /**
     * Both dialog and which are ignored, so any button this listener is attached to triggers the
     * deletion.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // modulo and subdirectorio are read from their Ref holders at click time, so values
        // assigned after construction are the ones used.
        model.eliminar_archivos(objeto,
            fnretorno,
            fnrvars,
            modulo.element,
            almacen,
            subdirectorio.element,
            archivo,
            regex)
    }
}
