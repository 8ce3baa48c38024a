/*
 * Runs a one-argument action either at once or on a given Looper's thread. Any Throwable it throws
 * is caught, printed and passed to the error adapter rather than propagating.
 */
package io.dcloud.uts.task

import android.os.Handler
import android.os.Looper

import io.dcloud.uts.baselib.UniPlatform

open class UTSTaskDispatcher(var hostLooper: Looper? = null) {

    open fun async(action: Function1<Any?, Unit>, param: Any? = null) {
        // Without a looper, the action runs synchronously on the caller's thread before async
        // returns.
        if (hostLooper == null) {
            // 捕获异步任务中的异常，交给 errorAdapter 处理
            try {
                action(param)
            } catch (e: Throwable) {
                e.printStackTrace()
                UniPlatform.errorAdapter?.onUTSError(e)
            }
        } else {
            Handler(hostLooper!!).post {
                // 捕获异步任务中的异常，交给 errorAdapter 处理
                try {
                    action(param)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    UniPlatform.errorAdapter?.onUTSError(e)
                }
            }
        }
    }
}
