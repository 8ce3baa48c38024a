/*
 * Carries one Markdown render block as a UTSObject: content strings, layout numbers and arrays,
 * code tokens and SVG size, plus optional presentation fields for mermaid, code, tables and math
 * that default to null.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.uniCmark.MarkdownToken

/**
 * Plain parameters are copied into the JsonNotNull properties below, and only isComplete among
 * them has a default (false). The var parameters are nullable, unannotated properties that start
 * as null.
 */
open class MarkdownTextRenderBlock(kind: String, key: String, html: String, text: String, language: String, isComplete: Boolean = false, columnWidths: UTSArray<Number>, rowTextWidths: UTSArray<UTSArray<Number>>, codeTokens: UTSArray<UTSArray<MarkdownToken>>, level: Number, indent: Number, marker: String, quoteDepth: Number, var mermaidImageSource: String? = null, var mermaidRenderTheme: String? = null, var mermaidRenderFailed: Boolean? = null, var codeHeight: String? = null, var codeLines: UTSArray<CodePresentationLine>? = null, var codeHtml: String? = null, var codeContentHeight: String? = null, var codeCompleteLines: Number? = null, var codeHighlightedText: String? = null, var table: TablePresentation? = null, var math: NativeMathPresentation? = null, svgSource: String, svgWidth: Number, svgHeight: Number) : UTSObject() {
	@JsonNotNull
	var kind: String = kind
	@JsonNotNull
	var key: String = key
	@JsonNotNull
	var html: String = html
	@JsonNotNull
	var text: String = text
	@JsonNotNull
	var language: String = language
	@JsonNotNull
	var isComplete: Boolean = isComplete
	@JsonNotNull
	var columnWidths: UTSArray<Number> = columnWidths
	@JsonNotNull
	var rowTextWidths: UTSArray<UTSArray<Number>> = rowTextWidths
	@JsonNotNull
	var codeTokens: UTSArray<UTSArray<MarkdownToken>> = codeTokens
	@JsonNotNull
	var level: Number = level
	@JsonNotNull
	var indent: Number = indent
	@JsonNotNull
	var marker: String = marker
	@JsonNotNull
	var quoteDepth: Number = quoteDepth
	@JsonNotNull
	var svgSource: String = svgSource
	@JsonNotNull
	var svgWidth: Number = svgWidth
	@JsonNotNull
	var svgHeight: Number = svgHeight
}
