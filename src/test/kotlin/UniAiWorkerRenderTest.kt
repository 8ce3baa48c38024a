/*
 * Exercises the preparation helpers of uni-ai-worker by method number. They cover a math span
 * rewriter (11 creates it, 12 feeds it), HTML splitting into keyed blocks, table widths and
 * heights, theme colours, a render op adapter, snapshot keys with restore checks, and citation
 * linking. The rewriter and the adapter are instances returned by workerNew and keep state between
 * calls. Persisting a snapshot writes an asset file under a folder derived from the message id,
 * and the restore checks run against that folder.
 */
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.uniAiWorker.MarkdownHtmlBlock
import uts.sdk.modules.uniAiWorker.PreparedMarkdownTable
import uts.sdk.modules.uniAiWorker.RenderSnapshot
import uts.sdk.modules.uniAiWorker.UniAiMdHtmlRenderBlock

/** The rules under markdown, table, adapter, snapshot and citation preparation. */
@RunWith(RobolectricTestRunner::class)
class UniAiWorkerRenderTest {
    @Before
    fun register() = uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()

    /**
     * Turns a script number array into Ints so widths compare with Int literals.
     */
    private fun numbers(value: Any?) = (value as UTSArray<*>).map(::workerInt)

    @Test
    fun mathSpansBecomeFencesOutsideCodeAndOnlyAnOpenMermaidFenceIsPending() {
        // The rewriter keeps state across chunks, so this one instance sees the same text twice,
        // once unfinished and once closed.
        val streaming = workerNew(11)
        // An unclosed span shows as math-pending and is scanned again with the next chunk.
        assertEquals("x \n```math-pending\n\\frac{1}{2}\n```\n", worker(12, streaming, "x \$\$\\frac{1}{2}", false))
        // With the final flag true, the closed span becomes a math fence, and the text after it
        // follows as-is.
        assertEquals("x \n```math\n\\frac{1}{2}\n```\n y", worker(12, streaming, "x \$\$\\frac{1}{2}\$\$ y", true))
        // When the message is done, every closed span is rewritten, not only the first.
        assertEquals("\n```math\na\n```\n and \n```math\nb\n```\n", worker(12, workerNew(11), "\$a\$ and \$b\$", true))
        // $x$ inside a fenced code block is left alone, while \(y\) outside the fence becomes a
        // math fence.
        assertEquals("```\n\$x\$\n```\n\n```math\ny\n```\n", worker(12, workerNew(11), "```\n\$x\$\n```\n\\(y\\)", true))
        // A closed mermaid fence comes back exactly as written, even with the final flag false.
        assertEquals("```mermaid\ngraph TD\n```\n", worker(12, workerNew(11), "```mermaid\ngraph TD\n```\n", false))
    }

    @Test
    fun codeBlocksAreKeyedInOrderAndCompleteByLanguageAndMessage() {
        val html = "<p>a</p><pre><code class=\"language-mermaid-pending\">graph</code></pre>" +
            "<pre><code class=\"language-python\">x=1\n</code></pre><blockquote><p>q</p></blockquote>"
        // Flattens each block to kind:key:language:text:isComplete; an empty language shows as an
        // empty field.
        @Suppress("UNCHECKED_CAST")
        fun blocks(vararg args: Any?) = (worker(19, *args) as UTSArray<MarkdownHtmlBlock>).map { "${it.kind}:${it.key}:${it.language}:${it.text}:${it.isComplete}" }
        // Keys count up per family: rich-0, quote-0, and code-0, code-1 shared by the mermaid and
        // python fences. The pending mermaid class becomes language mermaid and stays incomplete.
        assertEquals(listOf("rich:rich-0:::true", "mermaid:code-0:mermaid:graph:false", "code:code-1:python:x=1:true", "quote:quote-0:::true"),
            blocks(html, true))
        // Without the second argument, the closed python block is not reported as complete.
        assertEquals("code:code-1:python:x=1:false", blocks(html)[2])
        // Method 15 tags each pre in document order with its code key and a complete flag of 0.
        assertEquals("<pre data-uni-ai-code-key=\"code-0\" data-uni-ai-complete=\"0\"></pre><pre data-uni-ai-code-key=\"code-1\" data-uni-ai-complete=\"0\"></pre>",
            worker(15, "<pre></pre><pre></pre>"))
    }

