// Stand-in for the host's network module (package uts.sdk.modules.DCloudUniNetwork), written from
// the project's calls: a real HTTP request with HttpURLConnection on a background thread. With
// enableChunked the body's bytes go to the task's onChunkReceived listeners as they arrive;
// otherwise they are kept and success carries the body as text. Every callback is delivered on the
// looper of the thread that called request() (the main looper if it has none), after request()
// has returned.
package uts.sdk.modules.DCloudUniNetwork

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

open class RequestOptions<T>(
    open var url: String,
    open var data: Any? = null,
    open var header: UTSJSONObject? = null,
    open var method: String? = "GET",
    /** Milliseconds allowed to connect, and between two reads of the body. */
    open var timeout: Number? = 60000,
    /** The body is read as text whatever is asked. */
    open var responseType: String? = null,
    open var enableChunked: Boolean? = false,
    open var success: ((result: RequestSuccess<T>) -> Unit)? = null,
    open var fail: ((result: RequestFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
)

open class RequestSuccess<T>(
    open var data: T?,
    open var statusCode: Number,
    open var header: UTSJSONObject
)

/** errCode 1 for a network error, 2 for a timeout, 3 for a bad url, 4 for an abort. */
open class RequestFail(open var errCode: Number, open var errMsg: String)

/** Carries the options and the type the response data is read as (always text here). */
open class RequestNetworkListener<T>(val options: RequestOptions<T>, val type: Type, val name: String)

open class RequestTaskOnChunkReceivedListenerResult(open var data: ArrayBuffer)

open class RequestTask internal constructor(private val options: RequestOptions<*>, private val handler: Handler) {
    private val chunkListeners = ArrayList<(result: RequestTaskOnChunkReceivedListenerResult) -> Unit>()
    @Volatile internal var connection: HttpURLConnection? = null
    @Volatile internal var aborted = false
    // Read and written on the caller's looper only.
    private var ended = false

    fun onChunkReceived(listener: (result: RequestTaskOnChunkReceivedListenerResult) -> Unit) {
        chunkListeners.add(listener)
    }

    /** Closes the connection: no chunk or success follows; fail reports the abort, then complete. */
    fun abort() {
        if (aborted) return
        aborted = true
        connection?.disconnect()
        end(RequestFail(4, "request:fail abort"), true)
    }

    internal fun chunk(bytes: ByteArray) {
        handler.post {
            if (!aborted && !ended) chunkListeners.toList().forEach { it(RequestTaskOnChunkReceivedListenerResult(ArrayBuffer(bytes))) }
        }
    }

    /** Delivers success or fail, then complete with the same result, once per task. */
    @Suppress("UNCHECKED_CAST")
    internal fun end(result: Any, fromAbort: Boolean = false) {
        handler.post {
            if (ended || (aborted && !fromAbort)) return@post
            ended = true
            val options = options as RequestOptions<Any?>
            if (result is RequestFail) options.fail?.invoke(result) else options.success?.invoke(result as RequestSuccess<Any?>)
            options.complete?.invoke(result)
        }
    }
}

open class NetworkManager {
    fun <T> request(options: RequestOptions<T>, listener: RequestNetworkListener<T>): RequestTask? {
        val task = RequestTask(options, Handler(Looper.myLooper() ?: Looper.getMainLooper()))
        Thread({ run(options, task) }, "uts-request").apply { isDaemon = true }.start()
        return task
    }

    private fun <T> run(options: RequestOptions<T>, task: RequestTask) {
        val chunked = options.enableChunked == true
        val body = ByteArrayOutputStream()
        try {
            val connection = URL(options.url).openConnection() as HttpURLConnection
            task.connection = connection
            if (task.aborted) return
            val timeout = (options.timeout ?: 60000).toInt()
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.requestMethod = (options.method ?: "GET").uppercase()
            options.header?.toMap()?.forEach { (key, value) -> if (value != null) connection.setRequestProperty(key, value.toString()) }
            val data = options.data
            if (data != null && connection.requestMethod != "GET") {
                val bytes = when (data) {
                    is String -> data.toByteArray(Charsets.UTF_8)
                    is ArrayBuffer -> data.bytes
                    else -> JSON.stringify(data).toByteArray(Charsets.UTF_8)
                }
                connection.doOutput = true
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            val stream: InputStream? = if (status >= 400) connection.errorStream else connection.inputStream
            stream?.use {
                val buffer = ByteArray(8192)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0 || task.aborted) break
                    if (count == 0) continue
                    if (chunked) task.chunk(buffer.copyOf(count)) else body.write(buffer, 0, count)
                }
            }
            val header = UTSJSONObject()
            connection.headerFields.forEach { (key, values) -> if (key != null) header[key] = values.joinToString(", ") }
            val text: Any? = if (chunked) null else body.toString(Charsets.UTF_8.name())
            connection.disconnect()
            task.end(RequestSuccess<Any?>(text, status, header))
        } catch (e: Exception) {
            val fail = when (e) {
                is SocketTimeoutException -> RequestFail(2, "request:fail timeout")
                is java.net.MalformedURLException, is IllegalArgumentException -> RequestFail(3, "request:fail invalid url " + options.url)
                else -> RequestFail(1, "request:fail " + (e.message ?: e.javaClass.simpleName))
            }
            task.end(fail)
        }
    }

    companion object {
        private val instance = NetworkManager()

        fun getInstance(): NetworkManager = instance
    }
}
