package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import io.dcloud.uts.charAt
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.times
import uts.sdk.modules.uniHighlight.CreateHighLighter

var enabled = false

/**
 * Invalid or stray lead bytes count as length 1, so they are passed through and never held back as
 * incomplete.
 */
fun utf8SequenceLength(byte: Number) : Number {
	if (byte <= 0x7f) return 1
	if (byte >= 0xc2 && byte <= 0xdf) return 2
	if (byte >= 0xe0 && byte <= 0xef) return 3
	if (byte >= 0xf0 && byte <= 0xf4) return 4
	return 1
}

/**
 * Returns how many leading bytes end on a whole UTF-8 sequence, so a trailing partial character
 * can be held back. Example: [0x41, 0xe4, 0xbd] has a 3-byte lead at index 1 with only 2 bytes
 * present, so it returns 1.
 */
fun completeUtf8PrefixLength(bytes: Uint8Array) : Number {
	if (numberEquals(bytes.length, 0)) return 0
	var continuationStart : Number = (bytes.length - 1)
	while (continuationStart >= 0) {
		val byte = bytes[continuationStart]
		if (byte < 0x80 || byte > 0xbf) break
		continuationStart--
	}
	// Only continuation bytes were found, with no lead byte to check, so nothing is held back.
	if (continuationStart < 0) return bytes.length
	if (utf8SequenceLength(bytes[continuationStart]) > (bytes.length - continuationStart)) {
		return continuationStart
	}
	return bytes.length
}

val mathMarkMap = Map<String, String>(_uA(
	_uA("\$", "\$"),
	_uA("\$\$", "\$\$"),
	_uA("\\[", "\\]"),
	_uA("\\(", "\\)")
))

val TABLE_MIN_COLUMN_WIDTH: Number = 80
val TABLE_MAX_COLUMN_WIDTH: Number = 320
val TABLE_FONT_SIZE: Number = 14
val TABLE_BODY_MEASURE_FONT_SIZE: Number = 13
val TABLE_CELL_HORIZONTAL_PADDING: Number = 16
val TABLE_CELL_VERTICAL_PADDING: Number = 12
val TABLE_LINE_HEIGHT: Number = 22
val TABLE_BORDER_COLOR = "__UNI_AI_TABLE_BORDER_COLOR__"
val TABLE_HEADER_BACKGROUND = "__UNI_AI_TABLE_HEADER_BACKGROUND__"
val LEGACY_TABLE_BORDER_COLOR = "rgba(127,127,127,0.38)"
val LEGACY_TABLE_HEADER_BACKGROUND = "rgba(127,127,127,0.14)"
val TABLE_WIDTH_PLACEHOLDER = "__UNI_AI_TABLE_WIDTH__"
val TABLE_COLUMN_PLACEHOLDER_PREFIX = "__UNI_AI_TABLE_COLUMN_"
val TABLE_COLUMN_PLACEHOLDER_SUFFIX = "__"
val TASK_CHECKED_IMAGE_SRC = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABkklEQVR42s2X20rDQBCGe+mNWpSqiPhI+kJCU1Prhc8gYl9BvdEWLYIgFgVBA9YDilJ7t6FCm4OO/IEkZTfxkGY3GZgSWpj/6+xkZrZARIUsXfii1/8s1C8tqh0PSG+m44iFmIj9I8BWa0jTGqOJNTmO2NCIBMAPsoR5H4UI0i7zn0dlwj8O7wPno0rcd2gGACgS1QDQDABQqaoBoCkdYGX3w3PlAFNlRvuGTb5tX1jqAFDhh3ehOKw//FIDUNQYNe8d4u2oY8sHmKkwaj2K4jfvLi1vmnIBZtcZnT6J4tddl5ZqZrIinK8yqjQGnuM5TrykMzp7FsWv3lxa3DCTv4aNTlhIRi86jXM6o/MXUbz96tBC1RyvD6ByR42HgACEeAMQwMZuRDttSwjuQyC1SDFvOIqSnlInnCwzOjDsSAgUF28oQhRjqq04DoK3kwfHew2lzILfINB4iprkYRQHgZabdJH5dyMCxN5tCIFhg6GjfByv1uNHbO72gT8DZL6SZb6UZr6WZ34xycXVLBeX0yz8Gx0dBjlQRMzJAAAAAElFTkSuQmCC"
val TASK_UNCHECKED_IMAGE_SRC = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAs0lEQVR42u2XwQnDMAxFTcjFw2WahwfIBr5lgWzVJbJBS6kEiuitcZWDDP9gEfRfLB2kAhSnCixAA9aL1CRn9X72MvE5B/AcpEM8Jg/wDuwDjb12hVAA3AcPoF9Ygi45rQcKUN2zb8D8pTd+1Sy5bTlqkeawfz7C3ELYl1iKdKgG+kBzVTd+rUiNNLD+AeDklwAJkAAJkAAJkAAJcAuA8JEsfCgNH8vDF5NbrGbhy2nYev4C6oqaA5jFpSYAAAAASUVORK5CYII="

