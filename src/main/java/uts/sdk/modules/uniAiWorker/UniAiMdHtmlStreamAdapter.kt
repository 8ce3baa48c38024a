/*
 * Turns a stream of worker ops into an ordered list of render blocks for the markdown renderer.
 * applyOps routes each op: committed content goes into entries through appendHtml, commitHtml or
 * appendData, while content that is still streaming sits in a single tail (kind, content, index)
 * that the next streaming op overwrites. getBlocks builds a snapshot from entries plus temporary
 * blocks for the tail and pendingSource, and caches it until dirty is set again. markComplete
 * commits the tail and drops pendingSource at stream end, and reset clears every piece of state.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.slice
import io.dcloud.uts.toString

/**
 * Adapts worker stream ops into renderer blocks.
 * html ops -> structural blocks (html segments + code/table/svg specials).
 * data ops -> extension blocks (mermaid/math).
 */
class UniAiMdHtmlStreamAdapter(private var mergeHtml: Boolean = true) {
    /**
     * Committed blocks in display order. appendData can replace an entry in place and keeps its
     * key, so a block keeps its identity when its result arrives.
     */
    private var entries: UTSArray<UniAiMdHtmlRenderBlock> = UTSArray()
    // Uncommitted streaming tail, replaced wholesale by each streaming op.
    private var tailKind: String = ""
    private var tailContent: String = ""
    /**
     * -1 means the tail has no block index.
     */
    private var tailIndex: Number = -1
    private var blocks: UTSArray<UniAiMdHtmlRenderBlock> = UTSArray()
    /**
     * Any change to state sets this flag, and getBlocks rebuilds its snapshot only while it is
     * true.
     */
    private var dirty: Boolean = true
    // Source text from the latest "source" op. Surfaced as a temporary tail block
    // until it is replaced, reset, or the stream completes.
    private var pendingSource: String = ""

    /**
     * Returns true for any non-empty ops array, because changed is set before each op is examined.
     * An empty array returns false and leaves the cache untouched. The source check runs before
     * the op number checks, so a "source" op never resets or commits anything. Any op number other
     * than 1, 3 or 4 is handled as a streaming update that overwrites the tail.
     */
    fun applyOps(ops: UTSArray<AiWorkerOp>): Boolean {
        var changed = false
        for (op in ops) {
            changed = true
            if (op.kind == "source") {
                pendingSource = op.content
                continue
            }
            // Op 4: reset everything.
            if (numberEquals(op.op, 4)) {
                reset()
                continue
            }
            // Op 1 html goes through appendHtml, which splits out special blocks inside the
            // snippet. Op 3 html goes through commitHtml, which classifies the snippet as a whole
            // by its top-level tag.
            if (numberEquals(op.op, 1)) {
                // Op 1: drop the tail and append the content as committed entries.
                clearTail()
                if (op.kind == "data") {
                    appendData(op.content, op.index)
                } else {
                    appendHtml(op.content)
                }
                continue
            }
            if (op.kind == "data") {
                if (numberEquals(op.op, 3)) {
                    // Finished data block -> extension entry right away.
                    appendData(op.content, op.index)
                } else {
                    // Data block still streaming -> keep in tail.
                    tailKind = "data"
                    tailContent = op.content
                    tailIndex = op.index
                }
            } else {
                if (numberEquals(op.op, 3)) {
                    // Closed html -> structural entry path.
                    commitHtml(op.content, op.index)
                } else {
                    tailKind = "html"
                    tailContent = op.content
                    tailIndex = op.index
                }
            }
        }

        if (changed) {
            dirty = true
        }
        return changed
    }

    /**
     * Called when the stream completes. Finalizes pending tail content and clears
     * any pendingSource left over.
     */
    fun markComplete() {
        pendingSource = ""
        // The tail is committed through the same appendData and commitHtml paths that an op 3
        // would take.
        finalizeTail()
        dirty = true
    }

