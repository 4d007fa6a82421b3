package com.solnolor.doyob.ui.main

import android.content.DialogInterface

// Listener vacío: el botón no hace nada.
class NoOpClickListener: DialogInterface.OnClickListener {
    /**
     * Both arguments are ignored; only the dialog's default button handling happens.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) { }
}
