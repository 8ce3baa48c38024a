package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.*
import io.dcloud.uts.Math

// Splits table HTML into rows, measures natural column widths, and rewrites
// task-list, code-block and markdown HTML for rich rendering.
val TABLE_MIN_COLUMN_WIDTH: Number = 80
val TABLE_MAX_COLUMN_WIDTH: Number = 144
val TABLE_FONT_SIZE: Number = 20
val TABLE_BODY_MEASURE_FONT_SIZE: Number = 15
val TABLE_CELL_HORIZONTAL_PADDING: Number = 28

val TASK_CHECKED_IMAGE_SRC = "__TLH_PROJECT_AI_RES_URL__/static/square-checked.png"

val TASK_UNCHECKED_IMAGE_SRC = "__TLH_PROJECT_AI_RES_URL__/static/square-unchecked.png"

fun collectRows(tableHtml: String): UTSArray<HtmlTableRow> {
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
		// rowEnd is exclusive and covers the 5 characters of "</tr>". Scanning resumes there, so
		// the row is not found twice.
		val rowEnd = rowCloseStart + 5;
		val rowHtml = tableHtml.slice(rowStart, rowEnd);
		// The first row is the header and is measured with the header font size.
		val fontSize = if (numberEquals(rows.length, 0)) {
			TABLE_FONT_SIZE
		} else {
			TABLE_BODY_MEASURE_FONT_SIZE
		};
		rows.push(HtmlTableRow(rowStart, rowEnd, rowHtml, collectCellTextWidths(rowHtml, fontSize)));
		index = rowEnd;
	};
	return rows;
}

fun naturalColumnWidths(rows: UTSArray<HtmlTableRow>): UTSArray<Number> {
	var columnCount: Number = 0;
	var rowIndex: Number = 0;
	while (rowIndex < rows.length) {
		columnCount = Math.max(columnCount, rows.get(rowIndex).cellTextWidths.length);
		rowIndex += 1
	};
	val widths: UTSArray<Number> = UTSArray();
	var columnIndex: Number = 0;
	while (columnIndex < columnCount) {
		var width = TABLE_MIN_COLUMN_WIDTH;
		var measureRowIndex: Number = 0;
		while (measureRowIndex < rows.length) {
			val row = rows.get(measureRowIndex);
			if (columnIndex < row.cellTextWidths.length) {
				// Width is text plus padding, clamped to 80..144. Text 100 gives 128, text 200
				// gives 144, text 30 gives 80. A row lacking this column leaves the width
				// unchanged.
				width = Math.max(width, Math.min(row.cellTextWidths.get(columnIndex) + TABLE_CELL_HORIZONTAL_PADDING, TABLE_MAX_COLUMN_WIDTH))
			};
			measureRowIndex += 1
		};
		// Rounds a fractional measured width up to a whole number.
		widths.push(Math.ceil(width));
		columnIndex += 1
	};
	return widths;
}

fun appendTagStyle(openTag: String, style: String): String {
	val styleAttrIndex = openTag.indexOf("style=\"");
	if (styleAttrIndex >= 0) {
		var styleValueStart = styleAttrIndex + ("style=\"").length;
		var styleValueEnd = openTag.indexOf("\"", styleValueStart);
		if (styleValueEnd >= styleValueStart) {
			// Adds ";" only when the existing value is non-empty and lacks a trailing separator.
			// style="color:red" plus "margin:0;" gives style="color:red;margin:0;".
			return openTag.slice(0, styleValueEnd) + (if (styleValueEnd > styleValueStart && openTag.charAt(styleValueEnd - 1) != ";") {
				";"
			} else {
				""
			}) + style + openTag.slice(styleValueEnd);
		}
	};
	val tagEnd = openTag.lastIndexOf(">");
	if (tagEnd < 0) {
		return openTag
	};
	return openTag.slice(0, tagEnd) + " style=\"" + style + "\"" + openTag.slice(tagEnd);
}

fun appendTagAttributes(openTag: String, attributes: String): String {
	val tagEnd = openTag.lastIndexOf(">");
	if (tagEnd < 0) {
		return openTag
	};
	// attributes must carry their own leading space. Without a ">" the tag is returned unchanged.
	return openTag.slice(0, tagEnd) + attributes + openTag.slice(tagEnd);
}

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