    fun getBlocks(): UTSArray<UniAiMdHtmlRenderBlock> {
        if (dirty) {
            // The snapshot starts as a copy, so the temporary tail and source blocks pushed below
            // never reach entries.
            val next = entries.slice()
            if (tailContent.length > 0) {
                // The key uses the position the tail block takes in the snapshot. For example,
                // with 3 entries the key is uni-ai-md-e3. When the tail is later committed as a
                // new last entry, newEntry derives the same key from entries.length.
                val key = "uni-ai-md-e${next.length.toString(10)}"
                if (tailKind == "data") {
                    // If parseEnvelope yields null, buildDataEntry falls back to a data-text block
                    // holding the raw tail content.
                    val entry = buildDataEntry(parseEnvelope(tailContent), tailContent, tailIndex, key)
                    // A streaming mermaid tail is never complete.
                    if (entry.kind == "mermaid") {
                        entry.isComplete = false
                    }
                    next.push(entry)
                } else {
                    // Not yet committed: a tail block is never "complete".
                    val tailIsCode = isCodeTail(tailContent)
                    // The checks run in a fixed order: code, then table, then svg. Each later
                    // check is skipped once an earlier one matches.
                    val tailIsTable = !tailIsCode && topLevelTag(tailContent) == "table"
                    val tailIsSvg = !tailIsCode && !tailIsTable && isOpenTagPrefix(
                        tailContent.trim(),
                        "svg"
                    )

                    if (tailIsCode) {
                        val code = extractCodeParts(tailContent)
                        val entry = newEntry(if (code.language == "mermaid")
                            "mermaid"
                        else
                            "code", key)
                        entry.text = code.text
                        entry.codeCompleteLines = code.completeLines
                        entry.language = code.language
                        entry.isComplete = false
                        entry.blockIndex = tailIndex
                        next.push(entry)
                    } else if (tailIsTable) {
                        // Passes the snapshot position as the second argument, the same value the
                        // committed paths pass as entries.length.
                        val table = prepareMarkdownTable(tailContent, next.length)
                        val entry = newEntry("table", key)
                        entry.html = table.html
                        entry.columnWidths = table.columnWidths
                        entry.rowTextWidths = table.rowTextWidths
                        entry.isComplete = false
                        entry.blockIndex = tailIndex
                        next.push(entry)
                    } else if (tailIsSvg) {
                        // Show a partial svg tail as a partial image block instead of raw source.
                        val entry = newEntry("image", key)
                        entry.svgSource = svgToImageSource(tailContent)
                        val size = readSvgSize(tailContent)
                        entry.svgWidth = size.width
                        entry.svgHeight = size.height
                        entry.isComplete = false
                        entry.blockIndex = tailIndex
                        next.push(entry)
                    } else {
                        val entry = newEntry("html", key)
                        entry.html = tailContent
                        entry.isComplete = false
                        entry.blockIndex = tailIndex
                        next.push(entry)
                    }
                }
            }

            // Show pending source as a temporary, incomplete block.
            if (pendingSource.length > 0) {
                // The fixed key keeps at most one source block. It always comes last, after any
                // tail block.
                val sourceEntry = newEntry("data-text", "uni-ai-md-source-tail")
                sourceEntry.text = pendingSource
                sourceEntry.isComplete = false
                next.push(sourceEntry)
            }

            blocks = next
            dirty = false
        }
        // Callers get a new array each time, but the block objects in it are the same ones held in
        // the cache.
        return blocks.slice()
    }

    fun reset() {
        pendingSource = ""
        entries = UTSArray()
        clearTail()
        blocks = UTSArray()
        dirty = true
    }

    /**
     * Returns true even when the only pending data is a source op.
     */
    fun hasContent(): Boolean {
        return entries.length > 0 || tailContent.length > 0 || pendingSource.length > 0
    }

    private fun clearTail() {
        tailKind = ""
        tailContent = ""
        tailIndex = -1
    }

    private fun finalizeTail() {
        if (tailContent.length > 0) {
            if (tailKind == "data") {
                appendData(tailContent, tailIndex)
            } else {
                commitHtml(tailContent, tailIndex)
            }
        }
        clearTail()
    }

