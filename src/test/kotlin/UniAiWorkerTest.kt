/*
 * Exercises each job of the worker module through the same numeric-id bridge the host uses, from
 * SSE decoding and the streamed request through markdown, tables, snapshots and code highlighting
 * to footnotes and math layout. Results come back either as return values cast to the module's
 * types, or as arguments recorded by WorkerCallback. Asynchronous jobs are awaited with
 * idleMainUntil. Every call depends on the bridge registration done in @Before.
 */
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.uniAiWorker.CodeHtmlPatch
import uts.sdk.modules.uniAiWorker.MarkdownHtmlBlock
import uts.sdk.modules.uniAiWorker.MarkdownTableColors
import uts.sdk.modules.uniAiWorker.MarkdownTextRenderBlock
import uts.sdk.modules.uniAiWorker.NativeMathPresentation
import uts.sdk.modules.uniAiWorker.ParseCodeTextRes
import uts.sdk.modules.uniAiWorker.PreparedMarkdownTable
import uts.sdk.modules.uniAiWorker.RenderSnapshot
import uts.sdk.modules.uniAiWorker.TablePresentation
import uts.sdk.modules.uniAiWorker.UniAiMdHtmlRenderBlock

/** One test per job of uni-ai-worker, through the bridge as the host calls it. */
@RunWith(RobolectricTestRunner::class)
class UniAiWorkerTest {
    @Before
    fun register() = uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()

    @Test
    fun sseDecoderHoldsASplitCharacterAndClosesOnDone() {
        val data = WorkerCallback()
        val done = WorkerCallback()
        val decoder = workerNew(0, data, done)
        worker(1, decoder, workerBytes("data: h", 0xC3))
        // The lone C3 byte is held back until its continuation arrives, so id 4 reads 1 while
        // "data: h" waits.
        assertEquals(1, workerInt(worker(4, decoder)))
        assertEquals(7, workerInt(worker(5, decoder)))
        worker(1, decoder, workerBytes(0xA9, "\n\ndata: [DONE]\n\n"))
        // A9 completes the held C3, and the blank line dispatches "hé" as one event.
        assertEquals(listOf(listOf<Any?>("hé")), data.calls)
        assertEquals(1, done.calls.size)
        assertEquals(listOf(1, 1), listOf(workerInt(worker(6, decoder)), workerInt(worker(7, decoder))))
        // reset opens the decoder again with its counters at zero; finish sends an event that no blank line ended.
        worker(3, decoder)
        assertEquals(0, workerInt(worker(6, decoder)))
        worker(1, decoder, workerBytes("data: again"))
        worker(2, decoder)
        assertEquals(listOf<Any?>("again"), data.calls.last())
    }

