package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.*
import io.dcloud.uts.Math

// Helpers that turn rich markdown HTML into table, code and quote blocks.
private lateinit var TABLE_BORDER_COLOR: String
private lateinit var TABLE_HEADER_BACKGROUND: String

/**
 * Adds border and padding to each th or td open tag and drops the outer edges: the top border on
 * row 0, and the left and right borders on the first and last columns. Columns are counted from
 * zero in the order the cell tags appear.
 */
fun styleTableRow(row: HtmlTableRow, rowIndex: Number): String {
        var result = ""
        var index: Number = 0
        var column: Number = 0
        val lastColumn: Number = row.cellTextWidths.length - 1
        while(index < row.html.length){
                val tag: HtmlTagPosition? = findNextCellTag(row.html, index)
                if (tag == null) {
                        // If no further cell tag is found, or a tag never closes, the rest of the
                        // row is copied unchanged.
                        result = result + row.html.slice(index)
                        ;break;
                }
                
                val openEnd: Number = row.html.indexOf(">", tag.start)
                if (openEnd < 0) {
                        result = result + row.html.slice(index)
                        ;break;
                }
                
                result = result + row.html.slice(index, tag.start)
                // TABLE_BORDER_COLOR and TABLE_HEADER_BACKGROUND are lateinit, so both must be
                // assigned before any table is styled, or reading them throws.
                var border: String = "border:1px solid " + TABLE_BORDER_COLOR + ";padding:6px 8px;font-size:14px;line-height:22px;"
                val openTag: String = row.html.slice(tag.start, openEnd + 1)
                val align: String = tagAttribute(openTag, "align")
                if (align.length > 0) {
                        border += "text-align:" + align + ";"
                }
                
                if (numberEquals(rowIndex, 0)) {
                        border += "border-top-width:0;"
                }
                
                if (numberEquals(column, 0)) {
                        border += "border-left-width:0;"
                }
                
                if (numberEquals(column, lastColumn)) {
                        border += "border-right-width:0;"
                }
                
                if (tag.tag == "th") {
                        border += "font-weight:700;background-color:" + TABLE_HEADER_BACKGROUND + ";"
                }
                
                result = result + appendTagAttributes(appendTagStyle(openTag, border), " data-uni-ai-column=\"" + column.toString(10) + "\"")
                index = openEnd + 1
                column = column + 1
        }
        return result
}

/**
 * Widths are rounded up, so [12.3, 40] becomes "13,40".
 */
fun encodeNumberList(values: UTSArray<Number>): String {
        val parts: UTSArray<String> = utsArrayOf()
        for(index in 0 until values.length.toInt()){
                parts.push(Math.ceil(values[index]).toString(10))
        }
        return parts.join(",")
}

/**
 * Rows are joined with ";", so [[12.3, 40], [20, 7.5]] becomes "13,40;20,8".
 */
fun encodeRowWidths(rows: UTSArray<HtmlTableRow>): String {
        val parts: UTSArray<String> = utsArrayOf()
        for(rowIndex in 0 until rows.length.toInt()){
                parts.push(encodeNumberList(rows[rowIndex].cellTextWidths))
        }
        return parts.join(";")
}

/**
 * A table with no rows is returned untouched and gets no key or width attributes.
 */
fun prepareTableHtml(tableHtml: String, tableIndex: Number): String {
        val rows: UTSArray<HtmlTableRow> = collectRows(tableHtml)
        if (numberEquals(rows.length, 0)) {
                return tableHtml
        }
        
        val columnWidths: UTSArray<Number> = naturalColumnWidths(rows)
        var preparedTable: String = ""
        var preparedIndex: Number = 0
        for(index in 0 until rows.length.toInt()){
                val row: HtmlTableRow = rows[index]
                // Rows are spliced in by their start and end offsets, so collectRows must return
                // them in order and without overlap. The text between rows is copied unchanged.
                preparedTable = preparedTable + tableHtml.slice(preparedIndex, row.start) + styleTableRow(row, index)
                preparedIndex = row.end
        }
        preparedTable = preparedTable + tableHtml.slice(preparedIndex)
        // The widths are stored on the table tag so that buildTableBlock can read them back later
        // without measuring again.
        val openTagStart: Number = findOpenTag(preparedTable, "table", 0)
        val openTagEnd: Number = if (openTagStart >= 0) preparedTable.indexOf(">", openTagStart) else -1
        if (openTagStart >= 0 && openTagEnd >= 0) {
                val openTag: String = preparedTable.slice(openTagStart, openTagEnd + 1)
                val newTag: String = appendTagAttributes(appendTagStyle(openTag, "display:table;width:100%;min-width:max-content;border-collapse:collapse;white-space:nowrap;margin:0;"), " data-uni-ai-table-key=\"table-" + tableIndex.toString(10) + "\" data-uni-ai-column-widths=\"" + encodeNumberList(columnWidths) + "\" data-uni-ai-row-widths=\"" + encodeRowWidths(rows) + "\"")
                preparedTable = preparedTable.slice(0, openTagStart) + newTag + preparedTable.slice(openTagEnd + 1)
        }
        
        return preparedTable
}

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
                
                // The first </table> after the start ends the table. An unclosed table stops the
                // scan, and the rest is returned unprepared.
                val closeTagStart: Number = prepared.indexOf("</table>", tableStart)
                if (closeTagStart < 0) {
                        return result + prepared.slice(cursor)
                }
                
                val closeTagEnd: Number = closeTagStart + "</table>".length
                val tableHtml: String = prepared.slice(tableStart, closeTagEnd)
                result = result + prepared.slice(cursor, tableStart) + prepareTableHtml(tableHtml, tableIndex)
                cursor = closeTagEnd
                // Tables are keyed in document order, starting at table-0.
                tableIndex = tableIndex + 1
        }
        
        return result
}

