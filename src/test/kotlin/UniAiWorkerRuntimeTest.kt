/*
 * Drives the uni-ai-worker-runtime module through the bridge, with a fresh temporary data root for
 * each test. Request tests point the worker at a local server that streams SSE data lines. They
 * then run the main looper, polling state() (method 21) until the phase reaches complete or error,
 * and drain the ops with method 23. Pushed markdown skips HTTP and goes through methods 17, 18 and
 * 19 instead. The rest covers the presentation worker, snapshot and message storage, the SVG cache
 * and web search preparation, each answering through a WorkerCallback. tearDown calls method 28
 * and stops any server the test started.
 */
import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uniAiWorker.AiWorkerOp
import uts.sdk.modules.uniAiWorkerRuntime.AiWorkerRebuildResult
import uts.sdk.modules.uniAiWorkerRuntime.UniUTSMethodRegister
import uts.sdk.modules.uniAiWorkerRuntime.enqueue

@RunWith(RobolectricTestRunner::class)
class UniAiWorkerRuntimeTest {
    /**
     * Holds the server made by serve() so tearDown can stop it.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        // Each test gets its own temporary directory as uts.dataRoot, so stored files and storage
        // keys start empty.
        System.setProperty("uts.dataRoot", Files.createTempDirectory("runtime-test").toString())
        UniUTSMethodRegister.registerUTSMethod()
    }

    @After
    fun tearDown() {
        call(28)
        server?.stop(0)
    }

    private fun call(id: Int, vararg args: Any?): Any? = UTSBridge.invokeUTSMethod("uni-ai-worker-runtime", id, arrayOf(*args))

    private fun WorkerCallback.last(): Any? = calls.lastOrNull()?.firstOrNull()

    /**
     * Idles for up to 15 s until check holds, then asserts it, so a timeout fails with the given
     * label.
     */
    private fun until(what: String, check: () -> Boolean) {
        idleMainUntil(done = check)
        assertTrue("timed out waiting for $what", check())
    }

    /** A provider that answers every POST with these SSE data payloads. */
    private fun serve(vararg payloads: String): String {
        // Port 0 lets the system pick a free port, which the URL below reads back.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            // Each payload is sent as one "data:" line plus a blank line and flushed, and closing
            // the body ends the stream.
            exchange.responseBody.use { out -> payloads.forEach { out.write("data: $it\n\n".toByteArray()); out.flush() } }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/v1/chat"
    }

    /**
     * Builds a chunk whose text sits at choices[0].delta.content.
     */
    private fun delta(content: String) = JSON.stringify(_uO("choices" to _uA(_uO("delta" to _uO("content" to content)))))

    /**
     * Method 16 starts an HTTP request, tagged with requestVersion, against the given URL.
     */
    private fun startRequest(version: Int, url: String) =
        call(16, _uO("requestVersion" to version, "provider" to "p", "model" to "m", "url" to url, "authorization" to "Bearer k", "bodyJson" to "{}"))

    /**
     * Null before any request has state, and again after a cancel.
     */
    private fun state(): UTSJSONObject? = call(21) as UTSJSONObject?

