/*
 * Lists installed apps that can be launched, in one of two modes chosen by lanzar. With lanzar
 * true, rows have no checkbox and a tap starts the app; the list is paquetes (comma separated)
 * when given, otherwise every launcher app. With lanzar false, rows toggle a checkbox, and the
 * return button sends the checked package names with fnrvars through mandapatras, then pops. The
 * app's own package is always left out, loading runs on Dispatchers.IO and the adapter is set on
 * Main. engatget is true while shown and cleared in onDetach, which also calls focusea(objeto).
 */
package com.solnolor.doyob

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnolor.doyob.ui.main.PageViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ARG_PARAM_OBJETO = "objeto"
private const val ARG_PARAM_PAQUETES = "paquetes"
private const val ARG_PARAM_LANZAR = "lanzar"
private const val ARG_PARAM_TITULO = "titulo"
private const val ARG_PARAM_FUNCIONRET = "funcionret"
private const val ARG_PARAM_FNRVARS = "fnrvars"

class listaApps : Fragment() {
    lateinit var viewModel: PageViewModel

    private var objeto: Int = 0
    private var funcionret: String = ""
    /**
     * onCreate substitutes "{}" when the key is missing, so retornarSeleccion can still parse it
     * as an empty object.
     */
    private var fnrvars: String = ""
    private var titulo: String = ""
    private var lanzar: Boolean = false
    private var paquetes: String = ""

    private lateinit var rvApps: RecyclerView
    private lateinit var txtTituloLista: TextView
    private lateinit var btnRetornarSeleccion: Button
    /**
     * Assigned when cargarAplicaciones reaches the main thread; each load replaces the earlier
     * adapter.
     */
    private lateinit var adapter: AppsAdapter

