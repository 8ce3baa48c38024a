/*
 * Checks pieces of the uni-app runtime directly: the UTS bridge registry, the task dispatchers,
 * animation frames with render triggers, async and on/off API definitions, and the UI bindings.
 * Several of these keep global state, so tearDown clears the ext API registry and both adapters
 * after each test. Under Robolectric the main looper runs posted work only when a test idles it,
 * which lets tests check the state before and after.
 */
package io.dcloud

import android.os.Looper
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.extapi.ApiProtocol
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.Interceptor
import io.dcloud.uniapp.extapi.clearExtApi
import io.dcloud.uniapp.extapi.defineAsyncApi
import io.dcloud.uniapp.extapi.defineOffApi
import io.dcloud.uniapp.extapi.defineOnApi
import io.dcloud.uniapp.extapi.extApiInterceptors
import io.dcloud.uniapp.extapi.invokeOnCallback
import io.dcloud.uniapp.runtime.UniAnimationFrameProvider
import io.dcloud.uniapp.runtime.UniRenderTrigger
import io.dcloud.uniapp.runtime.cancelAnimationFrame
import io.dcloud.uniapp.runtime.requestAnimationFrame
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.baselib.UTSErrorAdapter
import io.dcloud.uts.baselib.UniPlatform
import io.dcloud.uts.task.DomTaskDispatcher
import io.dcloud.uts.task.UTSTaskDispatcher
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utslib.UTSPlatform
import io.dcloud.uts.utslib.UTSPlatformAdapter
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuntimePiecesTest {
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        // Without this reset, APIs, interceptors and adapters set by one test would leak into the
        // next.
        clearExtApi()
        UniPlatform.errorAdapter = null
        UTSPlatform.setPlatformAdapter(null)
    }

    /**
     * Runs the block and returns the thrown message, or null when nothing was thrown.
     */
    private fun message(block: () -> Unit): String? = try {
        block()
        null
    } catch (e: Throwable) {
        e.message
    }

    @Test
    fun bridgeRegistersInvokesAndReleases() {
        UTSBridge.registerUTSMethod("echo") { id, params -> "$id:${params.joinToString()}" }
        assertEquals("2:a, b", UTSBridge.invokeUTSMethod("echo", 2, arrayOf("a", "b")))
        assertTrue(message { UTSBridge.registerUTSMethod("") { _, _ -> null } }!!.contains("must not be empty"))
        // An unknown name gets the missing-plugin message. A name starting with "_" gets the
        // missing-module message instead.
        assertEquals("foo 插件不存在或者编译错误，请检查插件代码是否存在错误。", message { UTSBridge.invokeUTSMethod("foo", 0, arrayOf()) })
        assertEquals("foo 模块不存在，请重新打自定义基座。", message { UTSBridge.invokeUTSMethod("_foo", 0, arrayOf()) })

        // Registering null yields 0 and stores nothing.
        assertEquals(0, UTSBridge.registerJavaScriptClassInstance(null))
        val instance = Any()
        val id = UTSBridge.registerJavaScriptClassInstance(instance)
        assertTrue(UTSBridge.getJavaScriptClassInstance(id) === instance)
        // A parameter that is not a number leaves the instance registered.
        UTSBridge.invokeUTSMethod("_uts_bridge", 1, arrayOf("not a number"))
        assertTrue(UTSBridge.getJavaScriptClassInstance(id) === instance)
        // Passing the instance id releases it, so the lookup after this returns null.
        assertEquals(Unit, UTSBridge.invokeUTSMethod("_uts_bridge", 1, arrayOf(id)))
        assertNull(UTSBridge.getJavaScriptClassInstance(id))
    }

    @Test
    fun dispatchersRunInlineOnALooperAndThroughTheDomAdapter() {
        val seen = ArrayList<Any?>()
        val errors = ArrayList<Throwable>()
        UniPlatform.errorAdapter = object : UTSErrorAdapter {
            override fun onUTSError(error: Throwable) {
                errors.add(error)
            }
        }
        // With no looper given, the task runs inline before async returns.
        UTSTaskDispatcher().async({ seen.add(it) }, "inline")
        assertEquals(listOf<Any?>("inline"), seen)

        UTSTaskDispatcher(Looper.getMainLooper()).async({ seen.add(it) }, "posted")
        UTSTaskDispatcher(Looper.getMainLooper()).async({ throw UTSError("boom") })
        // Looper tasks are only posted, so just the inline entry exists until the looper is idled.
        assertEquals(1, seen.size)
        mainLooper.idle()
        assertEquals(listOf<Any?>("inline", "posted"), seen)
        // The exception thrown inside a posted task reaches the error adapter rather than the
        // test.
        assertEquals("boom", errors.single().message)

        // With no platform adapter set, this task is dropped: "no adapter" never shows up in seen.
        DomTaskDispatcher().async({ seen.add(it) }, "no adapter")
        UTSPlatform.setPlatformAdapter(object : UTSPlatformAdapter {
            override fun doSthOnDomThread(action: () -> Unit) = action()
        })
        DomTaskDispatcher().async({ seen.add(it) }, "dom")
        DomTaskDispatcher().async({ throw UTSError("dom boom") })
        assertEquals(listOf<Any?>("inline", "posted", "dom"), seen)
        assertEquals("dom boom", errors.last().message)
    }

    @Test
    fun animationFramesRunRequestedCallbacksAndFlushTriggers() {
        val frames = ArrayList<Number>()
        val kept = requestAnimationFrame { time: Number -> frames.add(time) }
        val cancelled = requestAnimationFrame { _: Number -> frames.add(-1) }
        // Frame ids are handed out one after another.
        assertEquals(kept.toInt() + 1, cancelled.toInt())
        cancelAnimationFrame(cancelled)
        var flushed = 0
        var dirty = true
        val trigger = object : UniRenderTrigger {
            override fun testIsFlush() = dirty
            override fun flush() {
                flushed++
                dirty = false
            }
        }
        UniAnimationFrameProvider.instance.addRenderTrigger(trigger)
        mainLooper.idleFor(Duration.ofMillis(100))
        // Only the kept callback ran, and it received a positive frame time.
        assertEquals(1, frames.size)
        assertTrue(frames[0].toDouble() > 0)
        assertEquals(1, flushed)
        mainLooper.idleFor(Duration.ofMillis(100))
        // The first flush cleared dirty, so testIsFlush is false and later frames do not flush
        // again.
        assertEquals(1, flushed)
        UniAnimationFrameProvider.instance.removeRenderTrigger(trigger)
    }

    class Options(
        val value: String,
        val success: ((AsyncApiResult) -> Unit)? = null,
        val fail: ((UniError) -> Unit)? = null,
        val complete: ((AsyncApiResult) -> Unit)? = null,
    )

    /**
     * JUnit builds a new instance for each test, so events starts empty every time.
     */
    private val events = ArrayList<String>()

    private val echo = defineAsyncApi<Options, AsyncApiResult>("echo", { args: Options, executor: ApiExecutor ->
        if (args.value == "bad") executor.fail(UniError(errMsg = "reason")) else executor.success(null)
    }, utsArrayOf(object : ApiProtocol<Options> {
        // The protocol rejects an empty value before the executor runs, and the failure goes
        // through the same callbacks.
        override fun validate(args: Options): UniError? = if (args.value.isEmpty()) UniError(errMsg = "value required") else null
    }))

    private fun callbacks(value: String) = Options(value,
        success = { events.add("success " + it.errMsg) },
        fail = { events.add("fail " + it.errMsg + " " + it.errSubject) },
        complete = { events.add("complete " + it.errMsg) })

    @Test
    fun asyncApiCallsCallbacksOrAPromise() {
        // With callbacks supplied, the call returns null instead of a promise.
        assertNull(echo(callbacks("ok")))
        echo(callbacks("bad"))
        echo(callbacks(""))
        // errMsg is prefixed with the API name, failures add ": fail" and errSubject reads
        // "uni-echo". Complete follows success or fail each time.
        assertEquals(listOf("success echo: ok", "complete echo: ok", "fail echo: fail reason uni-echo", "complete echo: fail reason",
            "fail echo: fail value required uni-echo", "complete echo: fail value required"), events)

        events.clear()
        // Without callbacks a promise is returned. It resolves on success and rejects with the
        // UniError on failure.
        echo(Options("ok"))!!.then { res: AsyncApiResult -> events.add("resolved " + res.errMsg) }
        echo(Options("bad"))!!.catch { err: Any? -> events.add("rejected " + (err as UniError).errMsg) }
        assertEquals(listOf("resolved echo: ok", "rejected echo: fail reason"), events)

        events.clear()
        extApiInterceptors.set("echo", utsArrayOf(Interceptor(invoke = { _: Any? -> false }, complete = { res: AsyncApiResult -> events.add("intercepted " + res.errMsg) })))
        // An invoke hook returning false stops the call, so no callback runs at all.
        echo(callbacks("ok"))
        assertEquals(listOf<String>(), events)
        echo(callbacks(""))
        // The validation failure still reports, in this order: fail, then the interceptor's
        // complete, then the caller's complete.
        assertEquals(listOf("fail echo: fail value required uni-echo", "intercepted echo: fail value required", "complete echo: fail value required"), events)
    }

    @Test
    fun onAndOffApisKeepHandlersPerEvent() {
        var started = 0
        var stopped = 0
        val on = defineOnApi("onThing") { started++ }
        val off = defineOffApi("onThing", { stopped++ })
        val first = { value: String -> events.add("first $value") }
        val second = { value: String -> events.add("second $value") }
        on(first)
        on(second)
        invokeOnCallback("onThing", utsArrayOf<Any?>("a"))
        assertEquals(listOf("first a", "second a"), events)
        // The start hook runs once, for the first handler only.
        assertEquals(1, started)
        off(null)
        off(first)
        invokeOnCallback("onThing", utsArrayOf<Any?>("b"))
        assertEquals("second b", events.last())
        // Removing null or just one of two handlers leaves the event registered, so stop does not
        // run.
        assertEquals(0, stopped)
        off(second)
        // Removing the last handler runs the stop hook.
        assertEquals(1, stopped)
        on(first)
        // Adding a handler again after the stop starts the event a second time.
        assertEquals(2, started)
    }

    @Test
    fun uiBindingsReachTheirHostModules() {
        val err = ByteArrayOutputStream()
        val saved = System.err
        // Each binding writes a line to stderr, so stderr is captured for the duration.
        System.setErr(PrintStream(err, true))
        try {
            val page = io.dcloud.uniapp.extapi.showModal(uts.sdk.modules.DCloudUniModal.ShowModalOptions("Title", "Body"))
            io.dcloud.uniapp.extapi.hideModal(uts.sdk.modules.DCloudUniModal.HideModalOptions(page))
            io.dcloud.uniapp.extapi.showToast(uts.sdk.modules.DCloudUniPrompt.ShowToastOptions("Saved"))
            io.dcloud.uniapp.extapi.hideToast(uts.sdk.modules.DCloudUniPrompt.HideToastOptions())
            io.dcloud.uniapp.extapi.previewImage(uts.sdk.modules.DCloudUniPreviewImage.PreviewImageOptions(utsArrayOf("a.png")))
            io.dcloud.uniapp.extapi.closePreviewImage(uts.sdk.modules.DCloudUniPreviewImage.ClosePreviewImageOptions())
        } finally {
            // Restoring in finally keeps later output on the real stderr, even when a call throws.
            System.setErr(saved)
        }
        // From each line it keeps the word after "] ", which should be the API's name.
        val lines = err.toString().lines().filter { it.isNotEmpty() }.map { it.substringAfter("] ").substringBefore(" ") }
        assertEquals(listOf("showModal", "hideModal", "showToast", "hideToast", "previewImage", "closePreviewImage"), lines)
    }
}
