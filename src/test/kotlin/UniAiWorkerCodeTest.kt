/*
 * Checks the code highlighting calls of the uni-ai-worker module. Method 44 is the cached form: it
 * takes a callback, a message id, a block key, the source and a language. It returns true when it
 * can answer from the cache or wait behind a parse in flight, and false when it starts a parse or
 * fails at once. Method 45 parses without the cache, 42 releases a message, and 48 prepares code
 * render blocks against the previous ones. Some answers reach the WorkerCallback only while the
 * main looper runs, so tests idle it before reading them.
 */
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.uniAiWorker.MarkdownTextRenderBlock
import uts.sdk.modules.uniAiWorker.ParseCodeTextRes

/** The rules under code highlighting and code block preparation. */
@RunWith(RobolectricTestRunner::class)
class UniAiWorkerCodeTest {
    @Before
    fun register() = uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()

    /**
     * The first argument of the chosen callback call is the ParseCodeTextRes.
     */
    private fun result(callback: WorkerCallback, call: Int = 0) = callback.calls[call][0] as ParseCodeTextRes

    /**
     * Rebuilds plain source: the token texts of each line are joined, a null text counts as empty,
     * and lines are joined with newlines.
     */
    private fun text(res: ParseCodeTextRes) = res.lines.joinToString("\n") { line -> line.joinToString("") { it.text ?: "" } }

    @Test
    fun unsupportedLanguageFailsAtOnceAndJsMeansJavascript() {
        val cached = WorkerCallback()
        // An unsupported language is answered synchronously with the error, before any idling, and
        // the call returns false.
        assertEquals(false, worker(44, cached, "msg-lang", "code-0", "fun f() {}", "kotlin"))
        assertEquals("不支持解析的语言类型", result(cached).error)
        val parsed = WorkerCallback()
        worker(45, parsed, "fun f() {}", "kotlin")
        assertEquals(listOf("kotlin", "不支持解析的语言类型"), listOf(result(parsed).language, result(parsed).error))
        val js = WorkerCallback()
        // The alias js comes back as javascript, and the source survives the tokenizing unchanged.
        worker(45, js, "let a = 'x'", "js")
        idleMainUntil { js.calls.isNotEmpty() }
        assertEquals(listOf("javascript", null, "let a = 'x'"), listOf(result(js).language, result(js).error, text(result(js))))
    }

    @Test
    fun aCachedResultIsReusedUntilItsMessageIsReleased() {
        val first = WorkerCallback()
        // The first request misses the cache and starts a parse, so it returns false.
        assertEquals(false, worker(44, first, "msg-cache", "code-0", "x = 1", "python"))
        idleMainUntil { first.calls.isNotEmpty() }
        val hit = WorkerCallback()
        // The same message, key, source and language hit the cache. The call returns true and
        // passes the very same lines object.
        assertEquals(true, worker(44, hit, "msg-cache", "code-0", "x = 1", "python"))
        assertSame(result(first).lines, result(hit).lines)
        val changed = WorkerCallback()
        // Changed source for the same key does not hit the cache and starts a new parse.
        assertEquals(false, worker(44, changed, "msg-cache", "code-0", "x = 2", "python"))
        // Releasing the message cancels its parse in flight and forgets its cached results.
        worker(42, "msg-cache")
        // The release answers the pending callback at once, before any idling, with the
        // invalidated-request error.
        assertEquals("代码高亮请求已失效", result(changed).error)
        val again = WorkerCallback()
        assertEquals(false, worker(44, again, "msg-cache", "code-0", "x = 1", "python"))
        // With finishPending the parse in flight still answers, but its result is not cached.
        worker(42, "msg-cache", true)
        idleMainUntil { again.calls.isNotEmpty() }
        assertEquals(listOf(null, "x = 1"), listOf(result(again).error, text(result(again))))
        // This is still a miss, because the result that the finishPending parse delivered was not
        // stored.
        assertEquals(false, worker(44, WorkerCallback(), "msg-cache", "code-0", "x = 1", "python"))
        // Runs the looper for 300 ms so the parse started by the last call settles within this
        // test.
        idleMainUntil(300)
    }

