package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import uts.sdk.modules.uniCmark.MarkdownToken
import uts.sdk.modules.uniHighlight.CreateHighLighter
import uts.sdk.modules.uniHighlight.HighLighterOptions
import uts.sdk.modules.uniHighlight.ILineTokens

private val grammarList: UTSArray<String> = utsArrayOf(
	"html",
	"css",
	"json",
	"json5",
	"typescript",
	"javascript",
	"javascriptReact",
	"kotlin",
	"jsonc",
	"tsx",
	"markdown",
	"xml",
	"less",
	"scss",
	"shellscript",
	"shell",
	"swift",
	"objective-c",
	"objective-cpp",
	"java",
	"sql",
	"latex",
	"yaml",
);

private var uniCodeHighlighter : CreateHighLighter? = null

fun initUniCodeHighlighter(callBack: () -> Unit, onError: (String) -> Unit){
	// The highlighter is built once and reused by every later call.
	if (uniCodeHighlighter == null) {
		val tmlList:UTSArray<TmlFile> = utsArrayOf();
		grammarList.forEach(fun (item){
			tmlList.push(TmlFile(
				language=item,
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
	// "js" is accepted as an alias that the grammar list does not contain.
	if (language == "js") {
		language = "javascript"
	}
	try {
		if (!grammarList.includes(language)) {
			val res = ParseCodeTextRes(
				lines = UTSArray(),
				language = language,
				errMsg = "不支持解析的语言类型"
			)
            measureCodePerformance("parseCodeText", startedAt, language)
			parseCodeTextCallBack(res)
			return
		}
		initUniCodeHighlighter(fun (){
			uniCodeHighlighter!!.tokenizeFullText(language, codeSource)
				.then(fun (res: UTSArray<ILineTokens>) {
                    // Tokens are assembled on the io dispatcher, and the callback runs back on
                    // main.
                    runOnDispatcher("io") {
					val lines = codeSource.split("\n");
					val result = UTSArray<UTSArray<MarkdownToken>>();
					// Lines beyond the tokenizer output are built without line tokens
					var index: Number = 0
					while (index < lines.length) {
						val currentLine = lines[index]
						val tokens = tokensForLine(currentLine, if (index < res.length) res[index] else null)
						result.push(tokens)
						index++
					}
                        val res = ParseCodeTextRes(
                            lines=result,
                            language=language,
                            errMsg=null
                        )
                        runOnDispatcher("main") {
                            parseCodeTextCallBack(res)
                            measureCodePerformance("parseCodeText", startedAt, language)
                        }
                    }
				})
				.catch<Unit>(fun (err) {
					val res = ParseCodeTextRes(
						lines = UTSArray(),
						language = language,
						errMsg = "${err.toString()}"
					)
                    runOnDispatcher("main") {
                        parseCodeTextCallBack(res)
                        measureCodePerformance("parseCodeText", startedAt, language)
                    }
                }
				)
		}, fun (err){
			parseCodeTextCallBack(ParseCodeTextRes(UTSArray(), language, err))
			measureCodePerformance("parseCodeText", startedAt, language)
		})
	} catch (error: Throwable) {
		parseCodeTextCallBack(ParseCodeTextRes(UTSArray(), language, error.message))
		measureCodePerformance("parseCodeText", startedAt, language)
	}
}

fun escapeCodeHtml(text: String): String {
	// & is replaced first so the entities added by later replacements are not escaped twice.
	return text.replace(UTSRegExp("&", "g"), "&amp;")
		.replace(UTSRegExp("<", "g"), "&lt;")
		.replace(UTSRegExp(">", "g"), "&gt;")
		.replace(UTSRegExp("\"", "g"), "&quot;")
		.replace(UTSRegExp("'", "g"), "&#39;")
}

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
	// An empty line renders a non-breaking space with no tokens, so its row still has content.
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
	// The suffix goes before the last closing pre tag so it stays inside the code element; without
	// that tag it is appended at the end.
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
	var prefixHeight = 0
	var index = 0
	// prefixHeight is a character count, not pixels: each unchanged leading row adds its wrapper
	// length plus its html length. A row with html "ab" adds 59 + 2 + 6 = 67.
	while (index < lines.length && index < previous.length && (lines[index] === previous[index] || lines[index].html == previous[index].html)) {
		prefixHeight += "<div style=\"height:22px;line-height:22px;white-space:pre;\">".length + lines[index].html.length + "</div>".length
		index += 1
	}
	val items = UTSArray<String>()
	while (index < lines.length) {
		items.push("<div style=\"height:22px;line-height:22px;white-space:pre;\">${lines[index].html}</div>")
		index += 1
	}
	return CodeHtmlPatch(prefixHeight = prefixHeight, suffixHtml = items.join(""))
}

// Revision per "messageId\u001Fkey"; a highlight result is applied only while its revision is still current
val codePreparationRevisions = Map<String, Number>()

fun prepareCodeBlocks(
	messageId: String,
	blocks: UTSArray<MarkdownTextRenderBlock>,
	ready: (UTSArray<MarkdownTextRenderBlock>) -> Unit,
	previous: UTSArray<MarkdownTextRenderBlock> = UTSArray()
) {
	val codeBlocks = blocks.filter(fun(block) = block.kind == "code")
	val previousCodeBlocks = Map<String, MarkdownTextRenderBlock>()
	var previousIndex = 0
	while (previousIndex < previous.length) {
		previousCodeBlocks.set(previous[previousIndex].key, previous[previousIndex])
		previousIndex += 1
	}
	val requestRevisions = Map<String, Number>()
	var codeIndex = 0
	while (codeIndex < codeBlocks.length) {
		val block = codeBlocks[codeIndex]
		val requestKey = "${messageId}\u001F${block.key}"
		// Revisions only grow, so each call invalidates callbacks still pending from earlier
		// calls.
		val revision = (codePreparationRevisions.get(requestKey) ?: 0) + 1
		codePreparationRevisions.set(requestKey, revision)
		requestRevisions.set(block.key, revision)
		codeIndex += 1
	}
	val stableKeys = Set<String>()
	val publishInitialBlocks = {
		ready(blocks.map<MarkdownTextRenderBlock>(fun(block): MarkdownTextRenderBlock {
			return block
		}))
	}
	codeBlocks.forEach(fun(block) {
		val previousBlock = previousCodeBlocks.get(block.key)
		if (previousBlock != null
			&& previousBlock.language == block.language
			&& previousBlock.text == block.text
			&& previousBlock.isComplete == block.isComplete
			&& numberEquals(previousBlock.codeCompleteLines, block.codeCompleteLines)
			&& previousBlock.codeLines != null
		) {
			// For an incomplete block, the cached highlight must equal the text before its last
			// newline to count as caught up.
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
		val reusable = if (previousBlock?.language == block.language) previousBlock else null
		val currentLines = reusable?.codeLines ?: UTSArray<CodePresentationLine>()
		val currentHighlightPrefix = reusable?.codeHighlightedText ?: ""
		// The previous highlight is kept only while the new text still starts with it.
		block.codeHighlightedText = if (block.text.startsWith(currentHighlightPrefix)) currentHighlightPrefix else ""
		block.codeTokens = if ((block.codeHighlightedText ?: "").length > 0) (reusable?.codeTokens ?: UTSArray<UTSArray<MarkdownToken>>()) else UTSArray<UTSArray<MarkdownToken>>()
		val sourceLines = block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n")
		val nextLines = UTSArray<CodePresentationLine>()
		var lineIndex = 0
		// Lines are reused only while every earlier line is unchanged
		var stable = true
		while (lineIndex < sourceLines.length) {
			// Once one line differs, stable stays false for every later line.
			stable = stable && lineIndex < currentLines.length && currentLines[lineIndex].text == sourceLines[lineIndex]
			if (stable) {
				nextLines.push(currentLines[lineIndex])
				lineIndex += 1
				continue
			}
			val previousHighlightLines = currentHighlightPrefix.split("\n")
			val previousPrefix = sourceLines.slice(0, lineIndex).join("\n") + (if (lineIndex > 0) "\n" else "")
			// A changed line can be patched only if it is the last line of the highlighted prefix
			// and extends it. For example, prefix "x\nfoo" with new line "foobar" keeps the old
			// html and appends "bar" unhighlighted.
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
		// Each line is 22px plus 16px padding: 3 lines give 82px. Empty text still splits into one
		// line, giving 38px.
		block.codeHeight = (Math.max(1, sourceLines.length) * 22 + 16).toString(10) + "px"
	})
	// Blocks are published before highlighting finishes; each callback publishes again after
	// updating its block.
	publishInitialBlocks()
	codeBlocks.forEach(fun(block) {
		if (stableKeys.has(block.key)) return
		val sourceLines = block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n")
		val completeLineCount = if (block.isComplete == true)
			sourceLines.length
		else
			Math.min(sourceLines.length, block.codeCompleteLines ?: sourceLines.length - 1)
		val codeToHighlight = sourceLines.slice(0, completeLineCount).join("\n")
		if (codeToHighlight.length == 0 || codeToHighlight == block.codeHighlightedText) return
		val currentHighlightPrefix = block.codeHighlightedText ?: ""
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
			// A newer prepareCodeBlocks call for the same message and key bumps the revision, so
			// this older result is dropped.
			if (!numberEquals(codePreparationRevisions.get("${messageId}\u001F${block.key}") ?: 0, requestRevision)) return
			// A block whose text changed after the request, or a failed parse, keeps its current
			// lines.
			if (block.text != sourceText || result.errMsg != null) return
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
			block.codeTokens = resultLines
			block.codeLines = updatedLines
			block.codeHighlightedText = codeToHighlight
			publishInitialBlocks()
		}
		requestCachedCodeText(codeTextCallback, messageId, block.key, codeToHighlight, block.language)
	})
}
