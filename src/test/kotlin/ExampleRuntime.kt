/*
 * Calls each runtime API the way script code would and prints what comes back. A greet API runs
 * three times: once with a success callback, once with a fail callback, and once through its
 * promise. A sync API doubles a number. A listener is registered, triggered, removed and triggered
 * again. Modal, toast and preview APIs are shown, two animation frames are requested and one of
 * them is cancelled, and tasks are sent to the main and dom dispatchers. Asynchronous output
 * appears only once the main looper is advanced at the end.
 */
import android.os.Looper
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.ApiExecutor
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResultImpl
import io.dcloud.uniapp.extapi.defineAsyncApi
import io.dcloud.uniapp.extapi.defineOffApi
import io.dcloud.uniapp.extapi.defineOnApi
import io.dcloud.uniapp.extapi.defineSyncApi
import io.dcloud.uniapp.extapi.invokeOnCallback
import io.dcloud.uniapp.runtime.cancelAnimationFrame
import io.dcloud.uniapp.runtime.requestAnimationFrame
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utslib.UTSPlatform
import io.dcloud.uts.utslib.UTSPlatformAdapter
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The runtime pieces as the script side calls them from code: each call on its own input, then
 * what comes back. Run with `mvn -q test -Dtest=ExampleRuntime`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRuntime {
    /**
     * Both callbacks are optional, so a call can rely on the promise instead.
     */
    class Options(val name: String, val success: ((AsyncApiResult) -> Unit)? = null, val fail: ((UniError) -> Unit)? = null)

    @Test
    fun run() {
        /**
         * An empty name reaches executor.fail, and any other name reaches success with an empty
         * result.
         */
        val greet = defineAsyncApi<Options, AsyncApiResult>("greet", { args: Options, executor: ApiExecutor ->
            if (args.name.isEmpty()) executor.fail(UniError(errMsg = "name required")) else executor.success(AsyncApiSuccessResultImpl())
        })
        greet(Options("Ada", success = { println("greet success: " + it.errMsg) }))
        greet(Options("", fail = { println("greet fail: " + it.errMsg) }))
        /**
         * With no callbacks given, the returned promise is asserted non-null and carries the
         * result.
         */
        greet(Options("Bob"))!!.then { res: AsyncApiResult -> println("greet promise: " + res.errMsg) }
        println("defineSyncApi: " + defineSyncApi("double") { n: Int -> n * 2 }(21))

        val onNote = defineOnApi("onNote", null)
        val offNote = defineOffApi("onNote", { println("offNote: last handler gone") })
        val handler = { text: String -> println("onNote: $text") }
        onNote(handler)
        invokeOnCallback("onNote", utsArrayOf<Any?>("first note"))
        /**
         * The same lambda instance is passed to offNote so that it matches the registered handler.
         */
        offNote(handler)
        invokeOnCallback("onNote", utsArrayOf<Any?>("not delivered"))

        val page = io.dcloud.uniapp.extapi.showModal(uts.sdk.modules.DCloudUniModal.ShowModalOptions("Delete?", "The chat is removed."))
        println("showModal: page " + page.route)
        io.dcloud.uniapp.extapi.showToast(uts.sdk.modules.DCloudUniPrompt.ShowToastOptions("Saved"))
        io.dcloud.uniapp.extapi.previewImage(uts.sdk.modules.DCloudUniPreviewImage.PreviewImageOptions(utsArrayOf("/static/a.png")))

        val frame = requestAnimationFrame { time: Number -> println("animation frame at $time ms") }
        val cancelled = requestAnimationFrame { _: Number -> println("cancelled frame ran") }
        /**
         * The second frame is cancelled by its id before the looper ever runs.
         */
        cancelAnimationFrame(cancelled)
        println("requestAnimationFrame: ids $frame and $cancelled (cancelled)")

        /**
         * This adapter runs dom-thread actions right away on the calling thread.
         */
        UTSPlatform.setPlatformAdapter(object : UTSPlatformAdapter {
            override fun doSthOnDomThread(action: () -> Unit) = action()
        })
        /**
         * The second argument of async is the value passed to the callback as it.
         */
        UTSAndroid.getDispatcher("main").async({ println("main dispatcher: $it") }, "task on the main looper")
        UTSAndroid.getDispatcher("dom").async({ println("dom dispatcher: $it") }, "task through the platform adapter")
        /**
         * Moves the main looper's clock forward by 100 ms so that the queued frames and dispatcher
         * tasks run.
         */
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