    @Test
    fun aFollowUpWaitsForTheParseInFlightAndReplacesAnOlderFollowUp() {
        val a = WorkerCallback()
        val b = WorkerCallback()
        val c = WorkerCallback()
        // a starts the parse (false), while b and c queue behind it (true).
        assertEquals(listOf(false, true, true), listOf(
            worker(44, a, "msg-follow", "code-0", "a = 1", "python"),
            worker(44, b, "msg-follow", "code-0", "a = 2", "python"),
            worker(44, c, "msg-follow", "code-0", "a = 3", "python")))
        // c takes b's place as the follow-up, so b is answered at once with the invalidated error.
        assertEquals("代码高亮请求已失效", result(b).error)
        idleMainUntil { c.calls.isNotEmpty() }
        // a gets the result for its own source, and c is parsed after a finishes.
        assertEquals(listOf("a = 1", "a = 3"), listOf(text(result(a)), text(result(c))))
        // Each callback is invoked exactly once, b included.
        assertEquals(listOf(1, 1, 1), listOf(a.calls.size, b.calls.size, c.calls.size))
        // A request for the source already in flight takes over that parse's answer.
        val d = WorkerCallback()
        val e = WorkerCallback()
        worker(44, d, "msg-follow", "code-1", "b = 1", "python")
        worker(44, e, "msg-follow", "code-1", "b = 1", "python")
        // e asks for the same source as the parse in flight and takes over its answer, so d gets
        // the invalidated error.
        assertEquals("代码高亮请求已失效", result(d).error)
        idleMainUntil { e.calls.isNotEmpty() }
        // d is never called a second time.
        assertEquals(listOf(1, "b = 1"), listOf(d.calls.size, text(result(e))))
    }

    @Test
    fun preparedCodeBlocksReuseUnchangedLinesOfThePreviousBlocks() {
        val published = mutableListOf<List<String>>()
        // Records each publish as the html of every code line of the first block, followed by its
        // codeHeight.
        val ready = WorkerCallback { args ->
            @Suppress("UNCHECKED_CAST")
            val block = (args[0] as UTSArray<MarkdownTextRenderBlock>)[0]
            published.add(block.codeLines!!.map { it.html } + block.codeHeight!!)
        }
        // The previous block has two highlighted lines, and its codeHighlightedText matches their
        // text.
        val previous = renderBlockJson("code", "code-0", "a = 1\nfoo", "python", false,
            ""","codeLines":[{"text":"a = 1","html":"KEPT"},{"text":"foo","html":"<pre>FOO</pre>"}],"codeHighlightedText":"a = 1\nfoo"""")
        // The current text has three lines, and codeCompleteLines 2 marks the first two as
        // complete.
        val current = renderBlockJson("code", "code-0", "a = 1\nfoobar\nz", "python", false, ""","codeCompleteLines":2""")
        // Method 48 takes a message id, the current blocks, a callback and the previous blocks.
        // The first publish happens synchronously, since published[0] is read before any idling.
        worker(48, "msg-lines", workerScript("[$current]"), ready, workerScript("[$previous]"))
        // Line 1 extends the highlighted line, so its html is kept and the new text appended unhighlighted.
        assertEquals(listOf("KEPT", "<pre>FOObar</pre>", "<pre style=\"margin:0 15px;white-space:pre;\">z</pre>", "82px"), published[0])
        // The highlight of the two complete lines then renders both again; the last line stays as it was.
        idleMainUntil { published.size == 2 }
        // Both complete lines now carry span markup, while the third line keeps the plain pre it
        // had in the first publish.
        assertEquals(listOf(true, true, published[0][2]), listOf(published[1][0].contains("<span"), published[1][1].contains("<span"), published[1][2]))
        // A block equal to its caught-up previous one keeps all its lines and asks for no highlight.
        val done = renderBlockJson("code", "code-0", "q = 1", "python", true,
            ""","codeLines":[{"text":"q = 1","html":"SAME"}],"codeHighlightedText":"q = 1","codeHeight":"38px"""")
        published.clear()
        // The previous block equals the current one and is already highlighted. Its lines and its
        // 38px height are reused, and within 300 ms only one publish happens.
        worker(48, "msg-lines", workerScript("[${renderBlockJson("code", "code-0", "q = 1", "python", true)}]"), ready, workerScript("[$done]"))
        idleMainUntil(300)
        assertEquals(listOf(listOf("SAME", "38px")), published)
    }
}
