/*
 * Drives the SSE decoder and the streamed request through the worker bridge by numeric method ids.
 * Each test builds its object with workerNew, feeds it bytes or a URL, then checks what the
 * WorkerCallback recorders received. A local server stands in for the remote endpoint.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under SSE decoding and the streamed request. */
@RunWith(RobolectricTestRunner::class)
class UniAiWorkerStreamTest {
    @Before
    fun register() = uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()

    @Test
    fun sseLineEndsCommentsFieldsAndDone() {
        val data = WorkerCallback()
        val done = WorkerCallback()
        val decoder = workerNew(0, data, done)
        // A lone CR at a chunk's end waits: the LF that opens the next chunk makes one CRLF with it.
        worker(1, decoder, workerBytes(": ping\r\ndata: a\r"))
        // Neither the ping comment nor "data: a" has produced an event, because no blank line has
        // ended the event yet.
        assertEquals(listOf(0, 8), listOf(data.calls.size, workerInt(worker(5, decoder))))
        worker(1, decoder, workerBytes("\ndata: b\r\n\r\n"))
        // Both data lines of the one event are joined with a newline, and the blank line after
        // them dispatches "a\nb".
        assertEquals(listOf(listOf<Any?>("a\nb")), data.calls)
        // [DONE] closes the decoder: the event after it is dropped, and so is a later finish.
        worker(1, decoder, workerBytes("data: c\n\ndata: [DONE]\n\ndata: d\n\n"))
        worker(2, decoder)
        assertEquals(listOf<Any?>("a\nb", "c"), data.calls.map { it[0] })
        // The 2 matches the two events delivered, "a\nb" and "c". Done was called only once, by
        // [DONE], and not again by finish.
        assertEquals(listOf(2, 1, 1), listOf(workerInt(worker(6, decoder)), workerInt(worker(7, decoder)), done.calls.size))

        val other = WorkerCallback()
        val second = workerNew(0, other, WorkerCallback())
        // One leading space goes from a value; other fields are dropped; finish ends a trailing CR line.
        worker(1, second, workerBytes("data:  y\nid: 3\nevent\ndata: z\r"))
        assertTrue(other.calls.isEmpty())
        worker(2, second)
        assertEquals(listOf(listOf<Any?>(" y\nz")), other.calls)
    }

    @Test
    fun sseRebuildsACharacterSplitOverThreeChunks() {
        val data = WorkerCallback()
        val decoder = workerNew(0, data, WorkerCallback())
        worker(1, decoder, workerBytes("data: ", 0xF0, 0x9F))
        // F0 9F open a four-byte UTF-8 sequence, and id 4 reads 2 after them. It reads 3 after 98
        // and 0 once 80 completes the character.
        assertEquals(2, workerInt(worker(4, decoder)))
        worker(1, decoder, workerBytes(0x98))
        assertEquals(3, workerInt(worker(4, decoder)))
        worker(1, decoder, workerBytes(0x80, "!\n\n"))
        // The four bytes decode to one character, held as a UTF-16 surrogate pair, followed by
        // "!".
        assertEquals(listOf(listOf<Any?>("\uD83D\uDE00!")), data.calls)
        assertEquals(0, workerInt(worker(4, decoder)))
    }

    @Test
    fun requestFailureAndAbortEndTheRequest() {
        val server = workerServer { exchange ->
            when (exchange.requestURI.path) {
                "/fail" -> {
                    // The reply carries a JSON body, but the reported error holds only the status
                    // and "HTTP 500".
                    exchange.sendResponseHeaders(500, 0)
                    exchange.responseBody.write("{\"error\":\"boom\"}".toByteArray())
                }
                "/slow" -> {
                    // The delay keeps the reply pending long enough for the abort, or the
                    // replacing start, to come first.
                    Thread.sleep(300)
                    exchange.sendEvents("data: late\n\n", "data: [DONE]\n\n")
                }
                else -> exchange.sendEvents("data: fresh\n\n", "data: [DONE]\n\n")
            }
        }
        try {
            val data = WorkerCallback()
            val error = WorkerCallback()
            val done = WorkerCallback()
            val request = workerNew(8, data, error, done)
            worker(9, request, server.url("/fail"), "", "{}")
            idleMainUntil { error.calls.isNotEmpty() }
            // Idling a further 200 ms checks that no data or done follows the error.
            idleMainUntil(200)
            assertEquals(listOf(listOf<Any?>("500", "HTTP 500")), error.calls)
            assertTrue(data.calls.isEmpty() && done.calls.isEmpty())

            error.calls.clear()
            worker(9, request, server.url("/slow"), "", "{}", 5000)
            worker(10, request)
            idleMainUntil(800)
            assertTrue(data.calls.isEmpty() && done.calls.isEmpty() && error.calls.isEmpty())

            // A new start drops the callbacks of the request it replaces.
            worker(9, request, server.url("/slow"), "", "{}")
            worker(9, request, server.url("/ok"), "", "{}")
            idleMainUntil { done.calls.isNotEmpty() }
            // 800 ms outlasts the replaced request's 300 ms delay, so its "late" event would show
            // here if its callbacks were still attached.
            idleMainUntil(800)
            assertEquals(listOf(listOf<Any?>("fresh")), data.calls)
            assertEquals(1, done.calls.size)
            assertTrue(error.calls.isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
