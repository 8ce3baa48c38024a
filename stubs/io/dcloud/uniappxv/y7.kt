// Stand-in for the host's frame scheduler (package io.dcloud.uniappxv): a() asks Choreographer for
// the next frame on the main thread, which runs the animation-frame provider's dispatch; b tells
// whether frames can be scheduled.
package io.dcloud.uniappxv

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import io.dcloud.uniapp.runtime.UniAnimationFrameProvider
import java.util.concurrent.atomic.AtomicBoolean

object y7 {
    @JvmField
    var b: Boolean = true

    private val scheduled = AtomicBoolean(false)

    private val frame = Choreographer.FrameCallback { frameTimeNanos ->
        scheduled.set(false)
        val provider = UniAnimationFrameProvider.instance
        provider.dispatchFrame(frameTimeNanos)
        if (provider.hasPendingFrameWork()) a()
    }

    /** Schedules one frame; a frame already asked for is not asked again. */
    fun a() {
        if (!scheduled.compareAndSet(false, true)) return
        Handler(Looper.getMainLooper()).post { Choreographer.getInstance().postFrameCallback(frame) }
    }
}
