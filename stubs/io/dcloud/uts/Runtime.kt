// Stand-in for the app runtime's script globals (package io.dcloud.uts), written from the project's
// calls: Math, Date, console, setTimeout/clearTimeout and UTSAndroid's dispatchers and paths.
package io.dcloud.uts

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import io.dcloud.uts.task.DomTaskDispatcher
import io.dcloud.uts.task.UTSTaskDispatcher
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Math {
    fun max(vararg values: Number): Number = values.fold(Double.NEGATIVE_INFINITY as Number) { a, b -> if (b.toDouble() > a.toDouble() || b.toDouble().isNaN()) b else a }
    fun min(vararg values: Number): Number = values.fold(Double.POSITIVE_INFINITY as Number) { a, b -> if (b.toDouble() < a.toDouble() || b.toDouble().isNaN()) b else a }
    fun ceil(value: Number): Number = jsNumber(kotlin.math.ceil(value.toDouble()))
    fun floor(value: Number): Number = jsNumber(kotlin.math.floor(value.toDouble()))
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object console {
    private fun print(level: String, args: Array<out Any?>) {
        System.err.println("[console.$level] " + args.joinToString(" ") { if (it is String) it else if (it is Number) it.toString(10) else it.toString() })
    }

    fun log(vararg args: Any?) = print("log", args)
    fun info(vararg args: Any?) = print("info", args)
    fun warn(vararg args: Any?) = print("warn", args)
    fun error(vararg args: Any?) = print("error", args)
}

private val timerIds = AtomicInteger(0)
private val timers = ConcurrentHashMap<Int, Pair<Handler, Runnable>>()

/** Runs callback once after delay ms on the calling thread's looper (the main looper when it has none). */
fun setTimeout(callback: () -> Unit, delay: Number = 0): Number {
    val id = timerIds.incrementAndGet()
    val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    val runnable = Runnable {
        if (timers.remove(id) != null) callback()
    }
    timers[id] = Pair(handler, runnable)
    handler.postDelayed(runnable, Math.max(0, delay).toLong())
    return id
}

fun clearTimeout(id: Number?) {
    if (id == null) return
    timers.remove(id.toInt())?.let { (handler, runnable) -> handler.removeCallbacks(runnable) }
}

object UTSAndroid {
    private val ioThread: HandlerThread by lazy { HandlerThread("uts-io").also { it.start() } }
    private val main by lazy { UTSTaskDispatcher(Looper.getMainLooper()) }
    private val io by lazy { UTSTaskDispatcher(ioThread.looper) }
    private val dom by lazy { DomTaskDispatcher() }

    /** "main" runs on the main looper, "io" on a background looper, "dom" through the platform adapter. */
    fun getDispatcher(name: String): UTSTaskDispatcher = when (name) {
        "main" -> main
        "io" -> io
        "dom" -> dom
        else -> throw UTSError("unknown dispatcher $name")
    }

    /** The script typeof of a value. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    /** Setting uts.appRoot: the folder that app paths starting with "/" live under (default stubs/). */
    val appRoot: String
        get() = System.getProperty("uts.appRoot") ?: File("stubs").absolutePath

    /** Setting uts.dataRoot: the folder that user-data and cache paths live under. */
    val dataRoot: String
        get() = System.getProperty("uts.dataRoot") ?: File(System.getProperty("java.io.tmpdir"), "uts-data").absolutePath

    /** Maps a script path to a file path: "/x" under the app root, "unifile://" paths under the data root. */
    fun convert2AbsFullPath(path: String): String = when {
        path.startsWith("unifile://") -> File(dataRoot, path.removePrefix("unifile://")).path + (if (path.endsWith("/")) "/" else "")
        path.startsWith(dataRoot) || path.startsWith(appRoot) -> path
        path.startsWith("/") -> File(appRoot, path.removePrefix("/")).path
        else -> File(appRoot, path).path
    }
}
