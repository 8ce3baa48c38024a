package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.replace
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise

import uts.sdk.modules.uniCmark.MarkdownToken
import uts.sdk.modules.uniHighlight.CreateHighLighter

// Rich-text rendering and code highlighting helpers: restoring and deleting render assets,
// building rich-text nodes from code tokens, performance measurement, and highlight session disposal.

var enabled: Boolean = false

lateinit var RENDER_ASSET_PREFIX: String

/**
 * Returns null, never a partial snapshot, if the snapshot fails validation, any listed asset is
 * unsafe or missing on disk, or a block points at an unlisted asset.
 */
fun restoreRenderAssets(snapshot: RenderSnapshot, body: String, rootPath: String?, displayRoot: String?): RenderSnapshot? {
		if (!validRenderSnapshot(snapshot = snapshot, body = body)) {
			return null
		}
		val fileSystem = assetFileSystem()
		val root = assetRoot(rootPath)
		return try {
			for (source in resolveUTSValueIterator(snapshot.assets)) {
				if (!safeAsset(source as String)) {
					return null
				}
				// Throws when the file is absent; the catch below turns that into a null result.
				fileSystem.accessSync(root + source)
			}
			// Deep copy before rewriting asset sources.
			val restored = JSON.parse<RenderSnapshot>(JSON.stringify(snapshot))!!
			// The mapper runs on the copy, so the caller's snapshot keeps its prefixed sources.
			mapRenderResources(restored.blocks, fun(source: String): String {
				if (!source.startsWith(RENDER_ASSET_PREFIX)) {
					return source
				}
				val fileName = source.substring(RENDER_ASSET_PREFIX.length)
				// A prefixed source must pass the same safety check and also appear in the listed
				// assets. Throwing here aborts the whole restore through the outer catch.
				if (!safeAsset(fileName) || !snapshot.assets.includes(fileName)) {
					throw UTSError("Unlisted render asset")
				}
				// The files are checked under root, but the rewritten source uses displayRoot when
				// one is given.
				return (displayRoot ?: root) + fileName
			}
			)
			restored
		}
		catch (error: Throwable) {
			null
		}
	}

fun deleteRenderAssets(messageId: String, rootPath: String? = null) {
		val dir = assetRoot(rootPath) + renderContentKey(messageId)
		try {
			// Removes the message's asset directory recursively. Failures such as a missing
			// directory are ignored, so repeated deletes are harmless.
			assetFileSystem().rmdirSync(dir, true)
		}
		catch (_error: Throwable) {}
	}

fun richNode(name: String, children: UTSArray<UTSJSONObject> = UTSArray(), attrs: UTSJSONObject? = null): UTSJSONObject {
		val node = _uO(
			"name" to name
		)
		if (attrs != null) {
			node["attrs"] = attrs
		}
		if (children.length > 0) {
			node["children"] = children
		}
		return node
	}

fun textNode(text: String): UTSJSONObject = _uO(
		"type" to "text",
		"text" to text
	)

fun codeTextNode(text: String): UTSJSONObject {
		// Tabs and spaces become non-breaking spaces so indentation survives rendering. For
		// example, "\tx y" becomes four NBSPs, "x", one NBSP, then "y".
		val prepared = text
			.replace(UTSRegExp("\\t", "g"), "\u00A0\u00A0\u00A0\u00A0")
			.replace(UTSRegExp(" ", "g"), "\u00A0")
		return textNode(prepared)
	}

fun styleAttrs(style: String): UTSJSONObject = _uO(
		"style" to style
	)

fun codeLinesOf(token: MarkdownToken?): UTSArray<UTSArray<MarkdownToken>> = if (token != null && token.codeTokens != null) {
		token.codeTokens!!
	} else {
		emptyCodeLines()
	}

fun codeColor(className: String): String {
		if (className == "keyword" || className == "storage") {
			return "#7dd3fc"
		}
		if (className == "string") {
			return "#fda4af"
		}
		if (className == "comment") {
			return "#98a2b3"
		}
		if (className == "constant") {
			return "#86efac"
		}
		if (className == "function") {
			return "#fde68a"
		}
		if (className == "variable") {
			return "#bfdbfe"
		}
		if (className == "entity" || className == "support") {
			return "#67e8f9"
		}
		if (className == "meta") {
			return "#e9d5ff"
		}
		if (className == "punctuation") {
			return "#f9fafb"
		}
		return "#d1fae5"
	}

fun codeText(token: MarkdownToken?): String {
		if (token == null) {
			return ""
		}
		if (token.text != null) {
			return token.text!!
		}
		// With no raw text, lines are joined with "\n" and no trailing newline is added. Null
		// lines count as empty.
		val lines = codeLinesOf(token)
		var text = ""
		var lineIndex: Number = 0
		while (lineIndex < lines.length) {
			val lineTokens = if (lines[lineIndex] != null) {
				lines[lineIndex]!!
			} else {
				emptyTokens()
			}
			var tokenIndex: Number = 0
			while (tokenIndex < lineTokens.length) {
				text += lineTokens[tokenIndex].text ?: ""
				tokenIndex++
			}
			if (lineIndex < lines.length - 1) {
				text += "\n"
			}
			lineIndex++
		}
		return text
	}

