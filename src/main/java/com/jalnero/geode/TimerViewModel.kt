package com.jalnero.geode

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class TimerViewModel : ViewModel() {
    public final val startTime = MutableLiveData<Long>()

    fun startTime(time:Long?){
        // A null time is stored as -1 so observers always receive a Long.
        startTime.value = time ?: -1L
    } //todo figure a better way to initialize
}
