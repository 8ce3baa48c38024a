package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import uts.sdk.modules.uniCmark.MarkdownToken

// Latest highlight revision per "requestKey \u001f blockKey"; stale results are dropped.
private val codePreparationRevisions: Map<String, Number> = Map();

fun prepareCodeBlocks(requestKey: String, blocks: UTSArray<MarkdownTextRenderBlock>, highlightLimit: Number, onUpdate: () -> Unit): UTSArray<MarkdownTextRenderBlock> {
	// Code blocks are rebuilt as new objects, so the async callback mutates the returned blocks
	// and never the caller's input blocks.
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
		// Each call bumps the revision for this request and block, so only the most recent parse
		// of a given block may apply its tokens.
		val revision = (codePreparationRevisions.get(revisionKey) ?: 0) + 1;
		codePreparationRevisions.set(revisionKey, revision);
		val text = block.text;
		val requestedLines = text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n").slice(0, highlightLimit).join("\n");
		val firstLine: Number = 0;
		parseCodeText(requestedLines, block.language, fun(res: ParseCodeTextRes) {
			if (res.error != null) return;
			// The block must still hold the latest revision and the same text, or a slower, older
			// highlight result would overwrite a newer one.
			if (!numberEquals(codePreparationRevisions.get(requestKey + "\u001f" + block.key), revision) || (block.text != text)) return;
			// The highlighted text must still equal the current first highlightLimit lines after
			// normalising CRLF to LF.
			if (block.text.replace(UTSRegExp("\\r\\n", "g"), "\n").split("\n").slice(0, highlightLimit).join("\n") != requestedLines) return;
			block.codeTokens = res.lines;
			block.codeHighlightedText = requestedLines;
			val codeLines = (block.codeLines ?: UTSArray()).slice();
			var i = firstLine;
			while (i < highlightLimit) {
				var lineTokens: UTSArray<UTSArray<MarkdownToken>> = UTSArray();
				// Lines past the parsed result get no tokens and are rendered unhighlighted.
				if (i < res.lines.length) {
					lineTokens = _uA(
						res.lines[i]
					);
				}
				val html = buildCodeLineHtml(codeLines[i].text, block.language, lineTokens);
				// Entries whose HTML is unchanged keep their existing object.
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
				// A fence closes only with the same character and at least the same length: ``` is
				// closed by ```` but not by ~~~ or ``.
				if (marker.charAt(0) == fence.charAt(0) && (marker.length >= fence.length)) {
					fence = "";
				}
			}
			// Any fence line ends the footnote being continued.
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
		if (line.trim().length > 0) {
			current = "";
		}
	});
	return notes;
}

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
		// The whole enclosing anchor is replaced, so `<a href="x">^1</a>` becomes `<a
		// href="#uni-ai-footnote-1">[1]</a>` when note "1" exists.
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

val CITATION_PREFIX: String = "#uni-ai-citation-";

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
		// Only labels without a leading zero that are listed in sources are linked; "[0]" and
		// "[01]" stay plain text.
		if (UTSRegExp("^[1-9][0-9]*$", "").test(label) && sources.includes(parseInt(label))) {
			output += "<a href=\"${CITATION_PREFIX}$label\" style=\"color:#5082c8;font-size:12px;\">$original</a>";
		} else {
			output += text.slice(cursor, end + 1);
		}
		// Scanning resumes after the "]", so in "[[2]" the label is "[2" and nothing is linked.
		cursor = end + 1;
	}
	return output;
}

fun linkSearchCitations(html: String, sources: UTSArray<Number>): String {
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
		// Comments are copied verbatim; an unclosed one runs to the end.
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
		// Quoted attribute values are skipped so a ">" inside them does not end the tag.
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
		// An unterminated tag is copied through unchanged with the rest of the input.
		if (numberEquals(position, html.length)) {
			return output + html.slice(cursor);
		}
		val tag = html.slice(cursor, position + 1);
		val match = UTSRegExp("^<\\/?\\s*([a-zA-Z0-9-]+)", "").exec(tag);
		val name = if (match == null) "" else (match[1] ?: "").toLowerCase();
		if (setOf("script", "a", "pre", "code", "math", "style").contains(name)) {
			if (tag.startsWith("</")) {
				// A closing tag pops only when it matches the innermost locked tag; other closings
				// leave the lock as is.
				if (textLock[textLock.length - 1] == name) {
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

fun lineWidth(text: String): Number {
	var units: Number = 0;
	for (character in text) {
		val code = character.code;
		val wide = (code >= 0x1100 && code <= 0x115F) || (code >= 0x2E80 && code <= 0xA4CF) || (code >= 0xAC00 && code <= 0xD7A3) || (code >= 0xF900 && code <= 0xFAFF) || (code >= 0xFF01 && code <= 0xFF60) || (code >= 0xFFE0 && code <= 0xFFE6);
		// At 14px, a tab is 33.6, a wide character 14.7 and any other 9.8 units. "ab" gives
		// ceil(19.6) + 28 = 48, and an empty line gives 29.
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

fun prepareMathSourceLayout(text: String, windowWidth: Number): NativeMathPresentation {
	val rows = text.split("\n").map(fun(line: String): Number {
		return lineWidth(line);
	});
	var contentWidth: Number = 1;
	for (rowWidth in rows) {
		contentWidth = Math.max(contentWidth, rowWidth);
	}
	// The width is capped at max(160, min(windowWidth, 800) - 90), so a 400 window caps at 310.
	// The floor of 1 keeps the division below safe.
	contentWidth = Math.max(1, Math.min(contentWidth, Math.max(160, Math.min(windowWidth, 800) - 90)));
	var height: Number = 0;
	for (rowWidth in rows) {
		// Rows of 48 and 400 at width 310 wrap to 1 + 2 = 3 lines, which is 66px at 22px each and
		// never less than 44px.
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
