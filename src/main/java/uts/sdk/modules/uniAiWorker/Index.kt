/*
 * Turns rendered markdown HTML into styled rich text and typed render blocks, estimates table and
 * math layout, copies render images into asset files, and runs cached, incremental code
 * highlighting. Raw HTML goes through prepareRichMarkdownHtml, which rewrites task inputs, list
 * items, headings and pre tags, and then buildMarkdownHtmlBlocks cuts it into rich, text, table,
 * quote, code, math and mermaid blocks. Tables carry their column and row widths as data
 * attributes, so later steps can size them without measuring again. Highlighting shares
 * module-level maps: requestCachedCodeText checks the completed cache, merges requests in the
 * pending map and runs sessions keyed by message, block and language, while the release and clear
 * functions tear those maps down together.
 */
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
import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSNumber
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.arrayBufferToBase64
import io.dcloud.uniapp.extapi.env
import io.dcloud.uniapp.extapi.getFileSystemManager
import io.dcloud.uts.JSON
import io.dcloud.uts.Set
import io.dcloud.uts.TextEncoder
import io.dcloud.uts.UTSError
import uts.sdk.modules.DCloudUniFileSystemManager.FileSystemManager
import uts.sdk.modules.uniCmark.MarkdownToken

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import uts.sdk.modules.uniHighlight.ILineTokens
import io.dcloud.uts.div
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.parseInt
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

var enabled = false

/**
 * Maps a UTF-8 lead byte to the byte count of its sequence: 0x00–0x7f give 1, 0xc2–0xdf give 2,
 * 0xe0–0xef give 3 and 0xf0–0xf4 give 4. Continuation bytes and other values fall back to 1, so a
 * caller never waits for bytes that such a byte could not start.
 */
fun utf8SequenceLength(byte: Number) : Number {
	if (byte <= 0x7f) return 1
	if (byte >= 0xc2 && byte <= 0xdf) return 2
	if (byte >= 0xe0 && byte <= 0xef) return 3
	if (byte >= 0xf0 && byte <= 0xf4) return 4
	return 1
}

/**
 * Returns how many leading bytes form whole UTF-8 characters, so a streamed chunk can be cut
 * before a split character. It walks back over trailing continuation bytes (0x80–0xbf) to the last
 * lead byte, and cuts at that lead if it needs more bytes than remain. Example: [0x61, 0xe4, 0xb8]
 * ends with a three-byte lead at index 1 that has only 2 bytes, so the result is 1. Empty input
 * gives 0, and input made only of continuation bytes gives its full length.
 */
fun completeUtf8PrefixLength(bytes: Uint8Array) : Number {
	if (numberEquals(bytes.length, 0)) return 0
	var leadIndex : Number = (bytes.length - 1)
	while (leadIndex >= 0) {
		val byte = bytes[leadIndex]
		if (byte < 0x80 || byte > 0xbf) break
		leadIndex--
	}
	if (leadIndex < 0) return bytes.length
	if (utf8SequenceLength(bytes[leadIndex]) > (bytes.length - leadIndex)) {
		return leadIndex
	}
	return bytes.length
}

/**
 * Pairs each math opening delimiter with its closing one: the single and double dollar forms close
 * with themselves, and the backslash bracket and parenthesis forms close with their matching
 * backslash form.
 */
val mathMarkMap = Map<String, String>(_uA(
	_uA("\$", "\$"),
	_uA("\$\$", "\$\$"),
	_uA("\\[", "\\]"),
	_uA("\\(", "\\)")
))

/**
 * Pixel constants shared by the width and height estimates; every measured column is kept between
 * the minimum and maximum width.
 */
val TABLE_MIN_COLUMN_WIDTH: Number = 80
val TABLE_MAX_COLUMN_WIDTH: Number = 320
val TABLE_FONT_SIZE: Number = 14
val TABLE_BODY_MEASURE_FONT_SIZE: Number = 13
val TABLE_CELL_HORIZONTAL_PADDING: Number = 16
val TABLE_CELL_VERTICAL_PADDING: Number = 12
val TABLE_LINE_HEIGHT: Number = 22
/**
 * Placeholder tokens that styleTableRow writes into cell styles and applyMarkdownTableTheme swaps
 * for theme colours. The legacy rgba values are replaced the same way, so HTML styled with fixed
 * colours also takes on the theme.
 */
val TABLE_BORDER_COLOR = "__UNI_AI_TABLE_BORDER_COLOR__"
val TABLE_HEADER_BACKGROUND = "__UNI_AI_TABLE_HEADER_BACKGROUND__"
val LEGACY_TABLE_BORDER_COLOR = "rgba(127,127,127,0.38)"
val LEGACY_TABLE_HEADER_BACKGROUND = "rgba(127,127,127,0.14)"
/**
 * applyMarkdownTableColumnWidths strips this width text from inline styles; a column placeholder
 * is the prefix, the column index and the suffix.
 */
val TABLE_WIDTH_PLACEHOLDER = "__UNI_AI_TABLE_WIDTH__"
val TABLE_COLUMN_PLACEHOLDER_PREFIX = "__UNI_AI_TABLE_COLUMN_"
val TABLE_COLUMN_PLACEHOLDER_SUFFIX = "__"
/**
 * Data URIs for the checked and unchecked task-list images that taskImageTag places in its src
 * attribute.
 */
val TASK_CHECKED_IMAGE_SRC = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABkklEQVR42s2X20rDQBCGe+mNWpSqiPhI+kJCU1Prhc8gYl9BvdEWLYIgFgVBA9YDilJ7t6FCm4OO/IEkZTfxkGY3GZgSWpj/6+xkZrZARIUsXfii1/8s1C8tqh0PSG+m44iFmIj9I8BWa0jTGqOJNTmO2NCIBMAPsoR5H4UI0i7zn0dlwj8O7wPno0rcd2gGACgS1QDQDABQqaoBoCkdYGX3w3PlAFNlRvuGTb5tX1jqAFDhh3ehOKw//FIDUNQYNe8d4u2oY8sHmKkwaj2K4jfvLi1vmnIBZtcZnT6J4tddl5ZqZrIinK8yqjQGnuM5TrykMzp7FsWv3lxa3DCTv4aNTlhIRi86jXM6o/MXUbz96tBC1RyvD6ByR42HgACEeAMQwMZuRDttSwjuQyC1SDFvOIqSnlInnCwzOjDsSAgUF28oQhRjqq04DoK3kwfHew2lzILfINB4iprkYRQHgZabdJH5dyMCxN5tCIFhg6GjfByv1uNHbO72gT8DZL6SZb6UZr6WZ34xycXVLBeX0yz8Gx0dBjlQRMzJAAAAAElFTkSuQmCC"
val TASK_UNCHECKED_IMAGE_SRC = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAs0lEQVR42u2XwQnDMAxFTcjFw2WahwfIBr5lgWzVJbJBS6kEiuitcZWDDP9gEfRfLB2kAhSnCixAA9aL1CRn9X72MvE5B/AcpEM8Jg/wDuwDjb12hVAA3AcPoF9Ygi45rQcKUN2zb8D8pTd+1Sy5bTlqkeawfz7C3ELYl1iKdKgG+kBzVTd+rUiNNLD+AeDklwAJkAAJkAAJkAAJcAuA8JEsfCgNH8vDF5NbrGbhy2nYev4C6oqaA5jFpSYAAAAASUVORK5CYII="

/**
 * True for code units in six fixed ranges; the width estimates treat these as a full em wide.
 */
fun isFullWidthChar(code: Number) : Boolean {
	return (code >= 0x1100 && code <= 0x115f) ||
		(code >= 0x2e80 && code <= 0xa4cf) ||
		(code >= 0xac00 && code <= 0xd7a3) ||
		(code >= 0xf900 && code <= 0xfaff) ||
		(code >= 0xff01 && code <= 0xff60) ||
		(code >= 0xffe0 && code <= 0xffe6)
}

/**
 * Returns a character's width as a fraction of the font size: tab 1.2, wide characters 1,
 * uppercase letters plus "@" and "%" 0.68, digits 0.56, space 0.32 and anything else 0.52. The
 * checks run in that order, so a wide character never reaches the narrower cases.
 */
fun charWidthRatio(code: Number) : Number {
	if (numberEquals(code, 9)) return 1.2
	if (isFullWidthChar(code)) return 1
	if ((code >= 0x41 && code <= 0x5a) || numberEquals(code, 0x40) || numberEquals(code, 0x25)) return 0.68
	if (code >= 0x30 && code <= 0x39) return 0.56
	if (numberEquals(code, 0x20)) return 0.32
	return 0.52
}

/**
 * Adds fontSize times the ratio for each UTF-16 unit and rounds up. Example: "Ab1" at 14 gives
 * 9.52 + 7.28 + 7.84 = 24.64, so 25. A surrogate pair counts as two units at the 0.52 default, and
 * an empty string gives 0.
 */
fun estimateTextWidth(text: String, fontSize: Number) : Number {
	var width: Number = 0
	var index: Number = 0
	while (index < text.length) {
		width += fontSize * charWidthRatio(text.charCodeAt(index) ?: 0)
		index++
	}
	return Math.ceil(width)
}

/**
 * Takes the widest line's estimate but never less than 1, so an empty cell still gives a positive
 * width.
 */
fun estimateMaxLineTextWidth(lines: UTSArray<String>, fontSize: Number) : Number {
	var maxWidth: Number = 0
	var index: Number = 0
	while (index < lines.length) {
		maxWidth = Math.max(maxWidth, estimateTextWidth(lines[index], fontSize))
		index++
	}
	return Math.max(1, maxWidth)
}

/**
 * Returns the dark colour set only for the exact theme string "dark"; any other value, including
 * an empty one, gets the light set.
 */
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

/**
 * Replaces every occurrence by splitting on the needle and joining with the replacement. An empty
 * needle returns the source unchanged, because splitting on it would separate every character, and
 * a needle that is absent returns early without building new strings.
 */
fun replaceAllText(source: String, needle: String, replacement: String) : String {
	if (needle.length == 0 || source.indexOf(needle) < 0) return source
	return source.split(needle).join(replacement)
}

/**
 * Finds the next "<tag" that is a whole tag name, so a search for "p" skips "<pre". After each
 * match the next character must be whitespace, ">" or "/", or the string must end there; otherwise
 * the search resumes just past the marker. Matching is case-sensitive, close tags never match, and
 * -1 means no more matches.
 */