    @Test
    fun tableWidthsHeightsAndThemeColours() {
        // The widths sum to 30 but 250 is available, so they scale to 250/3 ≈ 83.33 each. They are
        // rounded to 84, 83, 83, which still sums to 250.
        assertEquals(listOf(84, 83, 83), numbers(worker(20, workerScript("[10,10,10]"), 250)))
        // The widths already total 300, more than 250, so they are returned as given.
        assertEquals(listOf(200, 100), numbers(worker(20, workerScript("[200,100]"), 250)))
        // Method 21 turns 84.5 + 10 = 94.5 into 95, and an empty list into 1 rather than 0.
        assertEquals(listOf(95, 1), listOf(worker(21, workerScript("[84.5,10]")), worker(21, workerScript("[]"))).map(::workerInt))
        // Body rows render at 14/13 of their measured width: 130 becomes 140, two lines in 100 - 16.
        assertEquals(92, workerInt(worker(22, workerScript("[[10],[130]]"), workerScript("[100]"))))
        // A cell past the known widths gets the minimum width 80: 200 over 64 takes four lines.
        assertEquals(101, workerInt(worker(22, workerScript("[[10,200]]"), workerScript("[100]"))))
        // No rows and no widths still give a height of 34.
        assertEquals(34, workerInt(worker(22, workerScript("[]"), workerScript("[]"))))
        // Method 23 measures straight from HTML. A header split by <br> plus one body row gives
        // 92, and an empty string gives 35.
        assertEquals(listOf(92, 35), listOf(worker(23, "<table><tr><th>a<br>b</th></tr><tr><td>c</td></tr></table>"), worker(23, "")).map(::workerInt))
        // Method 26 parses the table HTML. The three header cells of 40, 10 and 1 characters get
        // widths 320, 112 and 80.
        val wide = worker(26, "<table><tr><th>" + "W".repeat(40) + "</th><th>" + "W".repeat(10) + "</th><th>i</th></tr></table>") as PreparedMarkdownTable
        assertEquals(listOf(320, 112, 80), numbers(wide.columnWidths))
        // Method 24 is given one width. The table width and column 0 styles are emptied, and the
        // column 1 placeholder is left untouched.
        assertEquals("<table style=\"\"><col style=\"\"><col style=\"width:__UNI_AI_TABLE_COLUMN_1__px;\">",
            worker(24, "<table style=\"width:__UNI_AI_TABLE_WIDTH__px;\"><col style=\"width:__UNI_AI_TABLE_COLUMN_0__px;\"><col style=\"width:__UNI_AI_TABLE_COLUMN_1__px;\">", workerScript("[80]")))
        val coloured = "__UNI_AI_TABLE_BORDER_COLOR__ __UNI_AI_TABLE_HEADER_BACKGROUND__ rgba(127,127,127,0.38) rgba(127,127,127,0.14)"
        // Method 25 maps both the named placeholders and the two fixed rgba greys to the theme's
        // border and header colours, in the same order.
        assertEquals("#4a4a4a #29292d #4a4a4a #29292d", worker(25, coloured, "dark"))
        assertEquals("#dddddd #f5f5f5 #dddddd #f5f5f5", worker(25, coloured, "light"))
    }

    @Test
    fun adapterTailCommitDataReplacementAndReset() {
        val adapter = workerNew(27)
        // All the ops of one call are joined into a single script array.
        fun apply(vararg ops: String) = worker(28, adapter, workerScript(ops.joinToString(",", "[", "]")))
        fun op(op: Int, kind: String, index: Int, content: String) =
            """{"op":$op,"kind":"$kind","content":${JSON.stringify(content)},"index":$index,"unchanged":false}"""
        @Suppress("UNCHECKED_CAST")
        fun blocks() = (worker(30, adapter) as UTSArray<UniAiMdHtmlRenderBlock>)
            .map { "${it.kind}:${it.key}:${it.text}:${it.isComplete}:${it.blockIndex}:${it.codeCompleteLines}" }
        // An open html block gets key uni-ai-md-e0, with empty text, not complete, and blockIndex
        // 0.
        apply(op(2, "html", 0, "<p>Hel"))
        assertEquals(listOf("html:uni-ai-md-e0::false:0:null"), blocks())
        // Closing index 0 keeps its key and marks it complete. The open python fence becomes a
        // code block with text "a = 1\nb" and codeCompleteLines 1.
        apply(op(3, "html", 0, "<p>Hello</p>"), op(2, "html", 1, "<pre><code class=\"language-python\">a = 1\nb"))
        assertEquals(listOf("html:uni-ai-md-e0::true:0:null", "code:uni-ai-md-e1:a = 1\nb:false:1:1"), blocks())
        val math = { status: String, svg: String -> """{"type":"math","status":"$status","source":"x^2","svg":${JSON.stringify(svg)}}""" }
        apply(op(3, "html", 1, "<pre><code class=\"language-python\">a = 1\nb = 2\n</code></pre>"), op(2, "data", 2, math("partial", "")))
        // Once closed, the code text loses its trailing newline and codeCompleteLines becomes
        // null. The data op is parsed into a math block whose text is its source.
        assertEquals(listOf("code:uni-ai-md-e1:a = 1\nb = 2:true:1:null", "math:uni-ai-md-e2:x^2:false:2:null"), blocks().drop(1))
        apply(op(3, "data", 2, math("partial", "")))
        // A later data op for the same block index replaces the entry and keeps its key.
        apply(op(3, "data", 2, math("complete", "<svg width=\"10\" height=\"5\"></svg>")))
        @Suppress("UNCHECKED_CAST")
        val last = (worker(30, adapter) as UTSArray<UniAiMdHtmlRenderBlock>)[2]
        // The complete entry takes svgWidth 10 and svgHeight 5 from the SVG's attributes.
        assertEquals(listOf("uni-ai-md-e2", true, 10, 5), listOf(last.key, last.isComplete, last.svgWidth.toInt(), last.svgHeight.toInt()))
        // Replacing the entry does not add one.
        assertEquals(3, blocks().size)
        apply(op(2, "source", 3, "\$\$y"))
        // A source op shows as a data-text tail with a fixed key and blockIndex -1.
        assertEquals("data-text:uni-ai-md-source-tail:\$\$y:false:-1:null", blocks()[3])
        // Op 4 at index 0 leaves the adapter with no blocks, and method 32 then answers false.
        apply(op(4, "html", 0, ""))
        assertEquals(listOf<String>(), blocks())
        assertEquals(false, worker(32, adapter))
    }

