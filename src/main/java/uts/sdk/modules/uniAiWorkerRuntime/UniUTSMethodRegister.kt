/*
 * Registers one dispatcher with UTSBridge under the module name "uni-ai-worker-runtime", so that
 * numeric method ids 0 to 28 coming from the script side reach the matching Kotlin functions. Each
 * branch checks the argument count, casts the untyped arguments to the target's parameter types
 * and then calls the function, returning its result to the bridge. Callback arguments arrive as
 * UTSCallback objects and pass through callbackFn, which turns each one into a Kotlin function
 * value and caches that value on the callback itself. Option objects are converted by the two
 * factory functions before the start calls. Nothing is dispatched until registerUTSMethod has run.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; all the behaviour sits in the companion object, so callers use the
 * class name rather than an instance.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Builds markdown start options from a JSON object. requestVersion is cast to a non-null
         * Number, so a missing or null value throws here. The other three fields are nullable
         * casts and accept null, but a value of the wrong type still throws ClassCastException.
         */
        fun createUTSAiWorkerMarkdownStartOptions(options: UTSJSONObject): AiWorkerMarkdownStartOptions {
            return AiWorkerMarkdownStartOptions(
                requestVersion = options["requestVersion"] as Number,
                renderInterval = options["renderInterval"] as Number?,
                darkMode = options["darkMode"] as Boolean?,
                background = options["background"] as String?
            )
        }

        /**
         * Builds request start options in the same way. The six fields from requestVersion to
         * bodyJson are non-null casts and throw when absent or null. body, renderInterval,
         * timeout, darkMode and background may be null.
         */
        fun createUTSAiWorkerStartOptions(options: UTSJSONObject): AiWorkerStartOptions {
            return AiWorkerStartOptions(
                requestVersion = options["requestVersion"] as Number,
                provider = options["provider"] as String,
                model = options["model"] as String,
                url = options["url"] as String,
                authorization = options["authorization"] as String,
                bodyJson = options["bodyJson"] as String,
                body = options["body"] as UTSJSONObject?,
                renderInterval = options["renderInterval"] as Number?,
                timeout = options["timeout"] as Number?,
                darkMode = options["darkMode"] as Boolean?,
                background = options["background"] as String?
            )
        }

        // Returns the function cached on the callback at args[index], creating and caching it on first use
        private fun callbackFn(args: Array<Any?>, index: Int, create: () -> Any): Any {
            // fnJS is the cached function slot on the callback object; it is null until the first
            // wrap.
            var fnJS = (args[index] as UTSCallback).fnJS
            // The function is created only once per UTSCallback object and is reused after that.
            // For example, passing the same callback to setAiWorkerDataListener twice hands the
            // listener the same function instance both times, not two different wrappers.
            if (fnJS == null) {
                fnJS = create()
                (args[index] as UTSCallback).fnJS = fnJS
            }
            // The result is typed Any, so each call site casts it to the function type that its
            // target expects.
            return fnJS
        }

        /**
         * The casts of the cached Any to function types and to generic UTSArray types cannot be
         * checked at runtime because of erasure; this suppresses those warnings. A wrong element
         * type only fails later, when an element is used.
         */
        @Suppress("UNCHECKED_CAST")
        fun registerUTSMethod() {
            // An anonymous fun is used rather than a lambda, so each bare return leaves the
            // dispatcher with that method's result. methodId is a generic Number, so every branch
            // compares it through numberEquals.
            UTSBridge.registerUTSMethod("uni-ai-worker-runtime", fun(methodId: Number, args: Array<Any?>): Any? {
                if (numberEquals(methodId, 0)) { // requestSnapshotWork
                    if (args.size !== 2) throw UTSError("requestSnapshotWork parameters length error, got ${args.size} parameters")
                    // Every cast in a branch runs before the target is called. A wrong argument
                    // type therefore throws ClassCastException and the function never runs.
                    return requestSnapshotWork(args[0] as UTSJSONObject, callbackFn(args, 1) { fun(arg0: UTSJSONObject) { (args[1] as UTSCallback).invoke(arg0) } } as (arg0: UTSJSONObject) -> Unit)
                } else if (numberEquals(methodId, 1)) { // prepareAndroidPresentation
                    // This method takes five required arguments and up to three optional trailing
                    // ones, chosen by count. Optional ones can only be added in order: seven
                    // arguments pass args[5] as a String and args[6] as a number array, but no
                    // final Number.
                    if (args.size === 5) {
                        return prepareAndroidPresentation(args[0] as String, args[1] as UTSArray<UTSJSONObject>, args[2] as Boolean, args[3] as String, callbackFn(args, 4) { fun(message: UTSJSONObject) { (args[4] as UTSCallback).invoke(message) } } as (message: UTSJSONObject) -> Unit)
                    } else if (args.size === 6) {
                        return prepareAndroidPresentation(args[0] as String, args[1] as UTSArray<UTSJSONObject>, args[2] as Boolean, args[3] as String, callbackFn(args, 4) { fun(message: UTSJSONObject) { (args[4] as UTSCallback).invoke(message) } } as (message: UTSJSONObject) -> Unit, args[5] as String)
                    } else if (args.size === 7) {
                        return prepareAndroidPresentation(args[0] as String, args[1] as UTSArray<UTSJSONObject>, args[2] as Boolean, args[3] as String, callbackFn(args, 4) { fun(message: UTSJSONObject) { (args[4] as UTSCallback).invoke(message) } } as (message: UTSJSONObject) -> Unit, args[5] as String, args[6] as UTSArray<Number>)
                    } else if (args.size === 8) {
                        return prepareAndroidPresentation(args[0] as String, args[1] as UTSArray<UTSJSONObject>, args[2] as Boolean, args[3] as String, callbackFn(args, 4) { fun(message: UTSJSONObject) { (args[4] as UTSCallback).invoke(message) } } as (message: UTSJSONObject) -> Unit, args[5] as String, args[6] as UTSArray<Number>, args[7] as Number)
                    } else {
                        // Any other count, for example 4 or 9, is rejected before any cast
                        // happens.
                        throw UTSError("prepareAndroidPresentation parameters length error, got ${args.size} parameters")
                    }
                } else if (numberEquals(methodId, 2)) { // releaseAndroidPresentation
                    if (args.size !== 1) throw UTSError("releaseAndroidPresentation parameters length error, got ${args.size} parameters")
                    return releaseAndroidPresentation(args[0] as String)
                } else if (numberEquals(methodId, 3)) { // invalidateAndroidMessageWrite
                    if (args.size !== 1) throw UTSError("invalidateAndroidMessageWrite parameters length error, got ${args.size} parameters")
                    return invalidateAndroidMessageWrite(args[0] as String)
                } else if (numberEquals(methodId, 4)) { // saveAndroidMessageInBackground
                    if (args.size !== 3) throw UTSError("saveAndroidMessageInBackground parameters length error, got ${args.size} parameters")
                    // The callback at index 2 receives a single Boolean from the save.
                    return saveAndroidMessageInBackground(args[0] as String, args[1] as UTSJSONObject, callbackFn(args, 2) { fun(arg0: Boolean) { (args[2] as UTSCallback).invoke(arg0) } } as (arg0: Boolean) -> Unit)
                } else if (numberEquals(methodId, 5)) { // readAndroidChatMessages
                    if (args.size !== 2) throw UTSError("readAndroidChatMessages parameters length error, got ${args.size} parameters")
                    // The callback's argument type is nullable, so the wrapper forwards a null
                    // array unchanged.
                    return readAndroidChatMessages(args[0] as String, callbackFn(args, 1) { fun(arg0: UTSArray<UTSJSONObject>?) { (args[1] as UTSCallback).invoke(arg0) } } as (arg0: UTSArray<UTSJSONObject>?) -> Unit)
                } else if (numberEquals(methodId, 6)) { // readAndroidChatList
                    if (args.size !== 1) throw UTSError("readAndroidChatList parameters length error, got ${args.size} parameters")
                    // The callback is the only argument here, so it sits at index 0.
                    return readAndroidChatList(callbackFn(args, 0) { fun(arg0: UTSArray<UTSJSONObject>?) { (args[0] as UTSCallback).invoke(arg0) } } as (arg0: UTSArray<UTSJSONObject>?) -> Unit)
                } else if (numberEquals(methodId, 7)) { // readAndroidSettings
                    if (args.size !== 1) throw UTSError("readAndroidSettings parameters length error, got ${args.size} parameters")
                    return readAndroidSettings(callbackFn(args, 0) { fun(arg0: UTSJSONObject?) { (args[0] as UTSCallback).invoke(arg0) } } as (arg0: UTSJSONObject?) -> Unit)
                } else if (numberEquals(methodId, 8)) { // writeAndroidStorageBatch
                    if (args.size !== 2) throw UTSError("writeAndroidStorageBatch parameters length error, got ${args.size} parameters")
                    // The batch is cast to an array of JSON objects; its elements are not checked
                    // until they are used.
                    return writeAndroidStorageBatch(args[0] as UTSArray<UTSJSONObject>, callbackFn(args, 1) { fun(arg0: Boolean) { (args[1] as UTSCallback).invoke(arg0) } } as (arg0: Boolean) -> Unit)
                } else if (numberEquals(methodId, 9)) { // mutateAndroidChatMessages
                    if (args.size !== 5) throw UTSError("mutateAndroidChatMessages parameters length error, got ${args.size} parameters")
                    // Takes a string, a JSON array, a string array and a flag, in that order, with
                    // the Boolean callback last at index 4.
                    return mutateAndroidChatMessages(args[0] as String, args[1] as UTSArray<UTSJSONObject>, args[2] as UTSArray<String>, args[3] as Boolean, callbackFn(args, 4) { fun(arg0: Boolean) { (args[4] as UTSCallback).invoke(arg0) } } as (arg0: Boolean) -> Unit)
                } else if (numberEquals(methodId, 10)) { // readAndroidSvgCache
                    if (args.size !== 2) throw UTSError("readAndroidSvgCache parameters length error, got ${args.size} parameters")
                    return readAndroidSvgCache(args[0] as String, callbackFn(args, 1) { fun(arg0: UTSJSONObject?) { (args[1] as UTSCallback).invoke(arg0) } } as (arg0: UTSJSONObject?) -> Unit)
                } else if (numberEquals(methodId, 11)) { // writeAndroidSvgCache
                    if (args.size !== 2) throw UTSError("writeAndroidSvgCache parameters length error, got ${args.size} parameters")
                    // This method has no callback, so its result goes straight back through the
                    // bridge.
                    return writeAndroidSvgCache(args[0] as String, args[1] as UTSJSONObject)
                } else if (numberEquals(methodId, 12)) { // prepareAndroidSvgSource
                    if (args.size !== 2) throw UTSError("prepareAndroidSvgSource parameters length error, got ${args.size} parameters")
                    // The wrapper forwards both arguments in order, a String first and then a
                    // Boolean, to the script callback.
                    return prepareAndroidSvgSource(args[0] as String, callbackFn(args, 1) { fun(arg0: String, arg1: Boolean) { (args[1] as UTSCallback).invoke(arg0, arg1) } } as (arg0: String, arg1: Boolean) -> Unit)
                } else if (numberEquals(methodId, 13)) { // encodeAndroidWebRequest
                    if (args.size !== 2) throw UTSError("encodeAndroidWebRequest parameters length error, got ${args.size} parameters")
                    return encodeAndroidWebRequest(args[0] as UTSJSONObject, callbackFn(args, 1) { fun(arg0: String) { (args[1] as UTSCallback).invoke(arg0) } } as (arg0: String) -> Unit)
                } else if (numberEquals(methodId, 14)) { // prepareAndroidWebSearch
                    if (args.size !== 3) throw UTSError("prepareAndroidWebSearch parameters length error, got ${args.size} parameters")
                    return prepareAndroidWebSearch(args[0] as String, args[1] as UTSArray<UTSJSONObject>, callbackFn(args, 2) { fun(arg0: UTSJSONObject) { (args[2] as UTSCallback).invoke(arg0) } } as (arg0: UTSJSONObject) -> Unit)
                } else if (numberEquals(methodId, 15)) { // createAiWorkerRuntime
                    if (args.size !== 0) throw UTSError("createAiWorkerRuntime parameters length error, got ${args.size} parameters")
                    return createAiWorkerRuntime()
                } else if (numberEquals(methodId, 16)) { // startAiWorkerRequest
                    if (args.size !== 1) throw UTSError("startAiWorkerRequest parameters length error, got ${args.size} parameters")
                    // this refers to the companion object, so the JSON argument is converted by
                    // createUTSAiWorkerStartOptions and can throw there on missing required
                    // fields.
                    return startAiWorkerRequest(this.createUTSAiWorkerStartOptions(args[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 17)) { // startAiWorkerMarkdown
                    if (args.size !== 1) throw UTSError("startAiWorkerMarkdown parameters length error, got ${args.size} parameters")
                    // Same conversion path as above, using the markdown option factory.
                    return startAiWorkerMarkdown(this.createUTSAiWorkerMarkdownStartOptions(args[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 18)) { // appendAiWorkerMarkdown
                    if (args.size !== 3) throw UTSError("appendAiWorkerMarkdown parameters length error, got ${args.size} parameters")
                    // The first argument is a Number and the other two are Strings.
                    return appendAiWorkerMarkdown(args[0] as Number, args[1] as String, args[2] as String)
                } else if (numberEquals(methodId, 19)) { // completeAiWorkerMarkdown
                    if (args.size !== 1) throw UTSError("completeAiWorkerMarkdown parameters length error, got ${args.size} parameters")
                    return completeAiWorkerMarkdown(args[0] as Number)
                } else if (numberEquals(methodId, 20)) { // readAiWorkerSnapshot
                    if (args.size !== 0) throw UTSError("readAiWorkerSnapshot parameters length error, got ${args.size} parameters")
                    return readAiWorkerSnapshot()
                } else if (numberEquals(methodId, 21)) { // readAiWorkerState
                    if (args.size !== 0) throw UTSError("readAiWorkerState parameters length error, got ${args.size} parameters")
                    return readAiWorkerState()
                } else if (numberEquals(methodId, 22)) { // setAiWorkerDataListener
                    // Calling with no arguments clears the listener by passing null.
                    if (args.size === 0) {
                        return setAiWorkerDataListener(null)
                    } else if (args.size === 1) {
                        // An explicit null is checked before callbackFn runs, because callbackFn
                        // casts args[0] to UTSCallback, and that cast would throw on null. A null
                        // argument therefore also clears the listener.
                        return setAiWorkerDataListener(if (args[0] == null) null else callbackFn(args, 0) { fun() { (args[0] as UTSCallback).invoke() } } as () -> Unit)
                    } else {
                        throw UTSError("setAiWorkerDataListener parameters length error, got ${args.size} parameters")
                    }
                } else if (numberEquals(methodId, 23)) { // takeAiWorkerOps
                    if (args.size !== 0) throw UTSError("takeAiWorkerOps parameters length error, got ${args.size} parameters")
                    // Takes no arguments; a call with any argument is rejected before
                    // takeAiWorkerOps runs.
                    return takeAiWorkerOps()
                } else if (numberEquals(methodId, 24)) { // isUniAiMdOpsSupported
                    if (args.size !== 0) throw UTSError("isUniAiMdOpsSupported parameters length error, got ${args.size} parameters")
                    return isUniAiMdOpsSupported()
                } else if (numberEquals(methodId, 25)) { // requestAiWorkerMarkdownRebuild
                    if (args.size !== 4) throw UTSError("requestAiWorkerMarkdownRebuild parameters length error, got ${args.size} parameters")
                    // All four arguments are required here, and no shorter form is accepted.
                    return requestAiWorkerMarkdownRebuild(args[0] as String, args[1] as String, args[2] as Boolean, args[3] as String)
                } else if (numberEquals(methodId, 26)) { // setAiWorkerRebuildListener
                    if (args.size === 0) {
                        return setAiWorkerRebuildListener(null)
                    } else if (args.size === 1) {
                        // Same clearing rules as the data listener. The wrapper passes the
                        // AiWorkerRebuildResult object to the script callback as it is.
                        return setAiWorkerRebuildListener(if (args[0] == null) null else callbackFn(args, 0) { fun(result: AiWorkerRebuildResult) { (args[0] as UTSCallback).invoke(result) } } as (result: AiWorkerRebuildResult) -> Unit)
                    } else {
                        throw UTSError("setAiWorkerRebuildListener parameters length error, got ${args.size} parameters")
                    }
                } else if (numberEquals(methodId, 27)) { // cancelAiWorkerRequest
                    if (args.size !== 1) throw UTSError("cancelAiWorkerRequest parameters length error, got ${args.size} parameters")
                    // Takes a single Number argument.
                    return cancelAiWorkerRequest(args[0] as Number)
                } else if (numberEquals(methodId, 28)) { // destroyAiWorkerRuntime
                    if (args.size !== 0) throw UTSError("destroyAiWorkerRuntime parameters length error, got ${args.size} parameters")
                    return destroyAiWorkerRuntime()
                } else {
                    // The id is formatted in base 10, so an id of 29 produces "methodId 29 not
                    // found in module uni-ai-worker-runtime".
                    throw UTSError("methodId ${methodId.toString(10)} not found in module uni-ai-worker-runtime")
                }
            })
        }
    }
}