    private fun waitPhase(phase: String): UTSJSONObject {
        until("phase $phase") { state()?.get("phase") == phase }
        return state()!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun takeOps(): List<AiWorkerOp> = call(23) as UTSArray<AiWorkerOp>

    @Test
    fun requestWorkerStreamsIntoOpsStateAndListener() {
        val listener = WorkerCallback()
        call(15)
        call(22, listener)
        // The "choices":[] payload carries no text, and [DONE] ends the stream.
        startRequest(1, serve(delta("Hello "), delta("**world**"), "{\"choices\":[]}", delta("\n\nBye"), "[DONE]"))
        val done = waitPhase("complete")
        // The body gains a trailing newline: "...Bye" becomes "...Bye\n".
        assertEquals("Hello **world**\n\nBye\n", done["msgBody"])
        // These five payloads yield an eventCount of 4.
        assertEquals(4, numberOf(done["eventCount"] as Number))
        val closed = takeOps().filter { numberOf(it.op) == 3 }.map { it.content }
        // Op 3 carries the closed blocks, and the blank line in the stream splits the text into
        // two paragraphs.
        assertEquals(listOf("<p>Hello <strong>world</strong></p>\n", "<p>Bye</p>\n"), closed)
        // The first take drained the queue.
        assertEquals(0, takeOps().size)
        assertTrue(listener.calls.isNotEmpty())
        assertEquals(true, call(24))
    }

    private fun numberOf(value: Number) = value.toInt()

    @Test
    fun thinkTagsGoToReasoningAndUpstreamErrorsFail() {
        call(15)
        // The think tags arrive in separate chunks, yet only their inner text reaches
        // thinkContent, and only the answer reaches the body.
        startRequest(1, serve(delta("<think>"), delta("pondering"), delta("</think>"), delta("answer"), "[DONE]"))
        val done = waitPhase("complete")
        assertEquals("pondering", done["thinkContent"])
        assertEquals("answer\n", done["msgBody"])

        // A JSON error payload after a delta ends request 2 in the error phase with that code and
        // message.
        startRequest(2, serve(delta("partial"), """{"error":{"code":"rate_limit","message":"slow down"}}"""))
        val failed = waitPhase("error")
        // The error state belongs to the newer request version, 2.
        assertEquals(2, (failed["requestVersion"] as Number).toInt())
        assertEquals("rate_limit", failed["errCode"])
        assertEquals("slow down", failed["errMsg"])
    }

    @Test
    fun cancelStopsTheCurrentRequest() {
        // Method 17 opens a request without HTTP. Method 18 then pushes body text and think text
        // for that version, and 19 ends it.
        call(17, _uO("requestVersion" to 1))
        call(18, 1, "# Title\n\nstarted", "")
        // State appears once the pushed markdown has been processed.
        until("ops") { state() != null }
        // After method 27 for version 1, the further push and the end are ignored: state is
        // cleared and no ops are left.
        call(27, 1)
        call(18, 1, " more\n\n", "")
        call(19, 1)
        // Gives background work time to run, then flushes the looper before checking.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(state())
        assertEquals(0, takeOps().size)
    }

    @Test
    fun pushedMarkdownQueuedBeforeReadyRunsInOrderAndSupersededOpsDrop() {
        call(17, _uO("requestVersion" to 1))
        call(18, 1, "# One\n\n", "")
        // The pushes are applied in order. The third argument of the second push becomes
        // thinkContent.
        call(18, 1, "Two\n", "why")
        call(19, 1)
        val done = waitPhase("complete")
        assertEquals("# One\n\nTwo\n", done["msgBody"])
        assertEquals("why", done["thinkContent"])
        // Only op 3 entries are compared here: the two closed blocks, heading then paragraph.
        assertEquals(listOf("<h1>One</h1>\n", "<p>Two</p>\n"), takeOps().filter { it.op.toInt() == 3 }.map { it.content })

        call(17, _uO("requestVersion" to 2))
        call(18, 2, "# Old\n\n", "")
        // Opening version 3 while version 2 is unfinished drops 2, so no op mentions Old.
        call(17, _uO("requestVersion" to 3))
        call(18, 3, "# New\n\n", "")
        call(19, 3)
        waitPhase("complete")
        val ops = takeOps()
        assertTrue(ops.none { it.content.contains("Old") })
        assertEquals(listOf("<h1>New</h1>\n"), ops.filter { it.op.toInt() == 3 }.map { it.content })
    }

    @Test
    fun rebuildResultsWaitForAListener() {
        // Method 25 rebuilds message m1 while no listener is set, and the result is held.
        call(25, "m1", "# Title\n\nBody text", false, "")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val listener = WorkerCallback()
        // Setting the listener with method 26 later delivers the held result.
        call(26, listener)
        until("rebuild") { listener.calls.isNotEmpty() }
        val result = listener.last() as AiWorkerRebuildResult
        assertEquals("m1", result.msgId)
        assertEquals(listOf("<h1>Title</h1>\n", "<p>Body text</p>\n"), result.ops.filter { it.op.toInt() == 3 }.map { it.content })
        // Passing null clears the listener again.
        call(26, null)
    }

    /**
     * Builds an op for the presentation worker. Kind may be null, which the error test uses.
     */
    private fun op(op: Int, kind: String?, content: String, index: Int) = _uO("op" to op, "kind" to kind, "content" to content, "index" to index, "unchanged" to false)

    @Test
    fun presentationWorkerSendsBlocksAndFailsEveryClientOnABadOp() {
        val first = WorkerCallback()
        val second = WorkerCallback()
        // Method 1 starts presentation client a with its ops, a flag, a theme and a callback.
        call(1, "a", _uA(op(3, "html", "<p>Hi <b>there</b></p>", 0), op(3, "html", "<p>Next</p>", 1)), true, "light", first)
        until("blocks") { first.calls.isNotEmpty() }
        val message = first.last() as UTSJSONObject
        assertEquals("blocks", message["action"])
        // Adjacent html blocks merge into one block.
        assertEquals(1, (message["length"] as Number).toInt())
        @Suppress("UNCHECKED_CAST")
        val html = ((message["changes"] as UTSArray<UTSJSONObject>).single()["block"] as UTSJSONObject)["html"] as String
        assertTrue(html.contains("there") && html.contains("Next"))

        // The null kind makes client b fail. The error is posted to b and also to client a, which
        // is still open.
        call(1, "b", _uA(op(3, null, "<p>x</p>", 0)), true, "light", second)
        until("error") { second.calls.isNotEmpty() }
        assertEquals("error", (second.last() as UTSJSONObject)["action"])
        assertEquals("error", (first.last() as UTSJSONObject)["action"])
        // Method 2 closes each client.
        call(2, "a")
        call(2, "b")
    }

    @Test
    fun presentationWorkerPostsTheHighlightedCodeOfAClosedBlock() {
        val listener = WorkerCallback()
        val code = "def f():\n    return 1"
        call(1, "c", _uA(op(3, "html", "<pre><code class=\"language-python\">$code\n</code></pre>", 0)), true, "light", listener)
        // Waits for the message flagged settled, which carries the highlighted lines.
        until("settled") { (listener.last() as UTSJSONObject?)?.get("settled") == true }
        @Suppress("UNCHECKED_CAST")
        val block = ((listener.last() as UTSJSONObject)["changes"] as UTSArray<UTSJSONObject>).single()["block"] as UTSJSONObject
        // codeHighlightedText is the code without the trailing newline it had inside the pre.
        assertEquals(code, block["codeHighlightedText"])
        @Suppress("UNCHECKED_CAST")
        assertTrue((block["codeLines"] as UTSArray<UTSJSONObject>).all { (it["html"] as String).contains("<span style=\"color:") })
        call(2, "c")
    }

    private fun message(id: String, chat: String, time: Int) = _uO("_id" to id, "chat_id" to chat, "create_time" to time, "body" to "text $id", "from_uid" to "uni-ai")

    /**
     * Method 0 runs one storage action and answers once through the callback, which the helper
     * returns.
     */
    private fun snapshotWork(request: UTSJSONObject): UTSJSONObject {
        val done = WorkerCallback()
        call(0, request, done)
        until(request["action"] as String) { done.calls.isNotEmpty() }
        return done.last() as UTSJSONObject
    }

    @Test
    fun snapshotWorkerStoresMessagesAndSnapshots() {
        assertEquals(true, snapshotWork(_uO("action" to "add-message", "message" to message("b", "c1", 20)))["ok"])
        assertEquals(true, snapshotWork(_uO("action" to "add-message", "message" to message("a", "c1", 10)))["ok"])
        // save-message replaces the body of a, which was already added.
        assertEquals(true, snapshotWork(_uO("action" to "save-message", "message" to message("a", "c1", 10).also { it["body"] = "edited" }))["ok"])
        @Suppress("UNCHECKED_CAST")
        fun history() = (snapshotWork(_uO("action" to "history", "chatId" to "c1"))["messages"] as UTSArray<UTSJSONObject>)
        // History is ordered by create_time, a at 10 before b at 20, even though b was added
        // first.
        assertEquals(listOf("edited", "text b"), history().map { it["body"] })
        // The first history entry comes back marked rendered.
        assertEquals(true, history()[0]["rendered"])
        snapshotWork(_uO("action" to "remove-messages", "chatId" to "c1", "messageIds" to _uA("b")))
        assertEquals(listOf("a"), history().map { it["_id"] })
        snapshotWork(_uO("action" to "remove-chat", "chatId" to "c1"))
        assertEquals(0, history().size)

        // A block with every field a snapshot block carries, like renderBlockJson on the script
        // side.
        val block = _uO("kind" to "html", "key" to "k0", "html" to "<p>x</p>", "text" to "x", "language" to "", "isComplete" to true,
            "columnWidths" to _uA<Number>(), "rowTextWidths" to _uA<Any>(), "codeTokens" to _uA<Any>(), "level" to 0, "indent" to 0,
            "marker" to "", "quoteDepth" to 0, "svgSource" to "", "svgWidth" to 0, "svgHeight" to 0)
        val snapshot = _uO("version" to 19, "bodyKey" to "", "theme" to "light", "width" to 360, "citations" to "", "assets" to _uA<String>(), "blocks" to _uA(block))
        // Persist returns the stored snapshot, which the restores below reuse.
        val persisted = snapshotWork(_uO("action" to "persist", "messageId" to "a", "body" to "x", "snapshot" to snapshot))["snapshot"]
        assertTrue(persisted != null)
        assertTrue(snapshotWork(_uO("action" to "restore", "body" to "x", "snapshot" to persisted))["snapshot"] != null)
        // Restore gives no snapshot when the body differs from the persisted one.
        assertNull(snapshotWork(_uO("action" to "restore", "body" to "changed", "snapshot" to persisted))["snapshot"])
        assertEquals(true, snapshotWork(_uO("action" to "delete", "messageId" to "a"))["ok"])
    }

    /**
     * Blocks the runtime queue on a latch, issues every step while it is blocked, then releases
     * it. This way each step is queued, in the given order, before any of them runs.
     */
    private fun runQueued(vararg steps: () -> Unit) {
        val gate = CountDownLatch(1)
        enqueue { gate.await() }
        steps.forEach { it() }
        gate.countDown()
    }

    @Test
    fun messageStorageSavesReadsAndMutates() {
        val saved = WorkerCallback()
        val stale = WorkerCallback()
        // A delete of msg-x (method 3) is queued between two saves. The earlier save of msg-x
        // answers false and leaves the key empty, while the save of msg-y answers true.
        runQueued({ call(4, "uni-ai-msg-x", _uO("v" to 1), stale) }, { call(3, "uni-ai-msg-x") }, { call(4, "uni-ai-msg-y", _uO("v" to 2), saved) })
        until("saves") { stale.calls.isNotEmpty() && saved.calls.isNotEmpty() }
        assertEquals(false, stale.last())
        assertEquals(true, saved.last())
        assertEquals("", getStorageSync("uni-ai-msg-x"))

        val batch = WorkerCallback()
        // Method 8 writes several key/data pairs in one call. Methods 6 and 7 then read the chat
        // list and the settings back.
        call(8, _uA(_uO("key" to "uni-ai-chatList", "data" to _uA(_uO("_id" to "c1"))), _uO("key" to "uni-ai-setting", "data" to _uO("theme" to "dark"))), batch)
        until("batch") { batch.calls.isNotEmpty() }
        assertEquals(true, batch.last())
        val list = WorkerCallback()
        val settings = WorkerCallback()
        call(6, list)
        call(7, settings)
        until("reads") { list.calls.isNotEmpty() && settings.calls.isNotEmpty() }
        assertEquals("c1", ((list.last() as UTSArray<*>)[0] as UTSJSONObject)["_id"])
        assertEquals("dark", (settings.last() as UTSJSONObject)["theme"])

        // The ids are stored as m2, m1, and method 5 returns the messages as m1, m2.
        setStorageSync("uni-ai-chat-c1-msgIds", JSON.stringify(_uA("m2", "m1")))
        setStorageSync("uni-ai-msg-m1", JSON.stringify(message("m1", "c1", 10)))
        setStorageSync("uni-ai-msg-m2", JSON.stringify(message("m2", "c1", 20)))
        val read = WorkerCallback()
        call(5, "c1", read)
        until("messages") { read.calls.isNotEmpty() }
        assertEquals(listOf("m1", "m2"), (read.last() as UTSArray<*>).map { (it as UTSJSONObject)["_id"] })

        val mutated = WorkerCallback()
        // Mutate for c1 adds m3 and lists m1 and m2 for removal, with a delete of m1 queued behind
        // it. Afterwards the ids are m1, m3, m1's record is still stored, and m2's is gone.
        runQueued({ call(9, "c1", _uA(message("m3", "c1", 30)), _uA("m1", "m2"), false, mutated) }, { call(3, "uni-ai-msg-m1") })
        until("mutate") { mutated.calls.isNotEmpty() }
        assertEquals(true, mutated.last())
        assertEquals("[\"m1\",\"m3\"]", getStorageSync("uni-ai-chat-c1-msgIds"))
        assertTrue((getStorageSync("uni-ai-msg-m1") as String).isNotEmpty())
        assertEquals("", getStorageSync("uni-ai-msg-m2"))
    }

    @Test
    fun svgCacheKeepsEntriesWhileTheirFileExists() {
        val prepared = WorkerCallback()
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\"/>"
        // Method 12 writes the decoded SVG to a file and answers with its path and true.
        call(12, "data:image/svg+xml;base64," + Base64.encodeToString(svg.toByteArray(), Base64.NO_WRAP), prepared)
        until("prepare") { prepared.calls.isNotEmpty() }
        assertEquals(true, prepared.calls[0][1])
        val path = prepared.calls[0][0] as String
        assertEquals(svg, File(path).readText())
        // Method 11 caches an entry named diagram that points at the file.
        call(11, "diagram", _uO("imageSource" to path, "width" to 4))
        val read = WorkerCallback()
        // Reads again until the entry is found, clearing each null answer, since the write may
        // still be queued.
        until("cached") {
            if (read.calls.isEmpty() || read.last() == null) {
                read.calls.clear()
                call(10, "diagram", read)
            }
            read.last() != null
        }
        assertEquals(4, ((read.last() as UTSJSONObject)["width"] as Number).toInt())
        // Once the file is deleted, the next read answers null.
        File(path).delete()
        read.calls.clear()
        call(10, "diagram", read)
        until("dropped") { read.calls.isNotEmpty() }
        assertNull(read.last())
    }

    @Test
    fun webRequestsAndSearchResultsArePrepared() {
        val encoded = WorkerCallback()
        // Method 13 URL-encodes the object's JSON into an onMessage call string: space becomes %20
        // and & becomes %26.
        call(13, _uO("q" to "a b&c"), encoded)
        until("encode") { encoded.calls.isNotEmpty() }
        assertEquals("onMessage(\"%7B%22q%22%3A%22a%20b%26c%22%7D\")", encoded.last())

        val raw = JSON.stringify(_uO("success" to true, "data" to _uO("results" to _uA(
            _uO("url" to "https://a.example/x#one", "title" to "A", "content" to "alpha"),
            _uO("url" to "https://a.example/x#two", "title" to "A again"),
            _uO("url" to "ftp://b.example/y", "title" to "B"),
            _uO("url" to " http://c.example ", "content" to "gamma")))))
        val prepared = WorkerCallback()
        call(14, raw, _uA(_uO("role" to "user", "content" to "question")), prepared)
        until("search") { prepared.calls.isNotEmpty() }
        val result = prepared.last() as UTSJSONObject
        @Suppress("UNCHECKED_CAST")
        val sources = result["sources"] as UTSArray<UTSJSONObject>
        // The ftp entry and the #two entry for the same page are dropped, and the spaces around
        // c.example are trimmed.
        assertEquals(listOf("https://a.example/x#one", "http://c.example"), sources.map { it["url"] })
        // With no title, the URL itself becomes the title.
        assertEquals("http://c.example", sources[1]["title"])
        val content = ((result["messages"] as UTSArray<*>)[0] as UTSJSONObject)["content"] as String
        // The sources are appended to the user message after a blank line, numbered so that
        // c.example is [2].
        assertTrue(content.startsWith("question\n\n") && content.contains("[2] http://c.example") && content.contains("gamma"))
        assertFalse(content.contains("ftp://"))
    }
}
