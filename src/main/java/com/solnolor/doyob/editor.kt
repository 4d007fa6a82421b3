package com.solnolor.doyob

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.amrdeveloper.codeview.CodeView
import com.solnolor.doyob.databinding.ActivityEditorBinding
import java.io.File
import java.util.regex.Pattern

class editor : AppCompatActivity() {

    private lateinit var binding: ActivityEditorBinding
    private lateinit var appBarConfiguration: AppBarConfiguration

    // es lo que esta escrto en el codeview
    private lateinit var codeView: CodeView
    // el nombre del archivo
    private lateinit var fileNameTextView: TextView
    // Barra buscar y reemplazar
    private lateinit var findReplaceBar: LinearLayout
    private lateinit var etFindTerm: EditText
    private lateinit var etReplaceTerm: EditText
    // VARIABLES DE SCROLL
    private lateinit var keyboardToggleButton: Button
    private var isKeyboardVisible = false
    private var isAutoScrolling = false
    private lateinit var autoScrollRunnable: Runnable
    // BOTON DEL MENU
    private lateinit var menuButton: Button

    private val TAB_SIZE = 4
    private val TAB_SPACES = "    "

    // mantenemos la ruta del archivo
    var elarchivo = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keyboard starts hidden to match isKeyboardVisible being false and the editor being
        // non-focusable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        codeView = findViewById(R.id.codeView)
        codeView.setHorizontallyScrolling(true)
        fileNameTextView =findViewById(R.id.text_file_name)
        fileNameTextView.setText("")
        setTitle("")
        val fabDocStart: View = findViewById(R.id.fab_doc_start)
        val fabDocEnd: View = findViewById(R.id.fab_doc_end)
        val fabPageUp: View = findViewById(R.id.fab_page_up)
        val fabPageDown: View = findViewById(R.id.fab_page_down)
        val autoScrollButton: Button = findViewById(R.id.btn_auto_scroll)
        fabDocStart.setOnClickListener { goToDocumentStart() }
        fabDocEnd.setOnClickListener { goToDocumentEnd() }
        fabPageUp.setOnClickListener { pageUp()}
        fabPageDown.setOnClickListener { pageDown() }
        autoScrollButton.setOnClickListener { toggleAutoScroll(autoScrollButton) }
        // --- FIN FLOTANTES ---
       if (savedInstanceState != null) {
             fileNameTextView.setText(savedInstanceState.getCharSequence("KEY_FNTV","11111"))
             elarchivo = savedInstanceState.getString("KEY_EACHVO","")
             Log.d("RESPUESTA EDITOR", fileNameTextView.getText().toString()+"|"+elarchivo)
        } else {
             codeView.setText("")
             fileNameTextView.setText("")
             elarchivo=""
             val modulo = intent.getStringExtra("MODULO")
             val almacen = intent.getStringExtra("ALMACEN")
             val arch = intent.getStringExtra("ARCHIVO")
             val directorioExterno = getExternalFilesDir(null)
            if(  (arch!=null) && (arch.trim().length > 0) ) {
                   val archivo = File(directorioExterno, ("/internas/" + modulo + "/" + almacen + "/" + arch).replace("//", "/"))
                   // The path is built from intent extras, so it is loaded only when it resolves
                   // inside the "internas" folder under the app's external files directory.
                   if (estaDentroDe(File(directorioExterno, "/internas"), archivo)) {
                       cargasoloarchivo(archivo)
                   }
            }
        }
        // --- INICIO DE LA CONFIGURACIÓN DE LA BARRA DE BÚSQUEDA ---
        findReplaceBar = findViewById(R.id.find_replace_bar)
        etFindTerm = findViewById(R.id.et_find_term)
        etReplaceTerm = findViewById(R.id.et_replace_term)
        val btnFindNext = findViewById<Button>(R.id.btn_find_next)
        val btnFindPrev = findViewById<Button>(R.id.btn_find_prev)
        val btnReplaceCurrent = findViewById<Button>(R.id.btn_replace_current)
        val btnReplaceAll = findViewById<Button>(R.id.btn_replace_all)
        val btnCloseFind = findViewById<Button>(R.id.btn_close_find)
        // --- INICIO DE LA NUEVA LÓGICA DEL TECLADO VIRTUAL ---
        val btnTab = findViewById<Button>(R.id.btn_tab)
        val btnUnindent = findViewById<Button>(R.id.btn_unindent)
        val btnHome = findViewById<Button>(R.id.btn_line_start)
        val btnEnd = findViewById<Button>(R.id.btn_line_end)
        val btnFindOpen = findViewById<Button>(R.id.btn_find)
        keyboardToggleButton = findViewById(R.id.btn_keyboard_toggle)
        // With the keyboard hidden, only the finger-up event is consumed, so a tap cannot focus
        // the editor while drags still scroll.
        codeView.setOnTouchListener { _, event ->
            // Si el teclado virtual está oculto, se consume el toque al soltar
            // para que la vista no tome el foco.
            if (!isKeyboardVisible && event.action == MotionEvent.ACTION_UP) {
                true
            } else {
                // Si el teclado está visible, el evento sigue su curso (permitiendo escribir).
                false
            }
        }

