/*
 * Inflates the fragment_canal layout and holds no state of its own; newInstance stores a base
 * directory under "param1" and a version as a Long in the fragment arguments.
 */
package com.solnolor.doyob

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

private const val ARG_DIR = "param1"
private const val ARG_VERSION = "version"

/** Tercer fragmento de inicio (fragmentParaGadget): el canal, sin objeto del puente. */
class canal : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_canal, container, false)

    companion object {
        @JvmStatic
        fun newInstance(dirbase: String, version: Long) =
            canal().apply {
                arguments = Bundle().apply {
                    putString(ARG_DIR, dirbase)
                    putLong(ARG_VERSION, version)
                }
            }
    }
}
