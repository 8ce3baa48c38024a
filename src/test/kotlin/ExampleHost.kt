/*
 * Drives registered modules from a JSON list of steps, where each step is either a wait or a call
 * that names a module, a method number and arguments. Arguments pass through arg, which turns
 * tagged JSON objects into runtime values and treats anything else as plain JSON. Each call goes
 * through UTSBridge.invokeUTSMethod, and its result or thrown message is printed. After every step
 * the main looper is drained with idle, so work the call posted there runs before the next step
 * starts.
 */
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: registers the modules as the app runtime does, then runs the calls file named
 * by -Dcalls, printing one JSON line per step and per callback. Without -Dcalls it does nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private fun print(line: JsonObject) = println(line.toString())

    /**
     * The "$instance" tag looks up an existing script-side instance by its number. "$bytes" takes
     * either an int array or a UTF-8 string, so [1, 255] gives the bytes 1 and -1. "$callback"
     * prints its name and args when invoked and returns the converted "returns" value if one is
     * given. "$function" becomes a two-argument (res, err) lambda.
     */
    private fun arg(value: JsonElement): Any? = when {
        value.isJsonNull -> null
        value is JsonArray -> UTSArray<Any?>().also { list -> value.forEach { list.add(arg(it)) } }
        value is JsonObject && value.has("\$instance") -> UTSBridge.getJavaScriptClassInstance(value.get("\$instance").asInt)
        value is JsonObject && value.has("\$bytes") -> ArrayBuffer(value.get("\$bytes").let { b -> if (b is JsonArray) ByteArray(b.size()) { b[it].asInt.toByte() } else b.asString.toByteArray(Charsets.UTF_8) })
        value is JsonObject && value.has("\$callback") -> object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                print(JsonObject().apply { addProperty("callback", value.get("\$callback").asString); add("args", JsonParser.parseString(JSON.stringify(args.toList()))) })
                return value.get("returns")?.let { arg(it) }
            }
        }
        value is JsonObject && value.has("\$function") -> { res: Any?, err: Any? ->
            print(JsonObject().apply { addProperty("function", value.get("\$function").asString); add("args", JsonParser.parseString(JSON.stringify(listOf(res, err)))) })
        }
        else -> JSON.parse(value.toString())
    }

    /**
     * First runs whatever is already queued, then steps real and looper time forward together in
     * 10 ms slices. idle(25) takes three slices, or 30 ms, and idle(0) only drains the queue.
     */
    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var waited = 0L
        while (waited < ms) {
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
            waited += 10
        }
    }

    @Test
    fun run() {
        // Without the property the test returns before any module is registered.
        val calls = System.getProperty("calls") ?: return
        uts.sdk.modules.uniAiMd.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.uniAiWorkerRuntime.UniUTSMethodRegister.registerUTSMethod()
        val steps = JsonParser.parseString(File(calls).readText()).asJsonArray
        steps.forEachIndexed { index, element ->
            val step = element.asJsonObject
            if (step.has("wait")) {
                idle(step.get("wait").asLong)
                print(JsonObject().apply { addProperty("step", index); addProperty("waited", step.get("wait").asLong) })
                return@forEachIndexed
            }
            val line = JsonObject().apply { addProperty("step", index); addProperty("module", step.get("module").asString); addProperty("method", step.get("method").asInt) }
            try {
                val args = (step.getAsJsonArray("args") ?: JsonArray()).map { arg(it) }.toTypedArray()
                val result = UTSBridge.invokeUTSMethod(step.get("module").asString, step.get("method").asInt, args)
                // A Map result is first copied into a JSON object keyed by each key's toString,
                // and only then stringified.
                line.add("result", JsonParser.parseString(JSON.stringify(if (result is io.dcloud.uts.Map<*, *>) _uO().also { json -> result.forEach { item, key -> json[key.toString()] = item } } else result)))
            } catch (e: Throwable) {
                line.addProperty("error", e.message ?: e.toString())
            }
            print(line)
            // The queue is drained after every step, even one that failed.
            idle(0)
        }
    }
}
