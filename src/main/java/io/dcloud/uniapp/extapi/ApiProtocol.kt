package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.UniError

/**
 * Checks an API's arguments before it runs; an error fails the call.
 */
interface ApiProtocol<T> {
    fun validate(args: T): UniError?
}