fun findOpenTag(source: String, tag: String, fromIndex: Number) : Number {
	val marker = "<" + tag
	var cursor: Number = fromIndex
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

/**
 * Searches for both cell kinds from the same offset and returns whichever starts first, so header
 * and data cells are visited in document order; null when neither remains.
 */
fun findNextCellTag(source: String, fromIndex: Number) : HtmlTagPosition? {
	val thPosition = findOpenTag(source, "th", fromIndex)
	val tdPosition = findOpenTag(source, "td", fromIndex)
	if (thPosition < 0 && tdPosition < 0) return null
	if (thPosition >= 0 && (tdPosition < 0 || thPosition < tdPosition)) {
		return HtmlTagPosition(start = thPosition, tag = "th")
	}
	return HtmlTagPosition(start = tdPosition, tag = "td")
}

/**
 * Turns cell HTML into plain text for measuring; br tags in any letter case become newlines, so a
 * multi-line cell is measured line by line.
 */
fun decodeCellText(html: String) : String {
	// Tags are stripped before entities are decoded, so escaped markup such as "&lt;b&gt;" stays
	// as visible text instead of being removed.
	val withBreaks = html.replace(UTSRegExp("<br\\s*\\/?\\s*>", "gi"), "\n")
	val withoutTags = withBreaks.replace(UTSRegExp("<[^>]+>", "g"), "")
	val withSpaces = withoutTags.replace(UTSRegExp("&nbsp;", "g"), "\u00a0")
	val withLessThan = withSpaces.replace(UTSRegExp("&lt;", "g"), "<")
	val withGreaterThan = withLessThan.replace(UTSRegExp("&gt;", "g"), ">")
	val withDoubleQuotes = withGreaterThan.replace(UTSRegExp("&quot;", "g"), "\"")
	val withSingleQuotes = withDoubleQuotes.replace(UTSRegExp("&#39;", "g"), "'")
	// "&amp;" is decoded last, so "&amp;lt;" gives "&lt;" and is not decoded twice.
	return withSingleQuotes.replace(UTSRegExp("&amp;", "g"), "&")
}

/**
 * A cell's width is the width of its widest decoded line, not of all its lines placed end to end.
 */
fun cellTextWidth(cellHtml: String, fontSize: Number) : Number {
	val lines = decodeCellText(cellHtml).split("\n")
	return estimateMaxLineTextWidth(lines, fontSize)
}

/**
 * Scans one row's cells in order, pairing each open tag with the first matching close tag after
 * it, and returns one width per cell. The scan stops at the first cell whose ">" or close tag is
 * missing, so a truncated row gives widths only for its finished cells.
 */
fun collectCellTextWidths(rowHtml: String, fontSize: Number) : UTSArray<Number> {
	val widths = UTSArray<Number>()
	var cursor: Number = 0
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

/**
 * Prefix that svgToImageSource puts before the Base64 text.
 */
val SVG_DATA_URI_PREFIX = "data:image/svg+xml;base64,"
/**
 * Tags that isTopLevelSvgStart counts as open text containers; an svg inside any of them is not
 * split out as its own block.
 */
val TEXT_CONTAINER_TAGS: UTSArray<String> = _uA("p", "div", "li", "ul", "ol", "blockquote", "td", "th",
	"table", "h1", "h2", "h3", "h4", "h5", "h6")
/**
 * Characters allowed in a tag name when isTopLevelSvgStart reads one; reading stops at the first
 * other character.
 */
val TAG_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-"
val emptyTablePresentation = TablePresentation("0px", "", "", "", "")
/**
 * Cache of table presentations keyed by theme, column widths and HTML; prepareTablePresentation
 * fills it and resets it.
 */
val presentations = Map<String, TablePresentation>()
/**
 * validRenderSnapshot rejects a stored snapshot with any other version.
 */
val RENDER_SNAPSHOT_VERSION: Number = 19
/**
 * Prefix of the references persistRenderAssets writes in place of inline or local images; the rest
 * is a path under the asset root.
 */
val RENDER_ASSET_PREFIX = "uni-ai-asset://"
val stats = Map<String, CodePerfStat>()
/**
 * Languages that parseIncrementalCode will highlight; any other name gets an error answer, and
 * requestCachedCodeText maps "js" to "javascript" before this check.
 */
val grammarList: UTSArray<String> = _uA("javascript", "python", "typescript", "javascriptReact", "html",
	"css", "cpp", "dart", "go", "java", "lua", "php", "r", "sql", "json", "jsonc", "jsonl", "c", "cuda-cpp",
	"xml", "xsl")
var uniCodeHighlighter: CreateHighLighter? = null
/**
 * Finished highlight results keyed by message id, block key and language joined with U+001F.
 * codeCacheOrder keeps their insertion order for eviction, and codeCacheWeight is the running sum
 * of their weights.
 */
val completedCodeCache = Map<String, CachedCode>()
/**
 * Highlight requests in flight, at most one per key, each holding the running request, at most one
 * queued follow-up and the release flag.
 */
val pendingCodeCache = Map<String, PendingCode>()
val codeCacheOrder = UTSArray<String>()
/**
 * putCodeCache drops the oldest entries while more than 64 are stored or the total weight exceeds
 * 2097152.
 */
val maxCodeCacheEntries: Number = 64
val maxCodeCacheWeight: Number = 2097152
var codeCacheWeight: Number = 0
/**
 * Incremental highlight sessions keyed like the caches; map insertion order doubles as recency
 * order, which parseIncrementalCode keeps up by inserting a used session again.
 */
val highlightSessions = Map<String, CodeHighlightSession>()
/**
 * Counter that gives each new session a distinct id.
 */
var highlightSessionSequence: Number = 0
val sessionDisposals = UTSArray<UTSPromise<Unit>>()
// Revision per "messageId\u001Fkey"; a highlight result is applied only while its revision is still current
val codePreparationRevisions = Map<String, Number>()
/**
 * Anchor prefix of search citation links; the citation number follows it.
 */
val CITATION_PREFIX = "#uni-ai-source-"

// Splits table HTML into rows, measures natural column widths, and rewrites
// task-list, code-block and markdown HTML for rich rendering.

fun collectRows(tableHtml: String): UTSArray<HtmlTableRow> {
	// Rows are found in order: each starts at a whole "<tr" tag and ends after the first "</tr>"
	// that follows its open tag. rowStart and rowEnd are offsets into tableHtml, which
	// prepareTableHtml later uses to splice styled rows back in.
	val rows: UTSArray<HtmlTableRow> = UTSArray();
	var index: Number = 0;
	while (index < tableHtml.length) {
		val rowStart = findOpenTag(tableHtml, "tr", index);
		if (rowStart < 0) {
			break
		};
		val rowOpenEnd = tableHtml.indexOf(">", rowStart);
		if (rowOpenEnd < 0) {
			break
		};
		val rowCloseStart = tableHtml.indexOf("</tr>", rowOpenEnd + 1);
		if (rowCloseStart < 0) {
			break
		};
		// 5 is the length of "</tr>", so rowEnd points just past the close tag.
		val rowEnd = rowCloseStart + 5;
		val rowHtml = tableHtml.slice(rowStart, rowEnd);
		// The first row is the header and is measured with the header font size.
		val fontSize = if (numberEquals(rows.length, 0)) {
			TABLE_FONT_SIZE
		} else {
			TABLE_BODY_MEASURE_FONT_SIZE
		};
		rows.push(HtmlTableRow(rowStart, rowEnd, rowHtml, collectCellTextWidths(rowHtml, fontSize)));
		// The next search starts after this row; a missing ">" or close tag ends the scan, so only
		// complete rows are kept.
		index = rowEnd;
	};
	return rows;
}

fun naturalColumnWidths(rows: UTSArray<HtmlTableRow>): UTSArray<Number> {
	// The column count is the largest cell count of any row, so a short row simply takes no part
	// in the widths of its missing columns.
	var columnCount: Number = 0;
	var rowIndex: Number = 0;
	while (rowIndex < rows.length) {
		columnCount = Math.max(columnCount, rows.get(rowIndex).cellTextWidths.length);
		rowIndex += 1
	};
	val widths: UTSArray<Number> = UTSArray();
	var columnIndex: Number = 0;
	// Each column starts at the minimum width and grows to its widest clamped cell across all
	// rows.
	while (columnIndex < columnCount) {
		var width = TABLE_MIN_COLUMN_WIDTH;
		var measureRowIndex: Number = 0;
		while (measureRowIndex < rows.length) {
			val row = rows.get(measureRowIndex);
			if (columnIndex < row.cellTextWidths.length) {
				// Width is text plus padding, clamped to 80..320. Text 100 gives 116, text 400
				// gives 320, text 30 gives 80. A row lacking this column leaves the width
				// unchanged.
				width = Math.max(width, Math.min(row.cellTextWidths.get(columnIndex) + TABLE_CELL_HORIZONTAL_PADDING, TABLE_MAX_COLUMN_WIDTH))
			};
			measureRowIndex += 1
		};
		// Widths are rounded up to whole pixels before encodeNumberList writes them into the data
		// attribute.
		widths.push(Math.ceil(width));
		columnIndex += 1
	};
	return widths;
}

/**
 * Adds CSS to an open tag. With a double-quoted style attribute, the new declarations go just
 * before its closing quote, and a ";" is added first when the old value is non-empty and lacks
 * one; for example style="color:red" plus "margin:0;" gives style="color:red;margin:0;".
 */
fun appendTagStyle(openTag: String, style: String): String {
	val styleAttrIndex = openTag.indexOf("style=\"");
	if (styleAttrIndex >= 0) {
		var styleValueStart = styleAttrIndex + ("style=\"").length;
		var styleValueEnd = openTag.indexOf("\"", styleValueStart);
		if (styleValueEnd >= styleValueStart) {
			return openTag.slice(0, styleValueEnd) + (if (styleValueEnd > styleValueStart && openTag.charAt(styleValueEnd - 1) != ";") {
				";"
			} else {
				""
			}) + style + openTag.slice(styleValueEnd);
		}
	};
	// Without a style attribute a new one is inserted before the last ">"; an open tag without ">"
	// is returned unchanged.
	val tagEnd = openTag.lastIndexOf(">");
	if (tagEnd < 0) {
		return openTag
	};
	return openTag.slice(0, tagEnd) + " style=\"" + style + "\"" + openTag.slice(tagEnd);
}

/**
 * Inserts the attribute text as given just before the tag's last ">", so the caller supplies the
 * leading space; a tag without ">" is returned unchanged.
 */
fun appendTagAttributes(openTag: String, attributes: String): String {
	val tagEnd = openTag.lastIndexOf(">");
	if (tagEnd < 0) {
		return openTag
	};
	return openTag.slice(0, tagEnd) + attributes + openTag.slice(tagEnd);
}

/**
 * Rebuilds the source, passing each whole open tag of the given name through appendTagStyle and
 * copying all other text unchanged. An open tag without ">" stops the rewrite, and the rest is
 * copied as is.
 */
fun styleOpenTags(source: String, tag: String, style: String): String {
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val openStart = findOpenTag(source, tag, index);
		if (openStart < 0) {
			return result + source.slice(index)
		};
		val openEnd = source.indexOf(">", openStart);
		if (openEnd < 0) {
			return result + source.slice(index)
		};
		result += source.slice(index, openStart);
		result += appendTagStyle(source.slice(openStart, openEnd + 1), style);
		index = openEnd + 1
	};
	return result;
}

/**
 * Builds a fixed 14 by 14 image for a task checkbox; the data-uni-ai-task attributes let
 * normalizeTaskImages, styleTaskListItems and later passes recognise it and its state.
 */
fun taskImageTag(checked: Boolean): String {
	return "<img data-uni-ai-task=\"1\" data-uni-ai-task-checked=\"" + (
		if (checked) {
			"1"
		} else {
			"0"
		}
	) + "\" src=\"" + (
		if (checked) {
			TASK_CHECKED_IMAGE_SRC
		} else {
			TASK_UNCHECKED_IMAGE_SRC
		}
	) + "\" width=\"14\" height=\"14\" style=\"width:14px;height:14px;\" />";
}

/**
 * The trailing non-breaking space keeps the checkbox image apart from the item text.
 */
fun taskImageHtml(checked: Boolean): String {
	return taskImageTag(checked) + "&nbsp;";
}

/**
 * Walks each whole "<input" tag and treats it as a checkbox when its lowercased text contains
 * "checkbox" anywhere.
 */
fun replaceTaskInputs(source: String): String {
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val inputStart = findOpenTag(source, "input", index);
		if (inputStart < 0) {
			result += source.slice(index);
			break
		};
		val inputEnd = source.indexOf(">", inputStart);
		if (inputEnd < 0) {
			result += source.slice(index);
			break
		};
		val tag = source.slice(inputStart, inputEnd + 1);
		val loweredTag = tag.toLowerCase();
		result += source.slice(index, inputStart);
		// Checkbox inputs become task images; other inputs are kept as they are.
		if (loweredTag.indexOf("checkbox") >= 0) {
			// The checked state needs a standalone "checked" attribute, in any letter case,
			// preceded by whitespace and followed by "=", whitespace, "/" or ">"; so
			// "data-checked" does not count.
			result += taskImageHtml(UTSRegExp("\\schecked(?:\\s*=|\\s|\\/|>)", "i").test(tag))
		} else {
			result += tag
		};
		index = inputEnd + 1
	};
	// Marker spans become images first, then every marked image, old or new, is rebuilt by
	// taskImageTag, so all task images end up with the same src and size.
	return normalizeTaskImages(normalizeTaskMarkers(result));
}

/**
 * Replaces each img that carries data-uni-ai-task="1" with a new tag of the same checked state,
 * dropping its other attributes; all other images are copied unchanged.
 */
fun normalizeTaskImages(source: String): String {
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val imgStart = findOpenTag(source, "img", index);
		if (imgStart < 0) {
			return result + source.slice(index)
		};
		val imgEnd = source.indexOf(">", imgStart);
		if (imgEnd < 0) {
			return result + source.slice(index)
		};
		result += source.slice(index, imgStart);
		var tag = source.slice(imgStart, imgEnd + 1);
		if (tag.indexOf("data-uni-ai-task=\"1\"") >= 0) {
			tag = taskImageTag(tag.indexOf("data-uni-ai-task-checked=\"1\"") >= 0)
		};
		result += tag;
		index = imgEnd + 1
	};
	return result;
}

/**
 * Each span runs to the first "</span>" after its open tag. Spans without the task attribute are
 * copied whole, content included, and the scan resumes after their close tag.
 */
fun normalizeTaskMarkers(source: String): String {
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val spanStart = findOpenTag(source, "span", index);
		if (spanStart < 0) {
			return result + source.slice(index)
		};
		val spanOpenEnd = source.indexOf(">", spanStart);
		var spanCloseStart = if (spanOpenEnd >= 0) {
			source.indexOf("</span>", spanOpenEnd + 1)
		} else {
			-1
		};
		if (spanOpenEnd < 0 || spanCloseStart < 0) {
			return result + source.slice(index)
		};
		result += source.slice(index, spanStart);
		val openTag = source.slice(spanStart, spanOpenEnd + 1);
		if (openTag.indexOf("data-uni-ai-task=\"1\"") < 0) {
			// 7 is the length of "</span>".
			result += source.slice(spanStart, spanCloseStart + 7);
			index = spanCloseStart + 7;
			continue;
		};
		// A task marker span is replaced by a task image; its checked state comes from the attribute or a check glyph.
		val inner = source.slice(spanOpenEnd + 1, spanCloseStart);
		// The glyph checks look for U+25A3, U+2611 or the character reference "&#xe607;" in any
		// letter case.
		val checked = openTag.indexOf("data-uni-ai-task-checked=\"1\"") >= 0 || inner.indexOf("\u25a3") >= 0 || inner.indexOf("\u2611") >= 0 || inner.toLowerCase().indexOf("&#xe607;") >= 0;
		result += taskImageHtml(checked);
		index = spanCloseStart + 7
	};
	return result;
}

