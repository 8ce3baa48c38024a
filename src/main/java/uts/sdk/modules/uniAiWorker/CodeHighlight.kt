/*
 * Turns code tokens into rich-text node trees and HTML strings, tokenizes code with a shared
 * highlighter, and keeps per-line HTML for code blocks that may still be streaming.
 * prepareCodeBlocks drives the flow: it reuses or builds each line's HTML and publishes the blocks
 * through ready. It then asks requestCachedCodeText for tokens and republishes with highlighted
 * lines, which buildCodeLineHtml renders through markdownCodeTokenToRichTextNodes, codeChildren
 * and codeNodeHtml. parseCodeText lazily creates uniCodeHighlighter, builds lines on the "io"
 * dispatcher and reports on "main". Shared state ties the calls together: codePreparationRevisions
 * lets late results be discarded, sessionDisposals holds pending session releases that
 * closeCodeHighlightWorker waits for, and stats accumulates timings.
 */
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
import io.dcloud.uts.*
import io.dcloud.uts.Set
import uts.sdk.modules.uniHighlight.HighLighterOptions
import uts.sdk.modules.uniHighlight.ILineTokens

// Rich-text rendering and code highlighting helpers: restoring and deleting render assets,
// building rich-text nodes from code tokens, performance measurement, and highlight session disposal.