    companion object {
        fun newInstance(objeto: Int, funcionret: String, fnrv: String, titulo: String, lanzar: Boolean, paquetes: String): listaApps {
            val fragment = listaApps()
            val args = Bundle()
            args.putInt(ARG_PARAM_OBJETO, objeto)
            args.putString(ARG_PARAM_FUNCIONRET, funcionret)
            args.putString(ARG_PARAM_FNRVARS, fnrv)
            args.putString(ARG_PARAM_TITULO, titulo)
            args.putBoolean(ARG_PARAM_LANZAR, lanzar)
            args.putString(ARG_PARAM_PAQUETES, paquetes)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            objeto = it.getInt(ARG_PARAM_OBJETO)
            funcionret = it.getString(ARG_PARAM_FUNCIONRET) ?: ""
            fnrvars = it.getString(ARG_PARAM_FNRVARS) ?: "{}"
            titulo = it.getString(ARG_PARAM_TITULO) ?: ""
            lanzar = it.getBoolean(ARG_PARAM_LANZAR, false)
            paquetes = it.getString(ARG_PARAM_PAQUETES) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lista_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(activity as inicio).get(PageViewModel::class.java)
        viewModel.engatget = true
        txtTituloLista = view.findViewById(R.id.txtTituloLista)
        rvApps = view.findViewById(R.id.rvApps)
        btnRetornarSeleccion = view.findViewById(R.id.btnRetornarSeleccion)
        txtTituloLista.text = titulo
        // Moves the title below the status bar and the button above the navigation bar plus 8 dp,
        // for example 22 px extra at density 2.75. Returning the insets unconsumed leaves them for
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lpTitulo = txtTituloLista.layoutParams as ViewGroup.MarginLayoutParams
            lpTitulo.topMargin = systemBars.top
            txtTituloLista.layoutParams = lpTitulo
            val lpBtn = btnRetornarSeleccion.layoutParams as ViewGroup.MarginLayoutParams
            lpBtn.bottomMargin = systemBars.bottom + (8 * resources.displayMetrics.density).toInt()
            btnRetornarSeleccion.layoutParams = lpBtn
            insets
        }
        rvApps.layoutManager = LinearLayoutManager(requireContext())
        // In launch mode the return button is hidden, because there is no selection to return.
        if (lanzar) { btnRetornarSeleccion.visibility = View.GONE }
        else {
            btnRetornarSeleccion.visibility = View.VISIBLE
            btnRetornarSeleccion.setOnClickListener { retornarSeleccion() }
        }
        val backPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Tied to the view lifecycle; back pops this fragment without sending any reply.
        backPressedDispatcher.addCallback(viewLifecycleOwner, callbackpress)
        cargarAplicaciones()
    }
    val callbackpress = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Log.d("*-*","LISTA_APPS FRAGMENT DENTRO DE ONBACK")
            parentFragmentManager.popBackStack()
        }
    }
    /**
     * Runs on Dispatchers.IO in the fragment's lifecycleScope, so it is cancelled when the
     * fragment is destroyed and package queries stay off the main thread.
     */
    private fun cargarAplicaciones() = lifecycleScope.launch(Dispatchers.IO) {
        val pm = requireContext().packageManager
        val apps = mutableListOf<AppItem>()
        if (lanzar && paquetes.isNotBlank()) {
            // Example: " com.a.b, ,com.c.d" gives [com.a.b, com.c.d]; blank pieces are dropped.
            val listaPaquetes = paquetes.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            for (pkg in listaPaquetes) {
                if (pkg == requireContext().packageName) continue
                // A package that is not installed makes getApplicationInfo throw; the empty catch
                // skips it, and a package without a launch intent is skipped too.
                try {
                    val appInfo = pm.getApplicationInfo(pkg, 0)
                    if (pm.getLaunchIntentForPackage(pkg) == null) continue
                    val nombre = pm.getApplicationLabel(appInfo).toString()
                    val icono = pm.getApplicationIcon(appInfo)
                    apps.add(AppItem(nombre, pkg, icono))
                } catch (_: Exception) { }
            }
        } else {
            val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            // One entry comes back per launcher activity, so an app with two launcher activities
            // is listed twice.
            val resolveInfos = pm.queryIntentActivities(intent, 0)
            for (info in resolveInfos) {
                val appInfo = info.activityInfo.applicationInfo
                val pkg = appInfo.packageName
                if (pkg == requireContext().packageName) continue
                try {
                    val nombre = pm.getApplicationLabel(appInfo).toString()
                    val icono = pm.getApplicationIcon(appInfo)
                    apps.add(AppItem(nombre, pkg, icono))
                } catch (_: Exception) { }
            }
        }
        // Sorts by lowercased name, so "alpha" comes before "Beta"; sortBy keeps equal names in
        // the order they were found.
        if (apps.size > 1) { apps.sortBy { it.nombre.lowercase() } }
        // Views may be touched only on the main thread, so the adapter is created and attached
        // there.
        withContext(Dispatchers.Main) {
            adapter = AppsAdapter(apps, lanzar) { app -> ejecutarLanzamiento(app.packageName) }
            rvApps.adapter = adapter
        }
    }
    fun ejecutarLanzamiento(packageName: String) {
        try {
            val launchIntent = requireContext().packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // NEW_TASK starts the app in its own task; a missing launch intent or any failure
                // shows a short toast instead.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            } else {
                Toast.makeText(requireContext(), "No se pudo abrir la app", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Builds {"error":"","seleccion":["com.a","com.b"],"fnrvars":{...}}; JSONObject(fnrvars)
     * throws JSONException when fnrvars is not a JSON object.
     */
    private fun retornarSeleccion() {
        val seleccionados = adapter.obtenerSeleccionados()
        val jsonSeleccion = org.json.JSONArray()
        seleccionados.forEach { jsonSeleccion.put(it) }
        val jsonRet = org.json.JSONObject()
        jsonRet.put("error", "")
        jsonRet.put("seleccion", jsonSeleccion)
        jsonRet.put("fnrvars", org.json.JSONObject(fnrvars))
        // The reply goes out before the pop, both on the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.mandapatras(objeto, funcionret, jsonRet.toString())
            parentFragmentManager.popBackStack()
        }
    }
    /**
     * seleccionado lives on the item itself, so the choice survives row recycling and
     * obtenerSeleccionados can read it.
     */
    data class AppItem(val nombre: String, val packageName: String, val icono: Drawable, var seleccionado: Boolean = false)
    inner class AppsAdapter(
        private val lista: List<AppItem>,
        private val modoLanzar: Boolean,
        private val onIconClick: (AppItem) -> Unit
    ) : RecyclerView.Adapter<AppsAdapter.AppViewHolder>() {
        inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgIcono: ImageView = itemView.findViewById(R.id.imgIconoApp)
            val txtNombre: TextView = itemView.findViewById(R.id.txtNombreApp)
            val txtPackage: TextView = itemView.findViewById(R.id.txtPackageApp)
            val chkSeleccion: CheckBox = itemView.findViewById(R.id.chkSeleccion)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_lista, parent, false)
            return AppViewHolder(view)
        }

        /**
         * Each bind sets the listeners for its mode and, in selection mode, sets the checkbox from
         * the item, so a recycled holder shows its new item's state.
         */
        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val item = lista[position]
            holder.txtNombre.text = item.nombre
            holder.txtPackage.text = item.packageName
            holder.imgIcono.setImageDrawable(item.icono)
            if (modoLanzar) {
                holder.chkSeleccion.visibility = View.GONE
                holder.imgIcono.setOnClickListener { onIconClick(item) }
                holder.itemView.setOnClickListener {
                    onIconClick(item)
                }
            } else {
                holder.chkSeleccion.visibility = View.VISIBLE
                holder.chkSeleccion.isChecked = item.seleccionado
                holder.imgIcono.setOnClickListener(null)
                // A row tap flips the item and mirrors it to the checkbox. A tap on the checkbox
                // has already toggled it, so its new state is copied back.
                holder.itemView.setOnClickListener {
                    item.seleccionado = !item.seleccionado
                    holder.chkSeleccion.isChecked = item.seleccionado
                }
                holder.chkSeleccion.setOnClickListener {
                    item.seleccionado = holder.chkSeleccion.isChecked
                }
            }
        }
        override fun getItemCount() = lista.size
        /**
         * Package names of checked items, in the list's sorted order.
         */
        fun obtenerSeleccionados(): List<String> = lista.filter { it.seleccionado }.map { it.packageName }
    }
    override fun onResume() {
        super.onResume()
        // Guards against onResume without a view; focus lets the view receive keys, and engatget
        // is set again after any change while paused.
        if (view == null) return
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        viewModel.engatget = true
    }
    override fun onDetach() {
        super.onDetach()
        // This undoes the engatget = true made in onViewCreated and onResume, then calls focusea
        // with this fragment's objeto.
        viewModel.engatget = false
        viewModel.focusea(objeto)
    }
}