    /**
     * The defaults are empty strings, isComplete true, zero sizes and blockIndex -1. With no key
     * given, the key comes from entries.length, which is the position the entry takes if it is
     * pushed next.
     */
    private fun newEntry(kind: String, key: String = ""): UniAiMdHtmlRenderBlock {
        return UniAiMdHtmlRenderBlock(
            kind,
            if (key.length > 0) key else "uni-ai-md-e${entries.length.toString(10)}",
            "",
            "",
            "",
            true,
            emptyNumbers(),
            emptyNumberRows(),
            "",
            0,
            0,
            -1
        )
    }

    /**
     * Splits an html snippet around the special blocks (code / table / svg) found
     * by findNextSpecial. Special blocks become separate entries; the html between
     * them is appended as html segments.
     */
    private fun appendHtml(content: String) {
        // Each pass emits the html before the next special block, then the block itself, and moves
        // cursor to block.end.
        var cursor: Number = 0
        while (cursor < content.length) {
            val block = findNextSpecial(content, cursor)
            if (block == null) {
                // No special block is left, so the rest of the snippet becomes one html segment.
                appendHtmlSegment(content.slice(cursor), -1)
                return
            }
            // Html before the next special block.
            if (block.start > cursor) {
                appendHtmlSegment(content.slice(cursor, block.start), -1)
            }
            // Pieces split from op 1 html carry no block index (-1). As a result, appendData
            // lookups never match them by index.
            pushSpecialBlock(block.kind, content.slice(block.start, block.end), -1)
            cursor = block.end
        }
    }

    private fun appendHtmlSegment(html: String, index: Number) {
        // Empty slices are skipped so that no empty html entries are created.
        if (html.length == 0) return

        // When merging is enabled, html is appended to a trailing html entry.
        val lastEntry = if (entries.length > 0) entries[entries.length - 1] else null
        // Merging applies only when the last entry is html, so any code, table, image or data
        // entry ends a run. Merged text keeps the earlier entry's key and blockIndex.
        if (mergeHtml && lastEntry != null && lastEntry.kind == "html") {
            lastEntry.html = lastEntry.html + html
            return
        }

        val entry = newEntry("html")
        entry.html = html
        entry.blockIndex = index
        entries.push(entry)
    }

    private fun pushSpecialBlock(kind: String, html: String, index: Number) {
        if (kind == "code") {
            val code = extractCodeParts(html)
            val entry = newEntry(if (code.language == "mermaid")
                "mermaid"
            else
                "code")
            entry.text = code.text
            entry.language = code.language
            entry.blockIndex = index
            entries.push(entry)
            return
        }
        if (kind == "table") {
            // entries.length is the position this table takes once pushed.
            val table = prepareMarkdownTable(html, UTSNumber.from(entries.length))
            val entry = newEntry("table")
            entry.html = table.html
            entry.columnWidths = table.columnWidths
            entry.rowTextWidths = table.rowTextWidths
            entry.blockIndex = index
            entries.push(entry)
            return
        }
        // Any other kind pushes nothing.
        if (kind == "svg") {
            pushSvgBlock(html, index)
        }
    }

    private fun pushSvgBlock(html: String, index: Number) {
        val size = readSvgSize(html)
        val entry = newEntry("image")
        entry.svgSource = svgToImageSource(html)
        entry.svgWidth = size.width
        entry.svgHeight = size.height
        entry.blockIndex = index
        entries.push(entry)
    }

    /**
     * Commits a closed html snippet as an entry, classified by its top-level tag.
     */
    private fun commitHtml(content: String, index: Number) {
        // For example, content starting with a pre tag becomes a code entry, or a mermaid entry
        // when its language is mermaid. A paragraph falls to the else branch and may merge into
        // the previous html entry.
        val tag = topLevelTag(content)
        when (tag) {
            "pre" -> {
                val code = extractCodeParts(content)
                val entry = newEntry(if (code.language == "mermaid")
                    "mermaid"
                else
                    "code")
                entry.text = code.text
                entry.language = code.language
                entry.blockIndex = index
                entries.push(entry)
            }
            "table" -> {
                val table = prepareMarkdownTable(content, UTSNumber.from(entries.length))
                val tableEntry = newEntry("table")
                tableEntry.html = table.html
                tableEntry.columnWidths = table.columnWidths
                tableEntry.rowTextWidths = table.rowTextWidths
                tableEntry.blockIndex = index
                entries.push(tableEntry)
            }
            "svg" -> {
                pushSvgBlock(content, index)
            }
            else -> {
                appendHtmlSegment(content, index)
            }
        }
        // The tail is cleared even when it belonged to a different block index than the one just
        // committed.
        clearTail()
    }

