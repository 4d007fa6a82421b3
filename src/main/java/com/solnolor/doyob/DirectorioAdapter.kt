package com.solnolor.doyob

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.io.deleteRecursively

/**
 * The adapter removes deleted directories from this list directly, so the caller's list shrinks
 * with each deletion.
 */
class DirectorioAdapter(
    private val contexto: Context,
    private var listaDirectorios: MutableList<File>,
    private val onBorradoExitoso: () -> Unit // Función callback que se invoca tras un borrado exitoso
) : RecyclerView.Adapter<DirectorioAdapter.DirectorioViewHolder>() {

    // El "ViewHolder" mantiene las referencias a las vistas de una sola celda
    class DirectorioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNombre: TextView = view.findViewById(R.id.tv_nombre_directorio)
        val btnBorrar: ImageView = view.findViewById(R.id.btn_borrar_directorio)
    }

    // onCreateViewHolder: Define el layout que se usará para cada celda
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectorioViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the view itself, while parent
        // still supplies the layout params.
        val vista = LayoutInflater.from(parent.context).inflate(R.layout.item_directorio, parent, false)
        return DirectorioViewHolder(vista)
    }

    // getItemCount: Devuelve el número total de elementos en la lista
    override fun getItemCount(): Int {
        return listaDirectorios.size
    }

    // onBindViewHolder: Conecta los datos de la lista con las vistas de la celda
    override fun onBindViewHolder(holder: DirectorioViewHolder, position: Int) {
        val directorio = listaDirectorios[position]
        holder.tvNombre.text = directorio.name

        // Asignamos la función para borrar cuando se hace clic en el botón
        holder.btnBorrar.setOnClickListener {
            mostrarConfirmacionBorrado(directorio, position)
        }
    }

    /**
     * Deletion happens only after the user confirms. Cancelling leaves both the folder and the
     * list unchanged.
     */
    private fun mostrarConfirmacionBorrado(directorio: File, posicion: Int) {
        AlertDialog.Builder(contexto)
            .setTitle("Confirmar")
            .setMessage("¿Estás seguro de que deseas borrar la carpeta '${directorio.name}' y todo su contenido?")
            .setPositiveButton("Sí, borrar") { _, _ ->
                // Lógica de borrado
                directorio.deleteRecursively() // Borra el directorio y su contenido

                // Actualizar la lista y notificar al RecyclerView para que refresque la UI
                listaDirectorios.removeAt(posicion)
                notifyItemRemoved(posicion)
                // Rebinds the cells from the removed position onward, so their click listeners
                // capture their shifted positions instead of the old ones.
                notifyItemRangeChanged(posicion, listaDirectorios.size)

                // Llamar a la función callback
                onBorradoExitoso()
            }
            .setNegativeButton("Cancelar", null) // No se hace nada si se cancela
            .show()
    }
}
