import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/** Calls the uni-ai-worker module as the host does. */
fun worker(method: Int, vararg args: Any?): Any? = UTSBridge.invokeUTSMethod("uni-ai-worker", method, arrayOf(*args))

/** Calls a constructor of the module and gives back the instance it registered. */
fun workerNew(method: Int, vararg args: Any?): Any? = UTSBridge.getJavaScriptClassInstance(worker(method, *args) as Int)

/** A number that the module gave back, as an Int. */
fun workerInt(value: Any?) = (value as Number).toInt()

/** A script value written as JSON: objects become UTSJSONObject, arrays UTSArray. */
fun workerScript(json: String): Any? = JSON.parse(json)

/** A render block as the script side sends it: the fields every block has, then the extra fields given. */
fun renderBlockJson(kind: String, key: String, text: String, language: String, complete: Boolean, extra: String = "", html: String = "") =
    """{"kind":"$kind","key":"$key","html":${JSON.stringify(html)},"text":${JSON.stringify(text)},"language":"$language","isComplete":$complete,""" +
        """"columnWidths":[],"rowTextWidths":[],"codeTokens":[],"level":0,"indent":0,"marker":"","quoteDepth":0,"svgSource":"","svgWidth":0,"svgHeight":0$extra}"""

/** Bytes of the UTF-8 strings and the byte values given, in order. */
fun workerBytes(vararg parts: Any): ArrayBuffer =
    ArrayBuffer(parts.flatMap { if (it is String) it.toByteArray(Charsets.UTF_8).toList() else listOf((it as Int).toByte()) }.toByteArray())

/** Runs the main looper, moving the clock on with real time, until done() holds or the time is up. */
fun idleMainUntil(millis: Long = 15000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(5)
    }
}

/** A script callback that keeps the arguments of each call. */
class WorkerCallback(private val answer: (List<Any?>) -> Any? = { null }) : UTSCallback() {
    val calls = mutableListOf<List<Any?>>()

    override fun invoke(vararg args: Any?): Any? {
        calls.add(args.toList())
        return answer(args.toList())
    }
}

/** A local HTTP server on 127.0.0.1 and a free port; the handler answers every path. */
fun workerServer(handle: (HttpExchange) -> Unit): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        try {
            handle(exchange)
        } catch (_: IOException) {
        } finally {
            exchange.close()
        }
    }
    executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    start()
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Answers 200 with an SSE body, each part written and flushed on its own, pauseMs apart. */
fun HttpExchange.sendEvents(vararg parts: String, pauseMs: Long = 40) {
    responseHeaders.add("Content-Type", "text/event-stream")
    sendResponseHeaders(200, 0)
    for (part in parts) {
        responseBody.write(part.toByteArray(Charsets.UTF_8))
        responseBody.flush()
        Thread.sleep(pauseMs)
    }
}
