package io.dcloud.uniapp.extapi

/**
 * A result handed to an async API's callbacks; errMsg becomes "name: ok" or "name: fail reason".
 */
interface AsyncApiResult {
    var errMsg: String
}

/**
 * The result used when an API succeeds without one of its own.
 */
open class AsyncApiSuccessResultImpl(override var errMsg: String = "") : AsyncApiResult
