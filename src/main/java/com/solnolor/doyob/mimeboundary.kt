/*
 * Turns a directory tree into one multipart/mixed text and parses such text back into a list of
 * parts. packDirectory reads each file, marks it as binary when its extension is listed or its
 * bytes fail UTF-8 decoding, and hands the parts to pack. pack writes a header, then each part
 * between boundary lines. processMimeFile reads a file, finds the boundary in its first 2048 bytes
 * and passes the bytes to unpack, which splits on the boundary and parses each section's headers.
 */
package com.solnolor.doyob

import android.util.Base64
import java.io.File

class mimeboundary {

    /**
     * contentText holds base64 when isBinary is true and plain text otherwise.
     */
    data class MimePart(
        val path: String,
        val contentType: String,
        val contentText: String,
        val isBinary: Boolean = false
    )

    private val LB   = "\r\n"
    private val DLB  = "\r\n\r\n"

    /**
     * Returns an empty string when the root is missing or is not a directory.
     */
    fun packDirectory(rootDirectory: File, boundary: String): String {
        val parts = mutableListOf<MimePart>()

        if (!rootDirectory.exists() || !rootDirectory.isDirectory) {
            return ""
        }

        rootDirectory.walkTopDown()
            .filter { it.isFile }
            .forEach { file ->
                val relativePath = file.absolutePath.removePrefix(rootDirectory.absolutePath)
                val fileBytes = file.readBytes()
                // Bytes that are not valid UTF-8 go as base64 too, whatever the extension.
                val isBinary = isBinaryFile(file.extension) ||
                    runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(fileBytes)) }.isFailure

                val content = if (isBinary) {
                    // NO_WRAP keeps the base64 on one line, so the body holds no CRLF of its own.
                    Base64.encodeToString(fileBytes, Base64.NO_WRAP)
                } else {
                    String(fileBytes, Charsets.UTF_8)
                }

                parts.add(MimePart(
                    path = relativePath,
                    contentType = getMimeType(file.extension),
                    contentText = content,
                    isBinary = isBinary
                ))
            }

        return pack(parts, boundary)
    }

    /**
     * The output is a Content-Type line and a blank line, then for each part a "--boundary" line,
     * its headers, a blank line and the body plus CRLF, and finally "--boundary--".
     */
    fun pack(parts: List<MimePart>, boundary: String): String {
        val sb = StringBuilder()

        sb.append("Content-Type: multipart/mixed; boundary=\"$boundary\"").append(LB)
        sb.append(LB)

        parts.forEach { part ->
            sb.append("--$boundary").append(LB)
            sb.append("Content-Type: ${part.contentType}").append(LB)
            sb.append("Content-Location: ${part.path}").append(LB)

            if (part.isBinary) {
                sb.append("Content-Transfer-Encoding: base64").append(LB)
            }

            sb.append(LB)
            sb.append(part.contentText).append(LB)
        }

        sb.append("--$boundary--").append(LB)

        return sb.toString()
    }

    fun unpack(mimeBytes: ByteArray, boundary: String): List<MimePart> {
        val parts = mutableListOf<MimePart>()
        // ISO-8859-1 maps every byte to one char, so any input decodes without loss. Text parts come
        // back as one char per byte: write them back with ISO-8859-1 to get the same bytes.
        val content = String(mimeBytes, Charsets.ISO_8859_1)

        // The closing "--boundary--" also splits, leaving a last section of "--\r\n" that has no
        // Content-Type and is skipped below.
        val boundaries = content.split("--$boundary")

        // The first section is the preamble before the first boundary, never a part.
        boundaries.drop(1).forEach { boundarySection ->
            if (boundarySection.contains("Content-Type", ignoreCase = true)) {
                // The headers end at the first blank line. A section without one is dropped.
                val partEnd = boundarySection.indexOf(DLB)
                if (partEnd != -1) {
                    val partHeaders = boundarySection.substring(0, partEnd)
                    // The header text starts with the CRLF left after the boundary. The body runs
                    // to the next boundary and still ends with the CRLF that pack added.
                    val body = boundarySection.substring(partEnd + DLB.length)

                    // Capturing stops at ";" or whitespace, so parameters are dropped. When the
                    // header is absent, the type defaults to text/plain.
                    val contentType = Regex("""Content-Type:\s*([^;\s\n\r]+)""", RegexOption.IGNORE_CASE)
                        .find(partHeaders)?.groupValues?.get(1)?.trim() ?: "text/plain"

                    // In Java regex "." does not match CR or LF, so the path stops at its line
                    // end. When the header is absent, the path defaults to "unknown".
                    val path = Regex("""Content-Location:\s*(.+)""", RegexOption.IGNORE_CASE)
                        .find(partHeaders)?.groupValues?.get(1)?.trim() ?: "unknown"

                    // The whole header block is searched for "base64", not just the
                    // transfer-encoding line.
                    val isBase64 = partHeaders.contains("base64", ignoreCase = true)
                    // Drops the line break that pack appends after each body. Only a base64 body is
                    // trimmed, so a text keeps its own leading and trailing whitespace.
                    val cleanBody = body.substringBeforeLast(LB).let { if (isBase64) it.trim() else it }

                    parts.add(MimePart(
                        path = path,
                        contentType = contentType,
                        contentText = cleanBody,
                        isBinary = isBase64
                    ))
                }
            }
        }

        return parts
    }

    fun processMimeFile(file: File): List<MimePart> {
        if (!file.exists()) return emptyList()

        val mimeContent = file.readBytes()
        // The boundary parameter must appear within these first 2048 bytes.
        val leadingText = String(mimeContent.take(2048).toByteArray(), Charsets.ISO_8859_1)
        val boundary = extractBoundaryFromContent(leadingText) ?: return emptyList()

        return unpack(mimeContent, boundary)
    }

    private fun extractBoundaryFromContent(content: String): String? {
        // For boundary="ab12", the match gives ab12. The value stops at a quote, a space or a
        // semicolon.
        val boundaryRegex = """boundary=["']?([^"'\s;]+)["']?""".toRegex(RegexOption.IGNORE_CASE)
        return boundaryRegex.find(content)?.groupValues?.get(1)
    }

    private fun isBinaryFile(extension: String): Boolean {
        val binaryExtensions = listOf("db", "db3", "png", "jpg", "jpeg", "gif", "ico", "webp", "pdf", "zip", "erco", "dyb")
        return extension.lowercase() in binaryExtensions
    }

    /**
     * Only these four extensions are mapped, so "txt", for example, gets application/octet-stream.
     */
    private fun getMimeType(extension: String): String {
        return when (extension.lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
    }

}
