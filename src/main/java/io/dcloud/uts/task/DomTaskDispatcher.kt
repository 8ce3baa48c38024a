/*
 * Runs UTS tasks on the DOM thread via the platform adapter, and reports thrown errors the same
 * way the base dispatcher does.
 */
package io.dcloud.uts.task

import io.dcloud.uts.baselib.UniPlatform
import io.dcloud.uts.utslib.UTSPlatform

class DomTaskDispatcher : UTSTaskDispatcher(null) {

    override fun async(action: Function1<Any?, Unit>, param: Any?) {
        // If there is no platform adapter, the action is never run and nothing is reported.
        UTSPlatform.getPlatformAdapter()?.doSthOnDomThread {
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