    @Test
    fun streamRequestPostsAndReportsEventsThenDoneOnce() {
        val seen = mutableListOf<String>()
        val parts = arrayOf("data: {\"n\":1}\n\n", "data: {\"t\":\"é\"}\n\n", "data: [DONE]\n\n")
        val server = workerServer { exchange ->
            seen.add("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Authorization")} ${exchange.requestBody.readBytes().toString(Charsets.UTF_8)}")
            // The server records the method, the Authorization header and the raw body before
            // streaming the three parts.
            exchange.sendEvents(*parts)
        }
        try {
            val data = WorkerCallback()
            val error = WorkerCallback()
            val done = WorkerCallback()
            val request = workerNew(8, data, error, done)
            worker(9, request, server.url("/v1/chat/completions"), "Bearer key", "{\"model\":\"m\"}")
            idleMainUntil { done.calls.isNotEmpty() }
            idleMainUntil(300)
            // The request is a POST that passes the authorization string and the body through
            // unchanged.
            assertEquals(listOf("POST Bearer key {\"model\":\"m\"}"), seen)
            assertEquals(listOf(listOf<Any?>("{\"n\":1}"), listOf<Any?>("{\"t\":\"é\"}")), data.calls)
            // [DONE] ends the request; the success that follows it reports nothing more.
            assertEquals(1, done.calls.size)
            assertEquals("done-sentinel", done.calls[0][0])
            assertEquals(3, workerInt(done.calls[0][1]))
            // Bytes are counted, not characters: 15 + 18 + 14 = 47, where "é" takes two bytes.
            assertEquals(parts.sumOf { it.toByteArray().size }, workerInt(done.calls[0][2]))
            assertTrue(error.calls.isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun preprocessorRewritesClosedMathAndMarksAnOpenMermaidFence() {
        val preprocessor = workerNew(11)
        // A closed inline $…$ span becomes a math fence with a newline on each side.
        assertEquals("Sum \n```math\na+b\n```\n here", worker(12, preprocessor, "Sum \$a+b\$ here", false))
        // The body is cumulative: only the new tail is appended to what was rewritten before.
        assertEquals("Sum \n```math\na+b\n```\n here\n```mermaid-pending\ngraph TD",
            worker(12, preprocessor, "Sum \$a+b\$ here\n```mermaid\ngraph TD", false))
    }

    @Test
    fun markdownHtmlIsStyledKeyedAndSplitIntoBlocks() {
        // The tag search starting at 0 skips "<thead", whose name only begins with "th", and
        // returns 7, the index of "<th>".
        assertEquals(7, workerInt(worker(14, "<thead><th>", "th", 0)))
        // Passing true marks the code block complete with data-uni-ai-complete="1". The pre gets
        // the code-0 key, and the code element keeps its class while gaining a background.
        assertEquals("<h2 style=\"font-size:26px;line-height:34px;font-weight:700;margin:8px 0 6px;\">T</h2>" +
            "<pre data-uni-ai-code-key=\"code-0\" data-uni-ai-complete=\"1\"><code class=\"language-js\" style=\"background-color:rgba(127,127,127,0.18);\">a</code></pre>",
            worker(15, "<h2>T</h2><pre><code class=\"language-js\">a</code></pre>", true))
        assertEquals("<p style=\"margin:4px 0;\">x</p>", worker(16, "<p>x</p>"))
        // JavaScript's \s takes the no-break space too.
        assertEquals("a\n<b> & c", worker(17, "a<br\u00a0/>&lt;b&gt; &amp; c"))
        // The language comes from the first class token after "language-". A code tag with no such
        // class falls back to "text".
        assertEquals(listOf("kotlin", "text"), listOf(worker(18, "<code class=\"language-kotlin x\">"), worker(18, "<code>")))
        @Suppress("UNCHECKED_CAST")
        val blocks = worker(19, "<p>Intro</p><pre><code class=\"language-python\">print(1)\n</code></pre>") as UTSArray<MarkdownHtmlBlock>
        // The rich block carries html and no text, while the code block carries only its text,
        // with the trailing newline removed.
        assertEquals(listOf("rich:rich-0:<p>Intro</p>:", "code:code-0::print(1)"), blocks.map { "${it.kind}:${it.key}:${it.html}:${it.text}" })
        // With one argument the message counts as unfinished, so the code block is not complete.
        assertFalse(blocks[1].isComplete)
    }

    @Test
    fun tableIsMeasuredAndPresentedInTheDarkTheme() {
        assertEquals("#25282c", (worker(13, "dark") as MarkdownTableColors).background)
        val prepared = worker(26, "<table><thead><tr><th>Name</th><th>Value</th></tr></thead><tbody><tr><td>alpha</td><td>1</td></tr></tbody></table>") as PreparedMarkdownTable
        // Both columns come out at 80, though their cells differ in measured text width.
        assertEquals(listOf(80, 80), prepared.columnWidths.map { workerInt(it) })
        assertEquals(listOf(listOf(32, 39), listOf(34, 8)), prepared.rowTextWidths.map { row -> row.map { workerInt(it) } })
        assertTrue(prepared.html.contains("data-uni-ai-table-key=\"table-0\""))
        // The presentation step gets back the prepared html and measurements, together with the
        // theme.
        val presentation = worker(33, prepared.html, prepared.columnWidths, prepared.rowTextWidths, "dark") as TablePresentation
        assertEquals("72px", presentation.height)
        // Every __UNI_AI_TABLE_ placeholder in the prepared html has been replaced by dark-theme
        // values.
        assertFalse(presentation.html.contains("__UNI_AI_TABLE_"))
        assertTrue(presentation.html.contains("border:1px solid #4a4a4a;") && presentation.html.contains("background-color:#29292d;"))
        assertTrue(presentation.containerStyle.endsWith("border-color:#4a4a4a;background-color:#25282c;"))
    }

    @Test
    fun adapterTurnsOpsIntoBlocksAndRenderBlocks() {
        val adapter = workerNew(27)
        assertEquals(false, worker(32, adapter))
        // The batch of two ops returns true, and the block list that follows shows one entry per
        // op index.
        assertEquals(true, worker(28, adapter, workerScript("""[{"op":3,"kind":"html","content":"<p>Hi</p>","index":0,"unchanged":false},
            {"op":2,"kind":"html","content":"<p>Th","index":1,"unchanged":false}]""")))
        @Suppress("UNCHECKED_CAST")
        fun blocks() = (worker(30, adapter) as UTSArray<UniAiMdHtmlRenderBlock>).map { "${it.kind}:${it.key}:${it.html}:${it.isComplete}" }
        // Keys follow the entry order as uni-ai-md-e0 and uni-ai-md-e1. The still-open "<p>Th"
        // entry is reported incomplete.
        assertEquals(listOf("html:uni-ai-md-e0:<p>Hi</p>:true", "html:uni-ai-md-e1:<p>Th:false"), blocks())
        // Completion commits the tail, which merges into the html entry before it.
        worker(29, adapter)
        assertEquals(listOf("html:uni-ai-md-e0:<p>Hi</p><p>Th:true"), blocks())
        worker(31, adapter)
        // Id 31 empties the adapter, so no blocks remain and id 32 reads false again.
        assertEquals(listOf<String>(), blocks())
        assertEquals(false, worker(32, adapter))
        val math = worker(34, workerScript("""{"kind":"math","key":"m","html":"","text":"x","language":"","isComplete":false,"columnWidths":[],"rowTextWidths":[],
            "svgSource":"","svgWidth":0,"svgHeight":0,"blockIndex":0,"codeCompleteLines":2}"""), true) as MarkdownTextRenderBlock
        // A finished message completes other blocks, but math keeps its own state.
        assertEquals(listOf(false, 2), listOf(math.isComplete, workerInt(math.codeCompleteLines)))
    }

    @Test
    fun snapshotAssetsArePersistedRestoredAndDeleted() {
        // Id 35 maps a string to a fixed key, which later names the body, the snapshot folder and
        // each asset file.
        assertEquals("13a-602-1", worker(35, "a"))
        val body = "Hello"
        val snapshot = """{"version":19,"bodyKey":"${worker(35, body)}","theme":"light","width":360,"citations":"","assets":[],"blocks":[""" +
            renderBlockJson("html", "b0", body, "", true, html = "<p>Hello</p><img src=\"data:image/png;base64,iVBORw0KGgo=\">") + "]}"
        // Id 36 accepts the snapshot because its bodyKey was built from this same body.
        assertEquals(true, worker(36, workerScript(snapshot), body))
        val persisted = worker(38, "msg-snapshot", workerScript(snapshot)) as RenderSnapshot
        val asset = "${worker(35, "msg-snapshot")}/${worker(35, "iVBORw0KGgo=")}.png"
        assertEquals(listOf(asset), persisted.assets.toList())
        assertEquals("<p>Hello</p><img src=\"uni-ai-asset://$asset\">", persisted.blocks[0].html)
        val restored = worker(39, workerScript(JSON.stringify(persisted)), body, null, "/shown/") as RenderSnapshot
        assertEquals("<p>Hello</p><img src=\"/shown/$asset\">", restored.blocks[0].html)
        val sources = WorkerCallback { "mapped" }
        worker(37, workerWrap(renderBlockJson("image", "i", "", "", true, html = "<img src=\"a.png\"><img alt='x' src='b.png'>")), sources)
        // Each img src is passed to the callback, whether quoted with double or single quotes, and
        // then one last call follows with an empty string.
        assertEquals(listOf<Any?>("a.png", "b.png", ""), sources.calls.map { it[0] })
        worker(40, "msg-snapshot")
        // Once id 40 has deleted the message's assets, restoring the same snapshot returns null.
        assertNull(worker(39, workerScript(JSON.stringify(persisted)), body))
    }

    /**
     * Joins JSON block objects into an array and turns it into a script value.
     */
    private fun workerWrap(vararg blocks: String) = workerScript(blocks.joinToString(",", "[", "]"))

    @Test
    fun codeIsHighlightedAndTheWorkerCloses() {
        val parsed = WorkerCallback()
        // Highlighting is asynchronous, so the result only appears after the main looper has run.
        worker(45, parsed, "x = 'a'", "python")
        idleMainUntil { parsed.calls.isNotEmpty() }
        val result = parsed.calls.single()[0] as ParseCodeTextRes
        assertNull(result.error)
        assertEquals("x = 'a'", result.lines[0].joinToString("") { it.text ?: "" })
        // The quoted 'a' comes out as its own token with the string class, and the joined tokens
        // rebuild the source line exactly.
        assertTrue(result.lines[0].any { it.text == "a" && it.className == "string" })
        val pending = WorkerCallback()
        // False is returned here, and the parse stays pending until the cache is cleared.
        assertEquals(false, worker(44, pending, "msg-highlight", "code-0", "if x:", "python"))
        worker(43)
        // Clearing the cache cancels the parse still in flight.
        assertEquals("代码高亮请求已失效", (pending.calls.single()[0] as ParseCodeTextRes).error)
        val closed = mutableListOf<Any?>()
        val onClosed: (Any?, Any?) -> Unit = { _, error -> closed.add(error ?: "closed") }
        // Closing reports through a callback with an error argument. A null error is recorded as
        // "closed".
        worker(41, onClosed)
        idleMainUntil { closed.isNotEmpty() }
        assertEquals(listOf<Any?>("closed"), closed)
        // The cancelled parse is not reported a second time by the close.
        assertEquals(1, pending.calls.size)
    }

    @Test
    fun codeLinesArePublishedPlainThenHighlighted() {
        // Tokens as the script side sends them, the form in which id 45 hands them out.
        assertEquals("<pre style=\"margin:0 15px;white-space:pre;\"><span style=\"color:#7dd3fc;\">a</span><span style=\"color:#d1fae5;\">&lt;b</span></pre>",
            worker(46, "a<b", "js", workerScript("""[[{"text":"a","className":"keyword"},{"text":"<b","className":""}]]""")))
        val patch = worker(47, workerScript("""[{"text":"a","html":"A"},{"text":"b","html":"B2"}]"""),
            workerScript("""[{"text":"a","html":"A"},{"text":"b","html":"B"}]""")) as CodeHtmlPatch
        // The unchanged first row counts its wrapper (59 characters), its html and "</div>".
        assertEquals(66, workerInt(patch.prefixLength))
        assertEquals("<div style=\"height:22px;line-height:22px;white-space:pre;\">B2</div>", patch.html)
        val published = mutableListOf<List<String>>()
        val ready = WorkerCallback { args ->
            @Suppress("UNCHECKED_CAST")
            val block = (args[0] as UTSArray<MarkdownTextRenderBlock>)[0]
            published.add(block.codeLines!!.map { it.html } + block.codeHeight!!)
        }
        worker(48, "msg-code-lines", workerWrap(renderBlockJson("code", "code-0", "if x:\n    pass", "python", true)), ready)
        val plain = "<pre style=\"margin:0 15px;white-space:pre;\">"
        // The first publish is synchronous and plain, with each space turned into a no-break space
        // so the indentation survives.
        assertEquals(listOf(listOf(plain + "if\u00A0x:</pre>", plain + "\u00A0\u00A0\u00A0\u00A0pass</pre>", "60px")), published)
        // A second publish follows once highlighting finishes, with the same lines now coloured.
        idleMainUntil { published.size == 2 }
        assertTrue(published[1][0].startsWith(plain + "<span style=\"color:#7dd3fc;\">if</span>"))
    }

    @Test
    fun footnotesAndCitationsAreLinked() {
        @Suppress("UNCHECKED_CAST")
        val notes = worker(49, "See[^a]\n\n[^a]: first\n    second\n```\n[^b]: in code\n```") as Map<String, String>
        // The indented line continues footnote a with a newline. The [^b] line inside the fence is
        // not taken as a definition.
        assertEquals(listOf("first\nsecond", false), listOf(notes.get("a"), notes.has("b")))
        assertEquals("<p>See<a href=\"#uni-ai-footnote-a\">[a]</a> <a href=\"#z\">^z</a></p>",
            worker(50, "<p>See<a href=\"#fn\">^a</a> <a href=\"#z\">^z</a></p>", "", notes))
        assertEquals("<p>Fact <a href=\"#uni-ai-source-1\" style=\"color:#5082c8;font-size:12px;\">[1]</a> and [3]</p>",
            worker(51, "<p>Fact [1] and [3]</p>", workerScript("[1]")))
    }

    @Test
    fun mathSourceLayoutWrapsLongRowsAtTheCappedWidth() {
        // "ab" is 48 wide; the long row is capped at 400 - 90 = 310 and wraps onto two lines: 3 lines of 22px.
        val layout = worker(52, "ab\n" + "x".repeat(40), 400) as NativeMathPresentation
        assertEquals(listOf("310px", "66px"), listOf(layout.sourceWidth, layout.sourceHeight))
        // A single short row is not widened: it keeps its own 48px.
        assertEquals("48px", (worker(52, "ab", 400) as NativeMathPresentation).sourceWidth)
    }
}
