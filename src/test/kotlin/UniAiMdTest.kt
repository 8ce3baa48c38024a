/*
 * Drives the uni-ai-md module through the host bridge the way a script would. Method 0 creates a
 * session handle, 1 feeds it a chunk, 2 finishes it and 3 destroys it, and the helpers below wrap
 * these calls. Each event that comes back is flattened by ops() into [op, kind, content, index,
 * unchanged] lists, so whole op sequences can be compared with one assertEquals. Every test makes
 * its own handles and destroys them at the end. Feed and finish must come after create and before
 * destroy, as the last test checks.
 */
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.uniAiMd.UniAiMdEvent

@RunWith(RobolectricTestRunner::class)
class UniAiMdTest {
    /**
     * Runs before each test so the bridge can resolve the method numbers of "uni-ai-md".
     */
    @Before
    fun register() = uts.sdk.modules.uniAiMd.UniUTSMethodRegister.registerUTSMethod()

    /**
     * The varargs are spread into a new array, so a null argument, such as the locale in the math
     * test, still takes its position.
     */
    private fun call(method: Int, vararg args: Any?): Any? = UTSBridge.invokeUTSMethod("uni-ai-md", method, arrayOf(*args))

    private fun feed(session: Any?, chunk: String) = ops(call(1, session, chunk))

    private fun finish(session: Any?) = ops(call(2, session))

    /**
     * A null event maps to null, not to an empty list, which is what the assertNull checks rely
     * on. op and index are turned into Int so they equal the Int literals built by op().
     */
    private fun ops(event: Any?): List<List<Any>>? =
        (event as UniAiMdEvent?)?.ops?.map { listOf(it.op.toInt(), it.kind, it.content, it.index.toInt(), it.unchanged) }

    /**
     * Kind defaults to html and unchanged to false, the values every plain markdown op in the
     * first test has.
     */
    private fun op(op: Int, index: Int, content: String, unchanged: Boolean = false, kind: String = "html") =
        listOf(op, kind, content, index, unchanged)

    @Test
    fun streamedDocumentOpensTheLastBlockAndClosesEachBlockOnce() {
        // The arguments are a format, a locale, a flag and a colour. With the flag false and an
        // empty colour, even fenced code comes back as html ops.
        val session = call(0, "html", "en-US", false, "")
        assertEquals(listOf(op(2, 0, "<h1>Title</h1>\n")), feed(session, "# Title\n"))
        // A line is parsed once its newline arrives: the unfinished "Some" changes nothing.
        assertNull(feed(session, "Some"))
        // A new block first re-sends the previous block as op 3 with unchanged true and its same
        // HTML, then sends the new block as op 2 at the next index.
        assertEquals(listOf(op(3, 0, "<h1>Title</h1>\n", true), op(2, 1, "<p>Some <strong>bold</strong> <del>x</del></p>\n")),
            feed(session, " **bold** ~~x~~\n"))
        assertEquals(listOf(op(3, 1, "<p>Some <strong>bold</strong> <del>x</del></p>\n", true), op(2, 2, "<pre><code class=\"language-kt\"></code></pre>\n")),
            feed(session, "```kt\n"))
        // The code line is escaped as it arrives ("<" becomes "&lt;"), and index 2 is sent again
        // as op 2 without any op 3.
        assertEquals(listOf(op(2, 2, "<pre><code class=\"language-kt\">val a = 1 &lt; 2\n</code></pre>\n")), feed(session, "val a = 1 < 2\n"))
        // The closing fence leaves the block's HTML as it was.
        assertNull(feed(session, "```\n"))
        assertEquals(listOf(op(3, 2, "<pre><code class=\"language-kt\">val a = 1 &lt; 2\n</code></pre>\n", true), op(2, 3, "<p>| a | b |</p>\n")),
            feed(session, "| a | b |\n"))
        // The delimiter row turns the open paragraph into a table under the same index.
        val table = "<table>\n<thead>\n<tr>\n<th>a</th>\n<th>b</th>\n</tr>\n</thead>\n</table>\n"
        // Only index 3 is sent again: the table replaces the paragraph's HTML, and no new index is
        // taken.
        assertEquals(listOf(op(2, 3, table)), feed(session, "|---|---|\n"))
        val tableWithRow = "<table>\n<thead>\n<tr>\n<th>a</th>\n<th>b</th>\n</tr>\n</thead>\n<tbody>\n<tr>\n<td>1</td>\n<td><del>c</del></td>\n</tr>\n</tbody>\n</table>\n"
        // The row has no trailing newline yet, so nothing is parsed or sent.
        assertNull(feed(session, "| 1 | ~~c~~ |"))
        // Finish parses the unfinished last line too and closes the last block.
        assertEquals(listOf(op(3, 3, tableWithRow)), finish(session))
        // A second finish has nothing left to close and returns null.
        assertNull(finish(session))
        call(3, session)
    }

