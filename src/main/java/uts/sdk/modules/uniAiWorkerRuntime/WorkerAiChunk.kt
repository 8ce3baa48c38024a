/*
 * One streamed AI chunk holding an optional array of choices, each of which may carry a delta.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class WorkerAiChunk : UTSObject {
    constructor(choices: UTSArray<WorkerAiChoice>? = null) : super() {
        this.choices = choices;
    }
    var choices: UTSArray<WorkerAiChoice>? = null
}
