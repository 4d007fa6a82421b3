/*
 * Thrown by exit and die to stop a script, carrying its message.
 */
package com.solnolor.doyob.network

class JsExitException(val exitMessage: String) : RuntimeException(exitMessage)
