package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.UTSRegExp

private val TABLE_MIN_COLUMN_WIDTH: Number = 72
private val TABLE_FONT_SIZE: Number = 13
private val TABLE_BODY_MEASURE_FONT_SIZE: Number = 14
private val TABLE_CELL_HORIZONTAL_PADDING: Number = 18
private val TABLE_CELL_VERTICAL_PADDING: Number = 18
private val TABLE_LINE_HEIGHT: Number = 20
private val TABLE_BORDER_COLOR = "#CBD5E1"
private val TABLE_HEADER_BACKGROUND = "#F1F5F9"
private val LEGACY_TABLE_BORDER_COLOR = "#D1D7DF"
private val LEGACY_TABLE_HEADER_BACKGROUND = "#F6F8FA"
private val TABLE_WIDTH_PLACEHOLDER = "UNI_AI_TABLE_WIDTH_PLACEHOLDER"
private val TABLE_COLUMN_PLACEHOLDER_PREFIX = "UNI_AI_TABLE_COLUMN_PLACEHOLDER_"
private val TABLE_COLUMN_PLACEHOLDER_SUFFIX = "_PX"
val SVG_DATA_URI_PREFIX = "data:image/svg+xml;base64,"

fun buildMarkdownHtmlBlocks(
  reassignedHtml: String,
  messageComplete: Boolean
): UTSArray<MarkdownHtmlBlock> {
  val source = prepareRichMarkdownHtml(reassignedHtml, messageComplete)
  val blocks = UTSArray<MarkdownHtmlBlock>()
  var position: Number = 0
  var contentIndex: Number = 0
  var tableIndex: Number = 0
  var quoteIndex: Number = 0
  var codeIndex: Number = 0

  while (position < source.length) {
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
      // Only the quote's inner html is kept, between the open tag's ">" and the close tag.
      block.html = source.slice(next.openEnd + 1, next.closeStart)
      blocks.push(block)
      quoteIndex += 1
    } else {
      blocks.push(buildCodeBlock(source, next, codeIndex, messageComplete))
      codeIndex += 1
    }

    // next.end always lies past next.start, and next.start is at or after position, so the loop
    // always advances.
    position = next.end
  }

  if (position < source.length) {
    val content = source.slice(position)
    if (content.length > 0) {
      blocks.push(contentBlock(contentIndex, content))
    }
  }

  // Keeps non-empty input from giving an empty block list.
  if (numberEquals(blocks.length, 0) && source.length > 0) {
    blocks.push(contentBlock(0, source))
  }

  return blocks
}

fun resolveMarkdownTableColumnWidths(
  naturalWidths: UTSArray<Number>,
  minimumTableWidth: Number
): UTSArray<Number> {
  val resolved = naturalWidths.slice()
  if (numberEquals(resolved.length, 0) || minimumTableWidth <= 0) {
    return resolved
  }

  var total: Number = 0
  for (index in 0 until resolved.length.toInt()) {
    total += resolved[index]!!
  }
  if (total >= minimumTableWidth) {
    return resolved
  }

  // Spread the minimum width evenly, giving the leftover pixels to the first columns.
  val target = Math.ceil(minimumTableWidth)
  // Example: natural widths summing below a minimum of 250 across 3 columns give base 83 and
  // remainder 1, so the result is [84, 83, 83]. The natural widths are replaced, not scaled.
  val base = Math.floor(target / resolved.length)
  var remainder = target - (base * resolved.length)
  for (index in 0 until resolved.length.toInt()) {
    resolved[index] = base
    if (remainder > 0) {
      resolved[index] = resolved[index]!! + 1
      remainder -= 1
    }
  }
  return resolved
}

fun markdownTableContentWidth(columnWidths: UTSArray<Number>): Number {
  var total: Number = 0
  for (index in 0 until columnWidths.length.toInt()) {
    total += columnWidths[index]!!
  }
  // Rounds up and never returns less than 1, even for an empty list.
  return Math.max(1, Math.ceil(total))
}