    @Test
    fun mathAndMermaidBlocksComeAsDataPartialThenComplete() {
        // Here the flag is true and the colour is "#123456", and that colour shows up below as the
        // SVG fill.
        val session = call(0, "html", null, true, "#123456")
        var content = ""
        // Checks that the event holds exactly one op with the given op code, kind data and the
        // given index. It keeps the raw JSON in content for the later unchanged comparison and
        // returns the parsed object.
        fun data(ops: List<List<Any>>?, op: Int, index: Int): UTSJSONObject {
            val only = ops!!.single()
            assertEquals(listOf(op, "data", index), listOf(only[0], only[1], only[3]))
            content = only[2] as String
            return JSON.parse(content) as UTSJSONObject
        }
        var math = data(feed(session, "$$\n"), 2, 0)
        // The opening $$ alone already opens index 0 as a partial math entry with empty source and
        // svg.
        assertEquals(listOf("math", "partial", "", ""), listOf(math["type"], math["status"], math["source"], math["svg"]))
        math = data(feed(session, "a+b\n"), 2, 0)
        assertEquals(listOf("partial", "a+b\n"), listOf(math["status"], math["source"]))
        math = data(feed(session, "$$\n"), 2, 0)
        // The closing $$ completes the entry. Its source loses the trailing newline ("a+b\n"
        // becomes "a+b"), and an SVG is rendered.
        assertEquals(listOf("complete", "a+b"), listOf(math["status"], math["source"]))
        val svg = math.getString("svg")!!
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("width=\"40\" height=\"24\"") && svg.contains("fill=\"#123456\""))
        val mermaid = feed(session, "```mermaid\ngraph TD\n")!!
        // Opening the mermaid fence closes the math entry as op 3 with unchanged true, carrying
        // exactly the JSON last sent for it.
        assertEquals(op(3, 0, content, true, "data"), mermaid[0])
        val diagram = JSON.parse(mermaid[1][2] as String) as UTSJSONObject
        assertEquals(listOf(2, "mermaid", "partial", "graph TD\n"), listOf(mermaid[1][0], diagram["type"], diagram["status"], diagram["source"]))
        // Finish completes the unterminated mermaid fence at index 1 and renders its SVG.
        val closed = data(finish(session), 3, 1)
        assertEquals(listOf("complete", "graph TD"), listOf(closed["status"], closed["source"]))
        assertTrue(closed.getString("svg")!!.startsWith("<svg"))
        call(3, session)
    }

    @Test
    fun sessionsAreIndependent() {
        // Method 0 accepts no arguments, just as it accepts only "html", so the missing arguments
        // are optional.
        val first = call(0)
        val second = call(0, "html")
        feed(first, "# A\n")
        // The second session starts at index 0 even though the first one already holds a block.
        assertEquals(listOf(op(2, 0, "<h1>B</h1>\n")), feed(second, "# B\n"))
        assertEquals(listOf(op(3, 0, "<h1>A</h1>\n", true), op(2, 1, "<p>text</p>\n")), feed(first, "text\n"))
        // Finishing the second session closes only its own heading.
        assertEquals(listOf(op(3, 0, "<h1>B</h1>\n", true)), finish(second))
        call(3, first)
        call(3, second)
    }

    @Test
    fun destroyedHandlesAndWrongArgumentCountsThrow() {
        val session = call(0)
        call(3, session)
        // A second destroy on the same handle does not throw.
        call(3, session)
        // After destroy, both feed and finish on the handle throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { call(1, session, "# late\n") }
        assertThrows(IllegalStateException::class.java) { call(2, session) }
        // Five arguments to method 0 fail with a UTSError that names createSession and the count
        // it got.
        val error = assertThrows(UTSError::class.java) { call(0, "html", null, false, "", "extra") }
        assertEquals("createSession parameters length error, got 5 parameters", error.message)
    }
}
