/*
 * Supports extension APIs with two global registries: interceptors per API name and event handlers
 * per event name. Reflection helpers read a named field from an options object and call a Kotlin
 * lambda with an argument array. defineAsyncApi wraps an implementation so that interceptors and
 * protocol checks run first. It then reports a single success or failure to user callbacks and
 * complete, or to a promise when no callbacks were passed. The on/off factories add and remove
 * handlers, invokeOnCallback calls them, and clearExtApi resets both registries.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.UniError
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.utsArrayOf
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Keyed by API name; defineAsyncApi reads these lists at the invoke, success, fail, complete and
 * returnValue stages.
 */
internal val extApiInterceptors: Map<String, UTSArray<Interceptor>> = Map<String, UTSArray<Interceptor>>()

/**
 * Keyed by event name; the off functions delete an entry once its list becomes empty.
 */
internal val extApiEventMap: Map<String, UTSArray<Function<*>>> = Map<String, UTSArray<Function<*>>>()

/**
 * Returns null when fn is not a Function or its class declares no non-bridge invoke; otherwise
 * returns whatever invoke returns.
 */
fun callKotlinFunction(fn: Any, args: UTSArray<Any?>): Any? {
    if (fn !is Function<*>) return null

    var targetMethod: Method? = null
    
    // Bridge methods are skipped so the concrete invoke is chosen; if several remain, declaration
    // order decides.
    for (method in fn::class.java.declaredMethods) {
        if ("invoke" == method.name && !method.isBridge) {
            targetMethod = method
            break
        }
    }
    if (targetMethod == null) return null

    targetMethod.isAccessible = true

    try {
        val fixedArgsCount = targetMethod.parameterTypes.size
        // Arguments past the parameter count are dropped, e.g. 3 args for a 2-parameter invoke
        // pass only the first 2.
        val invokeArgs = args.slice(0, fixedArgsCount)
            
        // Trailing arguments are packed into one typed array, e.g. invoke(a, vararg b) with [x, y,
        // z] gives varArgIndex 1 and call arguments [x, [y, z]].
        if (targetMethod.isVarArgs) {
            val varArgIndex = targetMethod.parameterTypes.size - 1
            val componentType = targetMethod.parameterTypes[varArgIndex].componentType
            val varArgs = args.slice(varArgIndex)
            val varArgsArray = if (componentType != null) {
                java.lang.reflect.Array.newInstance(componentType, varArgs.length as Int)
            } else {
                null
            }
            varArgs.forEach { item, index ->
                java.lang.reflect.Array.set(varArgsArray!!, index as Int, item)
            }
            // The array replaces an existing slot or is appended, e.g. args [x] become [x, []]
            // with an empty array.
            if (invokeArgs.length > varArgIndex) {
                invokeArgs[varArgIndex] = varArgsArray
            } else {
                invokeArgs.push(varArgsArray)
            }
        }
        val callArgs = invokeArgs.splice(0, targetMethod.parameterTypes.size)
        return targetMethod.invoke(fn, *callArgs.toTypedArray())
    } catch (e: Throwable) {
        // Unwraps the reflection wrapper so callers see the lambda's own exception.
        if (e is java.lang.reflect.InvocationTargetException && e.cause != null) {
            throw e.cause!!
        }
        throw e
    }
}

fun clearExtApi() {
    extApiEventMap.clear()
    extApiInterceptors.clear()
}

/**
 * The returned function appends handler, duplicates included; once runs only when the name had no
 * list yet.
 */
fun defineOnApi(name: String, once: (() -> Unit)?): (handler: Function<*>) -> Unit {
    return { handler ->
        var isOnce = !extApiEventMap.has(name)
        if (isOnce) {
            extApiEventMap.set(name, UTSArray<Function<*>>())
        }
        extApiEventMap.get(name)!!.push(handler)
        if (isOnce && once != null) {
            once!!.invoke()
        }
    }
}

/**
 * The returned function does nothing if the name has no entry; a null handler clears every handler
 * only when allowAll is set.
 */