/**
 * Gives each element fixed inline styles. Unlike prepareMarkdownHtml, tables here are not measured
 * or keyed.
 */
fun prepareUniAiMdHtml(html: String, isDone: Boolean = false): String {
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
 * Reads only double-quoted values and returns "" when the attribute is missing or its value is
 * unterminated.
 */
fun tagAttribute(openTag: String, name: String): String {
        val marker: String = "" + name + "=\""
        val valueStart: Number = openTag.indexOf(marker)
        if (valueStart < 0) {
                return ""
        }
        
        val valueStartIndex: Number = valueStart + marker.length
        val valueEnd: Number = openTag.indexOf("\"", valueStartIndex)
        if (valueEnd < valueStartIndex) {
                return ""
        }
        
        return openTag.slice(valueStartIndex, valueEnd)
}

/**
 * Entries that do not parse are dropped, so "13,x,40" gives [13, 40]. An empty string gives an
 * empty list.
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
 * An empty segment between semicolons still adds an empty row, which keeps each row at its
 * position.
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

fun richBlock(key: String, html: String): MarkdownHtmlBlock {
        return MarkdownHtmlBlock("rich", key, html, "", "", true, utsArrayOf(), utsArrayOf())
}

fun textBlock(key: String, text: String): MarkdownHtmlBlock {
        val block: MarkdownHtmlBlock = emptyHtmlBlock("text", key)
        block.text = text
        return block
}

/**
 * A block that is only whitespace becomes a text block and keeps its original whitespace.
 */
fun contentBlock(index: Number, html: String): MarkdownHtmlBlock {
        if (html.trim().length == 0) {
                return textBlock("text-" + index.toString(10), html)
        }
        
        return richBlock("rich-" + index.toString(10), html)
}

/**
 * Returns null when there is no open tag, the open tag is never closed, or no close tag follows.
 * The end offset is placed after the close tag.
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
                // Walks open and close tags in order, counting depth; each nested open tag seen
                // before the next close tag raises depth, each close tag lowers it, and the loop
                // stops at the close tag that brings depth back to zero.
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
 * On equal starts the current block is kept, so the kind searched first wins.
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

fun findNextSpecialBlock(source: String, fromIndex: Number): HtmlSpecialBlock? {
        var next: HtmlSpecialBlock? = null
        next = earlierBlock(next, findClosedBlock(source, "table", "table", fromIndex))
        next = earlierBlock(next, findClosedBlock(source, "blockquote", "quote", fromIndex))
        next = earlierBlock(next, findClosedBlock(source, "pre", "code", fromIndex))
        return next
}

fun emptyHtmlBlock(kind: String, key: String): MarkdownHtmlBlock {
        return MarkdownHtmlBlock(kind, key, "", "", "", true, utsArrayOf(), utsArrayOf())
}

fun decodeHtmlText(html: String): String {
        var decoded: String = html
        // <br> is turned into a newline before the other tags are removed, so line breaks survive
        // the stripping.
        decoded = decoded.replace(UTSRegExp("<br\\s*\\/?\\s*>", "gi"), "\n")
        decoded = decoded.replace(UTSRegExp("<[^>]+>", "g"), "")
        decoded = decoded.replace(UTSRegExp("&nbsp;", "g"), "\u00a0")
        decoded = decoded.replace(UTSRegExp("&amp;", "g"), "&")
        decoded = decoded.replace(UTSRegExp("&lt;", "g"), "<")
        decoded = decoded.replace(UTSRegExp("&gt;", "g"), ">")
        decoded = decoded.replace(UTSRegExp("&quot;", "g"), "\"")
        decoded = decoded.replace(UTSRegExp("&#39;", "g"), "'")
        return decoded
}

/**
 * Takes the first class token after "language-", so class="language-kotlin x" gives "kotlin". With
 * no marker or an empty name, it gives "text".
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

fun buildCodeBlock(source: String, range: HtmlSpecialBlock, codeIndex: Number, messageComplete: Boolean): MarkdownHtmlBlock {
        val preOpenTag: String = source.slice(range.start, range.openEnd + 1)
        val codeStart: Number = findOpenTag(source, "code", range.openEnd + 1)
        val codeOpenEnd: Number = if (codeStart >= 0) source.indexOf(">", codeStart) else -1
        val codeCloseStart: Number = if (codeOpenEnd >= 0) source.indexOf("</code>", codeOpenEnd + 1) else -1
        val codeOpenTag: String = if (codeStart >= 0 && codeOpenEnd >= 0) source.slice(codeStart, codeOpenEnd + 1) else ""
        // Without a complete code element, the text is empty and the language falls back to
        // "text".
        val encodedInner: String = if (codeOpenEnd >= 0 && codeCloseStart >= codeOpenEnd) source.slice(codeOpenEnd + 1, codeCloseStart) else ""
        val rawLanguage: String = codeLanguage(codeOpenTag)
        // mermaid-pending is shown as mermaid, but math-pending keeps its language and only its
        // kind becomes math.
        var language: String = if (rawLanguage == "mermaid-pending") "mermaid" else rawLanguage
        val blockKind: String = if (language == "math" || language == "math-pending") "math" else if (language == "mermaid") "mermaid" else "code"
        val key: String = tagAttribute(preOpenTag, "data-uni-ai-code-key")
        val block: MarkdownHtmlBlock = emptyHtmlBlock(blockKind, if (key.length > 0) key else "code-" + codeIndex.toString(10))
        // Only one trailing newline is removed.
        block.text = decodeHtmlText(encodedInner).replace(UTSRegExp("\\n$", ""), "")
        block.language = language
        val completeValue: String = tagAttribute(preOpenTag, "data-uni-ai-complete")
        // Pending languages are never complete, and finished math or mermaid always is; other code
        // uses data-uni-ai-complete="1", or messageComplete when the attribute is absent.
        block.complete = when(rawLanguage) {
                "mermaid-pending" -> false
                "math-pending" -> false
                "math", "mermaid" -> true
                else -> completeValue == "1" || (completeValue.length == 0 && messageComplete)
        }
        return block
}

fun buildTableBlock(source: String, range: HtmlSpecialBlock, tableIndex: Number): MarkdownHtmlBlock {
        var tableHtml: String = source.slice(range.start, range.end)
        val openTagEnd: Number = tableHtml.indexOf(">")
        var openTag: String = if (openTagEnd >= 0) tableHtml.slice(0, openTagEnd + 1) else ""
        var columnWidths: UTSArray<Number> = parseNumberList(tagAttribute(openTag, "data-uni-ai-column-widths"))
        var rowTextWidths: UTSArray<UTSArray<Number>> = parseRowWidths(tagAttribute(openTag, "data-uni-ai-row-widths"))
        // Tables that did not come through prepareTableHtml lack the width attributes, so they are
        // prepared here; otherwise the stored widths are reused without measuring again.
        if (numberEquals(columnWidths.length, 0) || numberEquals(rowTextWidths.length, 0)) {
                tableHtml = prepareTableHtml(tableHtml, tableIndex)
                val preparedOpenTagEnd: Number = tableHtml.indexOf(">")
                val preparedOpenTag: String = if (preparedOpenTagEnd >= 0) tableHtml.slice(0, preparedOpenTagEnd + 1) else ""
                columnWidths = parseNumberList(tagAttribute(preparedOpenTag, "data-uni-ai-column-widths"))
                rowTextWidths = parseRowWidths(tagAttribute(preparedOpenTag, "data-uni-ai-row-widths"))
                openTag = preparedOpenTag
        }
        
        val tableKey: String = tagAttribute(openTag, "data-uni-ai-table-key")
        // Without a stored key, the fallback is built from tableIndex, so it matches the key
        // prepareMarkdownHtml assigns when the indexes agree.
        val block: MarkdownHtmlBlock = emptyHtmlBlock("table", if (tableKey.length > 0) tableKey else "table-" + tableIndex.toString(10))
        block.html = tableHtml
        block.columnWidths = columnWidths
        block.rowTextWidths = rowTextWidths
        return block
}
