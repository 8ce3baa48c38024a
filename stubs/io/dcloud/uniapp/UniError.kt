// Stand-in for the host's API error (package io.dcloud.uniapp): an error result of an async API,
// with the subject, code and message that the API plumbing fills in.
package io.dcloud.uniapp

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uts.UTSError

open class UniError(
    open var errSubject: String = "",
    open var errCode: Number = 0,
    override var errMsg: String = "",
) : UTSError(errMsg), AsyncApiResult {
    override val message: String
        get() = errMsg
}
