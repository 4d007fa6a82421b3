/*
 * An immutable pair of a download's state text and its progress value.
 */
package com.solnolor.doyob

data class InfoDescarga(val estado: String, val progreso: Int)
