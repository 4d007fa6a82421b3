/*
 * Keeps module folders under the app's external files directory in "internas". It can create a
 * module with starter files, browse and change its files and folders through chained AlertDialogs,
 * and move modules out to a ZIP and back in from one. Every dialog builds its path from the module
 * name plus an optional path inside the module (almacen), and each action reopens the explorer
 * with the same pair, so the user stays at the same level. Changes that affect the module list
 * call viewModel.reload on the current tab, and editing is handed to viewModel.abreeditor. Paste
 * creates backups as sibling files with a millisecond suffix, and rollback later restores the one
 * with the largest suffix.
 */
package com.solnolor.doyob

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.solnolor.doyob.ui.main.PageViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.comparisons.compareBy

/**
 * Holds only the activity, used as Context for dialogs, toasts and storage paths, and the view
 * model that is told to reload or to open the editor; no state is kept between dialogs.
 */
class GestorModulos(
    private val actividad: Activity,
    private val viewModel: PageViewModel
) {

    // --- REGISTROS Y MÓDULOS (NUEVO, IMPORTAR, EDITAR) ---

    fun dialogoCrearNuevoModulo() {
        // Asks for a module name and, on Crear, builds the module folder with a config file, a
        // start page and an icon, then opens the explorer on it.
        val input = EditText(actividad).apply {
            hint = "Ejemplo: Ventas2026"
            setSingleLine()
        }
        val dialog = AlertDialog.Builder(actividad).apply {
            setTitle("Crear Nuevo Módulo")
            setMessage("Ingresa el nombre (solo letras y números, sin espacios):")
            setView(input)
            setCancelable(false)
            // The positive button gets a null listener here and its real listener is attached
            // after show(), because the default handler would dismiss the dialog on every click,
            // even when validation fails.
            setPositiveButton("Crear", null)
            setNegativeButton("Cancelar") { d, _ -> d.dismiss() }
        }.create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val nombre = input.text.toString().trim()
            // One or more ASCII letters or digits only, so 'Ventas2026' passes while 'Ventas 2026'
            // or 'Año' gets a toast and the dialog stays open for another try.
            if (!nombre.matches(Regex("^[a-zA-Z0-9]+$"))) {
                Toast.makeText(actividad, "Error: Solo letras y números, sin espacios.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The folder name is lowercased, so after 'Ventas' exists, entering 'ventas' hits the
            // existing-folder check below.
            val carpetaInternas = File(actividad.getExternalFilesDir(null)?.absolutePath + "/internas", nombre.lowercase())
            if (carpetaInternas.exists()) {
                Toast.makeText(actividad, "Error: El módulo ya existe.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            carpetaInternas.mkdirs()

            // pro= keeps the name as typed while img= and the icon file use the lowercase form;
            // trimIndent removes the shared indentation so each key starts at the beginning of its
            // line.
            File(carpetaInternas, "pro.conf").writeText("""
                pro=$nombre
                index=inicio.html
                img=${nombre.lowercase()}.svg
                doyob=107
                dbreg=10
                csstexto=color:black;
                cssfondo=background-color: white;
            """.trimIndent())

            File(carpetaInternas, "inicio.html").writeText("""
                <!DOCTYPE html>
                <html lang="es">
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <title>$nombre</title>
                </head>
                <body>
                    <h2>Módulo $nombre creado con éxito</h2>
                </body>
                </html>
            """.trimIndent())

            // The name is nonempty after the regex check, so take(1) always yields one character,
            // e.g. 'ventas' gives 'V' on the icon.
            val inicial = nombre.take(1).uppercase()
            File(carpetaInternas, "${nombre.lowercase()}.svg").writeText("""
                <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">
                    <rect width="100" height="100" rx="20" fill="#1976D2"/>
                    <text x="50" y="65" font-size="50" font-weight="bold" fill="white" text-anchor="middle" font-family="sans-serif">$inicial</text>
                </svg>
            """.trimIndent())

            Toast.makeText(actividad, "Módulo $nombre creado", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            // Reload runs first so the new module appears in the current tab; the explorer gets
            // the lowercase name because that is the folder name on disk.
            viewModel.reload(viewModel.pestana)
            dialogoExploradorArchivos(nombre.lowercase())
        }
    }

    fun dialogoSeleccionarModulo() {
        val dirInternas = File(actividad.getExternalFilesDir(null), "internas")
        // Keeps only subfolders, minus the two reserved names in the filter, sorted by name; a
        // missing internas folder makes listFiles return null, which gives an empty array and the
        // toast below.
        val carpetas = dirInternas.listFiles { file ->
            file.isDirectory && file.name != "tmp" && file.name != "0000000000000000000000000000000000000000000000000000000000000000"
        }?.map { it.name }?.sorted()?.toTypedArray() ?: arrayOf()

        if (carpetas.isEmpty()) {
            Toast.makeText(actividad, "No hay módulos para editar", Toast.LENGTH_SHORT).show()
            return
        }

        // Labels are built in the same order as carpetas, so the clicked position indexes carpetas
        // directly.
        val labels = carpetas.map { "📁 $it" }.toTypedArray()

        AlertDialog.Builder(actividad)
            .setTitle("Seleccionar Módulo a Editar")
            .setItems(labels) { _, which ->
                val nombreSeleccionado = carpetas[which]
                dialogoExploradorArchivos(nombreSeleccionado)
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    // --- EXPLORADOR Y MENÚ DE ACCIONES COMBINADO ---

    private fun dialogoExploradorArchivos(nombreModulo: String, almacen: String = "") {
        // almacen is a path relative to the module root and may hold several segments, e.g. module
        // 'ventas' with almacen 'js/lib' lists internas/ventas/js/lib; empty means the root.
        val dirBase = if (almacen.isEmpty()) nombreModulo else "$nombreModulo/$almacen"
        val currentDir = File(actividad.getExternalFilesDir(null), "internas/$dirBase")

        // Folders come first because false sorts before true in the first key, then entries sort
        // by name; a null listing shows an empty list.
        val itemesArchivos = currentDir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name })) ?: emptyList()
        val labels = mutableListOf<String>()

        // Agregar botón de Exportar ZIP al inicio de la raíz del módulo
        if (almacen.isEmpty()) {
            // Only at the root, the export entry takes position 0 and pushes every file label down
            // by one.
            labels.add("📦 Exportar Módulo (ZIP)")
        }

        itemesArchivos.forEach { item ->
            labels.add(if (item.isDirectory) "📁 ${item.name}" else "${obtenerIcono(item.name)} ${item.name}")
        }

        val tituloExplorador = if (almacen.isEmpty()) "Raíz: $nombreModulo" else "Carpeta: $almacen"

        AlertDialog.Builder(actividad)
            .setTitle(tituloExplorador)
            .setItems(labels.toTypedArray()) { _, which ->

                // Verificar si le dio clic al botón de exportar (posición 0)
                if (almacen.isEmpty() && which == 0) {
                    exportarModuloAZip(nombreModulo)
                    return@setItems
                }

                // Ajustar el índice si el botón de ZIP existe
                val index = if (almacen.isEmpty()) which - 1 else which
                // At the root, position 1 maps to itemesArchivos[0]; inside a subfolder the
                // position maps directly. The list is the one captured when the dialog was built.
                val itemSeleccionado = itemesArchivos[index]

                if (itemSeleccionado.isDirectory) {
                    dialogoAccionesCarpeta(nombreModulo, almacen, itemSeleccionado.name)
                } else {
                    dialogoAccionesArchivo(nombreModulo, almacen, itemSeleccionado.name)
                }
            }
            .setPositiveButton("Crear...") { _, _ ->
                dialogoCrearNuevoArchivo(nombreModulo, almacen)
            }
            .setNeutralButton("Volver") { _, _ ->
                if (almacen.isEmpty()) {
                    dialogoSeleccionarModulo()
                } else {
                    // substringBeforeLast returns the whole string when there is no '/', so
                    // 'js/lib' goes back to 'js', while 'js' equals its own result and goes back
                    // to the root.
                    val padre = almacen.substringBeforeLast("/")
                    dialogoExploradorArchivos(nombreModulo, if (padre == almacen) "" else padre)
                }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Case is ignored and the first matching branch wins, so 'INDEX.HTML' gets the web icon and
     * unknown extensions get the generic one.
     */
    private fun obtenerIcono(nombreArchivo: String): String {
        return when {
            nombreArchivo.endsWith(".html", true) -> "🌐"
            nombreArchivo.endsWith(".js", true) -> "📜"
            nombreArchivo.endsWith(".css", true) -> "🎨"
            nombreArchivo.endsWith(".php", true) -> "🐘"
            nombreArchivo.endsWith(".json", true) -> "📋"
            nombreArchivo.endsWith(".txt", true) -> "📝"
            nombreArchivo.endsWith(".svg", true) || nombreArchivo.endsWith(".png", true) || nombreArchivo.endsWith(".jpg", true) -> "🖼️"
            nombreArchivo.endsWith(".conf", true) -> "⚙️"
            else -> "📄"
        }
    }

    /**
     * Offers enter, rename or delete for one folder; fileCarpeta is resolved once from the current
     * level, and every branch returns to this level or goes one level deeper.
     */
    private fun dialogoAccionesCarpeta(nombreModulo: String, almacen: String, nombreCarpeta: String) {
        val opciones = arrayOf("📂 Entrar", "✏️ Renombrar", "🗑️ Eliminar")
        val rutaDestino = if (almacen.isEmpty()) nombreModulo else "$nombreModulo/$almacen"
        val fileCarpeta = File(actividad.getExternalFilesDir(null), "internas/$rutaDestino/$nombreCarpeta")

        AlertDialog.Builder(actividad)
            .setTitle("Carpeta: $nombreCarpeta")
            .setItems(opciones) { _, which ->
                val subRuta = if (almacen.isEmpty()) nombreCarpeta else "$almacen/$nombreCarpeta"
                // Positions follow opciones; entering joins almacen with the folder name, e.g.
                // almacen 'js' and folder 'lib' opens 'js/lib'.
                when (which) {
                    0 -> dialogoExploradorArchivos(nombreModulo, subRuta)
                    1 -> accionRenombrarCarpeta(nombreModulo, almacen, fileCarpeta)
                    2 -> accionEliminarCarpeta(nombreModulo, almacen, fileCarpeta)
                }
            }
            .setNeutralButton("Volver") { _, _ ->
                dialogoExploradorArchivos(nombreModulo, almacen)
            }
            .show()
    }

    /**
     * Cancel goes back to the folder actions menu rather than the explorer.
     */
    private fun accionRenombrarCarpeta(nombreModulo: String, almacen: String, carpeta: File) {
        val input = EditText(actividad).apply { setText(carpeta.name); setSingleLine() }
        AlertDialog.Builder(actividad)
            .setTitle("Renombrar Carpeta")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val nuevo = input.text.toString().trim()
                // Same letters-and-digits rule as module names; a sibling already using the new
                // name blocks the rename. On success the explorer reopens on almacen, the level
                // that holds the renamed folder.
                if (nuevo.isNotEmpty() && nuevo.matches(Regex("^[a-zA-Z0-9]+$"))) {
                    val folderDest = File(carpeta.parentFile, nuevo)
                    if (!folderDest.exists()) {
                        carpeta.renameTo(folderDest)
                        Toast.makeText(actividad, "Carpeta renombrada", Toast.LENGTH_SHORT).show()
                        dialogoExploradorArchivos(nombreModulo, almacen)
                    } else Toast.makeText(actividad, "El nombre ya existe", Toast.LENGTH_SHORT).show()
                } else Toast.makeText(actividad, "Solo letras y números, sin espacios", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar") { _, _ -> dialogoAccionesCarpeta(nombreModulo, almacen, carpeta.name) }
            .show()
    }

    /**
     * deleteRecursively removes the folder and everything under it, then the explorer reopens on
     * the level that held it; No goes back to the folder actions menu.
     */
    private fun accionEliminarCarpeta(nombreModulo: String, almacen: String, carpeta: File) {
        AlertDialog.Builder(actividad)
            .setTitle("Eliminar Carpeta")
            .setMessage("¿Seguro que deseas eliminar '${carpeta.name}' y todo su contenido?")
            .setPositiveButton("Sí") { _, _ ->
                carpeta.deleteRecursively()
                Toast.makeText(actividad, "Carpeta eliminada", Toast.LENGTH_SHORT).show()
                dialogoExploradorArchivos(nombreModulo, almacen)
            }
            .setNegativeButton("No") { _, _ -> dialogoAccionesCarpeta(nombreModulo, almacen, carpeta.name) }
            .show()
    }

    /**
     * The options are clickable TextViews in a custom view, not setItems rows, so clicking one
     * does not close this dialog; only the delete action closes it, which is why the dialog is
     * passed to accionEliminar.
     */
    fun dialogoAccionesArchivo(nombreModulo: String, almacen: String, nombreArchivo: String) {
        val rutaDestino = if (almacen.isEmpty()) nombreModulo else "$nombreModulo/$almacen"
        val directorio = File(actividad.getExternalFilesDir(null), "internas/$rutaDestino")
        val archivo = File(directorio, nombreArchivo)

        val layout = LinearLayout(actividad).apply { orientation = LinearLayout.VERTICAL; setPadding(10, 20, 10, 20) }
        val dialogAcciones: AlertDialog = AlertDialog.Builder(actividad)
            .setTitle("Acción: $nombreArchivo")
            .setView(layout)
            .setNeutralButton("Volver") { _, _ -> dialogoExploradorArchivos(nombreModulo, almacen) }
            .setNegativeButton("Cerrar", null)
            .create()

        // Local helper that gives each row the theme's selectableItemBackground for standard touch
        // feedback and runs accion on click.
        fun agregarOpcion(texto: String, accion: () -> Unit) {
            val tv = TextView(actividad).apply {
                text = texto; textSize = 18f; setPadding(50, 40, 50, 40); isClickable = true
                val typedValue = TypedValue()
                actividad.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                setBackgroundResource(typedValue.resourceId); setOnClickListener { accion() }
            }
            layout.addView(tv)
        }

        agregarOpcion("✏️ Editar") { accionEditar(nombreModulo, almacen, archivo) }
        agregarOpcion("📋 Pegar y Respaldar") { accionPegarYRespaldar(archivo) }
        agregarOpcion("⏪ Reversar (Rollback)") { accionReversar(directorio, nombreArchivo, archivo) }
        agregarOpcion("🗑️ Eliminar") { accionEliminar(archivo, nombreModulo, almacen, dialogAcciones) }
        dialogAcciones.show()
    }

    private fun accionEditar(nombreModulo: String, almacen: String, archivo: File) {
        // The view model receives module, relative folder and file name separately and opens the
        // editor itself.
        viewModel.abreeditor(nombreModulo, almacen, archivo.name)
    }

    private fun accionPegarYRespaldar(archivoOriginal: File) {
        val clipboard = actividad.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (clipboard.hasPrimaryClip()) {
            val descripcion = clipboard.primaryClipDescription
            // A clip with no description is let through along with plain text; only the first item
            // is read, and anything else falls through to the final toast.
            if (descripcion == null || descripcion.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                val item = clipboard.primaryClip?.getItemAt(0)
                val textoCopiado = item?.text?.toString()

                if (!textoCopiado.isNullOrEmpty()) {
                    AlertDialog.Builder(actividad)
                        .setTitle("Confirmar")
                        .setMessage("¿Hacer backup y sobrescribir el archivo con el contenido del portapapeles?")
                        .setPositiveButton("Sí") { _, _ ->
                            val backup = File(archivoOriginal.parent, "${archivoOriginal.name}.${System.currentTimeMillis()}")
                            archivoOriginal.renameTo(backup)
                            File(archivoOriginal.parent, archivoOriginal.name).writeText(textoCopiado)
                            viewModel.reload(viewModel.pestana)
                            Toast.makeText(actividad, "Archivo actualizado y respaldado", Toast.LENGTH_SHORT).show()
                        }.setNegativeButton("No", null).show()
                    // Returns right after showing the confirmation; the write happens later in its
                    // listener, and the empty-text toast below is not reached.
                    return
                }
                Toast.makeText(actividad, "Cancelado: El texto copiado está vacío", Toast.LENGTH_LONG).show()
                return
            }
        }
        Toast.makeText(actividad, "Cancelado: Portapapeles vacío o no es texto", Toast.LENGTH_LONG).show()
    }

    private fun accionReversar(dirActual: File, nombreOriginal: String, archivoActual: File) {
        // A backup is a sibling named after the original, plus a dot and a numeric suffix: for
        // inicio.html, 'inicio.html.42' matches while 'inicio.html.bak' does not. Sorting by that
        // number, largest first, puts the newest timestamp at the head.
        val backups = dirActual.listFiles { file ->
            file.name.startsWith("$nombreOriginal.") && file.name.substringAfterLast(".").toLongOrNull() != null
        }?.sortedByDescending { it.name.substringAfterLast(".").toLong() }

        if (!backups.isNullOrEmpty()) {
            AlertDialog.Builder(actividad)
                .setTitle("Confirmar Rollback")
                .setMessage("Se restaurará la versión anterior y el archivo actual se eliminará. ¿Continuar?")
                .setPositiveButton("Sí") { _, _ ->
                    archivoActual.delete()
                    // The current file is deleted and the newest backup takes its name, so
                    // repeated rollbacks step back through older backups one at a time.
                    backups.first().renameTo(File(dirActual, nombreOriginal))
                    Toast.makeText(actividad, "Rollback exitoso", Toast.LENGTH_SHORT).show()
                }.setNegativeButton("No", null).show()
        } else Toast.makeText(actividad, "No hay backups disponibles para este archivo", Toast.LENGTH_SHORT).show()
    }

    /**
     * Confirms first; on Sí the file is deleted, the option dialog passed in is closed and the
     * explorer reopens on the same level. No leaves the option dialog open.
     */
    private fun accionEliminar(archivo: File, nombreModulo: String, almacen: String, dialogAcciones: AlertDialog) {
        AlertDialog.Builder(actividad)
            .setTitle("Eliminar")
            .setMessage("¿Seguro que deseas eliminar ${archivo.name}?")
            .setPositiveButton("Sí") { _, _ ->
                archivo.delete()
                Toast.makeText(actividad, "Archivo eliminado", Toast.LENGTH_SHORT).show()
                dialogAcciones.dismiss()
                dialogoExploradorArchivos(nombreModulo, almacen)
            }.setNegativeButton("No", null).show()
    }

    private fun dialogoCrearNuevoArchivo(nombreModulo: String, almacen: String) {
        val layout = LinearLayout(actividad).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 10) }

        val inputNombre = EditText(actividad).apply { hint = "Nombre (sin extensión)"; inputType = InputType.TYPE_CLASS_TEXT }
        layout.addView(inputNombre)

        // MENÚ DESPLEGABLE CON CARPETA Y OTRA
        val tiposArchivo = arrayOf("📁 Crear Carpeta", ".html", ".js", ".css", ".json", ".txt", ".php", "Otra (Manual)")

        // The spinner's first entry creates a folder, the last enables a typed extension, and the
        // rest are literal extensions appended to the name.
        val spinnerTipo = Spinner(actividad).apply {
            adapter = ArrayAdapter(actividad, android.R.layout.simple_spinner_dropdown_item, tiposArchivo)
        }
        layout.addView(spinnerTipo)

        val inputOtra = EditText(actividad).apply {
            hint = "Ejemplo: .xml"; visibility = View.GONE
        }
        layout.addView(inputOtra)

        spinnerTipo.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The manual extension field is shown only for 'Otra (Manual)'; its text is
                // ignored for every other choice.
                inputOtra.visibility = if (tiposArchivo[position] == "Otra (Manual)") View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val dialog = AlertDialog.Builder(actividad).apply {
            setTitle("Nuevo Elemento")
            setMessage("Ruta: $nombreModulo${if (almacen.isNotEmpty()) "/$almacen" else ""}")
            setView(layout)
            setCancelable(false) // BLOQUEO ABSOLUTO DEL FONDO
            setPositiveButton("Crear", null)
            setNeutralButton("Volver") { _, _ -> dialogoExploradorArchivos(nombreModulo, almacen) }
            setNegativeButton("Cancelar", null)
        }.create()

        dialog.show()
        // Attached after show() so failed checks keep the dialog open, as in
        // dialogoCrearNuevoModulo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val nombre = inputNombre.text.toString().trim()
            if (nombre.isEmpty()) {
                Toast.makeText(actividad, "Debes ingresar un nombre", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The selected item's text is compared with the literal labels in tiposArchivo, so
            // those strings and these checks must change together.
            val seleccion = spinnerTipo.selectedItem.toString()
            val rutaDestino = if (almacen.isEmpty()) nombreModulo else "$nombreModulo/$almacen"
            val directorio = File(actividad.getExternalFilesDir(null), "internas/$rutaDestino")

            // LÓGICA SEGÚN LA SELECCIÓN
            if (seleccion == "📁 Crear Carpeta") {
                // Only emptiness is checked for folder names; mkdirs also creates any intermediate
                // folders named with '/'.
                val folderNuevo = File(directorio, nombre)
                if (folderNuevo.exists()) {
                    Toast.makeText(actividad, "La carpeta ya existe", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                folderNuevo.mkdirs()
                Toast.makeText(actividad, "Carpeta creada", Toast.LENGTH_SHORT).show()
            } else {
                val extFinal = if (seleccion == "Otra (Manual)") inputOtra.text.toString().trim() else seleccion
                if (extFinal.isEmpty()) {
                    Toast.makeText(actividad, "Debes indicar la extensión", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A missing leading dot is added, so 'xml' and '.xml' both give '.xml'; name 'app'
                // with '.js' creates app.js.
                val ext = if (!extFinal.startsWith(".")) ".$extFinal" else extFinal
                val nuevoArchivo = File(directorio, "$nombre$ext")

                if (nuevoArchivo.exists()) {
                    Toast.makeText(actividad, "El archivo ya existe", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A name such as "js/app" makes its folders first, as "📁 Crear Carpeta" does.
                nuevoArchivo.parentFile?.mkdirs()
                nuevoArchivo.createNewFile()
                Toast.makeText(actividad, "Archivo creado", Toast.LENGTH_SHORT).show()
            }
            // The dialog is closed by hand here, because the replaced button handler no longer
            // dismisses it, then the explorer reopens so the new entry shows.
            dialog.dismiss()
            dialogoExploradorArchivos(nombreModulo, almacen)
        }
    }

    // --- UTILERÍAS DE IMPORTAR / EXPORTAR ZIP ---

    private fun exportarModuloAZip(nombreModulo: String) {
        // Writes the module as <name>.zip in the public Downloads folder; FileOutputStream
        // truncates any file already there with that name, and any exception becomes an error
        // toast.
        try {
            val dirModulo = File(actividad.getExternalFilesDir(null), "internas/$nombreModulo")
            val dirDescargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val archivoZip = File(dirDescargas, "$nombreModulo.zip")

            // walkTopDown visits each folder before its contents, so a directory's entry is
            // written before the files inside it.
            ZipOutputStream(FileOutputStream(archivoZip)).use { zos ->
                dirModulo.walkTopDown().forEach { file ->
                    if (file != dirModulo) {
                        // Entry names are relative to the module folder, e.g.
                        // internas/ventas/js/app.js becomes js/app.js; the module folder itself is
                        // skipped, so the archive has no top-level folder.
                        val rutaRelativa = file.absolutePath.removePrefix("${dirModulo.absolutePath}/")
                        if (file.isDirectory) {
                            // The trailing slash is what makes ZipEntry.isDirectory report the
                            // entry as a folder when importarZipDesdeUri reads it back.
                            val entrada = if (rutaRelativa.endsWith("/")) rutaRelativa else "$rutaRelativa/"
                            zos.putNextEntry(ZipEntry(entrada))
                            zos.closeEntry()
                        } else if (file.isFile) {
                            zos.putNextEntry(ZipEntry(rutaRelativa))
                            // The inner use closes only the file stream; zos stays open for the
                            // next entry until the outer use ends.
                            file.inputStream().use { it.copyTo(zos) }
                            zos.closeEntry()
                        }
                    }
                }
            }
            Toast.makeText(actividad, "📦 Exportado exitosamente a Descargas: ${archivoZip.name}", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(actividad, "Error al crear ZIP: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun importarZipDesdeUri(uri: Uri) {
        val contentResolver = actividad.contentResolver
        // Used as the module name when the provider reports no display name column.
        var nombreArchivo = "modulo_importado"

        // Extraer el nombre real del archivo zip elegido
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexNombre = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (indexNombre != -1) nombreArchivo = cursor.getString(indexNombre)
            }
        }

        // Drops the last '.zip' and what follows, then lowercases: 'Ventas.zip' gives 'ventas'.
        // The match is case-sensitive, so 'Ventas.ZIP' becomes 'ventas.zip'.
        val nombreModulo = nombreArchivo.substringBeforeLast(".zip").lowercase()
        val dirInternas = File(actividad.getExternalFilesDir(null), "internas")
        val directorioDestino = File(dirInternas, nombreModulo)

        // Comparing canonical paths requires the destination to sit directly under internas, so a
        // display name that resolves elsewhere through separators or '..' is refused before
        // anything is created.
        if (directorioDestino.canonicalFile.parentFile != dirInternas.canonicalFile) {
            Toast.makeText(actividad, "Error: Nombre de módulo no válido.", Toast.LENGTH_SHORT).show()
            return
        }

        if (directorioDestino.exists()) {
            Toast.makeText(actividad, "Error: El módulo '$nombreModulo' ya existe.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The folder exists before extraction starts, so the catch block can remove it along
            // with anything already written.
            directorioDestino.mkdirs()

            // A null stream from the resolver is turned into an exception by the elvis below, so
            // it takes the same cleanup path as a broken archive.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                ZipInputStream(inputStream).use { zis ->
                    val rutaBase = directorioDestino.canonicalPath
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val file = File(directorioDestino, entry.name)

                        // Seguridad contra la vulnerabilidad "Zip Slip"
                        val rutaEntrada = file.canonicalPath
                        // An entry resolving to the destination itself, such as './', is allowed;
                        // one resolving outside it throws, and the catch then deletes everything
                        // extracted so far, so a single such entry aborts the whole import.
                        if (rutaEntrada != rutaBase && !rutaEntrada.startsWith(rutaBase + File.separator)) {
                            throw SecurityException("Intento de Zip Slip detectado. Archivo ignorado.")
                        }

                        if (entry.isDirectory) {
                            file.mkdirs()
                        } else {
                            // Parent folders are made for file entries too, since an archive need
                            // not list its folders as separate entries.
                            file.parentFile?.mkdirs()
                            // copyTo reads only the current entry's bytes from zis; closeEntry
                            // then moves past it before nextEntry is fetched.
                            file.outputStream().use { zis.copyTo(it) }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } ?: throw Exception("El sistema denegó el acceso al archivo")

            Toast.makeText(actividad, "Módulo '$nombreModulo' importado con éxito", Toast.LENGTH_SHORT).show()
            viewModel.reload(viewModel.pestana)
            // The explorer opens at the new module root, using the lowercase name that matches the
            // folder on disk.
            dialogoExploradorArchivos(nombreModulo)

        } catch (e: Exception) {
            Toast.makeText(actividad, "Error al importar: ${e.message}", Toast.LENGTH_LONG).show()
            directorioDestino.deleteRecursively() // Limpia en caso de error para evitar basura
        }
    }
}