// Drops paragraph tags outside nested lists and keeps everything inside them.
fun normalizeTaskItemHtml(source: String): String {
	var result = "";
	var index: Number = 0;
	var listDepth: Number = 0;
	while (index < source.length) {
		val paragraphOpen = findOpenTag(source, "p", index);
		val paragraphClose = source.indexOf("</p>", index);
		val ulOpen = findOpenTag(source, "ul", index);
		val olOpen = findOpenTag(source, "ol", index);
		val ulClose = source.indexOf("</ul>", index);
		val olClose = source.indexOf("</ol>", index);
		// nextIndex holds the earliest of the six candidate positions, and -1 means none was
		// found.
		var nextIndex: Any? = -1;
		val candidates: UTSArray<Number> = _uA(paragraphOpen, paragraphClose, ulOpen, olOpen, ulClose, olClose);
		var candidateIndex: Number = 0;
		while (candidateIndex < candidates.length) {
			if (candidates.get(candidateIndex) >= 0 && ((nextIndex as Number) < 0 || candidates.get(candidateIndex) < nextIndex as Number)) {
				nextIndex = candidates.get(candidateIndex)
			};
			candidateIndex += 1
		};
		if ((nextIndex as Number) < 0) {
			return result + source.slice(index)
		};
		val kind = if (numberEquals(nextIndex, paragraphOpen)) {
			"p-open"
		} else {
			if (numberEquals(nextIndex, paragraphClose)) {
				"p-close"
			} else {
				if (numberEquals(nextIndex, ulOpen)) {
					"ul-open"
				} else {
					if (numberEquals(nextIndex, olOpen)) {
						"ol-open"
					} else {
						if (numberEquals(nextIndex, ulClose)) {
							"ul-close"
						} else {
							"ol-close"
						}
					}
				}
			}
		};
		result += source.slice(index, nextIndex as Number);
		when (kind) {
			"p-open", "ul-open", "ol-open" -> {
				val tagEnd = source.indexOf(">", nextIndex as Number);
				if (tagEnd < 0) {
					return result + source.slice(nextIndex as Number)
				};
				// Paragraph open tags are copied only inside a nested list; list open tags are
				// always copied and raise the depth.
				if (kind != "p-open" || listDepth > 0) {
					result += source.slice(nextIndex as Number, tagEnd + 1)
				};
				index = tagEnd + 1;
				if (kind != "p-open") {
					listDepth += 1
				}
			}
			"p-close" -> {
				// A "</p>" outside lists is dropped along with its open tag, so the item's own
				// text is no longer wrapped in a paragraph.
				if (listDepth > 0) {
					result += "</p>"
				};
				index = paragraphClose + 4
			}
			else -> {
				// 5 is the length of both "</ul>" and "</ol>"; the depth never goes below 0, even
				// for a close tag without an opener.
				result += source.slice(nextIndex as Number, (nextIndex as Number) + 5);
				index = (nextIndex as Number) + 5;
				listDepth = Math.max(0, listDepth - 1)
			}
		}
	};
	return result;
}

fun styleTaskListItems(source: String): String {
	// Each li is taken whole with findClosedBlock, which follows nesting, so an item's nested
	// lists stay inside its block.
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val itemStart = findOpenTag(source, "li", index);
		if (itemStart < 0) {
			return result + source.slice(index)
		};
		val block = findClosedBlock(source, "li", "list-item", itemStart);
		if (block == null) {
			return result + source.slice(index)
		};
		val itemOpenEnd = block.openEnd;
		val itemCloseStart = block.closeStart;
		result += source.slice(index, itemStart);
		var openTag = source.slice(itemStart, itemOpenEnd + 1);
		val inner = source.slice(itemOpenEnd + 1, itemCloseStart);
		// Only the item's own content before any nested list decides whether it is a task item.
		val nestedUlIndex = findOpenTag(inner, "ul", 0);
		val nestedOlIndex = findOpenTag(inner, "ol", 0);
		var innerHead: Number = UTSNumber.from(inner.length);
		if (nestedUlIndex >= 0) {
			innerHead = Math.min(innerHead, nestedUlIndex)
		};
		if (nestedOlIndex >= 0) {
			innerHead = Math.min(innerHead, nestedOlIndex)
		};
		val hasTaskImage = inner.slice(0, innerHead).indexOf("data-uni-ai-task=\"1\"") >= 0;
		if (hasTaskImage) {
			// Task items lose their bullet and get the line height of the task row.
			openTag = appendTagStyle(openTag, "margin:2px 0;line-height:26px;list-style-type:none;")
		};
		result += openTag;
		// Nested items are styled by recursion before this item's paragraphs are dropped, and the
		// rebuilt item always ends with a plain "</li>".
		var innerHtml = styleTaskListItems(inner);
		if (hasTaskImage) {
			innerHtml = normalizeTaskItemHtml(innerHtml)
		};
		result += innerHtml;
		result += "</li>";
		// 5 is the length of "</li>".
		index = itemCloseStart + 5
	};
	return result;
}

/**
 * Gives each pre open tag a key "code-0", "code-1" and so on in document order, plus
 * data-uni-ai-complete set to "1" or "0" from isDone; buildCodeBlock reads both back. Keys depend
 * only on order, so a block keeps its key while more text streams in after it.
 */
fun markCodeBlocks(source: String, isDone: Boolean): String {
	var result = "";
	var index: Number = 0;
	var codeIndex: Number = 0;
	while (index < source.length) {
		val preStart = findOpenTag(source, "pre", index);
		if (preStart < 0) {
			return result + source.slice(index)
		};
		val preOpenEnd = source.indexOf(">", preStart);
		if (preOpenEnd < 0) {
			return result + source.slice(index)
		};
		val openTag = source.slice(preStart, preOpenEnd + 1);
		result += source.slice(index, preStart);
		result += appendTagAttributes(openTag, " data-uni-ai-code-key=\"code-" + codeIndex.toString(10) + "\" data-uni-ai-complete=\"" + (
			if (isDone) {
				"1"
			} else {
				"0"
			}
		) + "\"");
		index = preOpenEnd + 1;
		codeIndex += 1
	};
	return result;
}

