// Stand-in for the app runtime's script promises (package io.dcloud.uts), written from the
// project's calls and built on kotlinx-coroutines: a settled value or error, reactions run once it
// settles, await suspends on it and wrapUTSPromise runs a suspend block as a promise.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UTSPromise<T>() {
    internal val deferred = CompletableDeferred<T>()

    constructor(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) : this() {
        try {
            executor({ settle(it, null) }, { settle(null, it ?: UTSError("rejected")) })
        } catch (e: Throwable) {
            settle(null, e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun settle(value: Any?, error: Any?) {
        if (deferred.isCompleted) return
        if (error != null) {
            deferred.completeExceptionally(error as? Throwable ?: UTSError(error.toString()))
        } else if (value is UTSPromise<*>) {
            value.react({ settle(it, null) }, { settle(null, it) })
        } else {
            deferred.complete(value as T)
        }
    }

    /** Calls one of the two when this promise settles, at once if it has. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun react(onValue: (T) -> Unit, onError: (Throwable) -> Unit) {
        deferred.invokeOnCompletion { cause ->
            if (cause == null) onValue(deferred.getCompleted()) else onError(cause)
        }
    }

    private fun <R> chain(onValue: ((T) -> Any?)?, onError: ((Any?) -> Any?)?): UTSPromise<R> {
        val next = UTSPromise<R>()
        react({ value ->
            try {
                next.settle(if (onValue != null) onValue(value) else value, null)
            } catch (e: Throwable) {
                next.settle(null, e)
            }
        }, { error ->
            try {
                if (onError != null) next.settle(onError(error), null) else next.settle(null, error)
            } catch (e: Throwable) {
                next.settle(null, e)
            }
        })
        return next
    }

    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = chain(onFulfilled, null)

    @JvmName("thenNoArg")
    fun <R> then(onFulfilled: () -> R): UTSPromise<R> = chain({ onFulfilled() }, null)

    @JvmName("thenNoArgPromise")
    fun <R> then(onFulfilled: () -> UTSPromise<R>): UTSPromise<R> = chain({ onFulfilled() }, null)

    fun <R> catch(onRejected: (Any?) -> R): UTSPromise<R> = chain(null, onRejected)

    fun catch__3(onRejected: (Any?) -> Unit): UTSPromise<Unit> = chain(null, onRejected)

    companion object {
        fun resolve(): UTSPromise<Unit> = UTSPromise<Unit>().also { it.settle(Unit, null) }
    }
}

suspend fun <T> await(promise: UTSPromise<T>): T = promise.deferred.await()

@JvmName("awaitNullable")
suspend fun <T> await(promise: UTSPromise<T>?): T? = promise?.deferred?.await()

/** Runs block as a coroutine that starts on the calling thread; its result settles the promise. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> {
    val promise = UTSPromise<T>()
    GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
        try {
            promise.deferred.complete(block())
        } catch (e: Throwable) {
            promise.deferred.completeExceptionally(e)
        }
    }
    return promise
}
