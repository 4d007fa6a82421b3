package com.solnolor.doyob

import android.content.ContentValues
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.sqlite.db.SupportSQLiteDatabase

import java.io.File
import java.util.Locale

import kotlin.comparisons.compareBy

class DatabaseManagerActivity : AppCompatActivity() {

    // Estas variables se llenan dinámicamente
    private var availableDatabases: List<File> = emptyList()
    private var currentDbFile: File? = null
    private var sqliteDb: SupportSQLiteDatabase? = null

    var passwordGlobal: String = ""

    /**
     * True whenever the typed password, after trimming, is not empty.
     */
    fun verificarCifrado(): Boolean {
        return passwordGlobal.isNotEmpty()
    }

    // --- UI ---
    private lateinit var btnSelectProject: Button
    private lateinit var tvActiveDatabase: TextView
    private lateinit var spinnerTables: Spinner
    private lateinit var etQuery: EditText
    private lateinit var btnRunQuery: Button
    private lateinit var tableLayout: TableLayout

    private lateinit var btnAddTable: Button
    private lateinit var btnAddRecord: Button
    private lateinit var btnAlterTable: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_database_manager)

        // --- AJUSTE DE BARRA DE ESTADO (TOP BAR) ---
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Night mode gets a dark bar with light icons. Day mode gets a white bar with dark icons,
        // otherwise the icons would not be visible.
        val isNightMode = nightMode == Configuration.UI_MODE_NIGHT_YES

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        if (isNightMode) {
            window.statusBarColor = Color.parseColor("#121212")
            windowInsetsController.isAppearanceLightStatusBars = false
        } else {
            window.statusBarColor = Color.WHITE
            windowInsetsController.isAppearanceLightStatusBars = true
        }
        // -------------------------------------------

        initViews()

        // --- LOGICA: Seleccionar Proyecto (Abrir Explorador) ---
        btnSelectProject.setOnClickListener {

            // Created on demand so the browser always has a root to start from, even on first use.
            val databaseDir = File(getExternalFilesDir(null), "internas")

            if (!databaseDir.exists()) {
                databaseDir.mkdirs()
            }

            // Abrimos nuestro explorador de carpetas
            showDirectoryBrowserDialog(databaseDir)
        }

        // --- LOGICA: Ejecutar Query ---
        btnRunQuery.setOnClickListener {
            val queryString = etQuery.text.toString().trim()
            if (queryString.isNotEmpty()) {
                executeDynamicQuery(queryString)
            } else {
                Toast.makeText(this, "Escribe un query primero", Toast.LENGTH_SHORT).show()
            }
        }

        btnAddTable.setOnClickListener {
            if (sqliteDb == null) {
                Toast.makeText(this, "Abre una base de datos primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showAddTableDialog()
        }

        btnAddRecord.setOnClickListener {
            if (sqliteDb == null) {
                Toast.makeText(this, "Abre una base de datos primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (spinnerTables.selectedItem == null) {
                Toast.makeText(this, "Selecciona una tabla primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val tableName = spinnerTables.selectedItem.toString()
            showAddRecordDialog(tableName)
        }

        // --- Menú para Modificar Tablas ---
        btnAlterTable.setOnClickListener {
            val db = sqliteDb
            if (db == null) {
                Toast.makeText(this, "Abre una base de datos primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (spinnerTables.selectedItem == null) {
                Toast.makeText(this, "Selecciona una tabla primero", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val tableName = spinnerTables.selectedItem.toString()

            // Menú visual para que el usuario elija qué hacer
            val options = arrayOf(
                "➕ Agregar nueva columna",
                "✏️ Renombrar columna",
                "⚙️ Cambiar tipo o Borrar columna (Avanzado)",
                "🗑️ Eliminar tabla completa"
            )

            AlertDialog.Builder(this)
                .setTitle("Modificar: $tableName")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> {
                            // Only fills the query box with a template. Nothing runs until
                            // "Ejecutar" is pressed.
                            etQuery.setText("ALTER TABLE $tableName ADD COLUMN nombre_columna TEXT;")
                            Toast.makeText(this, "Modifica el nombre/tipo y Ejecuta", Toast.LENGTH_SHORT).show()
                        }
                        1 -> {
                            etQuery.setText("ALTER TABLE $tableName RENAME COLUMN nombre_viejo TO nombre_nuevo;")
                            Toast.makeText(this, "Modifica los nombres y Ejecuta", Toast.LENGTH_SHORT).show()
                        }
                        2 -> {
                            // Activamos la "Cirugía Mayor"
                            showAdvancedAlterTableWizard(tableName)
                        }
                        3 -> {
                            // Peligro: Borrar tabla completa
                            AlertDialog.Builder(this)
                                .setTitle("⚠️ Peligro: Eliminar Tabla")
                                .setMessage("¿Estás absolutamente seguro de que quieres eliminar la tabla '$tableName'?\n\nEsta acción no se puede deshacer y perderás todos los registros.")
                                .setPositiveButton("Sí, Eliminar") { _, _ ->
                                    try {
                                        // Uses the handle captured when the menu opened. The
                                        // database is then reopened so the dropped table leaves
                                        // the spinner.
                                        db.execSQL("DROP TABLE $tableName")
                                        Toast.makeText(this, "Tabla '$tableName' eliminada", Toast.LENGTH_SHORT).show()
                                        etQuery.setText("")
                                        tableLayout.removeAllViews()
                                        // Recargamos el spinner de tablas para que ya no salga la tabla borrada
                                        currentDbFile?.let { openDatabaseAndLoadTables(it) }
                                    } catch (e: Exception) {
                                        Toast.makeText(this, "Error SQL: ${e.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                                .setNegativeButton("Cancelar", null)
                                .show()
                        }
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        val etPassword = findViewById<EditText>(R.id.et_encryption_password)
        etPassword.addTextChangedListener(object : TextWatcher {
            // Updated on every keystroke and trimmed. It only takes effect the next time a
            // database is opened or created; the database already open is not reopened.
            override fun afterTextChanged(s: Editable?) {
                // Guardamos el texto en la memoria temporal mientras tecleas
                this@DatabaseManagerActivity.passwordGlobal = s?.toString()?.trim() ?: ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun initViews() {
        btnSelectProject = findViewById(R.id.btn_select_project)
        tvActiveDatabase = findViewById(R.id.tv_active_database)
        spinnerTables = findViewById(R.id.spinner_tables)
        etQuery = findViewById(R.id.edit_text_query)
        btnRunQuery = findViewById(R.id.btn_run_query)
        tableLayout = findViewById(R.id.table_layout_data)

        btnAddTable = findViewById(R.id.btn_add_table)
        btnAddRecord = findViewById(R.id.btn_add_record)
        btnAlterTable = findViewById(R.id.btn_alter_table)
    }

    private fun showAddTableDialog() {
        val input = EditText(this).apply {
            hint = "Nombre de la nueva tabla"
            setPadding(48, 32, 48, 32)
        }

        AlertDialog.Builder(this)
            .setTitle("Nueva Tabla")
            .setView(input)
            .setPositiveButton("Preparar SQL") { _, _ ->
                val tableName = input.text.toString().trim()
                if (tableName.isNotEmpty()) {
                    // Armamos la plantilla. El usuario ahora tiene el control total.
                    val sqlTemplate = """
                        CREATE TABLE $tableName (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            campo1 TEXT,
                            campo2 INTEGER
                        );
                    """.trimIndent()

                    // Metemos el texto en tu cuadro de Query y avisamos
                    etQuery.setText(sqlTemplate)
                    Toast.makeText(
                        this,
                        "Modifica los campos y presiona Ejecutar Query",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- LOGICA DE PROYECTOS (/internas/) ---
    private fun showProjectsDialog() {
        // Searches every subfolder. It matches only .db and .sqlite files, a different set from
        // the folder browser.
        val databaseDir = File(getExternalFilesDir(null), "internas")

        if (!databaseDir.exists() || !databaseDir.isDirectory) {
            Toast.makeText(this, "La carpeta /internas no existe o está vacía", Toast.LENGTH_SHORT)
                .show()
            return
        }

        // walkTopDown() le dice a Android que revise esta carpeta Y TODAS SUS SUBCARPETAS hacia adentro.
        // (Sigue ignorando las carpetas "tmp" gracias a nuestro filtro de extensión)
        availableDatabases = databaseDir.walkTopDown().filter {
            it.isFile && (it.extension.equals("db", ignoreCase = true) || it.extension.equals(
                "sqlite",
                ignoreCase = true
            ))
        }.toList()

        if (availableDatabases.isEmpty()) {
            Toast.makeText(this, "No hay bases de datos en /internas", Toast.LENGTH_SHORT).show()
            return
        }

        // --- Le mostramos la carpeta padre al usuario para saber dónde está ---
        val dbNames = availableDatabases.map { file ->
            // Obtenemos la carpeta en la que vive el archivo
            val parentName = file.parentFile?.name ?: ""

            // Si está en la raíz de /internas, solo muestra el nombre. Si está en "bano/", muestra "bano / nombre.db"
            if (parentName == "internas") file.name else "$parentName / ${file.name}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Selecciona un Proyecto")
            .setItems(dbNames) { _, which ->
                currentDbFile = availableDatabases[which]
                // Actualizamos la etiqueta visual
                tvActiveDatabase.text = dbNames[which]
                tvActiveDatabase.setTextColor(Color.BLACK)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- LOGICA DE QUERIES DINAMICAS (con protección) ---
    private fun executeDynamicQuery(query: String) {
        val db = sqliteDb ?: run {
            Toast.makeText(this, "Abre una base de datos primero", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Statement kind is decided by the prefix of the trimmed query, uppercased with
            // Locale.ROOT so that device locale case rules cannot change it.
            val upperQ = query.uppercase(Locale.ROOT)

            // 1. SI ES CONSULTA (SELECT)
            if (upperQ.startsWith("SELECT") || upperQ.startsWith("PRAGMA")) {
                val columns = mutableListOf<String>()
                val rows = mutableListOf<List<String>>()

                db.query(query).use { cursor ->
                    columns.addAll(cursor.columnNames)
                    if (cursor.moveToFirst()) {
                        do {
                            val rowData = mutableListOf<String>()
                            for (i in 0 until cursor.columnCount) {
                                // SQL NULL is shown as the text "NULL". The edit dialog turns that
                                // text back into an empty field, so a cell holding the text NULL
                                // is shown the same way.
                                // A REAL is shown with all its digits, so saving the row keeps them.
                                val value = if (cursor.isNull(i)) "NULL" else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) cursor.getDouble(i).toString() else cursor.getString(i)
                                rowData.add(value)
                            }
                            rows.add(rowData)
                        } while (cursor.moveToNext())
                    }
                }
                Toast.makeText(this, "Mostrando ${rows.size} registros", Toast.LENGTH_SHORT).show()
                // The rows are edited in the table named after FROM in the query.
                val tablaConsulta = Regex("""\bFROM\s+["`\[]?(\w+)""", RegexOption.IGNORE_CASE).find(query)?.groupValues?.get(1)
                renderTable(columns, rows, tablaConsulta)

            } else {
                // 2. REGLA ESTRICTA DE AUTOINCREMENT
                if (upperQ.startsWith("CREATE TABLE") && !upperQ.contains("AUTOINCREMENT")) {
                    Toast.makeText(
                        this,
                        "Bloqueado: Toda tabla nueva DEBE incluir un campo con AUTOINCREMENT.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                } else {
                    // 3. EJECUCIÓN NORMAL
                    val statement = db.compileStatement(query)

                    // These three report an affected row count through executeUpdateDelete(). Any
                    // other statement is run with execute().
                    if (upperQ.startsWith("UPDATE") || upperQ.startsWith("DELETE") || upperQ.startsWith(
                            "INSERT"
                        )
                    ) {
                        val affected = statement.executeUpdateDelete()
                        Toast.makeText(
                            this,
                            "Éxito. Registros afectados: $affected",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        statement.execute()
                        Toast.makeText(this, "Comando ejecutado exitosamente", Toast.LENGTH_SHORT)
                            .show()

                        if (upperQ.startsWith("CREATE TABLE") || upperQ.startsWith("DROP TABLE")) {
                            currentDbFile?.let { openDatabaseAndLoadTables(it) }
                        }
                    }
                }
                // After any non-query statement the grid is cleared, because the rows on screen
                // may no longer match the data.
                tableLayout.removeAllViews()
                // CREATE, DROP and ALTER TABLE change the table list, so the database is reopened
                // to refresh the spinner.
                if (upperQ.startsWith("CREATE TABLE") || upperQ.startsWith("DROP TABLE") || upperQ.startsWith("ALTER TABLE")) {
                    currentDbFile?.let { openDatabaseAndLoadTables(it) }
                }
            }

        } catch (e: Exception) {
            Toast.makeText(this, "Error SQL: ${e.message}", Toast.LENGTH_LONG).show()
            Log.e("SQLiteManager", "Error de sintaxis SQL", e)
        }
    }


    // --- LOGICA DE EXPLORACIÓN: Crear y Seleccionar BDs ---
    private fun showDirectoryBrowserDialog(currentDir: File) {
        val rootDir = File(getExternalFilesDir(null), "internas")
        val isAtRoot = currentDir.absolutePath == rootDir.absolutePath

        val items = mutableListOf<String>()
        // items and paths are parallel lists. Index 0 is always "create" with a null path, and
        // index 1 is "back" whenever the dialog is not showing the root.
        val paths = mutableListOf<File?>() // null representa la opción de Crear

        // 1. SIEMPRE ponemos la opción de Crear hasta arriba
        items.add("➕ Crear nueva BD aquí...")
        paths.add(null)

        // 2. Opción "Volver atrás" (solo si NO estamos en /internas)
        if (!isAtRoot) {
            items.add("⬅️ Volver...")
            // Ponemos la carpeta padre para que el botón sepa a dónde regresarnos
            paths.add(currentDir.parentFile)
        }

        // 3. Filtramos y buscamos las BDs y carpetas en el directorio actual
        val filesAndFolders = currentDir.listFiles()?.toList() ?: emptyList()
        val visibleItems = filesAndFolders.filter { file ->
            // Ignoramos carpetas secretas
            if (file.isDirectory && (file.name == "tmp" || file.name == "0000000000000000000000000000000000000000000000000000000000000000")) {
                false
            }
            // Solo queremos carpetas o archivos con extensión de BD
            else if (file.isDirectory || file.extension.equals("db", ignoreCase = true) || file.extension.equals("db3", ignoreCase = true)) {
                true
            } else {
                false
            }
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) })) // Ordenamos

        // 4. Armamos la lista visual para el usuario
        for (file in visibleItems) {
            val prefix = if (file.isDirectory) "📁 " else "🗃️ "
            items.add(prefix + file.name)
            paths.add(file)
        }

        // El título se adapta para saber dónde estamos
        val title = if (isAtRoot) "Proyectos (/internas)" else "Carpeta: ${currentDir.name}"

        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which ->

                if (which == 0) {
                    // OPCIÓN 0: Crear nueva base de datos en esta carpeta
                    // Le pasamos la contraseña global al crear
                    showCreateDatabaseDialog(currentDir, passwordGlobal)

                } else {
                    val selectedFile = paths[which]
                    if (selectedFile != null) {

                        // ¡OJO AQUÍ! Validamos si el elemento es la opción de "Volver" (que apunta a una carpeta que no es la actual)
                        if (!isAtRoot && selectedFile == currentDir.parentFile) {
                            // Caso especial: El usuario presionó "Volver atrás"
                            showDirectoryBrowserDialog(selectedFile)
                        }
                        else if (selectedFile.isDirectory) {
                            // Si es una carpeta normal, nos metemos a explorarla
                            showDirectoryBrowserDialog(selectedFile)
                        }
                        else {
                            // SI DETECTÓ UN ARCHIVO: La seleccionamos de una vez.
                            currentDbFile = selectedFile

                            // Creamos una ruta bonita para la etiqueta (ej: bano/lista.db)
                            val relativePath = selectedFile.absolutePath
                                .removePrefix(rootDir.absolutePath)
                                .removePrefix("/")

                            tvActiveDatabase.text = relativePath
                            tvActiveDatabase.setTextColor(Color.BLACK)

                            // Ejecutamos al instante la carga de tablas
                            openDatabaseAndLoadTables(currentDbFile!!)
                        }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showCreateDatabaseDialog(
        targetDir: File,
        passwordDeLaPantalla: String // Recibimos la contraseña de la pantalla
    ) {
        val context = this
        val input = EditText(context).apply {
            hint = "Nombre (sin el .db)"
            setSingleLine(true)
        }

        // Etiqueta para saber si se encriptará o no
        val textIndicador = TextView(context).apply {

            // The label reflects the password as it was when the dialog opened. Creation reads
            // passwordGlobal when "Crear" is tapped.
            val tieneClave = passwordDeLaPantalla.trim().isNotEmpty()

            text = if (tieneClave)
                "🔒 SE CREEARA CON ENCRIPTACION (usando la contraseña actual)"
            else
                "CREACION NORMAL"
            // Ponemos color rojo o negro según la seguridad
            if (tieneClave) {
                setTextColor(Color.RED)
            } else {
                setTextColor(Color.BLACK)
            }

            textSize = 13f
            setPadding(0, 16, 0, 8)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 10)
            addView(input)
            addView(textIndicador)
        }

        AlertDialog.Builder(context)
            .setTitle("Nueva Base de Datos")
            .setMessage("Se creará en: ${targetDir.name}")
            .setView(layout)
            .setPositiveButton("Crear") { _, _ ->
                var newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    // The suffix check is case-sensitive, so "datos" becomes "datos.db" and
                    // "datos.DB" becomes "datos.DB.db".
                    if (!newName.endsWith(".db")) newName += ".db"

                    // Ponemos el archivo en la carpeta actual
                    val newFile = File(targetDir, newName)

                    try {
                        // USAMOS TU MÉTODO OFICIAL DE CREACIÓN DE DATABASE MANAGER
                        val rutaCompleta = "${targetDir.absolutePath}/$newName".replace("//", "/")
                        val db =
                            DatabaseManager.getDatabase(
                                this,
                                rutaCompleta,
                                passwordGlobal
                            ) // ABRE LA DB
                        // The handle is opened only to create the file and is closed at once. The
                        // active database and selection do not change.
                        db.enableWriteAheadLogging()
                        db.close()//CERRAR LA DB

                        Toast.makeText(
                            this,
                            "Base de datos creada",
                            Toast.LENGTH_SHORT
                        ).show()

                        // IMPORTANTE: Refrescamos la misma carpeta que se muestre
                        showDirectoryBrowserDialog(targetDir)

                    } catch (e: Exception) {
                        Toast.makeText(
                            this,
                            "Error al crear: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- LOGICA SQLITE ---
    private fun openDatabaseAndLoadTables(dbFile: File) {
        try {
            // Only one handle is kept. The previous database is closed before the next one is
            // opened, and its tables leave the spinner, so a failed open leaves none active.
            sqliteDb?.close()
            sqliteDb = null
            spinnerTables.adapter = null
            sqliteDb =
                DatabaseManager.getDatabase(this, dbFile.absolutePath, passwordGlobal) // ABRE LA DB
            sqliteDb?.enableWriteAheadLogging()

            // 1. Consultar catálogo exclusivo de tablas de usuario
            val tables = mutableListOf<String>()
            // IMPORTANTE: Agregamos "AND name NOT LIKE 'android_metadata'" para no contar el ghost table
            val tableQuery =
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_metadata' ORDER BY name ASC"

            sqliteDb?.query(tableQuery)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        tables.add(cursor.getString(0))
                    } while (cursor.moveToNext())
                }
            }

            if (tables.isEmpty()) {
                Toast.makeText(this, "La base de datos está vacía (0 tablas)", Toast.LENGTH_SHORT)
                    .show()
                // An empty database clears the spinner so no table from the previous file remains
                // selectable. The method returns before a listener is set.
                spinnerTables.adapter = null // Limpiamos el spinner si estaba lleno de la otra DB
                return
            }

            // 2. Crear Adaptador para el Spinner
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tables)
            spinnerTables.adapter = adapter

            // 3. Asignar Listener para que al cambiar tabla, actualice el Query por defecto
            spinnerTables.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedTable = tables[position]
                    // LIMIT 100 caps how many rows a default query draws.
                    etQuery.setText("SELECT * FROM $selectedTable LIMIT 100")
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            Toast.makeText(this, "Base de datos abierta correctamente", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(this, "Error al abrir BD: ${e.message}", Toast.LENGTH_LONG).show()
            Log.e("SQLiteManager", "Error abriendo DB", e)
        }
    }

    // --- FUNCIÓN AUXILIAR PARA PINTAR LA TABLA (COMPARTIDA) ---
    private fun renderTable(columns: List<String>, rows: List<List<String>>, tablaConsulta: String?) {
        // 1. Limpiar tabla anterior
        tableLayout.removeAllViews()

        // A result with no columns leaves the grid empty, with no header row.
        if (columns.isEmpty()) return

        // 2. HEADER: Crear fila de cabecera
        val headerRow = TableRow(this).apply {
            setBackgroundColor(Color.parseColor("#333333")) // Fondo gris oscuro
        }

        columns.forEach { colName ->
            val tv = TextView(this).apply {
                text = colName
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                setPadding(32, 16, 32, 16)
            }
            headerRow.addView(tv)
        }
        tableLayout.addView(headerRow)

        // 3. FILAS: Iterar data y crear TableRows
        rows.forEachIndexed { index, rowData ->
            val row = TableRow(this)

            // Color alternado (Zebra)
            if (index % 2 == 0) {
                row.setBackgroundColor(Color.parseColor("#F5F5F5")) // Gris muy suave
            } else {
                row.setBackgroundColor(Color.WHITE)
            }

            rowData.forEach { cellData ->
                val tv = TextView(this).apply {
                    text = cellData
                    setTextColor(Color.BLACK)
                    setPadding(32, 16, 32, 16)
                    // Long values wrap within 800 px instead of stretching the column.
                    maxWidth = 800
                }
                row.addView(tv)
            }

            // Hacer la fila clickeable para editar el registro
            row.isClickable = true
            row.setOnClickListener {
                // La tabla de la consulta; sin FROM, la tabla actual del spinner
                val currentTable = tablaConsulta ?: spinnerTables.selectedItem?.toString()

                if (currentTable != null) {
                    showEditRecordDialog(currentTable, columns, rowData)
                } else {
                    Toast.makeText(this, "Selecciona una tabla en el menú superior", Toast.LENGTH_SHORT).show()
                }
            }

            tableLayout.addView(row)
        }
    }

    // El "headers" es obligatorio para saber qué columna es la ID
    private fun showEditRecordDialog(tableName: String, headers: List<String>, originalRowData: List<String>) {
        val db = sqliteDb ?: return

        var idColumnName: String? = null
        val tableColTypes = mutableMapOf<String, String>()

        db.query("PRAGMA table_info($tableName)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            val typeIndex = cursor.getColumnIndex("type")
            val pkIndex = cursor.getColumnIndex("pk") // Obtenemos la posición de "pk"

            while (cursor.moveToNext()) {
                val colName = cursor.getString(nameIndex)
                val sqliteType = cursor.getString(typeIndex)?.takeIf { it.isNotEmpty() } ?: "ANY"

                // Usamos getInt > 0
                val isPrimaryKey = cursor.getInt(pkIndex) > 0

                tableColTypes[colName] = sqliteType
                if (isPrimaryKey) {
                    idColumnName = colName
                }
            }
        }

        // ¡BLINDAJE!: Si no encontramos el nombre de la columna O la posición no coincide
        // significa que NO tiene un AutoIncrement estricto.
        val idIndex = if (idColumnName != null) {
            // The key column has to be among the columns of the shown result. A SELECT that left
            // it out cannot be edited.
            headers.indexOf(idColumnName)
        } else {
            -1
        }

        // Si no hay llave primaria real, abortamos la edición inmediatamente
        if (idColumnName == null || idIndex == -1) {
            Toast.makeText(this, "Esta tabla no tiene un campo AUTOINCREMENT/PK. No se puede editar.", Toast.LENGTH_LONG).show()
            return
        }

        // The key is matched as the text read from the cursor and bound as a string argument in
        // the WHERE clause.
        val idValue = originalRowData[idIndex]

        val context = this
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }
        val scrollView = ScrollView(context).apply { addView(layout) }
        val inputFields = mutableMapOf<String, EditText>()

        headers.forEachIndexed { index, colName ->
            val colType = tableColTypes[colName] ?: "ANY"
            val valueFromSQL = originalRowData[index]

            val tvLabel = TextView(context).apply {
                val esId = colName == idColumnName
                val iconId = if (esId) "⭐ " else ""
                text = "$iconId$colName  [$colType]"
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 4)
            }

            val etField = EditText(context).apply {
                val displayValue = if (valueFromSQL == "NULL") "" else valueFromSQL
                setText(displayValue)

                // Bloqueamos la edición si es el campo ID que detectamos
                if (colName == idColumnName) {
                    isEnabled = false
                    setTextColor(Color.GRAY)
                }
            }

            layout.addView(tvLabel)
            layout.addView(etField)
            inputFields[colName] = etField
        }

        AlertDialog.Builder(context)
            .setTitle("Editar registro (ID: $idValue)")
            .setView(scrollView)
            .setPositiveButton("Actualizar") { _, _ ->
                val valuesToUpdate = ContentValues()

                // Every column except the key is written back. An empty field becomes NULL, so
                // clearing a field clears that column.
                inputFields.forEach { (column, editText) ->
                    if (column != idColumnName) {
                        val valueStr = editText.text.toString()
                        if (valueStr.isEmpty()) {
                            valuesToUpdate.putNull(column)
                        } else {
                            valuesToUpdate.put(column, valueStr)
                        }
                    }
                }

                val whereClause = "$idColumnName = ?"
                val whereArgs = arrayOf(idValue)

                try {
                    val rowsAffected = db.update(
                        tableName,
                        SQLiteDatabase.CONFLICT_NONE,
                        valuesToUpdate,
                        whereClause,
                        whereArgs
                    )
                    // Zero rows means no row has that key any more, for example because it was
                    // deleted after the grid was drawn.
                    if (rowsAffected > 0) {
                        Toast.makeText(context, "Registro actualizado correctamente", Toast.LENGTH_SHORT).show()
                        val lastQuery = etQuery.text.toString()
                        // Re-runs whatever text is in the query box at this moment to refresh the
                        // grid.
                        if (lastQuery.isNotEmpty()) executeDynamicQuery(lastQuery)
                    } else {
                        Toast.makeText(context, "No se encontró el registro con ${idColumnName} = $idValue", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Error SQL: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- INSERCIÓN DE REGISTROS: Obtiene los campos y los pone en pantalla ---
    private fun showAddRecordDialog(tableName: String) {
        val db = sqliteDb ?: return

        // 1. Extraemos las columnas y sus tipos
        val columns = mutableListOf<Pair<String, String>>() // Guardamos: <NombreColumna, Tipo>

        db.query("PRAGMA table_info($tableName)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            val typeIndex = cursor.getColumnIndex("type")

            while (cursor.moveToNext()) {
                val colName = cursor.getString(nameIndex)
                // Manejamos el caso en que SQLite no pone tipo explícito
                val colType = cursor.getString(typeIndex)?.takeIf { it.isNotEmpty() } ?: "ANY"

                columns.add(Pair(colName, colType))
            }
        }

        if (columns.isEmpty()) {
            Toast.makeText(this, "No se pudieron leer las columnas de la tabla", Toast.LENGTH_SHORT).show()
            return
        }

        // Construimos la interfaz dinámica
        val context = this
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }

        val scrollView = ScrollView(context).apply { addView(layout) }
        val inputFields = mutableMapOf<String, EditText>()

        // Creamos un campo de texto por cada columna detectada
        columns.forEach { (colName, colType) ->
            val tvLabel = TextView(context).apply {
                text = "$colName  [$colType]"
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 4)
            }

            val etField = EditText(context).apply {
                hint = "Dejar vacío para NULL / Default"
            }

            layout.addView(tvLabel)
            layout.addView(etField)
            inputFields[colName] = etField
        }

        AlertDialog.Builder(context)
            .setTitle("Nuevo registro en: $tableName")
            .setView(scrollView)
            .setPositiveButton("Guardar") { _, _ ->
                val valuesToInsert = ContentValues()

                // Empaquetamos lo capturado por el usuario en el ContentValues
                inputFields.forEach { (column, editText) ->
                    val valueStr = editText.text.toString()

                    // Empty fields are left out of the insert, so SQLite applies the column
                    // DEFAULT or NULL, and an AUTOINCREMENT key gets its next value.
                    if (valueStr.isNotEmpty()) {
                        // Mandamos los datos crudos. Android se encarga de convertirlos (put)
                        // basado en lo que SQLite acepte, ahorrándonos el 'if' de Int o Double.
                        valuesToInsert.put(column, valueStr)
                    }
                    // Si está vacío, lo omitimos en el ContentValues para que SQLite use el DEFAULT o NULL
                }

                try {
                    // Usamos el método insert() que es mucho más seguro y limpio
                    val newRowId = db.insert(
                        tableName,
                        SQLiteDatabase.CONFLICT_NONE,
                        valuesToInsert
                    )

                    // -1 is the insert failure result. Any other value is the rowid of the new
                    // row.
                    if (newRowId != -1L) {
                        Toast.makeText(context, "Guardado (ID: $newRowId)", Toast.LENGTH_SHORT).show()

                        // Refrescamos la tabla en pantalla ejecutando el query que ya estaba en el EditText
                        val lastQuery = etQuery.text.toString()
                        if (lastQuery.isNotEmpty()) {
                            executeDynamicQuery(lastQuery)
                        }
                    } else {
                        Toast.makeText(context, "Error al guardar el registro", Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    Toast.makeText(context, "Error SQL: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // --- WIZARD AVANZADO PARA ALTERAR TABLAS (BORRAR/CAMBIAR TIPO) ---
    private fun showAdvancedAlterTableWizard(tableName: String) {
        val db = sqliteDb ?: return

        // 1. EXTRAER SQL ACTUAL DE FORMA SEGURA
        var originalSql = ""
        val cursor = db.query(
            "SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(tableName)
        )
        if (cursor.moveToFirst()) {
            originalSql = cursor.getString(0) ?: ""
        }
        cursor.close()

        // For a table named clientes, the temp table is clientes_temp. Steps 3 and 4 depend on
        // this exact name.
        val tempTableName = "${tableName}_temp"

        // 2. GENERAR SQL MAESTROS
        val regex = """CREATE\s+TABLE\s+["']?$tableName["']?""".toRegex(RegexOption.IGNORE_CASE)
        // originalSql stays empty when sqlite_master has no row for the table or its sql is null.
        // In that case step 1 starts from a fixed template instead.
        val sql1 = if (originalSql.isNotEmpty()) {
            originalSql.replace(regex, "CREATE TABLE $tempTableName")
        } else {
            "CREATE TABLE $tempTableName (\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  campo1 TEXT\n);"
        }

        val columns = mutableListOf<String>()
        db.query("PRAGMA table_info($tableName)").use { pragma ->
            val nameIndex = pragma.getColumnIndex("name")
            while (pragma.moveToNext()) {
                columns.add(pragma.getString(nameIndex))
            }
        }
        val columnsStr = columns.joinToString(", ")

        // SQL 2: Traer los datos viejos a la tabla nueva
        val sql2 = "INSERT INTO $tempTableName ($columnsStr)\nSELECT $columnsStr FROM $tableName;"

        // SQL 3: Destruir la vieja
        val sql3 = "DROP TABLE $tableName;"

        // SQL 4: Renombrar la nueva
        val sql4 = "ALTER TABLE $tempTableName RENAME TO $tableName;"

        // 3. CONSTRUIR LA INTERFAZ
        val context = this
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }

        val scrollView = ScrollView(context).apply { addView(layout) }

        // Usamos una variable anulable para poder cerrar el diálogo desde los botones
        var dialogRef: AlertDialog? = null

        fun createStep(title: String, sqlText: String, isActive: Boolean): Pair<EditText, Button> {
            val tvTitle = TextView(context).apply {
                text = title
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 4)
            }

            val horizontalLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            val etSql = EditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f // Peso uno para que ocupe todo el espacio disponible
                )
                setText(sqlText)
                textSize = 14f
                // Steps 1 and 2 are editable. Steps 3 and 4 keep their generated SQL, shown greyed
                // out.
                isEnabled = isActive
                if (!isActive) setTextColor(Color.GRAY)
            }

            val btnExecute = Button(context).apply {
                text = "▶️ Ejecutar"
                // Every button starts disabled. Only button 1 is enabled below, and each step that
                // succeeds enables the next one.
                isEnabled = false
            }

            horizontalLayout.addView(etSql)
            horizontalLayout.addView(btnExecute)

            layout.addView(tvTitle)
            layout.addView(horizontalLayout)

            return Pair(etSql, btnExecute)
        }

        // Runs one wizard step. On success it marks the button done, locks that step's SQL and
        // enables only the next button. On an exception nothing changes, so the user can edit the
        // SQL and retry the same step.
        fun executeStep(etSql: EditText, currentBtn: Button, nextBtn: Button?, isFinalStep: Boolean = false) {
            val sqlToExecute = etSql.text.toString().trim()
            try {
                db.execSQL(sqlToExecute)
                currentBtn.text = "✅"
                currentBtn.isEnabled = true

                // DESHABILITAMOS LA EDICIÓN DEL BOTÓN YA HECHO
                currentBtn.isClickable = false
                currentBtn.backgroundTintList = ColorStateList.valueOf(Color.BLACK)

                // --- BLOQUEAMOS EL TEXTO DEL PASO COMPLETADO ---
                etSql.isEnabled = false

                nextBtn?.isEnabled = true               // Activamos el botón del siguiente paso

                // Si es el paso final, cerramos la ventana automáticamente
                if (isFinalStep) {
                    Toast.makeText(context, "¡Modificación completada con éxito!", Toast.LENGTH_SHORT).show()
                    dialogRef?.dismiss()
                    openDatabaseAndLoadTables(currentDbFile!!)
                }

            } catch (e: Exception) {
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        // Paso 1
        val (et1, btn1) = createStep("Paso 1: Crea la tabla temporal", sql1, true)

        // Paso 2 (Pre-carga todas las columnas existentes para el INSERT INTO)
        val (et2, btn2) = createStep("Paso 2: Migrar datos (Quita campos si borraste)", sql2, true)

        // Paso 3
        val (et3, btn3) = createStep("Paso 3: Borrar tabla original", sql3, false)

        // Paso 4 (Final)
        val (et4, btn4) = createStep("Paso 4: Renombrar a original", sql4, false)

        // 4. Asignar carreras (Pasando la referencia del siguiente botón, con activación en cascada)
        btn1.isEnabled = true
        // Drops any leftover temp table from an earlier run that did not finish; without it, step
        // 1's CREATE TABLE would fail on the existing name. A failure here is only logged, so step
        // 1 still runs and reports its own error.
        btn1.setOnClickListener {
            // Forzamos el borrado temporal por si se quedó una temp vieja de intentos anteriores fallidos
            try { db.execSQL("DROP TABLE IF EXISTS $tempTableName") } catch(e: Exception) { Log.e("SQLiteManager", "Error borrando temp: ${e.message}") }
            executeStep(et1, btn1, btn2)
        }
        btn2.setOnClickListener { executeStep(et2, btn2, btn3) }
        btn3.setOnClickListener { executeStep(et3, btn3, btn4) }
        btn4.setOnClickListener { executeStep(et4, btn4, null, isFinalStep = true) }

        // Not cancelable, so only "Cerrar" closes the wizard. A tap outside cannot drop a
        // migration that is half done.
        dialogRef = AlertDialog.Builder(context)
            .setTitle("Asistente de Cirugía Mayor")
            .setView(scrollView)
            .setNegativeButton("Cerrar", null)
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set to null after closing so no closed handle is left in the field.
        sqliteDb?.close()
        sqliteDb = null
    }
}
