/*
 * Shows nested AlertDialog browsers that start from the app's external files directory, either to
 * pick an existing file or to choose a folder and name for saving. Every folder change opens a new
 * dialog for that folder and passes the callback along, so nothing is stored between dialogs
 * except the directory and, in save mode, the name. Entries whose names appear in carpetasOcultas
 * are hidden, and the rest are listed folders first, then by case-insensitive name. Below the root
 * a back entry sits at index 0, so each tapped index is shifted down by one before it is used to
 * look up a file.
 */
package com.solnolor.doyob

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import java.io.File

class FileSelector(val context: Context) {

    /**
     * Names are matched exactly against entries in every folder visited, not only at the root.
     */
    val carpetasOcultas = listOf("solnolor", "0000000000000000000000000000000000000000000000000000000000000000", "externas")

    // 1. Navegador de carpetas para el "ABRIR"
    fun showSelector(currentDir: File, onFileSelected: (File) -> Unit) {
        // listFiles gives null when the folder cannot be read, and that becomes an empty list;
        // compareByDescending on isDirectory puts folders (true) ahead of files.
        val archivos = currentDir.listFiles()?.filter { it.name !in carpetasOcultas }
            ?.sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() })
            ?: emptyList()

        val items = archivos.map { if (it.isDirectory) "📁 ${it.name}" else "📄 ${it.name}" }.toMutableList()
        // At the root no back entry is added, so the list never offers a way above this folder.
        val esRaiz = (currentDir == context.getExternalFilesDir(null))
        val opciones = if (esRaiz) items else (listOf("⬅️ Volver atrás") + items).toMutableList()

        AlertDialog.Builder(context)
            .setTitle("Explorando: ${currentDir.name}")
            .setItems(opciones.toTypedArray()) { _, which ->
                val pos = if (esRaiz) which else which - 1
                if (!esRaiz && which == 0) return@setItems showSelector(currentDir.parentFile!!, onFileSelected)
                val archivo = archivos[pos]
                if (archivo.isDirectory) showSelector(archivo, onFileSelected)
                else onFileSelected(archivo)
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // 2. Navegador para el "GUARDAR COMO" (Integrado)
    fun showSaveAsSelector(currentDir: File, nombre: String = "", onPathSelected: (File) -> Unit) {
        val archivos = getFilteredFiles(currentDir)
        val items = archivos.map { if (it.isDirectory) "📁 ${it.name}" else "📄 ${it.name}" }.toMutableList()
        val esRaiz = isRoot(currentDir)
        val opciones = if (esRaiz) items else (listOf("⬅️ Volver atrás") + items).toMutableList()

        // The typed name is kept only while this dialog is open; each new dialog starts from the
        // nombre argument.
        val input = EditText(context).apply {
            hint = "Nombre del archivo"
            setText(nombre)
            setPadding(50, 40, 50, 40)
        }

        AlertDialog.Builder(context)
            .setTitle("Guardar en: ${currentDir.name}")
            .setView(input)
            .setItems(opciones.toTypedArray()) { _, which ->
                // Si clics en un archivo, el diálogo se abre de nuevo con su nombre en el EditText
                val pos = if (esRaiz) which else which - 1
                // Tapping the back entry gives pos -1, and that case is passed on to
                // handleSelection; tapping a file does not save but reopens this folder with the
                // file's name filled in.
                if (pos >= 0 && !archivos[pos].isDirectory) {
                    return@setItems showSaveAsSelector(currentDir, archivos[pos].name, onPathSelected)
                }
                // Folders and the back entry reopen the dialog in save mode.
                handleSelection(which, esRaiz, currentDir, archivos, onPathSelected, isSaveMode = true)
            }
            .setPositiveButton("Guardar aquí") { _, _ ->
                val nombre = input.text.toString().trim()
                // A blank or whitespace-only name closes the dialog without calling the callback.
                if (nombre.isNotEmpty()) {
                    onPathSelected(File(currentDir, nombre))
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun getFilteredFiles(dir: File) = dir.listFiles()?.filter { it.name !in carpetasOcultas }
        ?.sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() }) ?: emptyList()

    private fun isRoot(dir: File) = (dir == context.getExternalFilesDir(null))

    /**
     * Turns a tapped index into navigation in either mode, reopening the matching selector for the
     * parent folder or for the chosen subfolder.
     */
    private fun handleSelection(which: Int, isRoot: Boolean, currentDir: File, files: List<File>, callback: (File) -> Unit, isSaveMode: Boolean) {
        val pos = if (isRoot) which else which - 1
        // Going back in save mode drops the typed name, since nombre defaults to empty.
        if (!isRoot && which == 0) return if (isSaveMode) showSaveAsSelector(currentDir.parentFile!!, onPathSelected = callback) else showSelector(currentDir.parentFile!!, callback)

        val seleccionado = files[pos]
        if (seleccionado.isDirectory) {
            return if (isSaveMode) showSaveAsSelector(seleccionado, onPathSelected = callback) else showSelector(seleccionado, callback)
        }
        // In save mode files are handled before this point, so only open mode passes a file to the
        // callback here.
        if (!isSaveMode) callback(seleccionado)
    }
}