fun taskImageHtml(checked: Boolean): String {
	// The non-breaking space keeps the image apart from the item text.
	return taskImageTag(checked) + "&nbsp;";
}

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
			// Needs whitespace before "checked", so an attribute name that only ends in "checked"
			// does not count. A bare attribute or one with a value both count.
			result += taskImageHtml(UTSRegExp("\\schecked(?:\\s*=|\\s|\\/|>)", "i").test(tag))
		} else {
			result += tag
		};
		index = inputEnd + 1
	};
	// Markers are turned into images first, then every task image is rewritten to the one
	// canonical tag. This includes images already in the source.
	return normalizeTaskImages(normalizeTaskMarkers(result));
}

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
			// Rebuilds the whole tag from its checked flag, so any other attributes on a task
			// image are discarded.
			tag = taskImageTag(tag.indexOf("data-uni-ai-task-checked=\"1\"") >= 0)
		};
		result += tag;
		index = imgEnd + 1
	};
	return result;
}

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
			// Copies a non-task span through its first "</span>", which is 7 characters.
			result += source.slice(spanStart, spanCloseStart + 7);
			index = spanCloseStart + 7;
			continue;
		};
		// A task marker span is replaced by a task image; its checked state comes from the attribute or a check glyph.
		val inner = source.slice(spanOpenEnd + 1, spanCloseStart);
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
		var nextIndex: Any? = -1;
		val candidates: UTSArray<Number> = _uA(paragraphOpen, paragraphClose, ulOpen, olOpen, ulClose, olClose);
		var candidateIndex: Number = 0;
		while (candidateIndex < candidates.length) {
			// nextIndex becomes the smallest non-negative candidate. It stays -1 only when none of
			// the six tags remain.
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
				// List open tags are always kept. A p open tag is kept only inside a nested list,
				// which drops the item's own top-level paragraphs.
				if (kind != "p-open" || listDepth > 0) {
					result += source.slice(nextIndex as Number, tagEnd + 1)
				};
				index = tagEnd + 1;
				if (kind != "p-open") {
					listDepth += 1
				}
			}
			"p-close" -> {
				if (listDepth > 0) {
					result += "</p>"
				};
				// Skips the 4 characters of "</p>" whether or not the tag was kept.
				index = paragraphClose + 4
			}
			else -> {
				// "</ul>" and "</ol>" are both 5 characters, so this copies exactly the closing
				// tag.
				result += source.slice(nextIndex as Number, (nextIndex as Number) + 5);
				index = (nextIndex as Number) + 5;
				// Clamped so a stray closing tag cannot push the depth below zero and suppress
				// later paragraph handling.
				listDepth = Math.max(0, listDepth - 1)
			}
		}
	};
	return result;
}

fun styleTaskListItems(source: String): String {
	var result = "";
	var index: Number = 0;
	while (index < source.length) {
		val itemStart = findOpenTag(source, "li", index);
		if (itemStart < 0) {
			return result + source.slice(index)
		};
		val block = findClosedBlock(source, "li", "list-item", itemStart);
		// With no matching close, the rest of the source is copied unchanged.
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
		// With no nested list, the whole inner content decides whether the item is a task item.
		var innerHead: Number = UTSNumber.from(inner.length);
		if (nestedUlIndex >= 0) {
			innerHead = Math.min(innerHead, nestedUlIndex)
		};
		if (nestedOlIndex >= 0) {
			innerHead = Math.min(innerHead, nestedOlIndex)
		};
		val hasTaskImage = inner.slice(0, innerHead).indexOf("data-uni-ai-task=\"1\"") >= 0;
		if (hasTaskImage) {
			openTag = appendTagStyle(openTag, "margin:2px 0;line-height:26px;list-style-type:none;")
		};
		result += openTag;
		// Nested items are styled first. Paragraph removal then runs on the already-processed
		// inner HTML.
		var innerHtml = styleTaskListItems(inner);
		if (hasTaskImage) {
			innerHtml = normalizeTaskItemHtml(innerHtml)
		};
		result += innerHtml;
		result += "</li>";
		index = itemCloseStart + 5
	};
	return result;
}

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
		// Keys number pre blocks in document order from code-0 within each call.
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
	// Task inputs must become task images before list items are styled, because items are
	// recognised by the image attribute.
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
	// The generic li style is appended after any task-item style, so task items keep
	// list-style-type:none.
	result = styleOpenTags(result, "li", "margin:2px 0;line-height:26px;");
	result = styleOpenTags(result, "code", "background-color:rgba(127,127,127,0.18);");
	result = markCodeBlocks(result, isDone);
	return result;
}