    @Test
    fun snapshotRestoreFailsOnAChangedBodyOrAnUnlistedAsset() {
        // An html block holding an inline data image, so persisting has an asset to write.
        val block = renderBlockJson("html", "b0", "Body", "", true, html = "<img src=\"data:image/png;base64,R0lGODlhAQABAAAAACw=\">")
        // Method 35 turns the body text into the bodyKey that restore compares against.
        val snapshot = """{"version":19,"bodyKey":"${worker(35, "Body")}","theme":"dark","width":300,"citations":"","assets":[],"blocks":[$block]}"""
        // Method 36 accepts the snapshot for the same body and rejects a different body.
        assertEquals(listOf(true, false), listOf(worker(36, workerScript(snapshot), "Body"), worker(36, workerScript(snapshot), "Body!")))
        // Version 18 is rejected, and so is a snapshot whose block is not complete.
        assertEquals(false, worker(36, workerScript(snapshot.replace("\"version\":19", "\"version\":18")), "Body"))
        assertEquals(false, worker(36, workerScript(snapshot.replace("\"isComplete\":true", "\"isComplete\":false")), "Body"))
        // Method 38 persists the snapshot for msg-rules and returns a RenderSnapshot that
        // round-trips through JSON. Method 35 on the message id gives the folder name its asset
        // paths use.
        val persisted = JSON.stringify(worker(38, "msg-rules", workerScript(snapshot)) as RenderSnapshot)
        val folder = worker(35, "msg-rules")
        // Method 39 restores a RenderSnapshot when the body matches, and gives null for a changed
        // body.
        assertEquals(RenderSnapshot::class.java, worker(39, workerScript(persisted), "Body")?.javaClass)
        assertNull(worker(39, workerScript(persisted), "Changed"))
        // The listed asset is on disk, but a block also points at one the snapshot does not list.
        val unlisted = workerScript(persisted) as UTSJSONObject
        val block0 = (unlisted["blocks"] as UTSArray<*>)[0] as UTSJSONObject
        block0["html"] = block0["html"] as String + "<img src=\"uni-ai-asset://$folder/0-0-0.png\">"
        assertNull(worker(39, unlisted, "Body"))
        // A listed asset that is not on disk fails the restore too.
        val missing = workerScript(persisted) as UTSJSONObject
        @Suppress("UNCHECKED_CAST")
        (missing["assets"] as UTSArray<Any?>).push("$folder/1-1-1.png")
        assertNull(worker(39, missing, "Body"))
        worker(40, "msg-rules")
    }

    @Test
    fun citationsAreNotLinkedInsideAnchorsCodeCommentsOrAttributes() {
        // Each [n] sits in a different context: an anchor, inline code, plain text, pre code, an
        // HTML comment and an attribute.
        val html = "<a href=\"x\">[1]</a> <code>[1]</code> [1] <pre><code>[2]</code></pre> <!-- [1] --> <img alt=\"[1]\" src=\"y\"/>"
        // Only the [1] in plain text becomes a link to #uni-ai-source-1 with the citation style.
        assertEquals("<a href=\"x\">[1]</a> <code>[1]</code> <a href=\"#uni-ai-source-1\" style=\"color:#5082c8;font-size:12px;\">[1]</a>" +
            " <pre><code>[2]</code></pre> <!-- [1] --> <img alt=\"[1]\" src=\"y\"/>", worker(51, html, workerScript("[1,2]")))
        // None of these change: [01] has a leading zero, [0] and [9] are not in the list [1,2],
        // and [[2] has an extra bracket before it.
        assertEquals("[0] [01] [[2] [9]", worker(51, "[0] [01] [[2] [9]", workerScript("[1,2]")))
        // A stray </a> with no opening tag does not stop the citations around it from being
        // linked.
        assertEquals("<p>See <a href=\"#uni-ai-source-1\" style=\"color:#5082c8;font-size:12px;\">[1]</a></a> and " +
            "<a href=\"#uni-ai-source-2\" style=\"color:#5082c8;font-size:12px;\">[2]</a></p>", worker(51, "<p>See [1]</a> and [2]</p>", workerScript("[1,2]")))
    }
}