fun isFullWidthChar(code: Number) : Boolean {
	return (code >= 0x1100 && code <= 0x115f) ||
		(code >= 0x2e80 && code <= 0xa4cf) ||
		(code >= 0xac00 && code <= 0xd7a3) ||
		(code >= 0xf900 && code <= 0xfaff) ||
		(code >= 0xff01 && code <= 0xff60) ||
		(code >= 0xffe0 && code <= 0xffe6)
}

fun charWidthRatio(code: Number) : Number {
	// A tab is weighted wider than a full-width character.
	if (numberEquals(code, 9)) return 1.2
	if (isFullWidthChar(code)) return 1
	if ((code >= 0x41 && code <= 0x5a) || numberEquals(code, 0x40) || numberEquals(code, 0x25)) return 0.68
	if (code >= 0x30 && code <= 0x39) return 0.56
	if (numberEquals(code, 0x20)) return 0.32
	return 0.52
}

fun estimateTextWidth(text: String, fontSize: Number) : Number {
	var width: Number = 0
	var index: Number = 0
	// Walks UTF-16 code units, so a character outside the BMP counts as two units at 0.52 each.
	// Example: "Ab1" at size 14 gives 9.52 + 7.28 + 7.84 = 24.64, which rounds up to 25.
	while (index < text.length) {
		width += fontSize * charWidthRatio(text.charCodeAt(index) ?: 0)
		index++
	}
	return io.dcloud.uts.Math.ceil(width)
}

fun estimateMaxLineTextWidth(lines: UTSArray<String>, fontSize: Number) : Number {
	var maxWidth: Number = 0
	var index: Number = 0
	while (index < lines.length) {
		maxWidth = io.dcloud.uts.Math.max(maxWidth, estimateTextWidth(lines[index], fontSize))
		index++
	}
	// Never returns less than 1, even when every line is empty or the list is empty.
	return io.dcloud.uts.Math.max(1, maxWidth)
}

fun markdownTableThemeColors(theme: String) : MarkdownTableColors {
	if (theme == "dark") {
		return MarkdownTableColors(
			"#ffffff",
			"#25282c",
			"#4a4a4a",
			"#29292d"
		)
	}
	return MarkdownTableColors(
		"#333333",
		"#ffffff",
		"#dddddd",
		"#f5f5f5"
	)
}

fun replaceAllText(source: String, needle: String, replacement: String) : String {
	// An empty needle returns the source unchanged rather than splitting it between every
	// character.
	if (needle.length == 0 || source.indexOf(needle) < 0) return source
	return source.split(needle).join(replacement)
}

fun findOpenTag(source: String, tag: String, fromIndex: Number) : Number {
	val marker = "<" + tag
	var cursor: Number = fromIndex
	// A match counts only when followed by whitespace, '>', '/' or the end of the string, so
	// searching for "th" skips "<thead".
	while (cursor < source.length) {
		val position = source.indexOf(marker, cursor)
		if (position < 0) return -1
		val next = position + marker.length
		if (next >= source.length) return position
		val boundary = source.charAt(next)
		if (boundary == " " || boundary == "\n" || boundary == "\r" || boundary == "\t" ||
			boundary == ">" || boundary == "/") return position
		cursor = next
	}
	return -1
}

