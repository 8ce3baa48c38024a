package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSObject

/**
 * One streamed delta of a choice: answer text and reasoning text, either may be null.
 */
open class WorkerAiDelta : UTSObject {
    constructor(content: String? = null, reasoning_content: String? = null) : super() {
        this.content = content;
        this.reasoning_content = reasoning_content;
    }
    var content: String? = null
    var reasoning_content: String? = null
}
