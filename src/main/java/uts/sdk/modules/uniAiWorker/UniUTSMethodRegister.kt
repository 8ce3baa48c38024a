/*
 * Bridges a script runtime to native Kotlin code for the "uni-ai-worker" module. One registered
 * function receives a numeric method id and an argument array, and routes the call to a
 * constructor, an instance method or a free function. Plain script objects arrive as UTSJSONObject
 * and are first rebuilt into typed values by the companion's create factories, which call one
 * another for snapshots, render blocks, tables, math and code lines. Script callbacks are wrapped
 * into Kotlin function values, and each wrapper is stored back on its callback so later calls
 * reuse it. registerUTSMethod must run before any script call to the module can be dispatched.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import uts.sdk.modules.uniCmark.MarkdownToken

/**
 * Holds only a companion object and no instance state, so the factories and the registration are
 * used without constructing this class.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Rebuilds one stream operation from a script object by reading five keys and casting each
         * one. A missing key or a value of another type makes the cast throw rather than yield a
         * default, so every caller must send all five fields.
         */
        fun createUTSAiWorkerOp(options: UTSJSONObject): AiWorkerOp {
            return AiWorkerOp(
                options.get("op") as Number,
                options.get("kind") as String,
                options.get("content") as String,
                options.get("index") as Number,
                options.get("unchanged") as Boolean
            )
        }

        /**
         * Builds a code line from its text and html keys, both required non-null strings. This
         * factory serves the codeLines list of a render block and both arrays passed to
         * buildCodeHtmlPatch.
         */
        fun createUTSCodePresentationLine(options: UTSJSONObject): CodePresentationLine {
            return CodePresentationLine(
                options.get("text") as String,
                options.get("html") as String
            )
        }

        /**
         * Rebuilds a render block field by field in constructor order. Fields cast to a nullable
         * type may be absent. codeLines, table and math go through their own factories only when
         * the key exists and holds a non-null value, and are passed as null otherwise. The generic
         * array casts such as columnWidths and codeTokens are unchecked, so their element types
         * are not verified at this point.
         */
        fun createUTSMarkdownTextRenderBlock(options: UTSJSONObject): MarkdownTextRenderBlock {
            return MarkdownTextRenderBlock(
                options.get("kind") as String,
                options.get("key") as String,
                options.get("html") as String,
                options.get("text") as String,
                options.get("language") as String,
                options.get("isComplete") as Boolean,
                options.get("columnWidths") as UTSArray<Number>,
                options.get("rowTextWidths") as UTSArray<UTSArray<Number>>,
                options.get("codeTokens") as UTSArray<UTSArray<MarkdownToken>>,
                options.get("level") as Number,
                options.get("indent") as Number,
                options.get("marker") as String,
                options.get("quoteDepth") as Number,
                options.get("mermaidImageSource") as String?,
                options.get("mermaidRenderTheme") as String?,
                options.get("mermaidRenderFailed") as Boolean?,
                options.get("codeHeight") as String?,
                if (options.hasOwnProperty("codeLines") && options.get("codeLines") != null) UTSArray.from(options.get("codeLines") as UTSArray<UTSJSONObject>) { it, _ -> createUTSCodePresentationLine(it as UTSJSONObject) } else null,
                options.get("codeHtml") as String?,
                options.get("codeContentHeight") as String?,
                options.get("codeCompleteLines") as Number?,
                options.get("codeHighlightedText") as String?,
                if (options.hasOwnProperty("table") && options.get("table") != null) createUTSTablePresentation(options.get("table") as UTSJSONObject) else null,
                if (options.hasOwnProperty("math") && options.get("math") != null) createUTSNativeMathPresentation(options.get("math") as UTSJSONObject) else null,
                options.get("svgSource") as String,
                options.get("svgWidth") as Number,
                options.get("svgHeight") as Number
            )
        }

        /**
         * Math presentation: src, width, height, sourceWidth and sourceHeight must be present,
         * while sourceIdentity and sourceText are nullable and may be missing.
         */
        fun createUTSNativeMathPresentation(options: UTSJSONObject): NativeMathPresentation {
            return NativeMathPresentation(
                options.get("src") as String,
                options.get("width") as Number,
                options.get("height") as Number,
                options.get("sourceWidth") as String,
                options.get("sourceHeight") as String,
                options.get("sourceIdentity") as String?,
                options.get("sourceText") as String?
            )
        }

        /**
         * blocks has no presence check, so a snapshot must carry a blocks array. Each entry goes
         * through createUTSMarkdownTextRenderBlock, which may in turn build tables, math and code
         * lines, so one malformed nested field fails the whole snapshot.
         */
        fun createUTSRenderSnapshot(options: UTSJSONObject): RenderSnapshot {
            return RenderSnapshot(
                options.get("version") as Number,
                options.get("bodyKey") as String,
                options.get("theme") as String,
                options.get("width") as Number,
                options.get("citations") as String,
                options.get("assets") as UTSArray<String>,
                UTSArray.from(options.get("blocks") as UTSArray<UTSJSONObject>) { it, _ -> createUTSMarkdownTextRenderBlock(it as UTSJSONObject) }
            )
        }

        /**
         * Table presentation made of five required strings, built only when a render block carries
         * a non-null table key.
         */
        fun createUTSTablePresentation(options: UTSJSONObject): TablePresentation {
            return TablePresentation(
                options.get("height") as String,
                options.get("html") as String,
                options.get("containerStyle") as String,
                options.get("scrollStyle") as String,
                options.get("richTextStyle") as String
            )
        }

        /**
         * A lighter block shape than MarkdownTextRenderBlock: the shared leading fields plus
         * blockIndex, with only codeCompleteLines optional. It feeds nativeRenderBlock under
         * method id 34.
         */
        fun createUTSUniAiMdHtmlRenderBlock(options: UTSJSONObject): UniAiMdHtmlRenderBlock {
            return UniAiMdHtmlRenderBlock(
                options.get("kind") as String,
                options.get("key") as String,
                options.get("html") as String,
                options.get("text") as String,
                options.get("language") as String,
                options.get("isComplete") as Boolean,
                options.get("columnWidths") as UTSArray<Number>,
                options.get("rowTextWidths") as UTSArray<UTSArray<Number>>,
                options.get("svgSource") as String,
                options.get("svgWidth") as Number,
                options.get("svgHeight") as Number,
                options.get("blockIndex") as Number,
                options.get("codeCompleteLines") as Number?
            )
        }

        /**
         * Every script call for this module arrives as a method id and an argument array. For
         * instance methods, args[0] is the native object returned earlier by a constructor id and
         * the rest are the declared parameters, which is why those error messages subtract one.
         * Constructors return whatever registerJavaScriptClassInstance gives back for the new
         * object, and the script then passes that back as args[0].
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uni-ai-worker", fun(methodId: Number, args: Array<Any?>): Any? {
                // Id 0 constructs an SSEStreamDecoder from two callbacks: a data callback taking a
                // string and a done callback taking nothing.
                if (numberEquals(methodId, 0)) {
                    if (args.size != 2) {
                        throw UTSError("SSEStreamDecoder.constructor parameters length error, got ${args.size} parameters")
                    }
                    // Each JS callback is wrapped once; the wrapper is cached on the callback and reused
                    var onData = (args[0] as UTSCallback).fnJS
                    if (onData == null) {
                        onData = fun(data: String) {
                            (args[0] as UTSCallback).invoke(data)
                        }
                        (args[0] as UTSCallback).fnJS = onData
                    }
                    var onDone = (args[1] as UTSCallback).fnJS
                    if (onDone == null) {
                        onDone = fun() {
                            (args[1] as UTSCallback).invoke()
                        }
                        (args[1] as UTSCallback).fnJS = onDone
                    }
                    // These casts to Kotlin function types rely on the cached wrapper having this
                    // arity. A fnJS stored on the same callback by another id with a different
                    // arity would make the cast throw here.
                    return UTSBridge.registerJavaScriptClassInstance(SSEStreamDecoder(onData as (data: String) -> Unit, onDone as () -> Unit))
                } else if (numberEquals(methodId, 1)) {
                    // Ids 1 to 7 are decoder instance methods. For push the script passes one
                    // ArrayBuffer, so args holds the decoder plus the buffer, which is size 2. A
                    // wrong count such as three is reported as 2 parameters after subtracting the
                    // instance. A null buffer fails on the non-null assertion.
                    if (args.size != 2) {
                        throw UTSError("SSEStreamDecoder.push parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as SSEStreamDecoder).push(args[1]!! as ArrayBuffer)
                    return Unit
                } else if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.finish parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as SSEStreamDecoder).finish()
                    return Unit
                } else if (numberEquals(methodId, 3)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.reset parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as SSEStreamDecoder).reset()
                    return Unit
                } else if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.pendingByteLength parameters length error, got ${args.size - 1} parameters")
                    }
                    // Ids 4 to 7 hand the decoder's returned Number straight back to the script
                    // without conversion.
                    return (args[0] as SSEStreamDecoder).pendingByteLength()
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.pendingTextLength parameters length error, got ${args.size - 1} parameters")
                    }
                    return (args[0] as SSEStreamDecoder).pendingTextLength()
                } else if (numberEquals(methodId, 6)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.eventCount parameters length error, got ${args.size - 1} parameters")
                    }
                    return (args[0] as SSEStreamDecoder).eventCount()
                } else if (numberEquals(methodId, 7)) {
                    if (args.size != 1) {
                        throw UTSError("SSEStreamDecoder.doneCount parameters length error, got ${args.size - 1} parameters")
                    }
                    return (args[0] as SSEStreamDecoder).doneCount()
                } else if (numberEquals(methodId, 8)) {
                    // Id 8 builds a WorkerStreamRequest from three callbacks with different
                    // shapes: data (one string), error (code and message), and source (source
                    // string, chunk count and received bytes).
                    if (args.size != 3) {
                        throw UTSError("WorkerStreamRequest.constructor parameters length error, got ${args.size} parameters")
                    }
                    var onData = (args[0] as UTSCallback).fnJS
                    if (onData == null) {
                        onData = fun(data: String) {
                            (args[0] as UTSCallback).invoke(data)
                        }
                        (args[0] as UTSCallback).fnJS = onData
                    }
                    var onError = (args[1] as UTSCallback).fnJS
                    if (onError == null) {
                        onError = fun(code: String, message: String) {
                            (args[1] as UTSCallback).invoke(code, message)
                        }
                        (args[1] as UTSCallback).fnJS = onError
                    }
                    var onSource = (args[2] as UTSCallback).fnJS
                    if (onSource == null) {
                        onSource = fun(source: String, networkChunkCount: Number, receivedBytes: Number) {
                            (args[2] as UTSCallback).invoke(source, networkChunkCount, receivedBytes)
                        }
                        (args[2] as UTSCallback).fnJS = onSource
                    }
                    // The returned handle is what ids 9 and 10 later receive as args[0].
                    return UTSBridge.registerJavaScriptClassInstance(WorkerStreamRequest(onData as (data: String) -> Unit, onError as (code: String, message: String) -> Unit, onSource as (source: String, networkChunkCount: Number, receivedBytes: Number) -> Unit))
                } else if (numberEquals(methodId, 9)) {
                    // start takes three strings and an optional Number. Four args (instance plus
                    // three strings) leave the last parameter to the Kotlin default, and five pass
                    // it explicitly. Any other size throws, reporting the count without the
                    // instance.
                    when (args.size) {
                        4 -> { (args[0] as WorkerStreamRequest).start(args[1] as String, args[2] as String, args[3] as String);return Unit
                        }
                        5 -> { (args[0] as WorkerStreamRequest).start(args[1] as String, args[2] as String, args[3] as String, args[4] as Number);return Unit
                        }
                        else -> { throw UTSError("WorkerStreamRequest.start parameters length error, got ${args.size - 1} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 10)) {
                    if (args.size != 1) {
                        throw UTSError("WorkerStreamRequest.abort parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as WorkerStreamRequest).abort()
                    return Unit
                } else if (numberEquals(methodId, 11)) {
                    // This constructor takes nothing, so the count is compared to zero and
                    // reported unadjusted.
                    if (args.size != 0) {
                        throw UTSError("MarkdownPreprocessor.constructor parameters length error, got ${args.size} parameters")
                    }
                    // Id 12 later receives this preprocessor handle as args[0], followed by a
                    // string and a Boolean.
                    return UTSBridge.registerJavaScriptClassInstance(MarkdownPreprocessor())
                } else if (numberEquals(methodId, 12)) {
                    if (args.size != 3) {
                        throw UTSError("MarkdownPreprocessor.process parameters length error, got ${args.size - 1} parameters")
                    }
                    return (args[0] as MarkdownPreprocessor).process(args[1] as String, args[2] as Boolean)
                } else if (numberEquals(methodId, 13)) {
                    if (args.size != 1) {
                        // Free functions have no instance in args[0], so their messages report
                        // args.size as is, e.g. two args here reports 2.
                        throw UTSError("markdownTableThemeColors parameters length error, got ${args.size} parameters")
                    }
                    return markdownTableThemeColors(args[0] as String)
                } else if (numberEquals(methodId, 14)) {
                    if (args.size != 3) {
                        throw UTSError("findOpenTag parameters length error, got ${args.size} parameters")
                    }
                    return findOpenTag(args[0] as String, args[1] as String, args[2] as Number)
                } else if (numberEquals(methodId, 15)) {
                    // A trailing optional parameter is handled by dispatching on args.size. One
                    // arg relies on the Kotlin default, and two pass the Boolean explicitly. Ids
                    // 16, 19, 26, 27, 42 and 43 follow the same shape.
                    when (args.size) {
                        1 -> { return prepareMarkdownHtml(args[0] as String)
                        }
                        2 -> { return prepareMarkdownHtml(args[0] as String, args[1] as Boolean)
                        }
                        else -> { throw UTSError("prepareMarkdownHtml parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 16)) {
                    when (args.size) {
                        1 -> { return prepareUniAiMdHtml(args[0] as String)
                        }
                        2 -> { return prepareUniAiMdHtml(args[0] as String, args[1] as Boolean)
                        }
                        else -> { throw UTSError("prepareUniAiMdHtml parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 17)) {
                    if (args.size != 1) {
                        throw UTSError("decodeHtmlText parameters length error, got ${args.size} parameters")
                    }
                    return decodeHtmlText(args[0] as String)
                } else if (numberEquals(methodId, 18)) {
                    if (args.size != 1) {
                        throw UTSError("codeLanguage parameters length error, got ${args.size} parameters")
                    }
                    return codeLanguage(args[0] as String)
                } else if (numberEquals(methodId, 19)) {
                    when (args.size) {
                        1 -> { return buildMarkdownHtmlBlocks(args[0] as String)
                        }
                        2 -> { return buildMarkdownHtmlBlocks(args[0] as String, args[1] as Boolean)
                        }
                        else -> { throw UTSError("buildMarkdownHtmlBlocks parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 20)) {
                    if (args.size != 2) {
                        throw UTSError("resolveMarkdownTableColumnWidths parameters length error, got ${args.size} parameters")
                    }
                    return resolveMarkdownTableColumnWidths(args[0] as UTSArray<Number>, args[1] as Number)
                } else if (numberEquals(methodId, 21)) {
                    if (args.size != 1) {
                        throw UTSError("markdownTableContentWidth parameters length error, got ${args.size} parameters")
                    }
                    return markdownTableContentWidth(args[0] as UTSArray<Number>)
                } else if (numberEquals(methodId, 22)) {
                    if (args.size != 2) {
                        throw UTSError("markdownTableContentHeight parameters length error, got ${args.size} parameters")
                    }
                    return markdownTableContentHeight(args[0] as UTSArray<UTSArray<Number>>, args[1] as UTSArray<Number>)
                } else if (numberEquals(methodId, 23)) {
                    if (args.size != 1) {
                        throw UTSError("markdownTableNaturalHeight parameters length error, got ${args.size} parameters")
                    }
                    return markdownTableNaturalHeight(args[0] as String)
                } else if (numberEquals(methodId, 24)) {
                    if (args.size != 2) {
                        throw UTSError("applyMarkdownTableColumnWidths parameters length error, got ${args.size} parameters")
                    }
                    return applyMarkdownTableColumnWidths(args[0] as String, args[1] as UTSArray<Number>)
                } else if (numberEquals(methodId, 25)) {
                    if (args.size != 2) {
                        throw UTSError("applyMarkdownTableTheme parameters length error, got ${args.size} parameters")
                    }
                    return applyMarkdownTableTheme(args[0] as String, args[1] as String)
                } else if (numberEquals(methodId, 26)) {
                    when (args.size) {
                        1 -> { return prepareMarkdownTable(args[0] as String)
                        }
                        // Here the optional trailing parameter is a Number rather than a Boolean.
                        2 -> { return prepareMarkdownTable(args[0] as String, args[1] as Number)
                        }
                        else -> { throw UTSError("prepareMarkdownTable parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 27)) {
                    when (args.size) {
                        // Id 27 constructs the stream adapter. With no args the constructor
                        // default applies, and with one the Boolean is passed.
                        0 -> { return UTSBridge.registerJavaScriptClassInstance(UniAiMdHtmlStreamAdapter())
                        }
                        1 -> { return UTSBridge.registerJavaScriptClassInstance(UniAiMdHtmlStreamAdapter(args[0] as Boolean))
                        }
                        else -> { throw UTSError("UniAiMdHtmlStreamAdapter.constructor parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 28)) {
                    if (args.size != 2) {
                        throw UTSError("UniAiMdHtmlStreamAdapter.applyOps parameters length error, got ${args.size - 1} parameters")
                    }
                    // Each script op object is rebuilt through createUTSAiWorkerOp into a new
                    // array before applyOps runs. A single malformed op therefore throws before
                    // the adapter sees any op from this call.
                    return (args[0] as UniAiMdHtmlStreamAdapter).applyOps(UTSArray.from(args[1] as UTSArray<UTSJSONObject>) { it, _ -> createUTSAiWorkerOp(it as UTSJSONObject) })
                } else if (numberEquals(methodId, 29)) {
                    if (args.size != 1) {
                        throw UTSError("UniAiMdHtmlStreamAdapter.markComplete parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as UniAiMdHtmlStreamAdapter).markComplete()
                    return Unit
                } else if (numberEquals(methodId, 30)) {
                    if (args.size != 1) {
                        throw UTSError("UniAiMdHtmlStreamAdapter.getBlocks parameters length error, got ${args.size - 1} parameters")
                    }
                    // getBlocks passes the adapter's result back to the bridge without conversion.
                    return (args[0] as UniAiMdHtmlStreamAdapter).getBlocks()
                } else if (numberEquals(methodId, 31)) {
                    if (args.size != 1) {
                        throw UTSError("UniAiMdHtmlStreamAdapter.reset parameters length error, got ${args.size - 1} parameters")
                    }
                    (args[0] as UniAiMdHtmlStreamAdapter).reset()
                    return Unit
                } else if (numberEquals(methodId, 32)) {
                    if (args.size != 1) {
                        throw UTSError("UniAiMdHtmlStreamAdapter.hasContent parameters length error, got ${args.size - 1} parameters")
                    }
                    return (args[0] as UniAiMdHtmlStreamAdapter).hasContent()
                } else if (numberEquals(methodId, 33)) {
                    if (args.size != 4) {
                        throw UTSError("prepareTablePresentation parameters length error, got ${args.size} parameters")
                    }
                    return prepareTablePresentation(args[0] as String, args[1] as UTSArray<Number>, args[2] as UTSArray<UTSArray<Number>>, args[3] as String)
                } else if (numberEquals(methodId, 34)) {
                    if (args.size != 2) {
                        throw UTSError("nativeRenderBlock parameters length error, got ${args.size} parameters")
                    }
                    // The script object is rebuilt into a UniAiMdHtmlRenderBlock before the call,
                    // and the Boolean is passed through.
                    return nativeRenderBlock(createUTSUniAiMdHtmlRenderBlock(args[0] as UTSJSONObject), args[1] as Boolean)
                } else if (numberEquals(methodId, 35)) {
                    if (args.size != 1) {
                        throw UTSError("renderContentKey parameters length error, got ${args.size} parameters")
                    }
                    return renderContentKey(args[0] as String)
                } else if (numberEquals(methodId, 36)) {
                    if (args.size != 2) {
                        throw UTSError("validRenderSnapshot parameters length error, got ${args.size} parameters")
                    }
                    // The snapshot, including all of its blocks, is converted before
                    // validRenderSnapshot runs, so a malformed block throws instead of reaching
                    // the validity check.
                    return validRenderSnapshot(createUTSRenderSnapshot(args[0] as UTSJSONObject), args[1] as String)
                } else if (numberEquals(methodId, 37)) {
                    if (args.size != 2) {
                        throw UTSError("mapRenderResources parameters length error, got ${args.size} parameters")
                    }
                    // Blocks are converted first. mapRenderResources then receives these new
                    // Kotlin objects and a mapping function whose script result is cast to String,
                    // so a callback returning a non-string value throws at that cast.
                    val blocks = UTSArray.from(args[0] as UTSArray<UTSJSONObject>) { it, _ -> createUTSMarkdownTextRenderBlock(it as UTSJSONObject) }
                    var mapSource = (args[1] as UTSCallback).fnJS
                    if (mapSource == null) {
                        mapSource = fun(source: String): String {
                            return (args[1] as UTSCallback).invoke(source) as String
                        }
                        (args[1] as UTSCallback).fnJS = mapSource
                    }
                    mapRenderResources(blocks, mapSource as (source: String) -> String)
                    return Unit
                } else if (numberEquals(methodId, 38)) {
                    when (args.size) {
                        // For persistRenderAssets the two trailing nullable strings are filled
                        // with explicit nulls when omitted. For example, three args pass args[2]
                        // and then null. A script null in those positions also arrives as null
                        // through the nullable cast.
                        2 -> { return persistRenderAssets(args[0] as String, createUTSRenderSnapshot(args[1] as UTSJSONObject), null, null)
                        }
                        3 -> { return persistRenderAssets(args[0] as String, createUTSRenderSnapshot(args[1] as UTSJSONObject), args[2] as String?, null)
                        }
                        4 -> { return persistRenderAssets(args[0] as String, createUTSRenderSnapshot(args[1] as UTSJSONObject), args[2] as String?, args[3] as String?
                        )                }
                        else -> { throw UTSError("persistRenderAssets parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 39)) {
                    when (args.size) {
                        // restoreRenderAssets mirrors persistRenderAssets, but the snapshot comes
                        // first and the string second.
                        2 -> { return restoreRenderAssets(createUTSRenderSnapshot(args[0] as UTSJSONObject), args[1] as String, null, null)
                        }
                        3 -> { return restoreRenderAssets(createUTSRenderSnapshot(args[0] as UTSJSONObject), args[1] as String, args[2] as String?, null)
                        }
                        4 -> { return restoreRenderAssets(createUTSRenderSnapshot(args[0] as UTSJSONObject), args[1] as String, args[2] as String?, args[3] as String?
                        )                }
                        else -> { throw UTSError("restoreRenderAssets parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 40)) {
                    when (args.size) {
                        // deleteRenderAssets returns nothing to the script, and an omitted second
                        // string becomes null.
                        1 -> { deleteRenderAssets(args[0] as String, null);return Unit
                        }
                        2 -> { deleteRenderAssets(args[0] as String, args[1] as String?);return Unit
                        }
                        else -> { throw UTSError("deleteRenderAssets parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 41)) {
                    if (args.size != 1) {
                        throw UTSError("closeCodeHighlightWorker parameters length error, got ${args.size} parameters")
                    }
                    // Id 41 is asynchronous. Its single argument is cast straight to a Kotlin
                    // (res, err) function rather than a UTSCallback. That function receives the
                    // result with a null error on success, or a null result with the rejection
                    // value on failure.
                    closeCodeHighlightWorker()
                        .then({ res -> (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        })
                        .catch__3({ err -> (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        })
                    // Returns null at once, so the outcome reaches the script only through the
                    // callback, possibly after this call has returned.
                    return null
                } else if (numberEquals(methodId, 42)) {
                    when (args.size) {
                        1 -> { releaseCodeHighlightSessions(args[0] as String);return Unit
                        }
                        2 -> { releaseCodeHighlightSessions(args[0] as String, args[1] as Boolean);return Unit
                        }
                        else -> { throw UTSError("releaseCodeHighlightSessions parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 43)) {
                    when (args.size) {
                        0 -> { clearCodeHighlightCache();return Unit
                        }
                        1 -> { clearCodeHighlightCache(args[0] as Boolean);return Unit
                        }
                        else -> { throw UTSError("clearCodeHighlightCache parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 44)) {
                    if (args.size != 5) {
                        throw UTSError("requestCachedCodeText parameters length error, got ${args.size} parameters")
                    }
                    // The result callback is wrapped and cached like the constructor callbacks.
                    // requestCachedCodeText gets it plus four strings, and its return value goes
                    // straight back to the script.
                    var onResult = (args[0] as UTSCallback).fnJS
                    if (onResult == null) {
                        onResult = fun(parseCodeTextRes: ParseCodeTextRes) {
                            (args[0] as UTSCallback).invoke(parseCodeTextRes)
                        }
                        (args[0] as UTSCallback).fnJS = onResult
                    }
                    return requestCachedCodeText(onResult as (parseCodeTextRes: ParseCodeTextRes) -> Unit, args[1] as String, args[2] as String, args[3] as String, args[4] as String)
                } else if (numberEquals(methodId, 45)) {
                    if (args.size != 3) {
                        throw UTSError("parseCodeText parameters length error, got ${args.size} parameters")
                    }
                    var onResult = (args[0] as UTSCallback).fnJS
                    if (onResult == null) {
                        onResult = fun(parseCodeTextRes: ParseCodeTextRes) {
                            (args[0] as UTSCallback).invoke(parseCodeTextRes)
                        }
                        (args[0] as UTSCallback).fnJS = onResult
                    }
                    // parseCodeText reports only through the callback, and the dispatcher itself
                    // returns Unit.
                    parseCodeText(onResult as (parseCodeTextRes: ParseCodeTextRes) -> Unit, args[1] as String, args[2] as String)
                    return Unit
                } else if (numberEquals(methodId, 46)) {
                    if (args.size != 3) {
                        throw UTSError("buildCodeLineHtml parameters length error, got ${args.size} parameters")
                    }
                    // The tokens arrive as script objects and are converted to MarkdownToken first.
                    return buildCodeLineHtml(args[0] as String, args[1] as String, JSON.parse<UTSArray<UTSArray<MarkdownToken>>>(JSON.stringify(args[2]))!!)
                } else if (numberEquals(methodId, 47)) {
                    if (args.size != 2) {
                        throw UTSError("buildCodeHtmlPatch parameters length error, got ${args.size} parameters")
                    }
                    // Both arrays are rebuilt line by line with createUTSCodePresentationLine
                    // before the patch is built, so each entry needs string text and html.
                    return buildCodeHtmlPatch(UTSArray.from(args[0] as UTSArray<UTSJSONObject>) { it, _ -> createUTSCodePresentationLine(it as UTSJSONObject) }, UTSArray.from(args[1] as UTSArray<UTSJSONObject>) { it, _ -> createUTSCodePresentationLine(it as UTSJSONObject) })
                } else if (numberEquals(methodId, 48)) {
                    // prepareCodeBlocks takes a string, a block array, a callback and an optional
                    // second block array. Both branches convert and wrap identically and differ
                    // only in passing that fourth array.
                    when (args.size) {
                        3 -> {
                            // Blocks are rebuilt before the callback is wrapped, so a malformed
                            // block throws before any wrapper is cached on the callback.
                            val blocks = UTSArray.from(args[1] as UTSArray<UTSJSONObject>) { it, _ -> createUTSMarkdownTextRenderBlock(it as UTSJSONObject) }
                            var onBlocks = (args[2] as UTSCallback).fnJS
                            if (onBlocks == null) {
                                onBlocks = fun(arg0: UTSArray<MarkdownTextRenderBlock>) {
                                    (args[2] as UTSCallback).invoke(arg0)
                                }
                                (args[2] as UTSCallback).fnJS = onBlocks
                            }
                            prepareCodeBlocks(args[0] as String, blocks, onBlocks as (arg0: UTSArray<MarkdownTextRenderBlock>) -> Unit);return Unit
                        }
                        4 -> {
                            val blocks = UTSArray.from(args[1] as UTSArray<UTSJSONObject>) { it, _ -> createUTSMarkdownTextRenderBlock(it as UTSJSONObject) }
                            var onBlocks = (args[2] as UTSCallback).fnJS
                            if (onBlocks == null) {
                                onBlocks = fun(arg0: UTSArray<MarkdownTextRenderBlock>) {
                                    (args[2] as UTSCallback).invoke(arg0)
                                }
                                (args[2] as UTSCallback).fnJS = onBlocks
                            }
                            // The optional fourth array goes through the same block factory as the
                            // first, so its entries must carry all required block fields too.
                            prepareCodeBlocks(args[0] as String, blocks, onBlocks as (arg0: UTSArray<MarkdownTextRenderBlock>) -> Unit, UTSArray.from(args[3] as UTSArray<UTSJSONObject>) { it, _ -> createUTSMarkdownTextRenderBlock(it as UTSJSONObject) }
                            );return Unit
                        }
                        else -> { throw UTSError("prepareCodeBlocks parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 49)) {
                    if (args.size != 1) {
                        throw UTSError("markdownFootnotes parameters length error, got ${args.size} parameters")
                    }
                    return markdownFootnotes(args[0] as String)
                } else if (numberEquals(methodId, 50)) {
                    when (args.size) {
                        2 -> { return linkMarkdownFootnotes(args[0] as String, args[1] as String, null)
                        }
                        // The third argument is cast unchecked to a nullable string map, and with
                        // two args null is passed in its place.
                        3 -> { return linkMarkdownFootnotes(args[0] as String, args[1] as String, args[2] as Map<String, String>?)
                        }
                        else -> { throw UTSError("linkMarkdownFootnotes parameters length error, got ${args.size} parameters")
                        }
                    }
                } else if (numberEquals(methodId, 51)) {
                    if (args.size != 2) {
                        throw UTSError("linkSearchCitations parameters length error, got ${args.size} parameters")
                    }
                    return linkSearchCitations(args[0] as String, args[1] as UTSArray<Number>)
                } else if (numberEquals(methodId, 52)) {
                    if (args.size != 2) {
                        throw UTSError("prepareMathSourceLayout parameters length error, got ${args.size} parameters")
                    }
                    return prepareMathSourceLayout(args[0] as String, args[1] as Number)
                } else {
                    // Any id outside 0 to 52 lands here and throws, naming the id in base 10.
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-ai-worker")
                }
            })
        }
    }
}
