package com.beltaro.common.notification

import androidx.lifecycle.MutableLiveData
import app.notification.TelemetryState

class NotificationStateHolder private constructor(){
    val telemetryState : MutableLiveData<TelemetryState> =  MutableLiveData<TelemetryState>()

    companion object {
        // Private constructor plus this instance means every caller shares one telemetryState.
        @JvmField val instance = NotificationStateHolder()
        fun getInstance(): NotificationStateHolder = instance
    }
}