fun defineOffApi(onName: String, callback: () -> Unit, allowAll: Boolean = false): (handler: Function<*>?) -> Unit {
    return { handler ->
        var callbacks = extApiEventMap.get(onName)
        if (callbacks != null) {
            if (handler == null) {
                if (allowAll) {
                  extApiEventMap.remove(onName)
                  callback()
                }
            } else {
                // Removes only the first occurrence of a handler registered more than once;
                // callback runs only when the list empties.
                var index = callbacks!!.indexOf(handler)
                if (index != -1) {
                    callbacks.splice(index, 1)
                    if (callbacks.length == 0) {
                        extApiEventMap.remove(onName)
                        callback()
                    }
                }
            }
        }
    }
}

/**
 * Returns a wrapper that reads success, fail and complete from args, runs the API through execApi
 * and returns a promise only when all three are absent.
 */
fun <T, R : AsyncApiResult> defineAsyncApi(
    name: String,
    fnOrigin: (args: T, ApiExecutor) -> Unit,
    protocols: UTSArray<ApiProtocol<T>>? = null
): ((args: T) -> UTSPromise<R>?) {

    // Example: api "foo", type "fail", errMsg "denied" gives "foo: fail denied"; an empty errMsg
    // gives "foo: fail"; text already starting with "foo:" is kept.
    fun fixErrMsg(api: String, result: AsyncApiResult, type: String) {
        var prefix = "${api}:"
        if (result.errMsg.startsWith(prefix) == false) {
            result.errMsg = "${prefix} ${type}${if (result.errMsg.length > 0) " " else ""}${result.errMsg}"
        }
    }

    // An empty errSubject becomes "uni-" followed by the API name.
    fun fixErrSubject(api: String, error: UniError) {
        if (error.errSubject == "") {
            error.errSubject = "uni-$api"
        }
    }

    return fun (args: T): UTSPromise<R>? {
        // success 与 fail 只会触发其中一个，且只触发一次
        var hasCalled = false
        // Set from the options' callbacks, or from the promise's resolve and reject functions in
        // promise mode.
        var successCallback: Function<*>? = null
        var failCallback: Function<*>? = null

        // Fields are looked up by name on the options object; a missing field yields null.
        val complete = getKotlinProperty<Function<*>?>(args, "complete")
        val success = getKotlinProperty<Function<*>?>(args, "success")
        val fail = getKotlinProperty<Function<*>?>(args, "fail")

        // Complete interceptors run before the user's complete callback.
        fun completeApi(api: String, callback: Function<*>?, result: AsyncApiResult) {
            var interceptors = extApiInterceptors.get(api)
            if (interceptors != null) {
                interceptors!!.forEach(fun(interceptor: Interceptor) {
                    if (interceptor!!.complete != null) {
                        callKotlinFunction(interceptor!!.complete!!, utsArrayOf(result))
                    }
                })
            }
            if (callback != null) {
                callKotlinFunction(callback, utsArrayOf(result))
            }
        }

        var uSuccess = fun(res: AsyncApiResult?) {
            // With no success target and no complete callback, the call returns before setting
            // hasCalled, so a later uFail can still run.
            if (hasCalled || (successCallback == null && complete == null)) {
                return
            }
            hasCalled = true
            // A null result is replaced by a default success object before its message is
            // prefixed.
            var result: AsyncApiResult = if (res != null) {
                res!!
            } else {
                AsyncApiSuccessResultImpl()
            }
            fixErrMsg(name, result, "ok")
            var interceptors = extApiInterceptors.get(name)
            if (interceptors != null) {
                interceptors!!.forEach(fun(interceptor: Interceptor) {
                    if (interceptor!!.success != null) {
                        // Exceptions from success interceptors are swallowed, while those from
                        // fail and complete interceptors propagate.
                        kotlin.runCatching {
                            callKotlinFunction(interceptor!!.success!!, utsArrayOf(result))
                        }
                    }
                })
            }
            if (successCallback != null) {
                callKotlinFunction(successCallback!!, utsArrayOf(result))
            }
            // complete always follows the success or fail callback, receiving the same result
            // object.
            completeApi(name, complete, result)
        }
        // Mirrors uSuccess; it also fills errSubject, and its UniError is passed on unchanged to
        // the callbacks.
        var uFail: ((res: UniError) -> Unit) = fun(res: UniError) {
            if (hasCalled || (failCallback == null && complete == null)) {
                return
            }
            hasCalled = true
            fixErrMsg(name, res, "fail")
            fixErrSubject(name, res)
            var interceptors = extApiInterceptors.get(name)
            if (interceptors != null) {
                interceptors!!.forEach(fun(interceptor: Interceptor) {
                    if (interceptor!!.fail != null) {
                        callKotlinFunction(interceptor!!.fail!!, utsArrayOf(res))
                    }
                })
            }
            if (failCallback != null) {
                callKotlinFunction(failCallback!!, utsArrayOf(res))
            }
            completeApi(name, complete, res)
        }

        // Every invoke interceptor runs even after one vetoes. Validation runs next, and a failing
        // protocol reports through uFail even when vetoed. fnOrigin runs only with no veto and
        // every protocol passing.
        fun execApi() {
            var call = true
            var interceptors = extApiInterceptors.get(name)
            if (interceptors != null) {
                for (interceptor in interceptors) {
                    if (interceptor.invoke != null) {
                        var invokeResult = callKotlinFunction(interceptor.invoke!!, utsArrayOf(args))
                        // Only a Boolean false vetoes; null or any other return allows the call.
                        if (invokeResult == false) {
                            call = false
                        }
                    }
                }
            }

            //验证参数
            if (protocols != null) {
                for (i in 0 until protocols.size) {
                    var error: UniError? = protocols[i].validate(args)
                    if (error != null) {
                        uFail(error!!)
                        return
                    }
                }
            }
            if (!call) {
                return
            }
            fnOrigin(args, ApiExecutor(uSuccess, uFail))
        }

        var promise: UTSPromise<R>?
        if (success == null && fail == null && complete == null) {
            // 此处直接返回promise
            promise = UTSPromise<R>(fun (
                pSuccess: Function<*>?,
                pFail: Function<*>?
            ) {
                // The null checks keep targets that were already set.
                if (successCallback == null) {
                    successCallback = pSuccess
                }
                if (failCallback == null) {
                    failCallback = pFail
                }
                execApi()
            })
        } else {
            // 如果用户传递了 success, fail  complete 相关回调，那么  直接走修改后的回调，不返回新的promise
            successCallback = success
            failCallback = fail
            execApi()
            promise = null
        }

        // returnValue interceptors run in order and may each replace the promise; a null return
        // leaves it unchanged.
        var interceptors = extApiInterceptors.get(name)
        if (interceptors != null) {
            for (interceptor in interceptors) {
                if (interceptor.returnValue != null) {
                    var returnValue = callKotlinFunction(interceptor.returnValue!!, utsArrayOf(promise))
                    if (returnValue != null) {
                        promise = returnValue as UTSPromise<R>
                    }
                }
            }
        }
        return promise
    }
}

/**
 * Returns fn itself; name has no effect on the result.
 */
inline fun <T> defineSyncApi(name: String, fn: T): T {
    return fn
}

/**
 * Searches only fields declared directly on obj's runtime class, not inherited ones; returns null
 * for a null obj or no match.
 */
fun <T> getKotlinProperty(obj: Any?, name: String): T? {
    if (obj == null) {
        return null
    }

    var clazz: Class<*> = obj::class.java

    for (field: Field in clazz.declaredFields) {
        if (field.name == name) {
            field.isAccessible = true
            return field.get(obj) as? T?
        }
    }
    return null
}

/**
 * 调用回调函数
 */
fun invokeOnCallback(name: String, args: UTSArray<Any?>) {
    // Calls each handler under name with the same args, in registration order; nothing happens
    // when none are registered.
    var callbacks = extApiEventMap.get(name)
    if (callbacks != null) {
        callbacks!!.forEach(fun(callback: Function<*>) {
            callKotlinFunction(callback, args)
        })
    }
}
