/*
 * Pairs a required CodeRequest with an optional second CodeRequest in next and a releaseWhenIdle
 * flag that is false unless the caller sets it.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class PendingCode(request: CodeRequest, next: CodeRequest? = null, releaseWhenIdle: Boolean = false) : UTSObject() {
    @JsonNotNull
    var request: CodeRequest
    var next: CodeRequest? = null

    @JsonNotNull
    var releaseWhenIdle: Boolean
    init {
        this.request = request
        this.next = next
        this.releaseWhenIdle = releaseWhenIdle
    }
}