        // Inicializa CodeView con todas sus configuraciones
        setupCodeView()

        // 1. Inicializa el Autocompletado usando una lista simple
        setupAutoCompleteSimple()

        // 2. Configura la sangría automática y el salto sobre cierres duplicados
        setupCursorFix()

        // 3. Configura la Inserción de Snippets (Abreviaturas)
        setupSnippetInsertion()

        // El CodeView se mantiene "no enfocable" hasta que se presiona el botón de teclado.
        codeView.setFocusable(false)
        codeView.setFocusableInTouchMode(false)

        // CONFIGURACIÓN DE BOTÓN DE TECLADO
        keyboardToggleButton.text = "ABC"
        keyboardToggleButton.setOnClickListener { toggleKeyboardVisibility() }

        // CONFIGURACIÓN DE TECLA DE TABULADOR
        btnTab.setOnClickListener { handleIndentation(TAB_SIZE) }
        btnUnindent.setOnClickListener { handleIndentation(-TAB_SIZE) } // Shift+Tab

        // CONFIGURACIÓN DE INICIO Y FIN DE LÍNEA
        btnHome.setOnClickListener { handleCursorMovement(toStart = true) }
        btnEnd.setOnClickListener { handleCursorMovement(toStart = false) }


        // --- FIN DE LA CONFIGURACIÓN DEL TECLADO VIRTUAL ---

        // CONFIGURACIÓN DE LA LÓGICA
        btnFindOpen.setOnClickListener { toggleFindReplaceBar(show = true) }
        btnCloseFind.setOnClickListener { toggleFindReplaceBar(show = false) }

        btnFindNext.setOnClickListener { findText(isNext = true) }
        btnFindPrev.setOnClickListener { findText(isNext = false) }

        btnReplaceCurrent.setOnClickListener { replaceText(isReplaceAll = false) }
        btnReplaceAll.setOnClickListener { replaceText(isReplaceAll = true) }
        // --- FIN DE LA CONFIGURACIÓN DE LA BARRA DE BÚSQUEDA ---

        // Listener para el botón EJECUTAR
        findViewById<Button>(R.id.btn_run).setOnClickListener {
            Toast.makeText(this, "Ejecutar no implementado aún.", Toast.LENGTH_SHORT).show()
        }

