/*
 * Holds one choice in a streamed AI chunk, with an optional delta.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSObject

open class WorkerAiChoice : UTSObject {
    constructor(delta: WorkerAiDelta? = null) : super() {
        this.delta = delta;
    }
    var delta: WorkerAiDelta? = null
}