fun markdownTableContentHeight(
  rowTextWidths: UTSArray<UTSArray<Number>>,
  columnWidths: UTSArray<Number>
): Number {
  if (numberEquals(rowTextWidths.length, 0)) {
    // With no rows the height is one line plus vertical padding, 38.
    return TABLE_LINE_HEIGHT + TABLE_CELL_VERTICAL_PADDING
  }

  var total: Number = 0
  for (rowIndex in 0 until rowTextWidths.length.toInt()) {
    var rowHeight: Number = 1
    // The header row is measured at table font size, body rows at the measuring font size.
    val fontScale = if (rowIndex == 0) 1 else TABLE_FONT_SIZE / TABLE_BODY_MEASURE_FONT_SIZE
    val widths = rowTextWidths[rowIndex]!!
    for (columnIndex in 0 until widths.length.toInt()) {
      // Rows with more cells than known column widths fall back to the minimum column width for
      // the extra cells.
      val columnWidth = if (columnIndex < columnWidths.length) {
        columnWidths[columnIndex]!!
      } else {
        TABLE_MIN_COLUMN_WIDTH
      }
      val textWidth = Math.max(1, columnWidth - TABLE_CELL_HORIZONTAL_PADDING)
      // Example: a body cell measured at 140 renders at 130; in a 100 wide column the text gets
      // 82, so it takes 2 lines and the row is 2 * 20 + 18 + 1 = 59.
      val renderedWidth = widths[columnIndex]!! * fontScale
      val lines = Math.max(1, Math.ceil(renderedWidth / textWidth))
      rowHeight = Math.max(rowHeight, lines)
    }

    total += (rowHeight * TABLE_LINE_HEIGHT) + TABLE_CELL_VERTICAL_PADDING + 1
  }

  return Math.max(1, Math.ceil(total))
}

fun markdownTableNaturalHeight(html: String): Number {
  val rows = collectRows(html)
  var total: Number = 0
  for (rowIndex in 0 until rows.length.toInt()) {
    val rowHtml = rows[rowIndex]!!.html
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
      // Skips past the close tag: the tag name plus 3 for "</" and ">".
      position = closeStart + cellTag.tag.length + 3
    }
    total += (rowHeight * TABLE_LINE_HEIGHT) + TABLE_CELL_VERTICAL_PADDING + 1
  }
  // Never less than one single-line row, 1 + 20 + 18 = 39.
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
  // Only placeholders with an index below columnWidths.length are removed; any others stay in the
  // html.
  for (index in 0 until columnWidths.length.toInt()) {
    val placeholder = "width:" + TABLE_COLUMN_PLACEHOLDER_PREFIX + index.toString() +
      TABLE_COLUMN_PLACEHOLDER_SUFFIX + "px;"
    next = replaceAllText(next, placeholder, "")
  }
  return next
}

fun applyMarkdownTableTheme(html: String, theme: String): String {
  val colors = markdownTableThemeColors(theme)
  var next = replaceAllText(html, TABLE_BORDER_COLOR, colors.border)
  next = replaceAllText(next, TABLE_HEADER_BACKGROUND, colors.headerBackground)
  // Both the current and the legacy default colors map to the theme, so tables styled either way
  // get recoloured.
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
    val rows = collectRows(tableHtml)
    columnWidths = naturalColumnWidths(rows)
    rowTextWidths = UTSArray()
    for (index in 0 until rows.length.toInt()) {
      rowTextWidths.push(rows[index]!!.cellTextWidths)
    }
  }
  return PreparedMarkdownTable(preparedHtml, columnWidths, rowTextWidths)
}

fun isOpenTagPrefix(source: String, tag: String): Boolean {
  if (!source.startsWith("<" + tag)) {
    return false
  }
  val next = if (source.length > tag.length + 1) {
    source.charAt(tag.length + 1)
  } else {
    ""
  }
  // The character after "<tag" must end the name, so "<pre" does not match "<prefix". An empty
  // next character means the source is exactly "<tag".
  return next.length == 0 || next == ">" || next == " " || next == "/" || next == "\t" || next == "\n" || next == "\r"
}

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

