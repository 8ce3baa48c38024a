// Stand-in for the native uni-ai-md libraries ("uni-ai-md", "uni-ai-md_bridge") that
// UniAiMdBridge loads: a Robolectric shadow of its four external functions, registered in
// src/test/resources/robolectric.properties (Robolectric makes System.loadLibrary a no-op there).
// It hands the markdown on to commonmark-java (GFM tables, strikethrough, task lists) and renders
// each top-level block to HTML. `$$` math blocks and mermaid fences come as data; where the native
// renderer would draw them, a plain placeholder svg stands, coloured by darkMode and background.
package uts.sdk.modules.uniAiMd

import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.Block
import org.commonmark.node.CustomBlock
import org.commonmark.node.Document
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.parser.Parser
import org.commonmark.parser.SourceLine
import org.commonmark.parser.block.AbstractBlockParser
import org.commonmark.parser.block.AbstractBlockParserFactory
import org.commonmark.parser.block.BlockContinue
import org.commonmark.parser.block.BlockStart
import org.commonmark.parser.block.MatchedBlockParser
import org.commonmark.parser.block.ParserState
import org.commonmark.renderer.html.HtmlRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UniAiMdBridge::class, isInAndroidSdk = false)
class ShadowUniAiMdBridge {
    @Implementation
    fun nativeCreateSession(mode: String?, locales: String, darkMode: Boolean, background: String?): Long {
        val handle = nextHandle.incrementAndGet()
        sessions[handle] = Session(darkMode, background)
        return handle
    }

    @Implementation
    fun nativeFeedChunk(handle: Long, chunk: String): String = sessions.getValue(handle).feed(chunk)

    @Implementation
    fun nativeFinishSession(handle: Long): String = sessions.getValue(handle).finish()

    @Implementation
    fun nativeDestroySession(handle: Long) {
        sessions.remove(handle)
    }

    /** A `$$ ... $$` block at the top level; closed once its closing `$$` has been read. */
    private class MathBlock : CustomBlock() {
        val literal = StringBuilder()
        var closed = false
    }

    private class MathBlockParser(opening: String) : AbstractBlockParser() {
        private val block = MathBlock()
        private var awaitingOpeningLine = true

        init {
            val rest = opening.trim()
            if (rest.length >= 2 && rest.endsWith("$$")) {
                block.literal.append(rest.dropLast(2))
                block.closed = true
            } else if (rest.isNotEmpty()) {
                block.literal.append(rest).append('\n')
            }
        }

        override fun getBlock(): Block = block

        override fun tryContinue(state: ParserState): BlockContinue? {
            if (block.closed) return BlockContinue.none()
            val line = state.line.content.toString().trimEnd()
            if (line.endsWith("$$")) {
                block.literal.append(line.dropLast(2))
                block.closed = true
                return BlockContinue.finished()
            }
            return BlockContinue.atIndex(state.index)
        }

        override fun addLine(line: SourceLine) {
            // The opening line's rest is taken in init; the parser then hands on its empty end.
            if (awaitingOpeningLine) awaitingOpeningLine = false else block.literal.append(line.content).append('\n')
        }
    }

    private class MathBlockFactory : AbstractBlockParserFactory() {
        override fun tryStart(state: ParserState, matchedBlockParser: MatchedBlockParser): BlockStart? {
            val line = state.line.content
            val start = state.nextNonSpaceIndex
            val container = matchedBlockParser.matchedBlockParser.block
            val topLevel = container is Document || (container is Paragraph && container.parent is Document)
            if (state.indent >= 4 || !topLevel || !line.startsWith("$$", start)) return BlockStart.none()
            return BlockStart.of(MathBlockParser(line.subSequence(start + 2, line.length).toString())).atIndex(line.length)
        }
    }

    private class Session(val darkMode: Boolean, val background: String?) {
        private val text = StringBuilder()
        private var parsedLength = -1
        // Blocks before this index have been sent closed (op 3).
        private var closed = 0
        private var openIndex = -1
        private var openContent = ""

        @Synchronized
        fun feed(chunk: String): String {
            text.append(chunk)
            // While streaming only whole lines are parsed; an unfinished last line waits for its
            // newline or for finish.
            val end = text.lastIndexOf("\n") + 1
            if (end == parsedLength) return ""
            parsedLength = end
            return events(text.substring(0, end), false)
        }

        @Synchronized
        fun finish(): String = events(text.toString(), true)

        private fun events(source: String, finished: Boolean): String {
            val blocks = parser.parse(source).let { document ->
                generateSequence(document.firstChild) { it.next }.filter { it !is LinkReferenceDefinition }.toList()
            }
            val ops = ArrayList<Map<String, Any>>()
            // Every block that a later block follows is closed; finish closes the last one too.
            val openAt = if (finished) blocks.size else blocks.size - 1
            while (closed < openAt) {
                val block = blocks[closed]
                val content = content(block, true)
                ops.add(op(3, block, content, closed, closed == openIndex && content == openContent))
                closed++
            }
            if (!finished && openAt >= closed) {
                val block = blocks[openAt]
                val content = content(block, false)
                if (openAt != openIndex || content != openContent) {
                    ops.add(op(2, block, content, openAt, false))
                    openIndex = openAt
                    openContent = content
                }
            }
            return if (ops.isEmpty()) "" else gson.toJson(mapOf("ops" to ops))
        }

        private fun op(op: Int, block: Node, content: String, index: Int, unchanged: Boolean): Map<String, Any> =
            linkedMapOf("op" to op, "kind" to (if (isData(block)) "data" else "html"), "content" to content, "index" to index, "unchanged" to unchanged)

        private fun content(block: Node, closedNow: Boolean): String = when {
            block is MathBlock -> data("math", block.closed || closedNow, block.literal.toString())
            block is FencedCodeBlock && isData(block) -> data("mermaid", block.closingFenceLength != null || closedNow, block.literal)
            else -> renderer.render(block)
        }

        private fun data(type: String, complete: Boolean, literal: String): String {
            val source = if (complete) literal.trim() else literal
            return gson.toJson(linkedMapOf(
                "type" to type,
                "status" to if (complete) "complete" else "partial",
                "source" to source,
                "svg" to if (complete) placeholder(source) else ""
            ))
        }

        /** One rectangle sized by the source's lines, in the session's background colour. */
        private fun placeholder(source: String): String {
            val lines = source.split("\n")
            val width = maxOf(40, 8 * lines.maxOf { it.length })
            val height = 24 * lines.size
            val fill = if (!background.isNullOrEmpty()) background else if (darkMode) "#1f1f1f" else "#ffffff"
            val stroke = if (darkMode) "#d0d0d0" else "#303030"
            return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$width\" height=\"$height\">" +
                "<rect width=\"$width\" height=\"$height\" fill=\"$fill\" stroke=\"$stroke\"/></svg>"
        }
    }

    companion object {
        private val sessions = ConcurrentHashMap<Long, Session>()
        private val nextHandle = AtomicLong()
        private val gson = GsonBuilder().disableHtmlEscaping().create()
        private val extensions = listOf(TablesExtension.create(), StrikethroughExtension.create(), TaskListItemsExtension.create())
        private val parser = Parser.builder().extensions(extensions).customBlockParserFactory(MathBlockFactory()).build()
        private val renderer = HtmlRenderer.builder().extensions(extensions).build()

        private fun isData(block: Node): Boolean = block is MathBlock ||
            (block is FencedCodeBlock && block.info?.trim()?.split(' ', '\t')?.first()?.lowercase() == "mermaid")
    }
}
