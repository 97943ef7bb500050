package com.jalnero.geode.ConfigurationScreens

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View

import com.jalnero.geode.Commands.ReceiverCommand
import com.jalnero.geode.GeodeService
import com.jalnero.geode.R

import java.util.LinkedList

open class BaseConfigFragment : Fragment() {

    protected var mGeodeServiceBinder: GeodeService.GeodeServiceBinder? = null
    protected val mCommandQueue = LinkedList<ReceiverCommand>()

    protected val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast expects GeodeService to return its GeodeServiceBinder from onBind. Any
            // other binder throws ClassCastException here.
            mGeodeServiceBinder = service as GeodeService.GeodeServiceBinder
            serviceIsConnected()
            mCommandQueue.clear()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Android calls this when the service's process is lost, not after unbindService.
            // Later commands then go to the queue.
            mGeodeServiceBinder = null
            serviceIsDisconnected()
        }
    }

    // Commands are queued while no service is bound
    protected fun sendCommandList(commands: List<ReceiverCommand>) {
        if (mGeodeServiceBinder != null) {
            mGeodeServiceBinder!!.sendCommandList(commands)
        } else {
            mCommandQueue.addAll(commands)
        }
    }

    protected fun captureInProgressDialog() {
        val builder = AlertDialog.Builder(activity!!)
            .setTitle(R.string.capture_in_progress_title)
            .setMessage(R.string.capture_in_progress_message)
            .setPositiveButton(getString(R.string.ok_button), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        builder.show()
    }

    // Support library 28 has no Fragment.requireView(); ConfigFragment reads its views through it
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun serviceIsConnected() {
    }

    open fun serviceIsDisconnected() {
    }


    override fun onResume() {
        super.onResume()
        val serviceIntent = Intent(activity, GeodeService::class.java)
        // The service is bound on every resume and released in onPause, so the connection follows
        // the visible lifetime. BIND_AUTO_CREATE starts the service if needed.
        activity!!.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // The binder is cleared before unbinding so commands sent after pause are queued
        // instead of reaching a released binder. A bind whose callback has not come yet is
        // released too, so the callback never reaches a fragment without its view.
        mGeodeServiceBinder = null
        activity!!.unbindService(mServiceConnection)
        serviceIsDisconnected()
    }
}