fun codeChildren(token: MarkdownToken?): UTSArray<UTSJSONObject> {
		val lines = codeLinesOf(token)
		val children = UTSArray<UTSJSONObject>()
		if (numberEquals(lines.length, 0)) {
			// This path is for plain text without code lines. CRLF is normalized first so no stray
			// "\r" is left in a row.
			val rows = codeText(token).replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n")
			var rowIndex: Number = 0
			while (rowIndex < rows.length) {
				children.push(codeTextNode(rows[rowIndex]))
				if (rowIndex < rows.length - 1) {
					children.push(richNode("br"))
				}
				rowIndex++
			}
			return children
		}
		var lineIndex: Number = 0
		while (lineIndex < lines.length) {
			val lineTokens = if (lines[lineIndex] != null) {
				lines[lineIndex]!!
			} else {
				emptyTokens()
			}
			// Adjacent tokens with the same class are merged into one colored span.
			var pendingText = ""
			var pendingClass = ""
			var hasPending = false
			val flush = fun() {
				// Empty runs emit no span.
				if (hasPending && pendingText.length != 0) {
					children.push(richNode("span", _uA(
							codeTextNode(pendingText)
						), styleAttrs("color:" + codeColor(pendingClass) + ";")))
					pendingText = ""
					pendingClass = ""
					hasPending = false
				}
			}
			var tokenIndex: Number = 0
			while (tokenIndex < lineTokens.length) {
				val token = lineTokens[tokenIndex]
				// A null token is skipped without ending the current same-class run.
				if (token == null) {
					tokenIndex++
					continue
				}
				val text = token.text ?: ""
				val color = token.className ?: ""
				if (!hasPending) {
					pendingText = text
					pendingClass = color
					hasPending = true
				} else if (pendingClass == color) {
					pendingText = pendingText + text
				} else {
					flush()
					pendingText = text
					pendingClass = color
					hasPending = true
				}
				tokenIndex++
			}
			flush()
			// Line breaks go between lines only, never after the last one.
			if (lineIndex < lines.length - 1) {
				children.push(richNode("br"))
			}
			lineIndex++
		}
		return children
	}

fun codeContentNode(token: MarkdownToken?): UTSJSONObject = richNode(
		"pre",
		codeChildren(token),
		styleAttrs("margin:0 15px;white-space:pre;")
	)

fun markdownCodeTokenToRichTextNodes(token: MarkdownToken?): UTSArray<UTSJSONObject> {
		if (token == null) {
			return UTSArray()
		}
		return _uA(
			codeContentNode(token)
		)
	}

val stats = Map<String, CodePerfStat>()

fun measureCodePerformance(name: String, startedAt: Number, identity: String = "") {
		if (!enabled) {
			return
		}
		// Clamped so a start time later than now records 0 ms.
		val elapsed = Math.max(0, Date.now() - startedAt)
		val key = name + (if (identity.length > 0) ":" + identity else "")
		val stat = stats.get(key)
		if (stat == null) {
			stats.set(key, CodePerfStat(1, elapsed, elapsed))
		} else {
			stat.count = stat.count + 1
			stat.totalMs = stat.totalMs + elapsed
			if (elapsed > stat.maxMs) {
				stat.maxMs = elapsed
			}
		}
		// A stat is only logged once it already existed, at count 20, 40, and so on. The first
		// call for a key never logs.
		if (stat != null && numberEquals(stat.count % 20, 0)) {
			console.info("[uni-ai-x][code-perf]", key, "count=" + stat.count.toString(10), "totalMs=" + stat.totalMs.toString(10), "maxMs=" + stat.maxMs.toString(10))
		}
	}

lateinit var grammarList: UTSArray<String>

var uniCodeHighlighter: CreateHighLighter? = null

fun runOnDispatcher(taskName: String, fn: () -> Unit) {
		try {
			UTSAndroid.getDispatcher(taskName).async(fun(_task: Any?): Unit {
					fn()
				}
			)
		}
		catch (_error: Throwable) {
			// If the dispatcher cannot be obtained or scheduled, fn runs synchronously on the
			// calling thread instead.
			fn()
		}
	}

fun disposeHighlightSession(session: CodeHighlightSession) {
		session.released = true
		// Disposal is chained after session.tail, so queued highlight work finishes before the
		// session is torn down.
		val disposal: UTSPromise<Unit> = session.tail.then(fun(): UTSPromise<Unit> {
				return wrapUTSPromise(suspend {
					disposeHighlightSessionSteps(session)
				})
			}
		)
		sessionDisposals.push(disposal)
		// A disposal removes itself from the list once it resolves.
		disposal.then(fun(): Unit {
				val index = sessionDisposals.indexOf(disposal)
				if (index >= 0) {
					sessionDisposals.splice(index, 1)
				}
			}
		)
	}

fun closeCodeHighlightWorker(): UTSPromise<Unit> = wrapUTSPromise(suspend {
		clearCodeHighlightCache()
		// A copy is taken because finished disposals splice themselves out of sessionDisposals
		// while this loop awaits.
		val disposals = sessionDisposals.slice()
		var index: Number = 0
		while (index < disposals.length) {
			await(disposals[index])
			index++
		}
	})

val completedCodeCache = Map<String, CachedCode>()

val pendingCodeCache = Map<String, PendingCode>()

val codeCacheOrder = UTSArray<String>()

lateinit var maxCodeCacheEntries: Number

lateinit var maxCodeCacheWeight: Number

var codeCacheWeight: Number = 0

val highlightSessions = Map<String, CodeHighlightSession>()

var highlightSessionSequence: Number = 0

val sessionDisposals = UTSArray<UTSPromise<Unit>>()