        // Configuración del Listener para el menú de que es el boton de run
        menuButton = findViewById(R.id.btn_run)
        menuButton.setOnClickListener { view ->
            // Cuando se hace clic en el botón, muestra el menú de opciones
            showOptionsMenu(view)
        }

    }


    /**
     * Inicializa CodeView con todas sus configuraciones de edición.
     */
    private fun setupCodeView() {
        codeView.setEnableHighlightCurrentLine(true)
        codeView.setHighlightCurrentLineColor(Color.parseColor("#44FFFF00"))
        codeView.setHorizontallyScrolling(true)

        // Entrada de texto multilínea sin sugerencias del teclado.
        codeView.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)

        codeView.setTypeface(Typeface.MONOSPACE)
        codeView.setHorizontalScrollBarEnabled(true)
        codeView.setVerticalScrollBarEnabled(true)
        codeView.setLinksClickable(true)
        codeView.setFocusable(true)
        codeView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        codeView.isHapticFeedbackEnabled = false
        codeView.setVerticalScrollBarEnabled(true)
        codeView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        codeView.isNestedScrollingEnabled = false
        codeView.setEnableLineNumber(true)
        codeView.setSingleLine(false)

        // CONFIGURACIÓN DE RESALTADO DE SINTAXIS
        val keywordPattern = Pattern.compile("\\b(if|else|function|var|const|let|return|for|while|do|switch|case|break|continue|new|this|try|catch|finally|throw|typeof)\\b")
        codeView.addSyntaxPattern(keywordPattern, getColor(com.google.zxing.client.android.R.color.zxing_viewfinder_laser))
        // '.' does not match a newline, so a comment is colored only up to the end of its line.
        val commentPattern = Pattern.compile("//.*")
        codeView.addSyntaxPattern(commentPattern, getColor(R.color.purple_500))
        val stringPattern = Pattern.compile("\"[^\"]*\"|'[^']*'")
        codeView.addSyntaxPattern(stringPattern,  getColor(R.color.teal_700))
        val numberPattern = Pattern.compile("\\b\\d+(\\.\\d+)?\\b")
        codeView.addSyntaxPattern(numberPattern, getColor(R.color.purple_700))
        codeView.setLineNumberTextColor(Color.BLUE)
        codeView.setLineNumberTypeface(Typeface.DEFAULT)
        codeView.setLineNumberTextSize(40f)
        codeView.setTabWidth(TAB_SIZE)

        // CONFIGURACIÓN DE AUTOCOMPLETADO DE PARES
        codeView.enablePairComplete(true)
        codeView.addPairCompleteItem('(', ')')
        codeView.addPairCompleteItem('[', ']')
        codeView.addPairCompleteItem('{', '}')
        codeView.addPairCompleteItem('"', '"')
        codeView.addPairCompleteItem('\'', '\'')
        codeView.addPairCompleteItem('`', '`')

    }

    /**
     * Autocompletado simple a partir de una lista fija de palabras.
     */
    private fun setupAutoCompleteSimple() {
        // Puedes ampliar esta lista con funciones/variables JS comunes
        val keywords: Array<String> = arrayOf(
            "if", "else", "function", "var", "const", "let",
            "return", "console.log", "document.getElementById",
            "while", "for", "new", "cmdzAndroid.Solnolor"
        )

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            keywords
        )

        // If the adapter cannot be set, the editor simply has no suggestions.
        try {
            codeView.setAdapter(adapter)
        } catch (e: Exception) {
            // Si falla, se sigue sin autocompletado.
        }
    }

    private fun setupCursorFix() {
        codeView.addTextChangedListener(object : TextWatcher {
            // Changes begun and not yet ended: above 0, this change is made inside another one,
            // as CodeView does when it adds the closer of a pair.
            private var anidados = 0
            // Whether the last change inserted text (false for a deletion).
            private var inserto = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { anidados++ }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { inserto = count > 0 }

            override fun afterTextChanged(s: Editable?) {
                if (anidados > 0) anidados--
                val pos = codeView.selectionStart

                // --- 1. Sangría automática al pulsar ENTER ---

                if (s != null && pos > 0 && inserto) {
                    // Auto-indent runs only when text was inserted and the character just before
                    // the cursor is a newline, which is the case right after ENTER, not after a
                    // deletion back to the line start.
                    val lastChar = s[pos - 1]

                    // CONDICIÓN CLAVE: EL ÚLTIMO CARÁCTER INSERTADO DEBE SER SALTO DE LÍNEA (\n)
                    if (lastChar == '\n') {

                        // 1. BUSCAR EL INICIO DE LA LÍNEA ANTERIOR DE FORMA SEGURA
                        var startIndex = pos - 2
                        // Moverse hacia la izquierda hasta encontrar un salto de línea (\n) o el inicio del texto (0)
                        while (startIndex >= 0 && s[startIndex] != '\n') {
                            startIndex--
                        }

                        // La subcadena de la línea anterior es de startIndex + 1 hasta pos - 1
                        val previousLine = s.subSequence(startIndex + 1, pos - 1).toString()

                        // Copiar las tabulaciones/espacios iniciales de la línea anterior
                        var indentation = ""
                        for (c in previousLine) {
                            if ( c == '\t' || c == ' ' ) {
                                indentation = indentation + c
                          } else {
                                break
                            }
                        }

                        // Determinar la sangría adicional
                        var extraIndent = ""
                        // An extra four spaces are added when the previous line ends in '{', '('
                        // or '['. For "    if (x) {" the new line gets eight spaces.
                        val trimmedLine = previousLine.trim()
                        if (trimmedLine.endsWith('{') || trimmedLine.endsWith('(') || trimmedLine.endsWith('[')) {
                            extraIndent = TAB_SPACES
                        }

                        val insertText = indentation+extraIndent

                        // The inserted text contains only spaces and tabs, so when this insert
                        // fires the watcher again, the character before the cursor is no longer
                        // the newline.
                        s.insert(pos, insertText)
                        codeView.setSelection(pos + insertText.length)
                     }
                }

                // --- 2. Lógica de ELIMINACIÓN DE DUPLICADOS DE CIERRE  ---
                if (s != null && s.length >= 2) {
                    val currentPos = codeView.selectionStart
                    if (currentPos >= 2) {
                        val charBeforeCursor = s[currentPos - 2]
                        val charAtCursor = s[currentPos - 1]

                        val pairs = mapOf(
                            '(' to ')',
                            '[' to ']',
                            '{' to '}',
                            '"' to '"',
                            '\'' to '\'',
                            '`' to '`'
                        )

                        // When the two characters before the cursor are an opening character and
                        // the closer CodeView just added, the cursor steps back one to sit between
                        // them. For example, "foo()|" becomes "foo(|)". A closer the user typed
                        // before the same closer removes that duplicate: "foo()|)" becomes
                        // "foo()|". A quote typed before a quote is a closing quote, so it and its
                        // added closer leave one quote. The pairs here match those given to
                        // enablePairComplete.
                        if (pairs.containsKey(charBeforeCursor)) {
                            val expectedClosing = pairs[charBeforeCursor]
                            if (expectedClosing == charAtCursor && inserto) {
                                val siguiente = s.getOrNull(currentPos)
                                if (anidados == 0) {
                                    if (siguiente == charAtCursor) s.delete(currentPos, currentPos + 1)
                                } else if (charBeforeCursor == charAtCursor && siguiente == charAtCursor) {
                                    s.delete(currentPos - 1, currentPos + 1)
                                } else {
                                    codeView.setSelection(currentPos - 1)
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    // --- 4. Inserción Horizontal de Snippets (Abreviaturas) ---

    // Diccionario de Snippets: Abreviatura -> Código completo
    private val codeSnippets = mapOf(
        "fun" to "function name(params)\n{\n}",

        "log" to "console.log();",

        "ife" to "if (condition)\n{\n}\nelse\n{\n}",

        "for" to "for (let i = 0; i < array.length; i++)\n{\n}"
    )

    private fun setupSnippetInsertion() {
     codeView.addTextChangedListener(object : TextWatcher {
         override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
         override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

         override fun afterTextChanged(s: Editable?) {
             val cursorPos = codeView.selectionStart

             // An abbreviation expands only when a space follows it, so words such as "login"
             // can be typed.
             if (s == null || cursorPos <= 1 || s[cursorPos - 1] != ' ') return

                 // 1. Aislar la última palabra escrita antes del espacio
                 val lastWord = s.subSequence(0, cursorPos - 1).toString()
                     .split(Regex("\\s+"))
                     .lastOrNull()

                 // The last word is the text after the final run of whitespace, so an abbreviation
                 // matches only when it stands alone. "log " expands, but "xlog " does not.
                 if (lastWord != null && codeSnippets.containsKey(lastWord)) {
                     val snippet = codeSnippets[lastWord]!!

                     // 2. Calcular el punto de inicio de la abreviatura (donde se insertará); el
                     // espacio se reemplaza con ella
                     val replacementStart = cursorPos - 1 - lastWord.length

                     // 3. Reemplazar la abreviatura con el fragmento completo
                     // ATENCION: Detenemos el Listener para evitar bucles infinitos.
                     codeView.removeTextChangedListener(this)

                         s.replace(replacementStart, cursorPos, snippet)

                         // 4. Dejar el cursor tres caracteres antes del final del snippet
                         val newCursorPos = replacementStart + snippet.length - 3
                         // The cursor lands three characters before the end of the snippet. "log"
                         // becomes "console.log();" (14 characters), and the cursor sits between
                         // the parentheses.
                         codeView.setSelection(newCursorPos)

                         // 5. Reactivar el Listener
                         codeView.addTextChangedListener(this)
                 }
             }
     })
  }

    // --- 3. Manejo de Indentación y Cursor ---
    private fun handleIndentation(indentSize: Int) {
        val start = codeView.selectionStart

        val text =codeView.editableText

        text?.let {
            // This walks back to the newline before the cursor. lineStart ends at the first
            // character of the current line, or 0.
            var lineStart = start - 1
            while (lineStart >= 0 && it[lineStart] != '\n') lineStart--
            lineStart++

            if (indentSize > 0) {
                // Indentar: Insertar TAB_SPACES (TAB_SIZE espacios)
                it.insert(start, TAB_SPACES)
                codeView.setSelection(start + TAB_SIZE)

            } else if (indentSize < 0) {
                // Des-indentar: Eliminar hasta TAB_SIZE espacios
                val spacesToRemove = Math.abs(indentSize)
                var removedCount = 0

                for (i in 0 until spacesToRemove) {
                    // Unindenting removes up to four leading spaces or tabs from the line start,
                    // and each tab counts as one. For "\t  x", three characters are removed.
                    if (lineStart + i < it.length && (it[lineStart + i] == ' ' || it[lineStart + i] == '\t')) {
                        removedCount++
                    } else {
                        break
                    }
                }

                if (removedCount > 0) {
                    it.delete(lineStart, lineStart + removedCount)
                    // The cursor moves back by the number removed, but never before the start of
                    // the line.
                    codeView.setSelection((start - removedCount).coerceAtLeast(lineStart))
                }
            }
        }
    }

    // --- MANEJO DE BOTONES HOME/END ---
    /**
     * Mueve el cursor al inicio (HOME) o al final (END) de la línea actual.
     * @param toStart true para mover al inicio (HOME), false para mover al final (END).
     */
    private fun handleCursorMovement(toStart: Boolean) {
        val currentSelectionStart = codeView.selectionStart
        val text = codeView.editableText ?: return // Usa el operador Elvis (?:) para salir si el texto es null

        if (toStart) {
            // --- LÓGICA PARA HOME (Ir al inicio de la línea) ---

            // La lógica busca hacia atrás desde la posición actual (start) para encontrar el salto de línea anterior (\n).
            // El inicio de la línea es justo después de ese salto de línea (+1).
            var newLineStart = currentSelectionStart
            // Se busca hacia atrás siempre que no estemos al inicio del texto y el carácter anterior no sea un salto de línea.
            while (newLineStart > 0 && text[newLineStart - 1] != '\n') {
                newLineStart--
            }

            // Mover el cursor a la posición calculada (al inicio de la línea actual).
            codeView.setSelection(newLineStart)

        } else {
            // --- LÓGICA PARA END (Ir al final de la línea) ---

            // La lógica busca hacia adelante desde la posición actual (start) para encontrar el siguiente salto de línea (\n).
            // El final de la línea es justo antes de ese salto de línea, o al final del texto si no hay más saltos.
            var newLineEnd = currentSelectionStart // Usamos una nueva variable para no confundir

            // Se busca hacia adelante siempre que no estemos al final del texto y el carácter actual no sea un salto de línea.
            while (newLineEnd < text.length && text[newLineEnd] != '\n') {
                newLineEnd++
            }

            // Mover el cursor a la posición calculada (al final de la línea actual).
            codeView.setSelection(newLineEnd)
        }
    }




    // --- 2. Lógica de Mostrar/Ocultar Teclado ---

    private fun toggleKeyboardVisibility() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (isKeyboardVisible) {
            // --- LÓGICA PARA SCROLL (Ocultar Teclado) ---
            imm.hideSoftInputFromWindow(codeView.windowToken, 0) // Ocultar teclado
            // Removing focusability in scroll mode keeps a tap from bringing the keyboard back.
            codeView.setFocusable(false) // Quitar la capacidad de enfoque
            codeView.setFocusableInTouchMode(false)
            isKeyboardVisible = false
            keyboardToggleButton.text = "ABC" // Etiqueta para mostrar teclado
        } else {
            // --- LÓGICA PARA ESCRIBIR (Mostrar Teclado) ---

            // Habilitar la capacidad de enfoque temporalmente
            codeView.setFocusable(true)
            codeView.setFocusableInTouchMode(true)
            codeView.requestFocus() // Solicitar el enfoque
            imm.showSoftInput(codeView, InputMethodManager.SHOW_FORCED) // Mostrar teclado
            isKeyboardVisible = true
            keyboardToggleButton.text = "SCRL" // Etiqueta para ocultar teclado y hacer scroll
        }
    }

    // --- 3. Lógica de Buscar y Reemplazar ---

    private fun toggleFindReplaceBar(show: Boolean) {
        if (show) {
            findReplaceBar.visibility = View.VISIBLE
            etFindTerm.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etFindTerm, InputMethodManager.SHOW_IMPLICIT)
        } else {
            findReplaceBar.visibility = View.GONE
            // Collapsing the selection to its end leaves the cursor after the last found match.
            codeView.setSelection(codeView.selectionEnd) // Quitar la selección dejando el cursor al final

            // REINICIAR EL ESTADO DE BÚSQUEDA AL CERRAR LA BARRA
            ultimoMatchIndex = -1
            ultimoTerminoBuscado = ""

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findReplaceBar.windowToken, 0)
            codeView.requestFocus()
        }
    }

    // Busca el término siguiente o anterior a partir de ultimoMatchIndex
    private fun findText(isNext: Boolean) {
        val termino = etFindTerm.text.toString()

        if (termino.length == 0) return

        val sourceText = codeView.getText().toString()
        val sourceLength = sourceText.length

        // --- Lógica de REINICIO: Si el término de búsqueda cambió, reiniciar la posición ---
        if (termino != ultimoTerminoBuscado) {
            ultimoMatchIndex = -1
            ultimoTerminoBuscado = termino
        }
        // -----------------------------------------------------------------------------------

        // 1. Determinar el índice de inicio de la búsqueda
        var startIndex: Int
        if (isNext) {
            // Si es la primera búsqueda, empieza en 0. Si no, en el siguiente carácter.
            startIndex = if (ultimoMatchIndex != -1) ultimoMatchIndex + 1 else 0
        } else {
            // Lógica de Búsqueda Anterior:
            startIndex = if (ultimoMatchIndex != -1) ultimoMatchIndex else sourceLength
            startIndex -= 1 // Empezar en el carácter anterior al último match o al final si es la primera búsqueda.
        }

        // Limite la búsqueda: Si es Siguiente y llegó al final, reinicia. Si es Anterior y llegó al inicio, va al final.
        if (startIndex < 0) startIndex = sourceLength - 1
        if (startIndex >= sourceLength) startIndex = 0 // Reiniciar siempre el Next si termina el documento.

        // 2. Ejecutar la búsqueda
        val indice = if (isNext)
            // The third argument makes both searches ignore case.
            sourceText.indexOf(termino, startIndex, true)
        else
            sourceText.lastIndexOf(termino, startIndex, true)

        if (indice != -1) {
            ultimoMatchIndex = indice
            codeView.requestFocus()
            codeView.setSelection(indice, indice + termino.length)
            // The layout line is 0-based and irALineaYResaltar expects a 1-based number.
            // Horizontal scrolling keeps lines from wrapping, so each layout line is one text
            // line.
            val lineaEncontrada = (codeView.layout?.getLineForOffset(indice) ?: 0) + 1
            irALineaYResaltar(lineaEncontrada)
        } else {
            // When nothing is found the position is cleared, so the next press starts again from
            // the beginning (forward) or the end (backward).
            ultimoMatchIndex = -1
            Toast.makeText(this, "No se encontraron más coincidencias", Toast.LENGTH_SHORT).show()
        }
    }

    private fun replaceText(isReplaceAll: Boolean) {
        val terminoBuscar = etFindTerm.text.toString()
        val terminoReemplazar = etReplaceTerm.text.toString()

        if (terminoBuscar.isEmpty()) {
            Toast.makeText(this, "Ingrese qué buscar", Toast.LENGTH_SHORT).show()
            return
        }

        val editable = codeView.getEditableText() ?: return

        if (isReplaceAll) {
            // --- LÓGICA "REEMPLAZAR TODO" ---
            val currentText = editable.toString()

            // Búsqueda literal e insensible a mayúsculas.
            val newText = currentText.replace(
                Regex(Regex.escape(terminoBuscar), RegexOption.IGNORE_CASE),
                Regex.escapeReplacement(terminoReemplazar)
            )

            // Reemplaza todo el texto, lo cual es necesario para un reemplazo global.
            codeView.setText(newText)

            // RESETEAR LA POSICIÓN DE BÚSQUEDA al hacer un reemplazo global
            ultimoMatchIndex = -1

            Toast.makeText(this, "Se reemplazaron todas las coincidencias", Toast.LENGTH_SHORT).show()
            return
        }

        // --- LÓGICA "REEMPLAZAR UNO" ---
        var selectionStart = codeView.selectionStart
        var selectionEnd = codeView.selectionEnd

        // 1. Lógica de Búsqueda del Punto de Inicio (Selección Activa vs. ultimoMatchIndex)
        if (selectionStart == selectionEnd) {
            // Si no hay selección, usa la posición del último hallazgo.
            if (ultimoMatchIndex != -1) {
                // findText ends by moving the cursor to the start of the match's line, so after a
                // find the selection is usually empty. In that case the match position comes from
                // ultimoMatchIndex.
                selectionEnd = ultimoMatchIndex + terminoBuscar.length
                selectionStart = ultimoMatchIndex
            } else {
                // Si el usuario no ha buscado, buscar el primer hallazgo para reemplazar.
                findText(true)
                return
            }
        }

        // 2. Verificar si hay una selección válida para reemplazar y la selección no excede la longitud del texto
        if (selectionStart == -1 || selectionStart >= selectionEnd || selectionEnd > editable.length) {
            findText(true) // Intenta encontrar
            return
        }

        // 3. Verificar si el texto seleccionado coincide con el término de búsqueda
        val selectedText = editable.subSequence(selectionStart, selectionEnd).toString()

        // Matching ignores case, like findText, so a selection found by search always qualifies
        // here.
        if (selectedText.equals(terminoBuscar, ignoreCase = true)) {
            // El texto seleccionado coincide: Realizar el reemplazo
            editable.replace(selectionStart, selectionEnd, terminoReemplazar)

            // Actualizar el ultimoMatchIndex para la próxima búsqueda
            // La siguiente búsqueda debe empezar al final del texto reemplazado.
            ultimoMatchIndex = selectionStart + terminoReemplazar.length - 1

            // Llamar a findText(true) para buscar el SIGUIENTE hallazgo, manteniendo la lógica de flujo.
            findText(true)

        } else {
            // No coincide: Avanza al siguiente hallazgo (usa su propia lógica de recorrido).
            findText(true)
        }
    }



    /**
     * Muestra el menú de opciones anclado a la vista proporcionada.
     */
    private fun showOptionsMenu(view: View) {
        val popupMenu = PopupMenu(this, view)


        // Definir los ítems del menú
        val menuItems = listOf(
            "Abrir Archivo",
            "Guardar Archivo",
            "Guardar Como",
            "Ir a Linea",
            "Girar",
            "Salir"
        )

        // Agregar los ítems dinámicamente
        menuItems.forEachIndexed { index, title ->
            popupMenu.menu.add(0, index, 0, title)
        }

        // Configurar el listener para cuando se hace clic en un ítem
        popupMenu.setOnMenuItemClickListener { item ->
            if (item.title =="Abrir Archivo")
            {
                val directorioExterno = getExternalFilesDir(null)
                carga_archivo(  (File(directorioExterno, "internas")))
            }
            if (item.title =="Guardar Archivo")
            {
                // A file is written only when a path is set and the editor is non-empty, so an
                // empty editor is never saved over a file.
                if(elarchivo.trim().compareTo("")>0) {
                    try {
                        val lineasArchivo = binding.codeView.getText().toString()
                        if(lineasArchivo.length>0) {
                            val archivoSalida = File(elarchivo)
                            archivoSalida.writeText(lineasArchivo)
                            Toast.makeText(this,"Archivo salvado",Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                            Toast.makeText(this,"Error: "+e.message,Toast.LENGTH_LONG).show()
                        }
                }
            }
            if (item.title =="Guardar Como")
            {
                val externalDir = getExternalFilesDir(null)
                val selectorDir = File(externalDir, "internas")
                val selector = FileSelector(this)

                selector.showSaveAsSelector(selectorDir) { archivoDestino ->
                    val lineasArchivo = codeView.text.toString()

                    try {
                        // 1. Intento de escritura con captura de error
                        archivoDestino.writeText(lineasArchivo)

                        // 2. Si llega aquí, el guardado fue EXITOSO
                        val p = archivoDestino.canonicalPath
                        // The shown name is the part of the canonical path after the first
                        // "files". For ".../files/internas/a/b.js" it is "/internas/a/b.js". If
                        // "files" is absent, the whole path is shown.
                        fileNameTextView.text = p.substringAfter("files")
                        elarchivo = archivoDestino.absolutePath

                        Toast.makeText(this, "Guardado correctamente", Toast.LENGTH_SHORT).show()

                    } catch (e: Exception) {
                        // 3. Si hay un error (permisos, etc.), lo capturamos aquí
                        Toast.makeText(this, "Error al guardar: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            if (item.title =="Ir a Linea")
            {
                mostrarDialogoIrALinea()
            }
            if (item.title =="Girar")
            {
                alternarGiro()
            }
            if (item.title =="Salir")
            {
                finishAndRemoveTask()
            }
            true
        }

        // Mostrar el menú
        popupMenu.show()
    }

    /**
     * The base and the file are compared by canonical path, so ".." segments and symbolic links
     * are resolved before the check. A separator is required after the root, so a sibling such as
     * "internas2" does not pass, and the base folder itself is not counted as inside. Any error
     * while resolving a path returns false.
     */
    private fun estaDentroDe(base: File, archivo: File): Boolean {
        return try {
            val raiz = base.canonicalFile.path
            archivo.canonicalFile.path.startsWith(raiz + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    fun carga_archivo( miDirectorio: File ) {
        val selector = FileSelector(this)
        selector.showSelector(miDirectorio)
         {  archivo ->
                if(archivo.name.equals("")==false) {
                   cargasoloarchivo(  archivo)
                }
            }
    }

    fun cargasoloarchivo( archivo: File )
    {
        // A read failure clears the editor and still records the file as the current one.
        try {
           codeView.setText(archivo.readText())
        } catch (e: Exception) {
            codeView.setText("")
            Toast.makeText(this,"Error al leer: ${e.message}",Toast.LENGTH_LONG).show()
        }

        val p = archivo.getCanonicalPath()
        fileNameTextView.setText(p.substringAfter("files"))
        elarchivo=archivo.absolutePath
    }

    // Función para subir la página
    private fun pageUp(linesToJump: Int = 10) {
        val nestedScrollView: NestedScrollView? = findViewById(R.id.nested_scroll_view)
        // A page is ten lines, measured in pixels as the line height times the count.
        val pixelsToJump = codeView.lineHeight * linesToJump
        nestedScrollView?.smoothScrollBy(0, -pixelsToJump)
    }

    // Función para bajar la página
    private fun pageDown(linesToJump: Int = 10) {
        val nestedScrollView: NestedScrollView? = findViewById(R.id.nested_scroll_view)
        val pixelsToJump = codeView.lineHeight * linesToJump
        nestedScrollView?.smoothScrollBy(0, pixelsToJump)
    }

    // Función para mover el cursor al inicio del documento
    private fun goToDocumentStart() {
        codeView.setSelection(0) // Mueve el cursor a la posición 0
        val nestedScrollView: NestedScrollView? = findViewById(R.id.nested_scroll_view)
        nestedScrollView?.fullScroll(View.FOCUS_UP)
        codeView.requestFocus()
    }
    // Función para mover el cursor al final del documento
    private fun goToDocumentEnd() {
        val textLength = codeView.text?.length ?: 0
        codeView.setSelection(textLength) // Mueve el cursor al final
        val nestedScrollView: NestedScrollView? = findViewById(R.id.nested_scroll_view)
        nestedScrollView?.fullScroll(View.FOCUS_DOWN)
        codeView.requestFocus()
    }
    // Función para controlar el auto-scroll
    private fun toggleAutoScroll(button: Button) {

        val nestedScrollView: NestedScrollView? = findViewById(R.id.nested_scroll_view)
        val linesToScroll = codeView.lineHeight

        if (isAutoScrolling) {
            stopAutoScroll(button)
        } else {
            isAutoScrolling = true
            button.text = "II" // Cambiar texto a Pausar
            button.setBackgroundTintList(
                ColorStateList.valueOf(
                    Color.parseColor("#F92672")
                )
            ) // Rojo activo

            autoScrollRunnable = object : Runnable {
                override fun run() {
                    if (isAutoScrolling && nestedScrollView != null) {

                        // Scrolling stops once the bottom of the visible area reaches the bottom
                        // of the content.
                        val scrollHeight = nestedScrollView.getChildAt(0).height
                        val scrollViewHeight = nestedScrollView.height
                        val currentY = nestedScrollView.scrollY

                        if (currentY + scrollViewHeight >= scrollHeight) {
                            // Llegó al final del contenido
                            stopAutoScroll(button)
                            Toast.makeText(this@editor, "Fin del documento", Toast.LENGTH_SHORT).show()
                        } else {
                            // Scroll a la siguiente línea
                            nestedScrollView.smoothScrollBy(0,linesToScroll)
                            // Each step moves one line height and repeats every 250 ms until
                            // stopped or the end is reached.
                            scrollHandler.postDelayed(this, 250) // Scrollear cada 250ms para lentitud
                        }
                    }
                }
            }

            // The runnable is stored in a field so stopAutoScroll can remove it from the handler.
            scrollHandler.post(autoScrollRunnable)
        }
    }

    private fun mostrarDialogoIrALinea() {
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.hint = "Ej: 15"

        AlertDialog.Builder(this)
            .setTitle("Saltar a línea")
            .setView(editText)
            .setPositiveButton("Ir") { _, _ ->
                val numLinea = editText.text.toString().toIntOrNull()
                if (numLinea != null) {
                    irALineaYResaltar(numLinea)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun irALineaYResaltar(numeroLinea: Int) {
        val nestedScrollView: NestedScrollView = findViewById(R.id.nested_scroll_view)
        var indiceLinea = if (numeroLinea > 0) numeroLinea - 1 else 0

        // 1. Obtener el Layout que maneja el posicionamiento del texto
        val layout = codeView.layout ?: return

        // No pasar de la última línea del documento
        indiceLinea = indiceLinea.coerceAtMost(layout.lineCount - 1)

        // 2. Obtener la posición Y exacta de la línea solicitada
        val baselineY = layout.getLineTop(indiceLinea)
        val bottomY = layout.getLineBottom(indiceLinea)
        val lineHeight = bottomY - baselineY

        // 3. Centrar la línea: restamos la mitad de la altura de la pantalla
        // para que la línea quede justo en el medio del NestedScrollView
        val scrollToY = baselineY - (nestedScrollView.height / 2) + (lineHeight / 2)
        nestedScrollView.smoothScrollTo(0,scrollToY)

        // 4. Mover el cursor al inicio de esa línea
        val charIndex = layout.getLineStart(indiceLinea)
        codeView.requestFocus()
        // Only the cursor moves to the line start, so any existing selection is dropped.
        codeView.setSelection(charIndex)
    }

    private fun stopAutoScroll(button: Button) {
        isAutoScrolling = false
        scrollHandler.removeCallbacks(autoScrollRunnable)
        button.text = "▶" // Cambiar texto a Reproducir
        button.setBackgroundTintList(
            ColorStateList.valueOf(
                Color.parseColor("#A6E22E")
            )
        ) // Verde inicial
    }

    /**
     * Alterna entre orientación vertical (PORTRAIT) y horizontal (LANDSCAPE)
     */
    fun alternarGiro() {
        val config = resources.configuration

        // Si actualmente está en LANDSCAPE (Horizontal), cambiamos a PORTRAIT
        // De lo contrario, lo cambiamos a LANDSCAPE
        requestedOrientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the shown name and the file path are kept across recreation.
        outState.putCharSequence("KEY_FNTV",  fileNameTextView.text)
        outState.putString("KEY_EACHVO",  elarchivo)
    }

    // Detectar cambios dinámicos de orientación
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Esto se dispara cada vez que se gira el celular
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "Modo Horizontal", Toast.LENGTH_SHORT).show()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "Modo Vertical", Toast.LENGTH_SHORT).show()
        }
    }


    private var ultimoMatchIndex = -1
    private var ultimoTerminoBuscado = ""

    // --- Manejador para el scroll automático ---
    private val scrollHandler = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        super.onDestroy()
        // Detener cualquier scroll automático pendiente para evitar fugas de memoria
        isAutoScrolling = false
        // Pending scroll steps are removed so the runnable does not run after the activity is
        // gone.
        scrollHandler.removeCallbacksAndMessages(null)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_editor)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

}