fun prepareRichMarkdownHtml(html: String, isDone: Boolean): String {
	// Order matters: task inputs become images before list items are checked for them, and code
	// blocks are marked last.
	var result = replaceTaskInputs(html);
	result = styleTaskListItems(result);
	result = styleOpenTags(result, "h1", "font-size:30px;line-height:36px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "h2", "font-size:26px;line-height:34px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "h3", "font-size:22px;line-height:32px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "h4", "font-size:20px;line-height:30px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "h5", "font-size:18px;line-height:28px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "h6", "font-size:16px;line-height:24px;font-weight:700;margin:8px 0 6px;");
	result = styleOpenTags(result, "ul", "margin:4px 0;padding-left:24px;");
	result = styleOpenTags(result, "ol", "margin:4px 0;padding-left:24px;");
	result = styleOpenTags(result, "li", "margin:2px 0;line-height:26px;");
	// Every code tag gets this background, including one inside a pre block.
	result = styleOpenTags(result, "code", "background-color:rgba(127,127,127,0.18);");
	result = markCodeBlocks(result, isDone);
	return result;
}

// Helpers that turn rich markdown HTML into table, code and quote blocks.

fun styleTableRow(row: HtmlTableRow, rowIndex: Number): String {
        // Restyles each cell of one row: outer borders are removed on the first row's top and on
        // the first and last column's sides, header cells get bold text and a placeholder
        // background, and each cell is tagged with its column index.
        var result = ""
        var index: Number = 0
        var column: Number = 0
        // lastColumn is the measured cell count minus one; in a row with no measured cells it is
        // -1 and no cell counts as last.
        val lastColumn: Number = row.cellTextWidths.length - 1
        while(index < row.html.length){
                val tag: HtmlTagPosition? = findNextCellTag(row.html, index)
                if (tag == null) {
                        result = result + row.html.slice(index)
                        ;break;
                }
                
                val openEnd: Number = row.html.indexOf(">", tag.start)
                if (openEnd < 0) {
                        result = result + row.html.slice(index)
                        ;break;
                }
                
                result = result + row.html.slice(index, tag.start)
                // The colours are placeholders that applyMarkdownTableTheme replaces.
                var cellStyle: String = "border:1px solid " + TABLE_BORDER_COLOR + ";padding:6px 8px;font-size:14px;line-height:22px;"
                val openTag: String = row.html.slice(tag.start, openEnd + 1)
                // An align attribute becomes a text-align declaration in the cell style.
                val align: String = tagAttribute(openTag, "align")
                if (align.length > 0) {
                        cellStyle += "text-align:" + align + ";"
                }
                
                if (numberEquals(rowIndex, 0)) {
                        cellStyle += "border-top-width:0;"
                }
                
                if (numberEquals(column, 0)) {
                        cellStyle += "border-left-width:0;"
                }
                
                if (numberEquals(column, lastColumn)) {
                        cellStyle += "border-right-width:0;"
                }
                
                if (tag.tag == "th") {
                        cellStyle += "font-weight:700;background-color:" + TABLE_HEADER_BACKGROUND + ";"
                }
                
                result = result + appendTagAttributes(appendTagStyle(openTag, cellStyle), " data-uni-ai-column=\"" + column.toString(10) + "\"")
                // Only the open tag is rewritten; the cell's content and close tag are copied by
                // the next slice.
                index = openEnd + 1
                column = column + 1
        }
        return result
}

/**
 * Rounds each value up and joins with commas, so [80, 116.2] gives "80,117"; parseNumberList reads
 * it back.
 */
fun encodeNumberList(values: UTSArray<Number>): String {
        val parts: UTSArray<String> = utsArrayOf()
        for(index in 0 until values.length.toInt()){
                parts.push(Math.ceil(values[index]).toString(10))
        }
        return parts.join(",")
}

/**
 * Rows are separated by ";" and cells by ",", for example "60,90;40,120"; a row with no cells
 * becomes an empty part between semicolons.
 */
fun encodeRowWidths(rows: UTSArray<HtmlTableRow>): String {
        val parts: UTSArray<String> = utsArrayOf()
        for(rowIndex in 0 until rows.length.toInt()){
                parts.push(encodeNumberList(rows[rowIndex].cellTextWidths))
        }
        return parts.join(";")
}

fun prepareTableHtml(tableHtml: String, tableIndex: Number): String {
        // A table with no complete row is returned unchanged and so carries no width attributes;
        // callers then measure it themselves.
        val rows: UTSArray<HtmlTableRow> = collectRows(tableHtml)
        if (numberEquals(rows.length, 0)) {
                return tableHtml
        }
        
        val columnWidths: UTSArray<Number> = naturalColumnWidths(rows)
        var preparedTable: String = ""
        var preparedIndex: Number = 0
        for(index in 0 until rows.length.toInt()){
                val row: HtmlTableRow = rows[index]
                // Styled rows replace the original row ranges, and the text between rows, such as
                // thead and tbody tags, is copied from the source.
                preparedTable = preparedTable + tableHtml.slice(preparedIndex, row.start) + styleTableRow(row, index)
                preparedIndex = row.end
        }
        preparedTable = preparedTable + tableHtml.slice(preparedIndex)
        val openTagStart: Number = findOpenTag(preparedTable, "table", 0)
        val openTagEnd: Number = if (openTagStart >= 0) preparedTable.indexOf(">", openTagStart) else -1
        if (openTagStart >= 0 && openTagEnd >= 0) {
                val openTag: String = preparedTable.slice(openTagStart, openTagEnd + 1)
                // The table's open tag gets layout style plus a key "table-N" from tableIndex and
                // the encoded column and row widths.
                val newTag: String = appendTagAttributes(appendTagStyle(openTag, "display:table;width:100%;min-width:max-content;border-collapse:collapse;white-space:nowrap;margin:0;"), " data-uni-ai-table-key=\"table-" + tableIndex.toString(10) + "\" data-uni-ai-column-widths=\"" + encodeNumberList(columnWidths) + "\" data-uni-ai-row-widths=\"" + encodeRowWidths(rows) + "\"")
                preparedTable = preparedTable.slice(0, openTagStart) + newTag + preparedTable.slice(openTagEnd + 1)
        }
        
        return preparedTable
}

/**
 * Runs the rich rewrite, then prepares every table in order, numbering them from 0. A table runs
 * from its open tag to the first "</table>" after it, and an unclosed table stops the work with
 * the rest copied unchanged.
 */
fun prepareMarkdownHtml(reassignedHtml: String, isDone: Boolean = false): String {
        var prepared: String = prepareRichMarkdownHtml(reassignedHtml, isDone)
        var result: String = ""
        var cursor: Number = 0
        var tableIndex: Number = 0
        while(cursor < prepared.length){
                val tableStart: Number = findOpenTag(prepared, "table", cursor)
                if (tableStart < 0) {
                        return result + prepared.slice(cursor)
                }
                
                val closeTagStart: Number = prepared.indexOf("</table>", tableStart)
                if (closeTagStart < 0) {
                        return result + prepared.slice(cursor)
                }
                
                val closeTagEnd: Number = closeTagStart + "</table>".length
                val tableHtml: String = prepared.slice(tableStart, closeTagEnd)
                result = result + prepared.slice(cursor, tableStart) + prepareTableHtml(tableHtml, tableIndex)
                cursor = closeTagEnd
                tableIndex = tableIndex + 1
        }
        
        return result
}

fun prepareUniAiMdHtml(html: String, isDone: Boolean = false): String {
        // Styles tables with a fixed rgba border and no width data, unlike prepareMarkdownHtml;
        // applyMarkdownTableTheme can still replace that rgba value with a theme colour.
        var prepared: String = prepareRichMarkdownHtml(html, isDone)
        prepared = styleOpenTags(prepared, "p", "margin:4px 0;")
        prepared = styleOpenTags(prepared, "blockquote", "margin:6px 0;padding-left:10px;border-left:3px solid rgba(127,127,127,0.38);")
        prepared = styleOpenTags(prepared, "a", "color:#2979ff;")
        prepared = styleOpenTags(prepared, "table", "border-collapse:collapse;margin:4px 0;")
        prepared = styleOpenTags(prepared, "th", "border:1px solid rgba(127,127,127,0.38);padding:6px 8px;")
        prepared = styleOpenTags(prepared, "td", "border:1px solid rgba(127,127,127,0.38);padding:6px 8px;")
        prepared = styleOpenTags(prepared, "img", "max-width:100%;")
        return prepared
}

/**
 * Reads a double-quoted attribute by substring search and returns an empty string when it is
 * absent, unquoted or single-quoted.
 */
fun tagAttribute(openTag: String, name: String): String {
        val marker: String = "" + name + "=\""
        val markerStart: Number = openTag.indexOf(marker)
        if (markerStart < 0) {
                return ""
        }
        
        val valueStartIndex: Number = markerStart + marker.length
        val valueEnd: Number = openTag.indexOf("\"", valueStartIndex)
        if (valueEnd < valueStartIndex) {
                return ""
        }
        
        return openTag.slice(valueStartIndex, valueEnd)
}

/**
 * Splits on commas and drops parts that parse as NaN, so "80,,x,120" gives [80, 120]; an empty
 * string gives an empty list.
 */
fun parseNumberList(value: String): UTSArray<Number> {
        val values: UTSArray<Number> = utsArrayOf()
        if (value.length == 0) {
                return values
        }
        
        val parts: UTSArray<String> = value.split(",")
        for(index in 0 until parts.length.toInt()){
                val number: Number = parseFloat(parts[index])
                if (!isNaN(number)) {
                        values.push(number)
                }
        }
        return values
}

/**
 * Reverses encodeRowWidths; an empty part gives an empty row, so row positions stay in line with
 * the table's rows.
 */
fun parseRowWidths(value: String): UTSArray<UTSArray<Number>> {
        val rows: UTSArray<UTSArray<Number>> = utsArrayOf()
        if (value.length == 0) {
                return rows
        }
        
        val parts: UTSArray<String> = value.split(";")
        for(index in 0 until parts.length.toInt()){
                rows.push(parseNumberList(parts[index]))
        }
        return rows
}

/**
 * A rich block carries HTML to render as it is and is built complete, with empty width lists.
 */
fun richBlock(key: String, html: String): MarkdownHtmlBlock {
        return MarkdownHtmlBlock("rich", key, html, "", "", true, utsArrayOf(), utsArrayOf())
}

fun textBlock(key: String, text: String): MarkdownHtmlBlock {
        val block: MarkdownHtmlBlock = emptyHtmlBlock("text", key)
        block.text = text
        return block
}

/**
 * Whitespace-only HTML becomes a text block that keeps the whitespace as its text; anything else
 * becomes rich HTML. Both kinds use the same counter, so "text-2" and "rich-2" never both appear.
 */
fun contentBlock(index: Number, html: String): MarkdownHtmlBlock {
        if (html.trim().length == 0) {
                return textBlock("text-" + index.toString(10), html)
        }
        
        return richBlock("rich-" + index.toString(10), html)
}

/**
 * Returns the start, open-tag end, close-tag start and end offsets of the next block with this
 * tag. For tags other than blockquote and li, the first close tag after the open tag ends the
 * block.
 */
fun findClosedBlock(source: String, tag: String, kind: String, fromIndex: Number): HtmlSpecialBlock? {
        val start: Number = findOpenTag(source, tag, fromIndex)
        if (start < 0) {
                return null
        }
        
        val openEnd: Number = source.indexOf(">", start)
        if (openEnd < 0) {
                return null
        }
        
        val closeTag: String = "</" + tag + ">"
        var contentEnd: Number = source.indexOf(closeTag, openEnd + 1)
        if (contentEnd < 0) {
                return null
        }
        
        // Quotes and list items may nest, so find the close tag that matches the outer open tag.
        if (tag == "blockquote" || tag == "li") {
                // Depth counting: an open tag before the next close tag raises the depth and jumps
                // past its ">", and a close tag lowers it. Example: "<li>a<li>b</li></li>" ends at
                // the second "</li>". A block whose nesting never closes gives null.
                var depth: Number = 1
                var cursor: Number = openEnd + 1
                while(depth > 0){
                        val nestedStart: Number = findOpenTag(source, tag, cursor)
                        contentEnd = source.indexOf(closeTag, cursor)
                        if (contentEnd < 0) {
                                return null
                        }
                        
                        if (nestedStart >= 0 && nestedStart < contentEnd) {
                                depth = depth + 1
                                val nestedOpenEnd: Number = source.indexOf(">", nestedStart)
                                cursor = nestedOpenEnd + 1
                        } else {
                                depth = depth - 1
                                cursor = contentEnd + closeTag.length
                        }
                }
        }
        
        return HtmlSpecialBlock(kind, start, openEnd, contentEnd, contentEnd + closeTag.length)
}

/**
 * Keeps whichever block starts first; on equal starts the current one stays.
 */
fun earlierBlock(current: HtmlSpecialBlock?, candidate: HtmlSpecialBlock?): HtmlSpecialBlock? {
        if (candidate == null) {
                return current
        }
        
        if (current == null || candidate.start < current.start) {
                return candidate
        }
        
        return current
}

/**
 * Each search starts at fromIndex on its own, and the earliest of table, quote and pre wins.
 */
fun findNextSpecialBlock(source: String, fromIndex: Number): HtmlSpecialBlock? {
        var next: HtmlSpecialBlock? = null
        next = earlierBlock(next, findClosedBlock(source, "table", "table", fromIndex))
        next = earlierBlock(next, findClosedBlock(source, "blockquote", "quote", fromIndex))
        next = earlierBlock(next, findClosedBlock(source, "pre", "code", fromIndex))
        return next
}

/**
 * Callers fill in text, html, language or widths after creating the block.
 */
fun emptyHtmlBlock(kind: String, key: String): MarkdownHtmlBlock {
        return MarkdownHtmlBlock(kind, key, "", "", "", true, utsArrayOf(), utsArrayOf())
}

/**
 * Same decoding as decodeCellText, used for code and quote text; other entities are left as
 * written.
 */
fun decodeHtmlText(html: String): String {
        var decoded: String = html
        decoded = decoded.replace(UTSRegExp("<br\\s*\\/?\\s*>", "gi"), "\n")
        decoded = decoded.replace(UTSRegExp("<[^>]+>", "g"), "")
        decoded = decoded.replace(UTSRegExp("&nbsp;", "g"), "\u00a0")
        decoded = decoded.replace(UTSRegExp("&lt;", "g"), "<")
        decoded = decoded.replace(UTSRegExp("&gt;", "g"), ">")
        decoded = decoded.replace(UTSRegExp("&quot;", "g"), "\"")
        decoded = decoded.replace(UTSRegExp("&#39;", "g"), "'")
        // "&amp;" goes last, so an escaped entity such as "&amp;lt;" is decoded only once.
        decoded = decoded.replace(UTSRegExp("&amp;", "g"), "&")
        return decoded
}

/**
 * Takes the first class word after "language-", so class="hljs language-python x" gives "python";
 * no marker or an empty name gives "text".
 */
fun codeLanguage(codeOpenTag: String): String {
        val classValue: String = tagAttribute(codeOpenTag, "class")
        val markerStart: Number = classValue.indexOf("language-")
        if (markerStart < 0) {
                return "text"
        }
        
        val languageStart: Number = markerStart + "language-".length
        val rest: UTSArray<String> = classValue.slice(languageStart).split(" ")
        return if (rest[0].length > 0) rest[0] else "text"
}

/**
 * Reads the first code tag after the pre's open tag and its content up to "</code>"; when either
 * is missing the text is empty.
 */
fun buildCodeBlock(source: String, range: HtmlSpecialBlock, codeIndex: Number, messageComplete: Boolean): MarkdownHtmlBlock {
        val preOpenTag: String = source.slice(range.start, range.openEnd + 1)
        val codeStart: Number = findOpenTag(source, "code", range.openEnd + 1)
        val codeOpenEnd: Number = if (codeStart >= 0) source.indexOf(">", codeStart) else -1
        val codeCloseStart: Number = if (codeOpenEnd >= 0) source.indexOf("</code>", codeOpenEnd + 1) else -1
        val codeOpenTag: String = if (codeStart >= 0 && codeOpenEnd >= 0) source.slice(codeStart, codeOpenEnd + 1) else ""
        val encodedInner: String = if (codeOpenEnd >= 0 && codeCloseStart >= codeOpenEnd) source.slice(codeOpenEnd + 1, codeCloseStart) else ""
        val rawLanguage: String = codeLanguage(codeOpenTag)
        // The "-pending" forms mark blocks still being written: mermaid-pending is shown as
        // mermaid, and math and math-pending both become math blocks.
        var language: String = if (rawLanguage == "mermaid-pending") "mermaid" else rawLanguage
        val blockKind: String = if (language == "math" || language == "math-pending") "math" else if (language == "mermaid") "mermaid" else "code"
        val key: String = tagAttribute(preOpenTag, "data-uni-ai-code-key")
        val block: MarkdownHtmlBlock = emptyHtmlBlock(blockKind, if (key.length > 0) key else "code-" + codeIndex.toString(10))
        // Only one trailing newline is removed from the decoded text.
        block.text = decodeHtmlText(encodedInner).replace(UTSRegExp("\\n$", ""), "")
        block.language = language
        val completeValue: String = tagAttribute(preOpenTag, "data-uni-ai-complete")
        // Pending forms are never complete and finished math or mermaid always is; plain code uses
        // data-uni-ai-complete and falls back to messageComplete only when that attribute is
        // absent.
        block.isComplete = when(rawLanguage) {
                "mermaid-pending" -> false
                "math-pending" -> false
                "math", "mermaid" -> true
                else -> completeValue == "1" || (completeValue.length == 0 && messageComplete)
        }
        return block
}

/**
 * Uses the width data already on the open tag when both lists are present; otherwise it prepares
 * the table now and reads the widths from that result, so a table with rows always gets widths.
 */
fun buildTableBlock(source: String, range: HtmlSpecialBlock, tableIndex: Number): MarkdownHtmlBlock {
        var tableHtml: String = source.slice(range.start, range.end)
        val openTagEnd: Number = tableHtml.indexOf(">")
        var openTag: String = if (openTagEnd >= 0) tableHtml.slice(0, openTagEnd + 1) else ""
        var columnWidths: UTSArray<Number> = parseNumberList(tagAttribute(openTag, "data-uni-ai-column-widths"))
        var rowTextWidths: UTSArray<UTSArray<Number>> = parseRowWidths(tagAttribute(openTag, "data-uni-ai-row-widths"))
        if (numberEquals(columnWidths.length, 0) || numberEquals(rowTextWidths.length, 0)) {
                tableHtml = prepareTableHtml(tableHtml, tableIndex)
                val preparedOpenTagEnd: Number = tableHtml.indexOf(">")
                val preparedOpenTag: String = if (preparedOpenTagEnd >= 0) tableHtml.slice(0, preparedOpenTagEnd + 1) else ""
                columnWidths = parseNumberList(tagAttribute(preparedOpenTag, "data-uni-ai-column-widths"))
                rowTextWidths = parseRowWidths(tagAttribute(preparedOpenTag, "data-uni-ai-row-widths"))
                openTag = preparedOpenTag
        }
        
        val tableKey: String = tagAttribute(openTag, "data-uni-ai-table-key")
        val block: MarkdownHtmlBlock = emptyHtmlBlock("table", if (tableKey.length > 0) tableKey else "table-" + tableIndex.toString(10))
        block.html = tableHtml
        block.columnWidths = columnWidths
        block.rowTextWidths = rowTextWidths
        return block
}

/**
 * Splits prepared HTML into an ordered list of blocks: HTML between special blocks becomes text or
 * rich blocks, and each table, blockquote or pre becomes a table, quote or code-like block. Each
 * kind has its own counter for keys, though a pre's data-uni-ai-code-key from markCodeBlocks comes
 * first.
 */
fun buildMarkdownHtmlBlocks(
  reassignedHtml: String,
  messageComplete: Boolean = false
): UTSArray<MarkdownHtmlBlock> {
  val source = prepareRichMarkdownHtml(reassignedHtml, messageComplete)
  val blocks = UTSArray<MarkdownHtmlBlock>()
  var position: Number = 0
  var contentIndex: Number = 0
  var tableIndex: Number = 0
  var quoteIndex: Number = 0
  var codeIndex: Number = 0

  while (position < source.length) {
    // An unclosed special block ends the loop, and the rest is added as content below.
    val next = findNextSpecialBlock(source, position) ?: break
    if (next.start > position) {
      blocks.push(contentBlock(contentIndex, source.slice(position, next.start)))
      contentIndex += 1
    }

    if (next.kind == "table") {
      blocks.push(buildTableBlock(source, next, tableIndex))
      tableIndex += 1
    } else if (next.kind == "quote") {
      val block = emptyHtmlBlock("quote", "quote-" + quoteIndex.toString(10))
      // A quote block stores only the inner HTML, without the blockquote tags.
      block.html = source.slice(next.openEnd + 1, next.closeStart)
      blocks.push(block)
      quoteIndex += 1
    } else {
      blocks.push(buildCodeBlock(source, next, codeIndex, messageComplete))
      codeIndex += 1
    }

    position = next.end
  }

  if (position < source.length) {
    val content = source.slice(position)
    if (content.length > 0) {
      blocks.push(contentBlock(contentIndex, content))
    }
  }

  if (numberEquals(blocks.length, 0) && source.length > 0) {
    blocks.push(contentBlock(0, source))
  }

  return blocks
}

fun resolveMarkdownTableColumnWidths(
  naturalWidths: UTSArray<Number>,
  minimumTableWidth: Number
): UTSArray<Number> {
  // Works on a copy and returns it unchanged when empty, when the minimum is 0 or less, or when
  // the widths already add up to the minimum.
  val resolved = naturalWidths.slice()
  if (numberEquals(resolved.length, 0) || minimumTableWidth <= 0) {
    return resolved
  }

  var total: Number = 0
  for (index in 0 until resolved.length.toInt()) {
    total += resolved[index]
  }
  if (total >= minimumTableWidth) {
    return resolved
  }

  // Spread the minimum width evenly, giving the leftover pixels to the first columns.
  val target = Math.ceil(minimumTableWidth)
  // Every column is replaced, not padded. Example: minimum 250.4 over 3 columns gives target 251,
  // base 83 and remainder 2, so the widths become 84, 84 and 83.
  val base = Math.floor(target / resolved.length)
  var remainder = target - (base * resolved.length)
  for (index in 0 until resolved.length.toInt()) {
    resolved[index] = base
    if (remainder > 0) {
      resolved[index] = resolved[index] + 1
      remainder -= 1
    }
  }
  return resolved
}

/**
 * The sum of the column widths, rounded up and never below 1.
 */
fun markdownTableContentWidth(columnWidths: UTSArray<Number>): Number {
  var total: Number = 0
  for (index in 0 until columnWidths.length.toInt()) {
    total += columnWidths[index]
  }
  return Math.max(1, Math.ceil(total))
}

fun markdownTableContentHeight(
  rowTextWidths: UTSArray<UTSArray<Number>>,
  columnWidths: UTSArray<Number>
): Number {
  if (numberEquals(rowTextWidths.length, 0)) {
    // With no rows the height is one line plus vertical padding, 34.
    return TABLE_LINE_HEIGHT + TABLE_CELL_VERTICAL_PADDING
  }

  var total: Number = 0
  // Each row takes as many lines as its most wrapped cell, then adds the vertical padding and 1
  // for the border.
  for (rowIndex in 0 until rowTextWidths.length.toInt()) {
    var rowHeight: Number = 1
    // The header row is measured at table font size, body rows at the measuring font size.
    val fontScale = if (rowIndex == 0) 1 else TABLE_FONT_SIZE / TABLE_BODY_MEASURE_FONT_SIZE
    val widths = rowTextWidths[rowIndex]
    for (columnIndex in 0 until widths.length.toInt()) {
      // Cells beyond the known columns are taken to have the minimum width.
      val columnWidth = if (columnIndex < columnWidths.length) {
        columnWidths[columnIndex]
      } else {
        TABLE_MIN_COLUMN_WIDTH
      }
      // The text area is at least 1, so the division never uses zero or a negative width.
      val textWidth = Math.max(1, columnWidth - TABLE_CELL_HORIZONTAL_PADDING)
      // Example: a body cell measured at 130 renders at 140; in a 100 wide column the text gets
      // 84, so it takes 2 lines and the row is 2 * 22 + 12 + 1 = 57.
      val renderedWidth = widths[columnIndex] * fontScale
      val lines = Math.max(1, Math.ceil(renderedWidth / textWidth))
      rowHeight = Math.max(rowHeight, lines)
    }

    total += (rowHeight * TABLE_LINE_HEIGHT) + TABLE_CELL_VERTICAL_PADDING + 1
  }

  return Math.max(1, Math.ceil(total))
}

fun markdownTableNaturalHeight(html: String): Number {
  // Unlike markdownTableContentHeight this ignores wrapping: a row's line count is the largest
  // number of newline-separated lines among its cells, so "a<br>b" counts as 2.
  val rows = collectRows(html)
  var total: Number = 0
  for (rowIndex in 0 until rows.length.toInt()) {
    val rowHtml = rows[rowIndex].html
    var position: Number = 0
    var rowHeight: Number = 1
    while (position < rowHtml.length) {
      val cellTag = findNextCellTag(rowHtml, position) ?: break
      val openTagEnd = rowHtml.indexOf(">", cellTag.start)
      val closeStart = rowHtml.indexOf("</" + cellTag.tag + ">", openTagEnd + 1)
      if (openTagEnd < 0 || closeStart < 0) {
        break
      }

      val text = decodeCellText(rowHtml.slice(openTagEnd + 1, closeStart))
      rowHeight = Math.max(rowHeight, UTSNumber.from(text.split("\n").length))
      // The tag length plus 3 skips "</", the tag name and ">".
      position = closeStart + cellTag.tag.length + 3
    }
    total += (rowHeight * TABLE_LINE_HEIGHT) + TABLE_CELL_VERTICAL_PADDING + 1
  }
  // Never less than one single-line row, 1 + 22 + 12 = 35.

  return Math.max(1 + TABLE_LINE_HEIGHT + TABLE_CELL_VERTICAL_PADDING, total)
}

fun applyMarkdownTableColumnWidths(
  html: String,
  columnWidths: UTSArray<Number>
): String {
  // Strips the table and column width placeholders from the inline styles.
  var next = replaceAllText(
    html,
    "width:" + TABLE_WIDTH_PLACEHOLDER + "px;",
    ""
  )
  // One placeholder per column index is removed; the width values are not written, so only the
  // number of columns matters here.
  for (index in 0 until columnWidths.length.toInt()) {
    val placeholder = "width:" + TABLE_COLUMN_PLACEHOLDER_PREFIX + index.toString() +
      TABLE_COLUMN_PLACEHOLDER_SUFFIX + "px;"
    next = replaceAllText(next, placeholder, "")
  }
  return next
}

/**
 * Swaps the placeholder and legacy rgba colours for the theme's border and header colours; legacy
 * values match only as exact strings.
 */
fun applyMarkdownTableTheme(html: String, theme: String): String {
  val colors = markdownTableThemeColors(theme)
  var next = replaceAllText(html, TABLE_BORDER_COLOR, colors.border)
  next = replaceAllText(next, TABLE_HEADER_BACKGROUND, colors.headerBackground)
  next = replaceAllText(next, LEGACY_TABLE_BORDER_COLOR, colors.border)
  next = replaceAllText(next, LEGACY_TABLE_HEADER_BACKGROUND, colors.headerBackground)
  return next
}

fun prepareMarkdownTable(
  tableHtml: String,
  tableIndex: Number = 0
): PreparedMarkdownTable {
  val preparedHtml = prepareTableHtml(tableHtml, tableIndex)
  val tagEnd = preparedHtml.indexOf(">")
  val openTag = if (tagEnd >= 0) preparedHtml.slice(0, tagEnd + 1) else ""
  var columnWidths = parseNumberList(tagAttribute(openTag, "data-uni-ai-column-widths"))
  var rowTextWidths = parseRowWidths(tagAttribute(openTag, "data-uni-ai-row-widths"))
  // Fall back to measuring the rows when the prepared table carries no width data.
  if (numberEquals(columnWidths.length, 0) || numberEquals(rowTextWidths.length, 0)) {
    // The measurement uses the unprepared HTML, which has the same rows prepareTableHtml saw.
    val rows = collectRows(tableHtml)
    columnWidths = naturalColumnWidths(rows)
    rowTextWidths = UTSArray()
    for (index in 0 until rows.length.toInt()) {
      rowTextWidths.push(rows[index].cellTextWidths)
    }
  }
  return PreparedMarkdownTable(preparedHtml, columnWidths, rowTextWidths)
}

/**
 * Like findOpenTag but only at position 0: true when the string starts with "<tag" followed by the
 * end, ">", "/" or whitespace.
 */
fun isOpenTagPrefix(source: String, tag: String): Boolean {
  if (!source.startsWith("<" + tag)) {
    return false
  }
  val next = if (source.length > tag.length + 1) {
    source.charAt(tag.length + 1)
  } else {
    ""
  }
  return next.length == 0 || next == ">" || next == " " || next == "/" || next == "\t" || next == "\n" || next == "\r"
}

/**
 * Classifies HTML by the tag it starts with after trimming: pre, table or svg, checked in that
 * order, else an empty string.
 */
fun topLevelTag(html: String): String {
  val trimmed = html.trim()
  if (isOpenTagPrefix(trimmed, "pre")) {
    return "pre"
  }
  if (isOpenTagPrefix(trimmed, "table")) {
    return "table"
  }
  if (isOpenTagPrefix(trimmed, "svg")) {
    return "svg"
  }
  return ""
}

fun isCodeTail(html: String): Boolean {
  return isOpenTagPrefix(html.trim(), "pre")
}

/**
 * A simpler findClosedBlock with no nesting; the range keeps only the kind, start and end.
 */
fun findClosedSpecial(
  source: String,
  tag: String,
  kind: String,
  fromIndex: Number
): HtmlSpecialRange? {
  val start = findOpenTag(source, tag, fromIndex)
  if (start < 0) {
    return null
  }
  val openEnd = source.indexOf(">", start)
  if (openEnd < 0) {
    return null
  }
  val closeTag = "</" + tag + ">"
  val closeStart = source.indexOf(closeTag, openEnd + 1)
  if (closeStart < 0) {
    return null
  }
  return HtmlSpecialRange(
    kind = kind,
    start = start,
    end = closeStart + closeTag.length
  )
}

/**
 * On equal starts the current range stays.
 */
fun earlierSpecial(
  current: HtmlSpecialRange?,
  candidate: HtmlSpecialRange?
): HtmlSpecialRange? {
  if (candidate == null) {
    return current
  }
  if (current == null || candidate.start < current.start) {
    return candidate
  }
  return current
}


fun isTextContainerTag(name: String): Boolean {
  for (index in 0 until TEXT_CONTAINER_TAGS.length.toInt()) {
    if (TEXT_CONTAINER_TAGS[index] == name) {
      return true
    }
  }
  return false
}

// An svg counts as top level when no text container tag is still open before it.
fun isTopLevelSvgStart(source: String, svgStart: Number): Boolean {
  var depth: Number = 0
  var cursor: Number = 0

  // Scans each tag before the svg, counting text containers opened and closing them again;
  // comments are skipped whole, and an unterminated comment hides everything up to the svg.
  while (cursor < svgStart) {
    val lt = source.indexOf("<", cursor)
    if (lt < 0 || lt >= svgStart) {
      break
    }

    if (numberEquals(source.indexOf("<!--", lt), lt)) {
      val commentEnd = source.indexOf("-->", lt + 4)
      if (commentEnd < 0) {
        cursor = svgStart
        continue
      }
      cursor = commentEnd + 3
      continue
    }

    var nameStart = lt + 1
    val isClosing = source.charAt(nameStart) == "/"
    if (isClosing) {
      nameStart += 1
    }

    var nameEnd = nameStart
    while (nameEnd < svgStart && TAG_NAME_CHARS.indexOf(source.charAt(nameEnd)) >= 0) {
      nameEnd += 1
    }

    val tagEnd = source.indexOf(">", lt)
    // A tag whose ">" lies at or after the svg start ends the scan with the depth counted so far.
    if (tagEnd < 0 || tagEnd >= svgStart) {
      break
    }
    cursor = tagEnd + 1

    val name = source.substring(nameStart, nameEnd).toLowerCase()
    // Declarations and other tags that start without a name character give an empty name and are
    // ignored.
    if (name.length == 0) {
      continue
    }

    if (isClosing) {
      if (isTextContainerTag(name) && depth > 0) {
        depth -= 1
      }
    } else if (source.charAt(tagEnd - 1) != "/" && isTextContainerTag(name)) {
      depth += 1
    }
  }

  return numberEquals(depth, 0)
}

/**
 * Tries each closed svg in turn, jumping past nested ones by their end, and returns the first
 * top-level one.
 */
fun findTopLevelSvg(source: String, fromIndex: Number): HtmlSpecialRange? {
  var from = fromIndex
  while (from < source.length) {
    val block = findClosedSpecial(source, "svg", "svg", from) ?: break
    if (isTopLevelSvgStart(source, block.start)) {
      return block
    }
    from = block.end
  }
  return null
}

/**
 * Picks the earliest table, pre or top-level svg range; unlike findNextSpecialBlock it does not
 * split out blockquotes.
 */
fun findNextSpecial(source: String, fromIndex: Number): HtmlSpecialRange? {
  var result: HtmlSpecialRange? = null
  result = earlierSpecial(result, findClosedSpecial(source, "table", "table", fromIndex))
  result = earlierSpecial(result, findClosedSpecial(source, "pre", "code", fromIndex))
  result = earlierSpecial(result, findTopLevelSvg(source, fromIndex))
  return result
}

/**
 * Reads language and code text from a pre block that may be unfinished: content starts after the
 * code tag if there is one, else after the pre tag, and ends at "</code>" or "</pre>" when
 * present, otherwise at the end of the input.
 */
fun extractCodeParts(html: String): CodeParts {
  var language = "text"
  var contentStart: Number = -1
  val preStart = findOpenTag(html, "pre", 0)
  if (preStart >= 0) {
    val preOpenEnd = html.indexOf(">", preStart)
    if (preOpenEnd >= 0) {
      contentStart = preOpenEnd + 1
      val codeStart = findOpenTag(html, "code", preOpenEnd + 1)
      if (codeStart >= 0) {
        val codeOpenEnd = html.indexOf(">", codeStart)
        if (codeOpenEnd >= 0) {
          language = codeLanguage(html.slice(codeStart, codeOpenEnd + 1))
          contentStart = codeOpenEnd + 1
        }
      }
    }
  }

  // Without a pre tag there is no code, so the result is empty text with 0 complete lines.
  if (contentStart < 0) {
    return CodeParts(language = language, text = "", completeLines = 0)
  }

  var body = html.slice(contentStart)
  val codeClose = body.indexOf("</code>")
  if (codeClose >= 0) {
    body = body.slice(0, codeClose)
  }
  val preClose = body.indexOf("</pre>")
  if (preClose >= 0) {
    body = body.slice(0, preClose)
  }

  val decoded = decodeHtmlText(body).replace(UTSRegExp("\\r\\n", "g"), "\n")
  val code = decoded.replace(UTSRegExp("\\n$", ""), "")
  // Counts newline characters after CRLF is folded to "\n". Example: "a\nb\n" gives text "a\nb"
  // and completeLines 2, while "a\nb" gives 1.
  val lineCount = decoded.split("\n").length - 1
  return CodeParts(language = language, text = code, completeLines = lineCount)
}


/**
 * Reads a numeric double-quoted attribute with any "px" text and what follows it removed; an
 * absent, unquoted or non-numeric value gives 0.
 */
fun readSvgAttribute(tag: String, name: String): Number {
	val prefix = name + "=\""
	val start = tag.indexOf(prefix)
	if (start < 0) return 0
	val valueStart = start + prefix.length
	val valueEnd = tag.indexOf("\"", valueStart)
	if (valueEnd < 0) return 0
	val raw = tag.slice(valueStart, valueEnd)
	val pxIndex = raw.indexOf("px")
	val value = if (pxIndex >= 0) raw.slice(0, pxIndex) else raw
	val number = parseFloat(value)
	if (isNaN(number)) return 0
	return number
}

/**
 * Only the svg's first tag is read, so sizes on child elements are ignored; 0 means the size is
 * unknown.
 */
fun readSvgSize(svg: String): SvgSize {
	val tagEnd = svg.indexOf(">")
	val openingTag = if (tagEnd >= 0) svg.slice(0, tagEnd) else svg
	return SvgSize(
		width = readSvgAttribute(openingTag, "width"),
		height = readSvgAttribute(openingTag, "height")
	)
}

/**
 * Encodes the markup as UTF-8, then as Base64, into an svg data URI that can serve as an image
 * source.
 */
fun svgToImageSource(svg: String): String {
	val bytes = TextEncoder().encode(svg)
	val base64 = arrayBufferToBase64(bytes.buffer)
	return SVG_DATA_URI_PREFIX + base64
}

/**
 * Returns null instead of throwing when the payload does not parse.
 */
fun parseEnvelope(payload: String): UniAiMdDataEnvelope? {
	try {
		return JSON.parse<UniAiMdDataEnvelope>(payload)
	} catch (error: Throwable) {
		return null
	}
}

fun prepareTablePresentation(
	html: String,
	columnWidths: UTSArray<Number>,
	rowTextWidths: UTSArray<UTSArray<Number>>,
	theme: String
): TablePresentation {
	// The cache key joins theme, column widths and the full HTML with newlines, so a change in any
	// of them builds a new presentation.
	val key = theme + "\n" + columnWidths.join(",") + "\n" + html
	val cached = presentations.get(key)
	if (cached != null) return cached
	// Height is the natural row height plus 2 pixels, as a CSS px string shared by the scroll view
	// and the rich text.
	val height = (markdownTableNaturalHeight(html) + 2).toString(10) + "px"
	val colors = markdownTableThemeColors(theme)
	// The container draws top, left and right borders but no bottom border, in the theme's border
	// colour.
	val presentation = TablePresentation(
		height = height,
		html = applyMarkdownTableTheme(applyMarkdownTableColumnWidths(html, columnWidths), theme),
		containerStyle = "width:100%;margin-top:6px;margin-bottom:6px;box-sizing:border-box;border-top-width:1px;border-right-width:1px;border-bottom-width:0;border-left-width:1px;border-style:solid;border-color:" + colors.border + ";background-color:" + colors.background + ";",
		scrollStyle = "width:100%;height:" + height + ";box-sizing:border-box;flex-direction:row;background-color:" + colors.background + ";",
		richTextStyle = "height:" + height + ";align-self:flex-start;flex-shrink:0;font-size:14px;line-height:22px;color:" + colors.text + ";background-color:" + colors.background + ";"
	)
	// The cache is reset once it holds 32 entries.
	if (presentations.size >= 32) presentations.clear()
	presentations.set(key, presentation)
	return presentation
}

fun nativeRenderBlock(block: UniAiMdHtmlRenderBlock, isDone: Boolean): MarkdownTextRenderBlock {
	// Mermaid and math blocks stay incomplete until their own flag says so; other kinds count as
	// complete once the message is done. Fields the HTML block lacks, such as tokens and layout
	// values, start empty, zero or null, and codeCompleteLines defaults to 0.
	val requiresComplete = block.kind == "mermaid" || block.kind == "math"
	return MarkdownTextRenderBlock(
		block.kind,
		block.key,
		block.html,
		block.text,
		block.language,
		if (requiresComplete) block.isComplete else isDone || block.isComplete,
		block.columnWidths,
		block.rowTextWidths,
		UTSArray<UTSArray<MarkdownToken>>(),
		0,
		0,
		"",
		0,
		"",
		"",
		null,
		null,
		null,
		null,
		null,
		block.codeCompleteLines ?: 0,
		null,
		null,
		null,
		block.svgSource,
		block.svgWidth,
		block.svgHeight
	)
}

// Two rolling hashes plus the length form a compact key for the content.
fun renderContentKey(value: String): String {
	var hashA: Number = 7
	var hashB: Number = 11
	for (index in 0 until value.length) {
		val code = value.charCodeAt(index) ?: 0
		hashA = (hashA * 31 + code) % 2147483647
		hashB = (hashB * 131 + code) % 2147483629
	}
	// The key is both hashes in hex and the length in decimal; the empty string gives "7-b-0".
	return hashA.toString(16) + "-" + hashB.toString(16) + "-" + value.length.toString(10)
}


/**
 * A snapshot is reused only when its version and body key match and it has at least one block,
 * each one complete. Image and mermaid blocks also need a positive svg size unless mermaid
 * rendering is marked as failed.
 */
fun validRenderSnapshot(snapshot: RenderSnapshot, body: String): Boolean {
	return numberEquals(snapshot.version, RENDER_SNAPSHOT_VERSION) &&
		snapshot.bodyKey == renderContentKey(body) &&
		snapshot.blocks != null &&
		snapshot.assets != null &&
		snapshot.blocks.length > 0 &&
		snapshot.blocks.every { block: MarkdownTextRenderBlock ->
			block.isComplete &&
				((block.kind != "image" && block.kind != "mermaid") ||
					block.mermaidRenderFailed == true ||
					(block.svgWidth > 0 && block.svgHeight > 0)) &&
				block.kind != null &&
				block.key != null &&
				block.html != null &&
				block.text != null &&
				block.columnWidths != null &&
				block.rowTextWidths != null &&
				block.svgSource != null
		}
}

/**
 * Passes the src value of each "<img" tag through mapSource and keeps the rest. A double-quoted
 * src is preferred, else a single-quoted one, and the value ends at the matching quote; tags
 * without a src, or with an unterminated value, are copied unchanged.
 */
fun mapRenderHtml(html: String, mapSource: (source: String) -> String): String {
	var result = ""
	var position: Number = 0
	while (position < html.length) {
		val tagStart = html.indexOf("<img", position)
		if (tagStart < 0) {
			result += html.slice(position)
			return result
		}
		result += html.slice(position, tagStart)
		// 4 skips past "<img".
		val tagEnd = html.indexOf(">", tagStart + 4)
		if (tagEnd < 0) {
			result += html.slice(tagStart)
			return result
		}
		val tag = html.slice(tagStart, tagEnd + 1)
		var srcStart: Number = -1
		val doubleQuoteIdx = tag.indexOf("src=\"")
		val singleQuoteIdx = tag.indexOf("src='")
		if (doubleQuoteIdx >= 0) {
			srcStart = doubleQuoteIdx + 5
		} else if (singleQuoteIdx >= 0) {
			srcStart = singleQuoteIdx + 5
		}
		if (srcStart < 0) {
			result += tag
			position = tagEnd + 1
			continue
		}
		val quote = tag.charAt(srcStart - 1)
		val srcEnd = tag.indexOf(quote, srcStart)
		if (srcEnd < 0) {
			result += tag
			position = tagEnd + 1
			continue
		}
		result += tag.slice(0, srcStart) +
			mapSource(tag.slice(srcStart, srcEnd)) +
			tag.slice(srcEnd)
		position = tagEnd + 1
	}
	return result
}

/**
 * Applies the same mapping to every image reference a block can hold: its HTML, table HTML, svg
 * source, math source and mermaid image. Blocks are changed in place.
 */
fun mapRenderResources(
	blocks: UTSArray<MarkdownTextRenderBlock>,
	mapSource: (source: String) -> String
) {
	for (block in blocks) {
		block.html = mapRenderHtml(block.html, mapSource)
		if (block.table != null) {
			block.table!!.html = mapRenderHtml(block.table!!.html, mapSource)
		}
		block.svgSource = mapSource(block.svgSource)
		if (block.math != null) {
			block.math!!.src = mapSource(block.math!!.src)
		}
		if (block.mermaidImageSource != null) {
			block.mermaidImageSource = mapSource(block.mermaidImageSource!!)
		}
	}
}

/**
 * A non-empty root wins; otherwise assets live under ai-render-assets in the user data path.
 */
fun assetRoot(root: String? = null): String {
	if (root != null && root.length > 0) return root
	return env.USER_DATA_PATH + "/ai-render-assets/"
}

fun assetFileSystem(cacheRoot: String? = null): FileSystemManager {
	return getFileSystemManager()
}

/**
 * Accepts only a folder and a file name made of lowercase hex digits and dashes with an image
 * extension, the form of the names persistRenderAssets builds from renderContentKey.
 */
fun safeAsset(path: String): Boolean {
	return UTSRegExp("^[a-f0-9-]+\\/[a-f0-9-]+\\.(png|svg|jpg|webp|gif)$", "").test(path)
}

/**
 * Returns a deep copy of the snapshot, made by a JSON round trip, whose image references point to
 * files in a folder for the message, and lists every asset it references. The folder name is
 * renderContentKey of the message id, and it is created when absent.
 */
@Throws(UniError::class)
fun persistRenderAssets(
	messageId: String,
	snapshot: RenderSnapshot,
	rootPath: String? = null,
	cacheRoot: String? = null
): RenderSnapshot {
	val output = JSON.parse<RenderSnapshot>(JSON.stringify(snapshot))!!
	val fs = assetFileSystem(cacheRoot)
	val folder = renderContentKey(messageId)
	val root = assetRoot(rootPath)
	try {
		fs.accessSync(root + folder)
	} catch (e: Throwable) {
		fs.mkdirSync(root + folder, true)
	}
	val cache = Map<String, String>()
	val assets = Set<String>()
	// Inline images and local files are copied into the asset folder and replaced by prefixed references.
	mapRenderResources(output.blocks, fun(source: String): String {
		// Empty sources and http, https or /static/ sources are left as they are.
		if (source.length == 0) return source
		if (UTSRegExp("^(https?:|\\/static\\/)", "").test(source)) return source
		val cached = cache.get(source)
		if (cached != null) return cached
		var ext = "png"
		var encoded = ""
		// An existing asset reference is kept only if its path passes safeAsset and the file
		// exists; accessSync throws otherwise, which fails the whole call.
		if (source.startsWith(RENDER_ASSET_PREFIX)) {
			val assetPath = source.substring(RENDER_ASSET_PREFIX.length)
			if (!safeAsset(assetPath)) throw UTSError("Invalid render asset path")
			fs.accessSync(root + assetPath)
			assets.add(assetPath)
			return source
		}
		// Base64 data URIs of the listed image types are stored directly; any other data URI
		// throws, and a plain path is read from disk only when it ends with a known image
		// extension.
		val data = UTSRegExp(
			"^data:image\\/(png|svg\\+xml|jpeg|webp|gif);base64,([A-Za-z0-9+/=\\r\\n]+)$",
			""
		).exec(source)
		if (data != null) {
			ext = if (data[1] == "svg+xml") "svg" else (if (data[1] == "jpeg") "jpg" else (data[1] ?: ext))
			encoded = data[2] ?: ""
		} else {
			if (source.startsWith("data:")) throw UTSError("Unsupported render image encoding")
			val file = UTSRegExp("\\.(svg|png|jpg|jpeg|webp|gif)$", "").exec(source)
			if (file == null) return source
			ext = if (file[1] == "jpeg") "jpg" else (file[1] ?: ext)
			encoded = fs.readFileSync(source, "base64") as String
		}
		// Files are named by a hash of their Base64 content, so equal images share one file. A new
		// file is written under a .tmp name and then renamed, so the final name appears only after
		// the write.
		val fileName = folder + "/" + renderContentKey(encoded) + "." + ext
		try {
			fs.accessSync(root + fileName)
		} catch (e: Throwable) {
			fs.writeFileSync(root + fileName + ".tmp", encoded, "base64")
			fs.renameSync(root + fileName + ".tmp", root + fileName)
		}
		assets.add(fileName)
		val reference = RENDER_ASSET_PREFIX + fileName
		// The cache maps each source to its reference, so a repeated image is handled once per
		// call.
		cache.set(source, reference)
		return reference
	})
	output.assets = UTSArray<String>()
	for (asset in assets) output.assets.push(asset)
	return output
}

/**
 * Drops all highlight state for one message. Completed entries go at once. Pending requests are
 * cancelled, so their callbacks get an error, or with finishPending they are only flagged to
 * release when their pass ends, and the sessions serving them are kept.
 */
fun releaseCodeHighlightSessions(messageId: String, finishPending: Boolean = false) {
	// Keys start with the message id and U+001F, so the prefix cannot match another id that merely
	// begins the same way.
	val prefix = messageId + "\u001f"
	val cacheKeys = utsArrayOf<String>()
	// Keys are collected first and removed afterwards, so no map is changed while it is being
	// iterated.
	completedCodeCache.forEach(fun(_, key) {
		if (key.startsWith(prefix)) {
			cacheKeys.push(key)
		}
	})
	for (key in cacheKeys) {
		removeCodeCache(key)
	}
	val pendingKeys = utsArrayOf<String>()
	pendingCodeCache.forEach(fun(_, key) {
		if (key.startsWith(prefix)) {
			pendingKeys.push(key)
		}
	})
	for (key in pendingKeys) {
		val pending = pendingCodeCache.get(key) ?: continue
		if (finishPending) {
			pending.releaseWhenIdle = true
			continue
		}
		pendingCodeCache.delete(key)
		cancelCodeRequest(pending.request)
		if (pending.next != null) {
			cancelCodeRequest(pending.next!!)
		}
	}
	val sessionKeys = utsArrayOf<String>()
	highlightSessions.forEach(fun(session, key) {
		if (session.messageId == messageId && !(finishPending && pendingCodeCache.has(key))) {
			sessionKeys.push(key)
		}
	})
	for (key in sessionKeys) {
		val session = highlightSessions.get(key) ?: continue
		highlightSessions.delete(key)
		disposeHighlightSession(session)
	}
}

/**
 * Turns highlighter tokens into text runs covering the whole line. Token bounds are clamped to the
 * line and to the cursor, so overlaps and out-of-range indexes are trimmed, gaps get unstyled runs
 * and the leftover tail is unstyled. Example: "let x" with one token 0..3 gives "let" with its
 * class and " x" without.
 */
fun tokensForLine(source: String, parsed: ILineTokens?): UTSArray<MarkdownToken> {
	val tokens = utsArrayOf<MarkdownToken>()
	var cursor: Number = 0
	val lineTokens = parsed?.tokens
	if (lineTokens != null) {
		for (token in lineTokens) {
			val start = Math.max(cursor, Math.min(token.startIndex, source.length))
			val end = Math.max(cursor, Math.min(token.endIndex, source.length))
			if (start >= end) {
				continue
			}
			if (cursor < start) {
				tokens.push(MarkdownToken(
					text = source.substring(cursor, start),
					className = ""
				))
			}
			tokens.push(MarkdownToken(
				text = source.substring(start, end),
				className = scopeClassName(token.scopes)
			))
			cursor = end
		}
	}
	if (cursor < source.length) {
		tokens.push(MarkdownToken(
			text = source.substring(cursor),
			className = ""
		))
	}
	return tokens
}

fun parseIncrementalCode(callback: ((ParseCodeTextRes) -> Unit), messageId: String, blockKey: String, source: String, language: String) {
	// An unsupported language gets an immediate callback with no lines and an error message.
	if (!grammarList.includes(language)) {
		callback(ParseCodeTextRes(lines = utsArrayOf(), language = language, error = "不支持解析的语言类型"))
		return
	}
	val sessionKey = messageId + "\u001f" + blockKey + "\u001f" + language
	var session = highlightSessions.get(sessionKey)
	if (session == null) {
		highlightSessionSequence += 1
		// A new session starts with empty source and lines and an already resolved tail, so its
		// first pass can start at once.
		session = CodeHighlightSession(messageId = messageId, id = "code-" + highlightSessionSequence.toString(10), source = utsArrayOf(), lines = utsArrayOf(), tail = UTSPromise.resolve(), released = false)
		// At 64 sessions the first key in map order, the least recently used, is disposed before
		// the new session is added.
		if (highlightSessions.size >= 64) {
			var oldestKey = ""
			highlightSessions.forEach(fun(_, key) {
				if (oldestKey.length == 0) {
					oldestKey = key
				}
			})
			highlightSessions.get(oldestKey)?.let(fun(oldest) {
				disposeHighlightSession(oldest)
			})
			highlightSessions.delete(oldestKey)
		}
	}
	// Re-insert so the session moves to the newest position of the map.
	highlightSessions.delete(sessionKey)
	highlightSessions.set(sessionKey, session)
	val current = session!!
	// Chaining on tail runs passes for one session one after another, so source and lines are
	// never changed by two passes at once.
	current.tail = current.tail.then<Unit>(fun(): UTSPromise<Unit> {
		return wrapUTSPromise(suspend {
			parseIncrementalCode(current, callback, language, source)
		})
	})
}

/**
 * Keeps codeCacheWeight and codeCacheOrder in step with completedCodeCache; removing an absent key
 * changes nothing.
 */
fun removeCodeCache(key: String) {
	val cached = completedCodeCache.get(key)
	if (cached != null) {
		codeCacheWeight -= cached.weight
	}
	completedCodeCache.delete(key)
	val index = codeCacheOrder.indexOf(key)
	if (index >= 0) {
		codeCacheOrder.splice(index, 1)
	}
}

/**
 * Weight stands for memory: 2 per source character, plus 2 per character of each token's text and
 * class name and 64 per token. Example: a 10-character source with one token "let" of class
 * "keyword" weighs 20 + (3 + 7) * 2 + 64 = 104.
 */
fun putCodeCache(key: String, source: String, lines: UTSArray<UTSArray<MarkdownToken>>) {
	removeCodeCache(key)
	var weight = source.length * 2
	for (line in lines) {
		for (token in line) {
			weight += ((token.text ?: "").length + (token.className ?: "").length) * 2 + 64
		}
	}
	completedCodeCache.set(key, CachedCode(source = source, lines = lines, weight = weight))
	codeCacheOrder.push(key)
	codeCacheWeight += weight
	// Oldest entries go first until both limits hold, and a session with the same key is disposed
	// as well; a new entry that alone exceeds the weight limit is evicted too.
	while (codeCacheOrder.length > maxCodeCacheEntries || codeCacheWeight > maxCodeCacheWeight) {
		val oldest = codeCacheOrder[0]
		removeCodeCache(oldest)
		highlightSessions.get(oldest)?.let(fun(session) {
			disposeHighlightSession(session)
		})
		highlightSessions.delete(oldest)
	}
}

/**
 * Cancelling answers the request at once with no lines and an error, so its callback still gets an
 * answer.
 */
fun cancelCodeRequest(request: CodeRequest) {
	request.callback(ParseCodeTextRes(lines = utsArrayOf(), language = "", error = "代码高亮请求已失效"))
}

/**
 * Empties the completed cache. With finishPending, pending requests are flagged to release when
 * idle and only sessions without a pending request are disposed; otherwise every session is
 * disposed and all pending and queued requests are cancelled.
 */
fun clearCodeHighlightCache(finishPending: Boolean = false) {
	completedCodeCache.clear()
	codeCacheOrder.length = 0
	codeCacheWeight = 0
	if (finishPending) {
		pendingCodeCache.forEach(fun(pending, _) {
			pending.releaseWhenIdle = true
		})
		val orphanSessionKeys = utsArrayOf<String>()
		highlightSessions.forEach(fun(_, key) {
			if (!pendingCodeCache.has(key)) {
				orphanSessionKeys.push(key)
			}
		})
		for (key in orphanSessionKeys) {
			highlightSessions.get(key)?.let(fun(session) {
				disposeHighlightSession(session)
			})
			highlightSessions.delete(key)
		}
		return
	}
	// Pending values are copied out and the maps cleared before any callback runs, so a callback
	// that starts a new request sees empty maps.
	val pending = utsArrayOf<PendingCode>()
	pendingCodeCache.forEach(fun(value, _) {
		pending.push(value)
	})
	pendingCodeCache.clear()
	highlightSessions.forEach(fun(session, _) {
		disposeHighlightSession(session)
	})
	highlightSessions.clear()
	for (value in pending) {
		cancelCodeRequest(value.request)
		if (value.next != null) {
			cancelCodeRequest(value.next!!)
		}
	}
}

/**
 * Runs the highlight for the pending entry's source; the result is ignored if that entry was
 * replaced or removed in the meantime.
 */
fun runCodeRequest(key: String, pending: PendingCode, messageId: String, blockKey: String, language: String) {
	parseIncrementalCode(fun(res: ParseCodeTextRes) {
		val activePending = pendingCodeCache.get(key)
		if (activePending != pending) {
			return
		}
		val request = pending.request
		val next = pending.next
		// A result is cached only on success and when the entry is not being released.
		if (res.error == null && !pending.releaseWhenIdle) {
			putCodeCache(key, request.source, res.lines)
		}
		pendingCodeCache.delete(key)
		if (next != null) {
			// A queued follow-up starts as a fresh request once this one ends, so one pass at a
			// time runs for a key.
			requestCachedCodeText(next.callback, messageId, blockKey, next.source, language)
			// Carry the release flag over to the queued follow-up request.
			val queuedPending = pendingCodeCache.get(key)
			if (queuedPending != null && pending.releaseWhenIdle) {
				queuedPending.releaseWhenIdle = true
			}
		} else if (pending.releaseWhenIdle) {
			highlightSessions.get(key)?.let(fun(session) {
				disposeHighlightSession(session)
			})
			highlightSessions.delete(key)
		}
		// The caller is answered last, after the maps already reflect the finished request.
		request.callback(res)
	}, messageId, blockKey, pending.request.source, language)
}

/**
 * Returns true when the request was answered from the cache or merged into one already running,
 * and false when a new highlight pass was started.
 */
fun requestCachedCodeText(callback: ((ParseCodeTextRes) -> Unit), messageId: String, blockKey: String, codeText: String, language: String): Boolean {
	// "js" is treated as "javascript" for both the key and the grammar check.
	val resolvedLanguage = if (language == "js") {
		"javascript"
	} else {
		language
	}
	val key = messageId + "\u001f" + blockKey + "\u001f" + resolvedLanguage
	val completed = completedCodeCache.get(key)
	if (completed != null && completed.source == codeText) {
		callback(ParseCodeTextRes(lines = completed.lines, language = resolvedLanguage, error = null))
		return true
	}
	val pending = pendingCodeCache.get(key)
	val request = CodeRequest(source = codeText, callback = callback)
	if (pending != null) {
		// Same source: the new caller takes over the running request, the old caller is cancelled,
		// and any queued follow-up is dropped because the running pass already covers this text.
		if (pending.request.source == codeText) {
			val superseded = pending.request
			pending.request = request
			cancelCodeRequest(superseded)
			if (pending.next != null) {
				val staleNext = pending.next!!
				pending.next = null
				cancelCodeRequest(staleNext)
			}
		} else {
			// Different source: the request waits as the only queued follow-up and cancels any
			// older one, so texts in between are skipped.
			val superseded = pending.next
			pending.next = request
			if (superseded != null) {
				cancelCodeRequest(superseded)
			}
		}
		return true
	}
	val value = PendingCode(request = request, next = null, releaseWhenIdle = false)
	pendingCodeCache.set(key, value)
	runCodeRequest(key, value, messageId, blockKey, resolvedLanguage)
	return false
}

/**
 * Picks a class from the most specific scope: scopes are read from last to first and each one's
 * dot-separated parts from right to left, returning the first known name. Example: ["source.js",
 * "string.quoted.double"] gives "string", and no known name gives "".
 */
fun scopeClassName(scopes: UTSArray<String>?): String {
	if (scopes == null) {
		return ""
	}
	val scopeNames = _uA(
		"comment",
		"string",
		"constant",
		"keyword",
		"storage",
		"function",
		"variable",
		"entity",
		"support",
		"meta",
		"punctuation"
	)
	var index: Number = scopes.length - 1
	while (index >= 0) {
		val parts = scopes[index].split(".")
		var partIndex: Number = parts.length - 1
		while (partIndex >= 0) {
			if (scopeNames.includes(parts[partIndex])) {
				return parts[partIndex]
			}
			partIndex--
		}
		index--
	}
	return ""
}

/**
 * Reads each grammar file as UTF-8 JSON and stores it under its scope name; any read or parse
 * failure logs the paths and throws a single error, so no partial result is returned.
 */
fun getTmlFile(filePaths: UTSArray<TmlFile>): UTSJSONObject {
	val fs = getFileSystemManager()
	val result: UTSJSONObject = _uO()
	try {
		for (item in filePaths) {
			var content = fs.readFileSync(item.path, "utf-8") as String
			result.set(item.scopeName, JSON.parse(content))
		}
		return result
	} catch (error: Throwable) {
		console.error(
			"读取tml文件失败，请检查文件是否存在",
			error,
			filePaths
		)
		throw UTSError("读取代码高亮语法文件失败")
	}
}

/**
 * Returns new block objects for code blocks, keeping the others as they are, then starts a
 * highlight for the first highlightLimit lines of each code block. A result is used only if it has
 * no error, the revision is still the latest and the text is unchanged; then the line HTML is
 * rebuilt and onUpdate runs.
 */
fun prepareCodeBlocks(requestKey: String, blocks: UTSArray<MarkdownTextRenderBlock>, highlightLimit: Number, onUpdate: () -> Unit): UTSArray<MarkdownTextRenderBlock> {
	val prepared = blocks.map(fun(block: MarkdownTextRenderBlock): MarkdownTextRenderBlock {
		if (block.kind != "code") return block;
		return MarkdownTextRenderBlock(
			block.kind,
			block.key,
			block.html,
			block.text,
			block.language,
			block.isComplete,
			block.columnWidths,
			block.rowTextWidths,
			block.codeTokens,
			block.level,
			block.indent,
			block.marker,
			block.quoteDepth,
			block.mermaidImageSource,
			block.mermaidRenderTheme,
			block.mermaidRenderFailed,
			block.codeHeight,
			block.codeLines,
			block.codeHtml,
			block.codeContentHeight,
			block.codeCompleteLines,
			block.codeHighlightedText,
			block.table,
			block.math,
			block.svgSource,
			block.svgWidth,
			block.svgHeight
		)
	});
	prepared.forEach(fun(block: MarkdownTextRenderBlock) {
		if (block.kind != "code") return;
		val revisionKey = requestKey + "\u001f" + block.key;
		// Each call raises the revision for this request and block, so a slower result from an
		// earlier call is dropped.
		val revision = (codePreparationRevisions.get(revisionKey) ?: 0) + 1;
		codePreparationRevisions.set(revisionKey, revision);
		val text = block.text;
		// CRLF is folded to LF before cutting; a limit of 2 on "a\r\nb\nc" requests "a\nb".
		val requestedLines = text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n").slice(0, highlightLimit).join("\n");
		val firstLine: Number = 0;
		parseCodeText(codeSource = requestedLines, reassignedLanguage = block.language, parseCodeTextCallBack = fun(res: ParseCodeTextRes) {
			if (res.error != null) return;
			if (!numberEquals(codePreparationRevisions.get(requestKey + "\u001f" + block.key), revision) || (block.text != text)) return;
			if (block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n").slice(0, highlightLimit).join("\n") != requestedLines) return;
			block.codeTokens = res.lines;
			block.codeHighlightedText = requestedLines;
			val codeLines = (block.codeLines ?: UTSArray()).slice();
			var i = firstLine;
			// Lines past the returned token rows are rebuilt with no tokens, and a line object is
			// replaced only when its HTML changes.
			while (i < highlightLimit) {
				var lineTokens: UTSArray<UTSArray<MarkdownToken>> = UTSArray();
				if (i < res.lines.length) {
					lineTokens = _uA(
						res.lines[i]
					);
				}
				val html = buildCodeLineHtml(codeLines[i].text, block.language, lineTokens);
				if (html != codeLines[i].html) {
					codeLines[i] = CodePresentationLine(codeLines[i].text, html);
				}
				i++;
			}
			block.codeLines = codeLines;
			onUpdate();
		});
	});
	return prepared;
}

/**
 * Collects footnote definitions of the form "[^label]: text" outside fenced code, mapping each
 * label to its text. A fence closes only with the same marker character repeated at least as many
 * times.
 */
fun markdownFootnotes(markdown: String): Map<String, String> {
	val notes = Map<String, String>();
	var fence = "";
	var current = "";
	markdown.split("\n").forEach(fun(line: String) {
		val fenceMatch = UTSRegExp("^ {0,3}(`{3,}|~{3,})", "").exec(line);
		if (fenceMatch != null) {
			val marker = (fenceMatch[1] ?: "");
			if (fence.length == 0) {
				fence = marker;
			} else {
				if (marker.charAt(0) == fence.charAt(0) && (marker.length >= fence.length)) {
					fence = "";
				}
			}
			// Any fence line also ends the current footnote.
			current = "";
			return;
		}
		if (fence.length > 0) {
			return;
		}
		val definition = UTSRegExp("^ {0,3}\\[\\^([^\\]]+)\\]:\\s*(.*)$", "").exec(line);
		if (definition != null) {
			current = (definition[1] ?: "");
			val first = (definition[2] ?: "");
			// A repeated label replaces the earlier text.
			notes.set(current, first);
			return;
		}
		// Indented lines continue the current footnote; blank lines keep it open.
		if ((current.length > 0) && UTSRegExp("^( {4}|\\t)", "").test(line)) {
			val previous = notes.get(current)!!;
			val next = line.trim();
			notes.set(current, "${previous}\n${next}");
			return;
		}
		// Any other non-blank line ends the current footnote.
		if (line.trim().length > 0) {
			current = "";
		}
	});
	return notes;
}

/**
 * Rewrites each anchor whose text starts with "^" into a "[label]" link to the footnote anchor
 * when the label has a definition, and copies other anchors unchanged. The markdown is parsed only
 * when the HTML has such a marker and no prepared notes were passed.
 */
fun linkMarkdownFootnotes(html: String, markdown: String, preparedNotes: Map<String, String>? = null): String {
	if (html.indexOf(">^") < 0) return html;
	val notes = preparedNotes ?: markdownFootnotes(markdown);
	if (notes.size == 0) return html;
	var cursor: Number = 0;
	val marker = ">^";
	val closing = "</a>";
	var output = "";
	while (cursor < html.length) {
		val markerStart = html.indexOf(marker, cursor);
		if (markerStart < 0) {
			return output + html.slice(cursor);
		}
		val labelStart = markerStart + marker.length;
		val labelEnd = html.indexOf(closing, labelStart);
		if (labelEnd < 0) {
			return output + html.slice(cursor);
		}
		val label = html.slice(labelStart, labelEnd);
		// The anchor is taken to start at the last "<a" before the marker.
		val anchorStart = html.lastIndexOf("<a", markerStart);
		output += html.slice(cursor, anchorStart);
		if (notes.has(label)) {
			output += "<a href=\"#uni-ai-footnote-${encodeURIComponent(label)}\">[$label]</a>";
		} else {
			output += html.slice(anchorStart, labelEnd + closing.length);
		}
		cursor = labelEnd + closing.length;
	}
	return output;
}


/**
 * Wraps a bracketed positive integer found in sources, such as "[2]" with sources [1, 2], in a
 * citation link to CITATION_PREFIX plus "2"; "[0]", "[02]" and unknown numbers stay plain. Each
 * bracket pair is judged on its own, so "[a][3]" still links "[3]".
 */
fun linkTextReferences(text: String, sources: UTSArray<Number>): String {
	var cursor: Number = 0;
	var output = "";
	while (cursor < text.length) {
		val start = text.indexOf("[", cursor);
		if (start < 0) {
			return output + text.slice(cursor);
		}
		val end = text.indexOf("]", start + 1);
		if (end < 0) {
			return output + text.slice(cursor);
		}
		val label = text.slice(start + 1, end);
		val original = text.slice(start, end + 1);
		if (UTSRegExp("^[1-9][0-9]*$", "").test(label) && sources.includes(parseInt(label))) {
			output += text.slice(cursor, start) + "<a href=\"${CITATION_PREFIX}$label\" style=\"color:#5082c8;font-size:12px;\">$original</a>";
		} else {
			output += text.slice(cursor, end + 1);
		}
		cursor = end + 1;
	}
	return output;
}

fun linkSearchCitations(html: String, sources: UTSArray<Number>): String {
	// Walks text and tags, linking citations only in text that is not inside script, a, pre, code,
	// math or style.
	if (numberEquals(sources.length, 0) || html.indexOf("[") < 0) return html;
	var cursor: Number = 0;
	var output = "";
	// Open tags whose text must not be linked.
	val textLock: UTSArray<String> = UTSArray();
	while (cursor < html.length) {
		if (html.charAt(cursor) != "<") {
			var next = html.indexOf("<", cursor);
			if (next < 0) next = html.length;
			var chunk = html.slice(cursor, next);
			if (textLock.length <= 0) {
				chunk = linkTextReferences(chunk, sources);
			}
			output += chunk;
			cursor = next;
			continue;
		}
		// Comments are copied unchanged, and an unterminated one runs to the end.
		if (html.slice(cursor, cursor + 4) == "<!--") {
			val end = html.indexOf("-->", cursor + 4);
			val next = if (end < 0) {
				html.length;
			} else {
				end + 3
			};
			output += html.slice(cursor, next);
			cursor = next;
			continue;
		}
		var position = cursor + 1;
		var quote = "";
		// Finds the tag's ">" while skipping quoted attribute values, so a ">" inside quotes does
		// not end the tag.
		while (position < html.length) {
			val character = html.charAt(position);
			if (quote.length > 0) {
				if (character == quote) quote = "";
			} else if (character == "\"" || character == "'") {
				quote = character;
			} else if (character == ">") {
				break;
			}
			position += 1;
		}
		// An unterminated tag stops the walk and the rest is copied unchanged.
		if (numberEquals(position, html.length)) {
			return output + html.slice(cursor);
		}
		val tag = html.slice(cursor, position + 1);
		val match = UTSRegExp("^<\\/?\\s*([a-zA-Z0-9-]+)", "").exec(tag);
		val name = if (match == null) "" else (match[1] ?: "").toLowerCase();
		if (setOf("script", "a", "pre", "code", "math", "style").contains(name)) {
			if (tag.startsWith("</")) {
				// A close tag unlocks only when it matches the innermost locked tag, and a tag
				// ending in "/>" does not lock.
				if (textLock.length > 0 && textLock[textLock.length - 1] == name) {
					textLock.pop();
				}
			} else if (!tag.endsWith("/>")) {
				textLock.push(name);
			}
		}
		output += tag;
		cursor = position + 1;
	}
	return output;
}

/**
 * Estimates a math source line in pixels at 14 per unit: tab 2.4, wide characters 1.05 and
 * anything else 0.7, rounded up, at least 1, plus 28. Example: "x+1" gives 3 * 9.8 = 29.4, so 30 +
 * 28 = 58.
 */
fun lineWidth(text: String): Number {
	var units: Number = 0;
	for (character in text) {
		val code = character.code;
		val wide = (code >= 0x1100 && code <= 0x115F) || (code >= 0x2E80 && code <= 0xA4CF) || (code >= 0xAC00 && code <= 0xD7A3) || (code >= 0xF900 && code <= 0xFAFF) || (code >= 0xFF01 && code <= 0xFF60) || (code >= 0xFFE0 && code <= 0xFFE6);
		units += 14 * (if (code == 9) {
			2.4;
		} else if (wide) {
			1.05;
		} else {
			0.7;
		});
	}
	return Math.max(1, Math.ceil(units)) + 28;
}

/**
 * Width is the widest line, capped at max(160, min(windowWidth, 800) - 90); each line then wraps
 * into ceil(width / cap) rows of 22 pixels, with at least 44 pixels in height. Example: window 390
 * gives a cap of 300, so a 450 wide line takes 2 rows.
 */
fun prepareMathSourceLayout(text: String, windowWidth: Number): NativeMathPresentation {
	val rowWidths = text.split("\n").map(fun(line: String): Number {
		return lineWidth(line);
	});
	var contentWidth: Number = 1;
	for (rowWidth in rowWidths) {
		contentWidth = Math.max(contentWidth, rowWidth);
	}
	contentWidth = Math.max(1, Math.min(contentWidth, Math.max(160, Math.min(windowWidth, 800) - 90)));
	var height: Number = 0;
	for (rowWidth in rowWidths) {
		height += Math.max(1, Math.ceil(rowWidth / contentWidth));
	}
	return NativeMathPresentation(
		"",
		1,
		44,
		contentWidth.toString(10) + "px",
		Math.max(44, height * 22).toString(10) + "px"
	);
}

/**
 * Typed helpers that each return a new empty array of the exact element type.
 */
fun emptyNumbers(): UTSArray<Number> {
	return UTSArray();
}

fun emptyNumberRows(): UTSArray<UTSArray<Number>> {
	return UTSArray();
}

fun emptyTokens(): UTSArray<MarkdownToken> {
	return UTSArray();
}

fun emptyCodeLines(): UTSArray<UTSArray<MarkdownToken>> {
	return UTSArray();
}
