package io.dcloud.uniapp.extapi

/**
 * Hooks run around one async API call: invoke before it (false cancels the call), success, fail
 * and complete with its result, returnValue with the promise it returns.
 */
open class Interceptor(
    open var invoke: Function<*>? = null,
    open var success: Function<*>? = null,
    open var fail: Function<*>? = null,
    open var complete: Function<*>? = null,
    open var returnValue: Function<*>? = null,
)
