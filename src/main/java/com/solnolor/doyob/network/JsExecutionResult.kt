/*
 * Carries a script run's response text, HTTP status, headers and optional file.
 */
package com.solnolor.doyob.network

import java.io.File

data class JsExecutionResult(
    val output: String,
    val statusCode: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val binaryFile: File? = null
)
