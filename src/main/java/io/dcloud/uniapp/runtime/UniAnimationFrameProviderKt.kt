/*
 * Top-level functions that forward to the shared provider. The no-argument overload wraps its
 * callback and discards the frame time.
 */
@file:JvmName("UniAnimationFrameProviderKt")

package io.dcloud.uniapp.runtime

fun requestAnimationFrame(callback: (Number) -> Unit): Number {
    return UniAnimationFrameProvider.instance.requestAnimationFrame(callback)
}

fun requestAnimationFrame(callback: () -> Unit): Number {
    return UniAnimationFrameProvider.instance.requestAnimationFrame { _ -> callback() }
}

fun cancelAnimationFrame(reqId: Number) {
    UniAnimationFrameProvider.instance.cancelAnimationFrame(reqId)
}