fun findClosedSpecial(
  source: String,
  tag: String,
  kind: String,
  fromIndex: Number
): HtmlSpecialBlock__1? {
  val start = findOpenTag(source, tag, fromIndex)
  if (start < 0) {
    return null
  }
  val openEnd = source.indexOf(">", start)
  if (openEnd < 0) {
    return null
  }
  val closeTag = "</" + tag + ">"
  // Ends at the first matching close tag after the open tag; nested tags of the same name are not
  // counted.
  val closeStart = source.indexOf(closeTag, openEnd + 1)
  if (closeStart < 0) {
    return null
  }
  return HtmlSpecialBlock__1(
    kind = kind,
    start = start,
    end = closeStart + closeTag.length
  )
}

fun earlierSpecial(
  current: HtmlSpecialBlock__1?,
  candidate: HtmlSpecialBlock__1?
): HtmlSpecialBlock__1? {
  if (candidate == null) {
    return current
  }
  // On equal starts the current block is kept.
  if (current == null || candidate.start < current.start) {
    return candidate
  }
  return current
}

val TEXT_CONTAINER_TAGS: UTSArray<String> = utsArrayOf(
  "a", "abbr", "acronym", "address", "b", "bdi", "bdo", "big", "blockquote",
  "button", "center", "cite", "code", "del", "dfn", "em", "font", "h1", "h2",
  "h3", "h4", "h5", "h6", "i", "ins", "kbd", "label", "li", "p", "pre", "q",
  "rp", "rt", "ruby", "s", "samp", "small", "strike", "strong", "sub", "sup",
  "time", "u", "var", "span"
)

val TAG_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"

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

  while (cursor < svgStart) {
    val lt = source.indexOf("<", cursor)
    if (lt < 0 || lt >= svgStart) {
      break
    }

    // Comments are skipped so tags inside them don't change the depth. An unterminated comment
    // ends the scan with the depth counted so far.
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
    if (tagEnd < 0 || tagEnd >= svgStart) {
      break
    }
    cursor = tagEnd + 1

    val name = source.substring(nameStart, nameEnd).toLowerCase()
    if (name.length == 0) {
      continue
    }

    if (isClosing) {
      // Stray closing tags never push the depth below zero.
      if (isTextContainerTag(name) && depth > 0) {
        depth -= 1
      }
    } else if (source.charAt(tagEnd - 1) != "/" && isTextContainerTag(name)) {
      depth += 1
    }
  }

  return numberEquals(depth, 0)
}

fun findTopLevelSvg(source: String, fromIndex: Number): HtmlSpecialBlock__1? {
  var from = fromIndex
  while (from < source.length) {
    val block = findClosedSpecial(source, "svg", "svg", from) ?: break
    if (isTopLevelSvgStart(source, block.start)) {
      return block
    }
    // Resumes after this svg's close tag, so an svg nested inside a rejected one is not tested on
    // its own.
    from = block.end
  }
  return null
}

fun findNextSpecial(source: String, fromIndex: Number): HtmlSpecialBlock__1? {
  var result: HtmlSpecialBlock__1? = null
  result = earlierSpecial(result, findClosedSpecial(source, "table", "table", fromIndex))
  // A pre block is reported with kind "code".
  result = earlierSpecial(result, findClosedSpecial(source, "pre", "code", fromIndex))
  result = earlierSpecial(result, findTopLevelSvg(source, fromIndex))
  return result
}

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

  // Without a <pre> open tag the result is empty, with language "text" and 0 lines.
  if (contentStart < 0) {
    return CodeParts(language = language, code = "", lineCount = 0)
  }

  var body = html.slice(contentStart)
  // The body is cut at "</code>" before "</pre>", so text between the two tags is dropped.
  val codeClose = body.indexOf("</code>")
  if (codeClose >= 0) {
    body = body.slice(0, codeClose)
  }
  val preClose = body.indexOf("</pre>")
  if (preClose >= 0) {
    body = body.slice(0, preClose)
  }

  val decoded = decodeHtmlText(body).replace(UTSRegExp("\\r\\n", "g"), "\n")
  // Only one trailing newline is removed.
  val code = decoded.replace(UTSRegExp("\\n$", ""), "")
  // Counts newline characters after CRLF is folded to "\n". Example: "a\nb\n" gives code "a\nb"
  // and lineCount 2, while "a\nb" gives 1.
  val lineCount = decoded.split("\n").length - 1
  return CodeParts(language = language, code = code, lineCount = lineCount)
}
