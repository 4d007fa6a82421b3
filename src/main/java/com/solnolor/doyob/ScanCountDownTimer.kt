/*
 * One-shot timer started after each scan. It ticks every 100 ms without doing anything, and at the
 * end beeps, then either just leaves (after a save error) or sends the scanned text through the
 * fragment's view model. After sending, it resumes scanning when ciclico is set and leaves
 * otherwise.
 */
package com.solnolor.doyob

import android.app.Activity
import android.os.CountDownTimer
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeResult
import kotlin.jvm.internal.Ref

internal class ScanCountDownTimer(
    private val fragment:QRFragment
    ,private val hayerror: Ref.BooleanRef
    , private val result:
    BarcodeResult, millis: Long) :
    CountDownTimer(millis, 100) {
    /**
     * Only the end of the countdown matters.
     */
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        // The user left the scanner during the delay: nothing is left to answer from.
        if (fragment.activity == null) return
        BeepManager(fragment.activity as Activity).playBeepSoundAndVibrate()
        // The save error was already sent by the fragment, so this only leaves the scanner.
        if (hayerror.element) {
            fragment.activity!!.onBackPressed()
            return
        }
        val resultado = QRFragment.cadenaJson(result.text)
        fragment.viewModel.mandapatras(
            fragment.objeto,
            fragment.funcionret,
            "{\"error\": \"\", \"qr\":$resultado, \"fnrvars\":${fragment.fnrvars} }"
        )
        if (fragment.ciclico) {
            // The fragment paused decoding after the result; resuming lets the next code be read.
            fragment.barcodeView!!.resume()
        } else {
            fragment.activity!!.onBackPressed()
        }
    }
}
