/*
 * Polls the system DownloadManager for one download ID and reports progress to the PageViewModel
 * through actualizarEstadoDescarga on every pass, until the download reaches a terminal state or
 * disappears. Each pass opens a fresh query cursor, reads the status and the byte counts, and then
 * closes it. The function waits before the next pass only while the download is still active, so
 * the calling coroutine stays suspended for the whole download.
 */
package com.solnolor.doyob.ui.main

import android.app.DownloadManager
import android.database.Cursor
import com.solnolor.doyob.InfoDescarga
import kotlinx.coroutines.delay

// ---------------------------------------------------------------------------
// monitorearProgresoDM
//
// Bucle de polling que consulta estado y bytes descargados cada 1 segundo.
// Detecta los estados terminales del DownloadManager y detiene el bucle:
//   8  STATUS_SUCCESSFUL → descarga exitosa
//   16 STATUS_FAILED     → descarga fallida
// Cualquier otro estado (PENDING=1, RUNNING=2, PAUSED=4) mantiene el bucle activo.
// ---------------------------------------------------------------------------
internal suspend fun monitorearProgresoDM(
    downloadId: Long,
    manager: DownloadManager,
    model: PageViewModel
) {
    var isDownloading = true

    while (isDownloading) {
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor: Cursor? = manager.query(query)

        if (cursor != null && cursor.moveToFirst()) {
            val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            val status = cursor.getInt(statusIndex)

            val downloadedIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val downloaded = cursor.getLong(downloadedIndex)

            val totalIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val total = cursor.getLong(totalIndex)

            // Integer division after multiplying by 100, so 512 of 2048 bytes gives 25. The guard
            // reports 0 while the total size is still unknown instead of dividing by it.
            val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0

            // The when has no else branch, so a status outside these five sends no update and
            // keeps the loop running.
            when (status) {
                DownloadManager.STATUS_PENDING -> // 1
                    model.actualizarEstadoDescarga(downloadId, InfoDescarga("En cola...", 0))

                DownloadManager.STATUS_RUNNING -> // 2
                    model.actualizarEstadoDescarga(downloadId, InfoDescarga("Descargando", progress))

                DownloadManager.STATUS_PAUSED -> // 4
                    model.actualizarEstadoDescarga(downloadId, InfoDescarga("Pausada (Esperando Red)", progress))

                DownloadManager.STATUS_SUCCESSFUL -> { // 8
                    model.actualizarEstadoDescarga(downloadId, InfoDescarga("Completada", 100))
                    isDownloading = false
                }

                DownloadManager.STATUS_FAILED -> { // 16
                    model.actualizarEstadoDescarga(downloadId, InfoDescarga("Fallida", progress))
                    isDownloading = false
                }
            }
        } else {
            // Cursor vacío: la descarga fue cancelada o el ID ya no existe
            model.actualizarEstadoDescarga(downloadId, InfoDescarga("Cancelada/No encontrada", 0))
            isDownloading = false
        }
        // The cursor is closed before the wait, so none stays open during the one-second delay.
        cursor?.close()
        // The final pass skips the delay, so the function returns as soon as the terminal state is
        // reported.
        if (isDownloading) delay(1000L)
    }
}