fun restoreRenderAssets(snapshot: RenderSnapshot, body: String, rootPath: String?, displayRoot: String?): RenderSnapshot? {
		// An invalid snapshot returns null before the file system is touched at all.
		if (!validRenderSnapshot(snapshot = snapshot, body = body)) {
			return null
		}
		val fileSystem = assetFileSystem()
		val root = assetRoot(rootPath)
		return try {
			// Every listed asset must pass safeAsset and exist under root; a failing accessSync
			// throws into the catch, so one missing file makes the whole restore return null.
			for (source in resolveUTSValueIterator(snapshot.assets)) {
				if (!safeAsset(source as String)) {
					return null
				}
				fileSystem.accessSync(root + source)
			}
			// Deep copy before rewriting asset sources.
			val restored = JSON.parse<RenderSnapshot>(JSON.stringify(snapshot))!!
			// Only sources carrying RENDER_ASSET_PREFIX are rewritten; a prefixed name absent from
			// snapshot.assets throws, which the outer catch also turns into null.
			mapRenderResources(restored.blocks, fun(source: String): String {
				if (!source.startsWith(RENDER_ASSET_PREFIX)) {
					return source
				}
				val fileName = source.substring(RENDER_ASSET_PREFIX.length)
				if (!safeAsset(fileName) || !snapshot.assets.includes(fileName)) {
					throw UTSError("Unlisted render asset")
				}
				// Existence was checked under root, but the rewritten path uses displayRoot when
				// given, so prefix + "a.png" becomes displayRoot + "a.png".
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
		// The whole per-message directory is removed recursively; any error, such as the directory
		// already being gone, is swallowed, so repeated deletes are harmless.
		val dir = assetRoot(rootPath) + renderContentKey(messageId)
		try {
			assetFileSystem().rmdirSync(dir, true)
		}
		catch (_error: Throwable) {}
	}

fun richNode(name: String, children: UTSArray<UTSJSONObject> = UTSArray(), attrs: UTSJSONObject? = null): UTSJSONObject {
		// attrs and children are added only when present and non-empty, so a "br" node serializes
		// as just its name.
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
		// Tabs are replaced before spaces, so "\tx y" becomes four non-breaking spaces, "x", one
		// non-breaking space, "y".
		val prepared = text
			.replace(UTSRegExp("\\t", "g"), "\u00A0\u00A0\u00A0\u00A0")
			.replace(UTSRegExp(" ", "g"), "\u00A0")
		return textNode(prepared)
	}

fun styleAttrs(style: String): UTSJSONObject = _uO(
		"style" to style
	)

/**
 * A null token or null codeTokens falls back to emptyCodeLines(), so callers never see null.
 */
fun codeLinesOf(token: MarkdownToken?): UTSArray<UTSArray<MarkdownToken>> = if (token != null && token.codeTokens != null) {
		token.codeTokens!!
	} else {
		emptyCodeLines()
	}

/**
 * Unknown or empty class names fall through to the last default colour.
 */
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

/**
 * token.text wins; only when it is null is text rebuilt from the line tokens, joined with "\n" and
 * no trailing newline, so lines [["a","b"],["c"]] give "ab\nc".
 */
fun codeText(token: MarkdownToken?): String {
		if (token == null) {
			return ""
		}
		if (token.text != null) {
			return token.text!!
		}
		val lines = codeLinesOf(token)
		var text = ""
		var lineIndex: Number = 0
		while (lineIndex < lines.length) {
			// A null line counts as empty but still gets its newline separator.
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
		// With no token lines, the plain text is split on newlines after CRLF normalization and
		// rendered as uncoloured text nodes; empty text yields one empty text node.
		if (numberEquals(lines.length, 0)) {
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
			// flush emits nothing for empty pending text, so zero-length tokens never produce
			// empty spans.
			val flush = fun() {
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
				if (token == null) {
					tokenIndex++
					continue
				}
				val text = token.text ?: ""
				val className = token.className ?: ""
				// Tokens keyword "let", keyword " ", variable "x" become two spans: "let " in the
				// keyword colour and "x" in the variable colour.
				if (!hasPending) {
					pendingText = text
					pendingClass = className
					hasPending = true
				} else if (pendingClass == className) {
					pendingText = pendingText + text
				} else {
					flush()
					pendingText = text
					pendingClass = className
					hasPending = true
				}
				tokenIndex++
			}
			flush()
			// A "br" goes between lines only, never after the last one.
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

/**
 * Without the enabled flag nothing is recorded; elapsed is clamped at 0 so a start time in the
 * future cannot lower the totals.
 */
fun measureCodePerformance(name: String, startedAt: Number, identity: String = "") {
		if (!enabled) {
			return
		}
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
		// stat is the entry read before this call, so the first measurement for a key never logs;
		// afterwards every 20th count logs, e.g. on counts 20 and 40.
		if (stat != null && numberEquals(stat.count % 20, 0)) {
			console.info("[uni-ai-x][code-perf]", key, "count=" + stat.count.toString(10), "totalMs=" + stat.totalMs.toString(10), "maxMs=" + stat.maxMs.toString(10))
		}
	}

/**
 * If the dispatcher lookup or async call throws, fn runs synchronously on the calling thread
 * instead.
 */
fun runOnDispatcher(taskName: String, fn: () -> Unit) {
		try {
			UTSAndroid.getDispatcher(taskName).async(fun(_task: Any?): Unit {
					fn()
				}
			)
		}
		catch (_error: Throwable) {
			fn()
		}
	}

fun disposeHighlightSession(session: CodeHighlightSession) {
		// The flag is set before chaining, and the release waits on session.tail so work already
		// queued on the session finishes first.
		session.released = true
		val disposal: UTSPromise<Unit> = session.tail.then(fun(): UTSPromise<Unit> {
				return wrapUTSPromise(suspend {
					releaseHighlightSession(session); Unit
				})
			}
		)
		sessionDisposals.push(disposal)
		// Each disposal removes itself from sessionDisposals once it settles successfully.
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
		// The list is copied because finished disposals splice themselves out while this loop
		// awaits them one by one.
		val disposals = sessionDisposals.slice()
		var index: Number = 0
		while (index < disposals.length) {
			await(disposals[index])
			index++
		}
	})

fun initUniCodeHighlighter(callBack: () -> Unit, onError: (String) -> Unit){
	// The highlighter is built only once; the grammar file name is the scope name, except
	// javascriptReact, which maps to a different file. callBack runs in both branches.
	if (uniCodeHighlighter == null) {
		val tmlList:UTSArray<TmlFile> = utsArrayOf();
		grammarList.forEach(fun (item){
			tmlList.push(TmlFile(
				scopeName=item,
				path="/uni_modules/uni-highlight/static/grammar/${if (item == "javascriptReact") "Javascript-react" else item}.tmLanguage.json"
			))
		})
		val tmlFile = getTmlFile(tmlList)
		uniCodeHighlighter = CreateHighLighter(HighLighterOptions(
			tmlFile
		))
		callBack()
		return
	}
	callBack()
}
fun parseCodeText(parseCodeTextCallBack:(res:ParseCodeTextRes) -> Unit, codeSource:String, reassignedLanguage:String){
	var language = reassignedLanguage
	val startedAt = Date.now()
	// "js" is aliased before the grammarList check, so it is accepted as "javascript".
	if (language == "js") {
		language = "javascript"
	}
	try {
		if (!grammarList.includes(language)) {
			val res = ParseCodeTextRes(
				lines = UTSArray(),
				language = language,
				error = "不支持解析的语言类型"
			)
            // Unsupported languages report their error synchronously, on the calling thread.
            measureCodePerformance("parseCodeText", startedAt, language)
			parseCodeTextCallBack(res)
			return
		}
		initUniCodeHighlighter(fun (){
			uniCodeHighlighter!!.tokenizeFullText(language, codeSource)
				.then(fun (lineTokens: UTSArray<ILineTokens>) {
                    // Building line tokens runs on the "io" dispatcher, and the callback is moved
                    // back to "main".
                    runOnDispatcher("io") {
					val lines = codeSource.split("\n");
					val result = UTSArray<UTSArray<MarkdownToken>>();
					// Lines beyond the tokenizer output are built without line tokens
					var index: Number = 0
					while (index < lines.length) {
						val currentLine = lines[index]
						// Lines past the tokenizer output get null line tokens.
						val tokens = tokensForLine(currentLine, if (index < lineTokens.length) lineTokens[index] else null)
						result.push(tokens)
						index++
					}
                        val res = ParseCodeTextRes(
                            lines=result,
                            language=language,
                            error=null
                        )
                        runOnDispatcher("main") {
                            parseCodeTextCallBack(res)
                            // Timing is taken after the callback, so it includes the callback's
                            // own time.
                            measureCodePerformance("parseCodeText", startedAt, language)
                        }
                    }
				})
				.catch<Unit>(fun (err) {
					val res = ParseCodeTextRes(
						lines = UTSArray(),
						language = language,
						error = err.toString()
					)
                    runOnDispatcher("main") {
                        parseCodeTextCallBack(res)
                        measureCodePerformance("parseCodeText", startedAt, language)
                    }
                }
				)
		}, fun (err){
			// Highlighter-setup errors are reported directly, without switching dispatcher.
			parseCodeTextCallBack(ParseCodeTextRes(UTSArray(), language, err))
			measureCodePerformance("parseCodeText", startedAt, language)
		})
	} catch (error: Throwable) {
		// Synchronous throws are reported with the exception message as the error.
		parseCodeTextCallBack(ParseCodeTextRes(UTSArray(), language, error.message))
		measureCodePerformance("parseCodeText", startedAt, language)
	}
}

fun escapeCodeHtml(text: String): String {
	// "&" is escaped first so that the entities added later are not escaped again; "<" becomes
	// "&lt;", not "&amp;lt;".
	return text.replace(UTSRegExp("&", "g"), "&amp;")
		.replace(UTSRegExp("<", "g"), "&lt;")
		.replace(UTSRegExp(">", "g"), "&gt;")
		.replace(UTSRegExp("\"", "g"), "&quot;")
		.replace(UTSRegExp("'", "g"), "&#39;")
}

/**
 * Serializes recursively: text is escaped, "br" is self-closing, a node without a name renders as
 * nothing, and style is the only attribute written.
 */
fun codeNodeHtml(node: UTSJSONObject): String {
	if (node.get("type") == "text") {
		return escapeCodeHtml(node.get("text") as String? ?: "")
	}
	val name = node.get("name") as String?
	if (name == "br") return "<br/>"
	if (name == null) return ""
	var tag = "<$name"
	val attrs = node.get("attrs") as UTSJSONObject?
	val style = attrs?.get("style") as String?
	if (style != null) {
		tag += " style=\"${escapeCodeHtml(style)}\""
	}
	tag += ">"
	val children = node.get("children") as UTSArray<*>?
	children?.forEach(fun(child) {
		tag += codeNodeHtml(child as UTSJSONObject)
	})
	tag += "</$name>"
	return tag
}

fun buildCodeLineHtml(text: String, language: String, tokens: UTSArray<UTSArray<MarkdownToken>>): String {
	val token = MarkdownToken()
	token.type = "code_block"
	token.lang = language
	// An empty line renders as one non-breaking space without tokens so the row keeps its height;
	// if tokens is empty, codeChildren falls back to the text.
	token.text = if (text.length == 0) "\u00A0" else text
	token.codeTokens = if (text.length == 0) UTSArray() else tokens
	val nodes = markdownCodeTokenToRichTextNodes(token)
	var html = ""
	nodes.forEach(fun(node) {
		html += codeNodeHtml(node)
	})
	return html
}

fun appendCodeLineSuffix(html: String, suffix: String): String {
	if (suffix.length == 0) return html
	// The suffix goes before the last "</pre>" so it stays inside the block: "<pre>ab</pre>" with
	// "c" becomes "<pre>abc</pre>", uncoloured.
	val index = html.lastIndexOf("</pre>")
	if (index >= 0) {
		return html.slice(0, index) + escapeCodeHtml(suffix) + html.slice(index)
	}
	return html + escapeCodeHtml(suffix)
}

fun buildCodeHtmlPatch(
	lines: UTSArray<CodePresentationLine>,
	previous: UTSArray<CodePresentationLine>
): CodeHtmlPatch {
	var prefixLength = 0
	var index = 0
	// prefixLength counts characters, not pixels: each unchanged leading row adds its wrapper
	// length plus its html length. A row with html "ab" adds 59 + 2 + 6 = 67.
	while (index < lines.length && index < previous.length && (lines[index] === previous[index] || lines[index].html == previous[index].html)) {
		prefixLength += "<div style=\"height:22px;line-height:22px;white-space:pre;\">".length + lines[index].html.length + "</div>".length
		index += 1
	}
	// Every row from the first differing one onward is emitted, even rows that are equal to their
	// old counterparts.
	val items = UTSArray<String>()
	while (index < lines.length) {
		items.push("<div style=\"height:22px;line-height:22px;white-space:pre;\">${lines[index].html}</div>")
		index += 1
	}
	return CodeHtmlPatch(prefixLength = prefixLength, html = items.join(""))
}

fun prepareCodeBlocks(
	messageId: String,
	blocks: UTSArray<MarkdownTextRenderBlock>,
	ready: (UTSArray<MarkdownTextRenderBlock>) -> Unit,
	previous: UTSArray<MarkdownTextRenderBlock> = UTSArray()
) {
	// Only code blocks are prepared, but ready always receives every block.
	val codeBlocks = blocks.filter(fun(block) = block.kind == "code")
	val previousCodeBlocks = Map<String, MarkdownTextRenderBlock>()
	var previousIndex = 0
	while (previousIndex < previous.length) {
		previousCodeBlocks.set(previous[previousIndex].key, previous[previousIndex])
		previousIndex += 1
	}
	// Each call bumps the revision for messageId plus block key; callbacks compare against the
	// latest, so after two calls (1, then 2) the first call's result is dropped.
	val requestRevisions = Map<String, Number>()
	var codeIndex = 0
	while (codeIndex < codeBlocks.length) {
		val block = codeBlocks[codeIndex]
		val requestKey = "${messageId}\u001F${block.key}"
		val revision = (codePreparationRevisions.get(requestKey) ?: 0) + 1
		codePreparationRevisions.set(requestKey, revision)
		requestRevisions.set(block.key, revision)
		codeIndex += 1
	}
	val stableKeys = Set<String>()
	// A fresh array holding the same block objects is published, so later mutations of those
	// blocks show through it.
	val publishBlocks = {
		ready(blocks.map<MarkdownTextRenderBlock>(fun(block): MarkdownTextRenderBlock {
			return block
		}))
	}
	codeBlocks.forEach(fun(block) {
		val previousBlock = previousCodeBlocks.get(block.key)
		// The fast path needs identical language, text, completeness and complete-line count, plus
		// existing lines.
		if (previousBlock != null
			&& previousBlock.language == block.language
			&& previousBlock.text == block.text
			&& previousBlock.isComplete == block.isComplete
			&& numberEquals(previousBlock.codeCompleteLines, block.codeCompleteLines)
			&& previousBlock.codeLines != null
		) {
			// A complete block must be fully highlighted; an incomplete one only up to its last
			// newline, so "a\nb" expects "a".
			val sameHighlight = if (previousBlock.isComplete == true)
				previousBlock.codeHighlightedText == previousBlock.text
			else
				previousBlock.codeHighlightedText == previousBlock.text.slice(0, previousBlock.text.lastIndexOf("\n"))
			if (sameHighlight) {
				block.codeTokens = previousBlock.codeTokens
				block.codeLines = previousBlock.codeLines
				block.codeHighlightedText = previousBlock.codeHighlightedText
				block.codeHeight = previousBlock.codeHeight
				stableKeys.add(block.key)
				return
			}
		}
		// Lines, tokens and the highlight prefix are reused only for the same language.
		val reusable = if (previousBlock?.language == block.language) previousBlock else null
		val currentLines = reusable?.codeLines ?: UTSArray<CodePresentationLine>()
		val currentHighlightPrefix = reusable?.codeHighlightedText ?: ""
		// If the new text no longer starts with the old highlighted prefix, the prefix and tokens
		// are reset.
		block.codeHighlightedText = if (block.text.startsWith(currentHighlightPrefix)) currentHighlightPrefix else ""
		block.codeTokens = if ((block.codeHighlightedText ?: "").length > 0) (reusable?.codeTokens ?: UTSArray<UTSArray<MarkdownToken>>()) else UTSArray<UTSArray<MarkdownToken>>()
		val sourceLines = block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n")
		val nextLines = UTSArray<CodePresentationLine>()
		var lineIndex = 0
		// Lines are reused only while every earlier line is unchanged
		var stable = true
		while (lineIndex < sourceLines.length) {
			stable = stable && lineIndex < currentLines.length && currentLines[lineIndex].text == sourceLines[lineIndex]
			if (stable) {
				nextLines.push(currentLines[lineIndex])
				lineIndex += 1
				continue
			}
			val previousHighlightLines = currentHighlightPrefix.split("\n")
			val previousPrefix = sourceLines.slice(0, lineIndex).join("\n") + (if (lineIndex > 0) "\n" else "")
			val canFillLine = lineIndex < currentLines.length
				&& currentHighlightPrefix.length > 0
				&& currentHighlightPrefix.startsWith(previousPrefix)
				&& numberEquals(previousHighlightLines.length, lineIndex + 1)
				&& sourceLines[lineIndex].startsWith(previousHighlightLines[lineIndex])
			if (canFillLine) {
				val tokenInsertOffset = previousHighlightLines[lineIndex].length
				val suffix = sourceLines[lineIndex].slice(tokenInsertOffset)
				nextLines.push(CodePresentationLine(
					text = sourceLines[lineIndex],
					html = appendCodeLineSuffix(currentLines[lineIndex].html, suffix)
				))
				lineIndex += 1
				continue
			}
			// Otherwise the line is rebuilt from its stored tokens, or as plain text when there
			// are none.
			val lineTokens = if (lineIndex < block.codeTokens.length)
				_uA(block.codeTokens[lineIndex])
			else
				UTSArray<UTSArray<MarkdownToken>>()
			nextLines.push(CodePresentationLine(
				text = sourceLines[lineIndex],
				html = buildCodeLineHtml(sourceLines[lineIndex], block.language, lineTokens)
			))
			lineIndex += 1
		}
		block.codeLines = nextLines
		// Each row is 22px plus 16px padding, with at least one row, so 3 lines give "82px".
		block.codeHeight = (Math.max(1, sourceLines.length) * 22 + 16).toString(10) + "px"
	})
	publishBlocks()
	codeBlocks.forEach(fun(block) {
		if (stableKeys.has(block.key)) return
		val sourceLines = block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n")
		// Incomplete blocks highlight only completed lines, by default all but the last, so
		// "a\nb\nc" highlights "a\nb".
		val completeLineCount = if (block.isComplete == true)
			sourceLines.length
		else
			Math.min(sourceLines.length, block.codeCompleteLines ?: sourceLines.length - 1)
		val codeToHighlight = sourceLines.slice(0, completeLineCount).join("\n")
		if (codeToHighlight.length == 0 || codeToHighlight == block.codeHighlightedText) return
		val currentHighlightPrefix = block.codeHighlightedText ?: ""
		// When the new code extends the old highlight by whole lines, already highlighted lines
		// are skipped: prefix "a\nb" with code "a\nb\nc" gives startLine 2.
		val startLine = if (currentHighlightPrefix.length == 0)
			0
		else if (codeToHighlight.startsWith("${currentHighlightPrefix}\n"))
			currentHighlightPrefix.split("\n").length
		else
			0
		val requestRevision = requestRevisions.get(block.key) ?: 0
		val sourceText = block.text
		val endLine = completeLineCount
		val codeTextCallback: (ParseCodeTextRes) -> Unit = fun(result) {
			// Results from an older request, for changed text or carrying an error are ignored.
			if (!numberEquals(codePreparationRevisions.get("${messageId}\u001F${block.key}") ?: 0, requestRevision)) return
			if (block.text != sourceText || result.error != null) return
			val resultLines = result.lines ?: UTSArray<UTSArray<MarkdownToken>>()
			val currentLines = block.codeLines ?: UTSArray<CodePresentationLine>()
			val updatedLines = UTSArray<CodePresentationLine>()
			var lineIndex: Number = 0
			while (lineIndex < currentLines.length) {
				val line = currentLines[lineIndex]
				// Lines before startLine already carry highlighted html
				if (lineIndex >= startLine && lineIndex < endLine && lineIndex < resultLines.length) {
					updatedLines.push(CodePresentationLine(
						text = line.text,
						html = buildCodeLineHtml(line.text, block.language, _uA(resultLines[lineIndex]))
					))
				} else {
					updatedLines.push(line)
				}
				lineIndex++
			}
			// Whole-block tokens replace the old ones, so later calls can fill lines and extend
			// the prefix from them.
			block.codeTokens = resultLines
			block.codeLines = updatedLines
			block.codeHighlightedText = codeToHighlight
			publishBlocks()
		}
		// The request is identified by message and block key plus the code and language.
		requestCachedCodeText(codeTextCallback, messageId, block.key, codeToHighlight, block.language)
	})
}
