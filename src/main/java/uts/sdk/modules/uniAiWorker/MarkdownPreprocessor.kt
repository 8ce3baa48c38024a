/*
 * Converts a streamed Markdown message into renderable text: closed math spans become math code
 * fences, and an unclosed mermaid fence is relabeled as pending. Each call appends only the newly
 * arrived tail to markdownText, and prepareMarkdownText converts at most one closed span past
 * lastMathEndIndex. An unclosed span is shown as math-pending without being stored. When isDone is
 * true, conversion repeats until the offset stops moving.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.*

open class MarkdownPreprocessor {
	// Number of msgBody characters already appended; each call assumes the new body extends the
	// previous one.
	private var oldMsgBodyLength: Number = 0
	private var markdownText = ""
	// Offset in markdownText before which math is already converted; math scans start here.
	private var lastMathEndIndex: Number = 0
	
	fun process(msgBody: String, isDone: Boolean): String? {
		if (!isDone) {
			val preparedText = prepareMarkdownText(msgBody) ?: return null
			return markPendingMermaidFence(preparedText)
		}
		
		var preparedText = prepareMarkdownText(msgBody) ?: return null
		var previousMathEndIndex: Number = -1
		var round = 0
		// Starting at -1 forces at least one pass. Each pass converts one more closed span and
		// stops when the offset stays put, which happens when no math is left or the next span is
		// unclosed. The loop is capped at 1000 passes.
		while (!numberEquals(previousMathEndIndex, lastMathEndIndex) && round < 1000) {
			previousMathEndIndex = lastMathEndIndex
			// Repeat calls append nothing because oldMsgBodyLength already equals msgBody.length.
			preparedText = prepareMarkdownText(msgBody) ?: preparedText
			round++
		}
		return markPendingMermaidFence(preparedText)
	}
	
	// Tracks fences of three or more backticks or tildes line by line. If the text ends inside a
	// fence whose first info word is mermaid, in any case, that word becomes mermaid-pending.
	private fun markPendingMermaidFence(markdownText: String): String {
		var searchIndex: Number = 0
		var openingFenceLength = 0
		var openingFenceMarker = ""
		var mermaidInfoStart: Number = -1
		var mermaidInfoEnd: Number = -1
		while (searchIndex < markdownText.length) {
			val nextLineBreakIndex = markdownText.indexOf("\n", searchIndex).let { sourceIndex ->
				if (sourceIndex < 0) {
					markdownText.length
				} else {
					sourceIndex
				}
			}
			val lineText = markdownText.slice(searchIndex, nextLineBreakIndex)
			var indentWidth = 0
			// Four spaces of indent means the line can neither open nor close a fence.
			while (indentWidth < lineText.length && indentWidth < 4 && lineText.slice(indentWidth, indentWidth + 1) == " ") {
				indentWidth++
			}
			if (indentWidth <= 3 && indentWidth < lineText.length) {
				val marker = lineText.slice(indentWidth, indentWidth + 1)
				if (marker == "`" || marker == "~") {
					var fenceEnd = indentWidth
					while (fenceEnd < lineText.length && lineText.slice(fenceEnd, fenceEnd + 1) == marker) {
						fenceEnd++
					}
					val fenceLength = fenceEnd - indentWidth
					if (openingFenceMarker.length == 0 && fenceLength >= 3) {
						val afterFence = lineText.slice(fenceEnd)
						if (marker != "`" || afterFence.indexOf("`") < 0) {
							var infoStart = fenceEnd
							while (infoStart < lineText.length && (lineText.slice(infoStart, infoStart + 1) == " " || lineText.slice(infoStart, infoStart + 1) == "\t")) {
								infoStart++
							}
							var infoEnd = infoStart
							while (infoEnd < lineText.length && lineText.slice(infoEnd, infoEnd + 1) != " " && lineText.slice(infoEnd, infoEnd + 1) != "\t") {
								infoEnd++
							}
							val info = lineText.slice(infoStart, infoEnd).toLowerCase()
							if (info == "mermaid") {
								mermaidInfoStart = searchIndex + infoStart
								mermaidInfoEnd = searchIndex + infoEnd
							}
							// Every opening fence is tracked, mermaid or not
							openingFenceLength = fenceLength
							openingFenceMarker = marker
						}
					} else if (marker == openingFenceMarker && fenceLength >= openingFenceLength) {
						val suffix = lineText.slice(fenceEnd).trim()
						if (suffix.length == 0) {
							openingFenceLength = 0
							openingFenceMarker = ""
							mermaidInfoStart = -1
							mermaidInfoEnd = -1
						}
					}
				}
			}
			
			if (nextLineBreakIndex >= markdownText.length) {
				break
			}
			searchIndex = nextLineBreakIndex + 1
		}
		
		if (openingFenceMarker.length == 0 || mermaidInfoStart < 0 || mermaidInfoEnd < 0) {
			return markdownText
		}
		
		return markdownText.slice(0, mermaidInfoStart) + "mermaid-pending" + markdownText.slice(mermaidInfoEnd)
	}
	
	private fun prepareMarkdownText(msgBody: String): String? {
		// A body shorter than before yields null and changes no state.
		if (msgBody.length < oldMsgBodyLength) {
			return null
		}
		
		markdownText += msgBody.slice(oldMsgBodyLength)
		oldMsgBodyLength = msgBody.length
		
		val processableText = markdownText.slice(lastMathEndIndex)
		val mathRange = findMathRangeOutsideFencedCode(processableText) ?: return markdownText
		val closeIndex = processableText.slice(mathRange.contentStartIndex).indexOf(mathRange.endToken)
		if (numberEquals(closeIndex, -1)) {
			// The pending view is not stored, so the next call rescans from the same opener.
			return createPendingMathMarkdown(processableText, mathRange)
		} else {
			val contentEndIndex = closeIndex + mathRange.contentStartIndex
			val replaceText = "\n${"```"}math\n${processableText.slice(mathRange.contentStartIndex, contentEndIndex)}\n${"```"}\n"
			val handledText = processableText.slice(0, mathRange.startIndex) + replaceText + processableText.slice(contentEndIndex + mathRange.endToken.length)
			markdownText = markdownText.slice(0, lastMathEndIndex) + handledText
			// The offset lands on the block's final newline. For example, a \begin{x}y\end{x} b
			// has its opener at 2 and a 15-character replacement, so the offset is 0+2+15-1=16.
			lastMathEndIndex += mathRange.startIndex + replaceText.length - 1
		}
		return markdownText
	}
	
	// Splits at each triple backtick, toggling inside/outside, and searches only outside segments.
	// Only the opener must be outside; the closer is later searched across the whole remainder.
	private fun findMathRangeOutsideFencedCode(text: String): MathRange? {
		var searchIndex: Number = 0
		var insideFencedCode = false
		while (searchIndex < text.length) {
			val fenceIndex = text.indexOf("```", searchIndex)
			val segmentEnd = if (numberEquals(fenceIndex, -1)) text.length else fenceIndex
			
			if (!insideFencedCode) {
				val mathRange = findMathRange(text.slice(searchIndex, segmentEnd))
				if (mathRange != null) {
					return MathRange(
						startIndex = searchIndex + mathRange.startIndex,
						endToken = mathRange.endToken,
						contentStartIndex = searchIndex + mathRange.contentStartIndex
					)
				}
			}
			
			if (numberEquals(fenceIndex, -1)) {
				return null
			}
			
			insideFencedCode = !insideFencedCode
			searchIndex = fenceIndex + 3
		}
		return null
	}
	
	private fun findMathRange(text: String): MathRange? {
		var endToken = ""
		// Takes the leftmost opener, with $$ tried before $ at the same spot. For \begin{name} the
		// end token is built as \end{name}, and an opener without an end token is ignored.
		val match = UTSRegExp("\\\$\\\$|\\\$|\\\\\\[|\\\\\\(|\\\\begin\\{[a-zA-Z*]+\\}", "").exec(text) ?: return null
		val matchIndex = match.index
		val startToken = match[0] as String
		endToken = mathMarkMap[startToken] ?: ""
		if (startToken.startsWith("\\begin{")) {
			// Strips the 7-character prefix and the final brace: \begin{align*} gives align*.
			val environment = startToken.slice(7, startToken.length - 1)
			endToken = "\\end{$environment}"
		}
		if (endToken.isEmpty()) {
			return null
		}
		return MathRange(
			startIndex = matchIndex,
			endToken = endToken,
			contentStartIndex = matchIndex + startToken.length
		)
	}
	
	// Wraps everything after the opener in a math-pending fence, prefixed by converted text and
	// the text before the opener.
	private fun createPendingMathMarkdown(processableText: String, mathRange: MathRange): String {
		val contentText = processableText.slice(mathRange.contentStartIndex)
		return "${markdownText.slice(0, lastMathEndIndex)}${
			processableText.slice(0, mathRange.startIndex)
		}\n${"```"}math-pending\n" +
			"$contentText\n" +
			"${"```"}\n"
	}
}