fun findNextCellTag(source: String, fromIndex: Number) : HtmlTagPosition? {
	val thPosition = findOpenTag(source, "th", fromIndex)
	val tdPosition = findOpenTag(source, "td", fromIndex)
	if (thPosition < 0 && tdPosition < 0) return null
	// Picks whichever cell tag comes first. "th" wins only when it is strictly earlier, and the
	// two can never start at the same index.
	if (thPosition >= 0 && (tdPosition < 0 || thPosition < tdPosition)) {
		return HtmlTagPosition(start = thPosition, tag = "th")
	}
	return HtmlTagPosition(start = tdPosition, tag = "td")
}

fun decodeCellText(html: String) : String {
	// Tags are stripped before entities are decoded, so escaped markup such as "&lt;b&gt;" stays
	// as visible text instead of being removed.
	val withBreaks = html.replace(UTSRegExp("<br\\s*\\/?\\s*>", "gi"), "\n")
	val withoutTags = withBreaks.replace(UTSRegExp("<[^>]+>", "g"), "")
	val withSpaces = withoutTags.replace(UTSRegExp("&nbsp;", "g"), "\u00a0")
	val withAmpersands = withSpaces.replace(UTSRegExp("&amp;", "g"), "&")
	val withLessThan = withAmpersands.replace(UTSRegExp("&lt;", "g"), "<")
	val withGreaterThan = withLessThan.replace(UTSRegExp("&gt;", "g"), ">")
	val withDoubleQuotes = withGreaterThan.replace(UTSRegExp("&quot;", "g"), "\"")
	return withDoubleQuotes.replace(UTSRegExp("&#39;", "g"), "'")
}

fun cellTextWidth(cellHtml: String, fontSize: Number) : Number {
	val lines = decodeCellText(cellHtml).split("\n")
	return estimateMaxLineTextWidth(lines, fontSize)
}

fun collectCellTextWidths(rowHtml: String, fontSize: Number) : UTSArray<Number> {
	val widths = UTSArray<Number>()
	var cursor: Number = 0
	// Stops at the first cell with no closing '>' or no matching close tag. Widths of later cells
	// are then left out.
	while (cursor < rowHtml.length) {
		val cell = findNextCellTag(rowHtml, cursor) ?: break
		val openEnd = rowHtml.indexOf(">", cell.start)
		if (openEnd < 0) break
		val closeTag = "</" + cell.tag + ">"
		val closeStart = rowHtml.indexOf(closeTag, openEnd + 1)
		if (closeStart < 0) break
		val cellHtml = rowHtml.slice(openEnd + 1, closeStart)
		widths.push(cellTextWidth(cellHtml, fontSize))
		cursor = closeStart + closeTag.length
	}
	return widths
}

val SVG_DATA_URI_PREFIX = "data:image/svg+xml;base64,"
val TEXT_CONTAINER_TAGS: UTSArray<String> = _uA("p", "div", "li", "ul", "ol", "blockquote", "td", "th",
	"table", "h1", "h2", "h3", "h4", "h5", "h6")
val TAG_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-"
val emptyTablePresentation = TablePresentation("0px", "", "", "", "")
val presentations = Map<String, TablePresentation>()
val RENDER_SNAPSHOT_VERSION: Number = 19
val RENDER_ASSET_PREFIX = "uni-ai-asset://"
val stats = Map<String, CodePerfStat>()
val grammarList: UTSArray<String> = _uA("javascript", "python", "typescript", "javascriptReact", "html",
	"css", "cpp", "dart", "go", "java", "lua", "php", "r", "sql", "json", "jsonc", "jsonl", "c", "cuda-cpp",
	"xml", "xsl")
var uniCodeHighlighter: CreateHighLighter? = null
val completedCodeCache = Map<String, CachedCode>()
val pendingCodeCache = Map<String, PendingCode>()
val codeCacheOrder = UTSArray<String>()
val maxCodeCacheEntries: Number = 64
val maxCodeCacheWeight: Number = 2097152
var codeCacheWeight: Number = 0
val highlightSessions = Map<String, CodeHighlightSession>()
var highlightSessionSequence: Number = 0
val sessionDisposals = UTSArray<UTSPromise<Unit>>()
val codePreparationRevisions = Map<String, Number>()
val CITATION_PREFIX = "#uni-ai-source-"
