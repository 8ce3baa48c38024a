package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.UniError

/**
 * Handed to an API's implementation: it calls success or fail once with its result.
 */
open class ApiExecutor(
    val success: (res: AsyncApiResult?) -> Unit,
    val fail: (res: UniError) -> Unit,
)
