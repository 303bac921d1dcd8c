package com.beltaro.common.notification

import androidx.lifecycle.q_2
import app.notification.TelemetryState

class NotificationStateHolder private constructor(){
    val liveData : q_2<TelemetryState> =  q_2<TelemetryState>()

    companion object {
        // Private constructor plus this instance means every caller shares one liveData.
        private val instance = NotificationStateHolder()
        fun getInstance(): NotificationStateHolder = instance
    }
}