    private fun appendData(content: String, index: Number) {
        // Lookup order: a mermaid result first replaces an image entry, then any earlier data
        // entry with the same index. Only when neither exists is a new entry appended.
        val envelope = parseEnvelope(content)
        // A mermaid result replaces the image entry shown for its diagram.
        if (envelope != null && envelope.type == "mermaid") {
            val svgIndex = findSvgEntryIndex(index)
            if (svgIndex >= 0) {
                // The replaced entry's key is reused, so the block is updated in place instead of
                // being re-created.
                val preserveKey = entries[svgIndex].key
                entries[svgIndex] = buildDataEntry(envelope, content, index, preserveKey)
                clearTail()
                return
            }
        }

        val dataIndex = findDataEntryIndex(index)
        if (dataIndex >= 0) {
            val preserveKey = entries[dataIndex].key
            entries[dataIndex] = buildDataEntry(envelope, content, index, preserveKey)
            clearTail()
            return
        }

        entries.push(buildDataEntry(envelope, content, index, ""))
        clearTail()
    }

    /**
     * Scans from the end and returns the latest entry with this blockIndex whose kind is math,
     * mermaid or data-text. Code, html, table and image entries with the same index are never
     * matched. Returns -1 when nothing matches.
     */
    private fun findDataEntryIndex(index: Number): Number {
        var i: Number = UTSNumber.from(entries.length) - 1
        while (i >= 0) {
            val entry = entries[i]
            if (!numberEquals(entry.blockIndex, index)) {
                i--
                continue
            }
            val kind = entry.kind
            if (kind == "math" || kind == "mermaid" || kind == "data-text") {
                return i
            }
            i--
        }
        return -1
    }

    // Latest image entry with the given block index, else the latest image entry, else -1.
    private fun findSvgEntryIndex(index: Number): Number {
        // Example: with image entries at positions 2 (blockIndex 5) and 4 (blockIndex 7), index 5
        // returns 2 and index 9 returns 4 through the fallback. With no image entries it returns
        // -1.
        var fallbackIndex: Number = -1
        var i: Number = UTSNumber.from(entries.length) - 1
        while (i >= 0) {
            val entry = entries[i]
            if (entry.kind != "image") {
                i--
                continue
            }
            if (numberEquals(entry.blockIndex, index)) {
                return i
            }
            if (fallbackIndex < 0) {
                fallbackIndex = i
            }
            i--
        }
        return fallbackIndex
    }

    private fun buildDataEntry(envelope: UniAiMdDataEnvelope?, content: String, index: Number, key: String): UniAiMdHtmlRenderBlock {
        // A math block counts as complete only when its status is "complete" and an svg was
        // supplied. Mermaid entries keep newEntry's default of true, which getBlocks overrides
        // only for a streaming tail.
        if (envelope != null && envelope.type == "math") {
            val entry = newEntry("math", key)
            entry.text = envelope.source ?: ""
            val svg = envelope.svg ?: ""
            if (svg.length > 0) {
                entry.svgSource = svgToImageSource(svg)
                val size = readSvgSize(svg)
                entry.svgWidth = size.width
                entry.svgHeight = size.height
            }
            entry.isComplete = envelope.status == "complete" && svg.length > 0
            entry.blockIndex = index
            return entry
        }

        if (envelope != null && envelope.type == "mermaid") {
            val entry = newEntry("mermaid", key)
            entry.text = envelope.source ?: ""
            entry.language = "mermaid"
            val svg = envelope.svg ?: ""
            if (svg.length > 0) {
                entry.svgSource = svgToImageSource(svg)
                val size = readSvgSize(svg)
                entry.svgWidth = size.width
                entry.svgHeight = size.height
            }
            entry.blockIndex = index
            return entry
        }

        val entry = newEntry("data-text", key)
        // The raw content is used when there is no envelope or when it has no source.
        entry.text = envelope?.source ?: content
        entry.blockIndex = index
        return entry
    }
}
