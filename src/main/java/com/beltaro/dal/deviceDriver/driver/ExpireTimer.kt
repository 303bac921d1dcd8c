package com.beltaro.dal.deviceDriver.driver

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs expiry callbacks on a pool of four threads. All delays are in seconds.
 */
open class ExpireTimer(private val reqTransactionManager: RequestTransactionManager = RequestTransactionManager.instance) {

    companion object {
        val instance = ExpireTimer()
        private val TAG = ExpireTimer::class.java.simpleName
    }
    private val executor = Executors.newScheduledThreadPool( 4)

    /**
     * Holds only the most recently started timer, and cancelExpireTimer acts on that one.
     */
    private lateinit var future: ScheduledFuture<Runnable>

    open fun scheduleTask(command: Runnable?, delay: Long) {
        executor.schedule(command, delay, TimeUnit.SECONDS)
    }

    open fun startExpireTimer(reqTransactionId: String?, expireTime: Long) {
        this.future = executor.schedule({
            reqTransactionManager.expireTransaction(reqTransactionId)
        }, expireTime, TimeUnit.SECONDS) as ScheduledFuture<Runnable>
        Log.d(TAG,"Start expire timer for request transaction($reqTransactionId) success")
    }

    open fun cancelExpireTimer() {
        future.cancel(false)
    }
}
