package com.solnolor.doyob

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class zip {

    /**
     * Extracts every entry of zipIs under dirbase, then closes zipIs. Each entry makes the folders
     * above it, so a zip without directory entries extracts too.
     */
    fun unzipea(dirbase: String, zipIs: ZipInputStream){

            val buffer = ByteArray(1024)
            // The canonical path resolves ".." and symbolic links, so it can be compared with each
            // entry's canonical destination.
            val baseCanonical: String = File(dirbase + "/").getCanonicalPath()
            // The trailing separator keeps a sibling such as "/data2" from passing as inside
            // "/data".
            val basePrefix: String = if (baseCanonical.endsWith(File.separator)) baseCanonical else baseCanonical + File.separator
            var zipEntry = zipIs.getNextEntry()
            while (zipEntry != null) {
                val filename: String = dirbase +"/"+  zipEntry.getName()
                val newFile = File(filename)
                val destinationFilePath: String = newFile.getCanonicalPath()
                // Validación para evitar ataques de path traversal
                if (destinationFilePath != baseCanonical && !destinationFilePath.startsWith(basePrefix)) {
                    // This stops the whole extraction at the first entry outside the base. Entries
                    // already written stay on disk.
                    return //no se salen los ficheros del directorio root
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs()
                } else {
                    newFile.parentFile?.mkdirs()
                    val fileOut = FileOutputStream(filename)
                    var len: Int
                    // Reads until the current entry is exhausted. read returns -1 at the end of
                    // the entry.
                    while (zipIs.read(buffer).also { len = it } > 0) {
                        fileOut.write(buffer, 0, len)
                    }
                    fileOut.close()
                }
                zipIs.closeEntry()
                zipEntry = zipIs.getNextEntry()
            }
            zipIs.close()

    }

    /**
     * Overwrites zipFile if it exists. Entry names are relative to directory, so the directory
     * itself gets no entry.
     */
    fun zipAll(directory: String, zipFile: String) {
        val directoryToZip = File(directory)

        // Prepara la salida ZIP
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
            // Llama a zipFiles y especifica el directorio base como parentDirPath vacío
            zipFiles(zipOut, directoryToZip, "")
        }
    }

    /**
     * Recursively adds every file and subdirectory of sourceFile, with entry names prefixed by
     * parentDirPath.
     */
    private fun zipFiles(zipOut: ZipOutputStream, sourceFile: File, parentDirPath: String) {
        val buffer = ByteArray(2048)

        // listFiles is null when sourceFile is not a readable directory. That subtree then adds
        // nothing.
        for (file in (sourceFile.listFiles() ?: return)) {
            if (file.isDirectory()) {
                // Directorio
                val path = if (parentDirPath == "") file.getName() else parentDirPath + File.separator + file.getName()
                // The trailing separator marks this entry as a directory.
                val zipEntry = ZipEntry(path + File.separator) // Añade la barra final
                zipEntry.setTime(file.lastModified())
                zipEntry.isDirectory()
                zipEntry.setSize(file.length())
                 zipOut.putNextEntry(zipEntry)
                // Llama recursivamente con el NUEVO directorio actual
                zipFiles(zipOut, file, path);
            } else {
                // Archivo
                val path = if (parentDirPath == "") file.getName() else parentDirPath + File.separator + file.getName()
                FileInputStream(file).use { fis -> // Recuerda usar 'use' para cerrar el stream
                    BufferedInputStream(fis).use { bis ->
                        val zipEntry = ZipEntry(path)
                        zipEntry.setTime(file.lastModified())
                        zipEntry.isDirectory()
                        zipEntry.setSize(file.length())
                        zipOut.putNextEntry(zipEntry)
                        var bytesRead: Int

                        while (bis.read(buffer).also { bytesRead = it } != -1) {
                            zipOut.write(buffer, 0, bytesRead)
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a comma list of globs into one anchored, case-insensitive regex. For example, "*.txt,
     * a.csv" becomes ^(.*\.txt|a\.csv)$. Only "." and "*" are translated, and other regex
     * characters pass through. An empty list gives ^()$, which matches no real file name.
     */
    private fun crearRegexDeFiltro(nombres: String): Regex {
        // 1. Separa la cadena en una lista
       val partes = nombres.split(",").map { it.trim() }

        // 2. Transforma cada parte en una cadena Regex
       val patronesRegex = partes.joinToString("|") { patron ->
            val patronEscapado = patron.replace(".", "\\.") // Escapar el punto
            // Sustituir '*' por el equivalente de Regex: '.*' (cero o más caracteres)
            patronEscapado.replace("*", ".*")
        }
        return Regex("^(" + patronesRegex + ")$", RegexOption.IGNORE_CASE)
    }


    fun zipFiltered(directory: String, zipFile: String, nombresFiltrados: String) {

        val directoryToZip = File(directory)

        val filtro = crearRegexDeFiltro(nombresFiltrados)

        // Prepara la salida ZIP
        ZipOutputStream(
            BufferedOutputStream(
                FileOutputStream(zipFile)
            )
        ).use { zipOut ->
            // Llama a zipFilesRegex y especifica el directorio base como parentDirPath vacío
            zipFilesRegex(zipOut, directoryToZip, "", filtro)
        }


    }

    /**
     * Same traversal as zipFiles, but files are kept only when their bare name matches filtro.
     */
    private fun zipFilesRegex (zipOut: ZipOutputStream, sourceFile: File, parentDirPath: String, filtro: Regex) {
        val buffer = ByteArray(2048)

        for (file in (sourceFile.listFiles() ?: return)) {
            if (file.isDirectory()) {
                // Directorio
                val path = if (parentDirPath == "") file.getName() else parentDirPath + File.separator + file.getName()
                val zipEntry = ZipEntry(path + File.separator) // Añade la barra final
                // Every subdirectory gets an entry even if none of its files match.
                zipOut.putNextEntry(zipEntry)

                zipFilesRegex(zipOut, file, path, filtro)   // Llama recursivamente con el NUEVO directorio actual
            } else {
                // Archivo
                if (filtro.matches(file.getName())) {
                    val path =
                        if (parentDirPath == "") file.getName() else parentDirPath + File.separator + file.getName()
                    FileInputStream(file).use { fis -> // Recuerda usar 'use' para cerrar el stream
                        BufferedInputStream(fis).use { bis ->
                            val zipEntry = ZipEntry(path)
                            zipEntry.setTime(file.lastModified())
                            zipOut.putNextEntry(zipEntry)
                            var bytesRead: Int

                            while (bis.read(buffer).also { bytesRead = it } != -1) {
                                zipOut.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                }
            }
        }

    }
}
