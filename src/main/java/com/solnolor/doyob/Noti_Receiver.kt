/*
 * A broadcast receiver that only logs the intent it gets and takes no other action.
 */
package com.solnolor.doyob

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class Noti_Receiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("RESPUESTA ","BROADCAST ON RECEIVE ("+intent+")")

    }
}
