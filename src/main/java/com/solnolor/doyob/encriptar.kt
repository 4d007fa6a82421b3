/*
 * Turns strings into fixed-width hex hashes and decrypts AES data. obtenerLlaveDesdeNombre derives
 * the key that desencriptarDoyob uses, and aid_encriptado hashes the device's ANDROID_ID with md5.
 */
package com.solnolor.doyob

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class encriptar {
    fun md5(input:String): String {
        val md = MessageDigest.getInstance("MD5")
        // BigInteger(1, ...) reads the digest as positive, and toString(16) drops leading zeros,
        // so padStart restores all 32 hex characters.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }
    fun sha256(input:String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Same as md5, but padded to 64 hex characters for the 32-byte digest.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(64, '0')
    }

    fun aid_encriptado(elcc : Context):String{
        val elAID = Settings.Secure.getString(elcc.getContentResolver(), Settings.Secure.ANDROID_ID)
        val cript  = encriptar()

        val IDD= cript.md5(elAID)
        Log.d("RESPUESTA PASERVER", IDD)
        return IDD
    }

    fun obtenerLlaveDesdeNombre(nombreArchivo: String,elmodulo: String): SecretKeySpec {
        val sha256 = MessageDigest.getInstance("SHA-256")
        // Cada valor se desplaza por posicion*100 para formar el texto intermedio de la llave.
        val tr     = intArrayOf(88, -12, -112, -212, -312, -412, -512)
        var ofus = ""
        for(posi in 0..6){
            // Each entry plus posi*100 makes one character, so the string always has seven
            // characters.
            ofus += (tr[posi]+(posi*100)).toChar()
        }

        // SHA-256 gives 32 bytes, so this is an AES-256 key, and the same two names always give
        // the same key.
        val clave = sha256.digest((nombreArchivo+ofus+elmodulo).toByteArray())
        return SecretKeySpec(clave, "AES")
    }

    fun desencriptarDoyob(datos: ByteArray, llave: SecretKeySpec): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, llave)
        // Input must be whole 16-byte blocks, and a wrong key usually fails the padding check and
        // throws.
        return cipher.doFinal(datos)
    }
}
