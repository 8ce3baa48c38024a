/*
 * Queues frame callbacks under integer ids. On each dispatched frame it runs them with the frame
 * time in milliseconds, then flushes weakly held render triggers that report pending work.
 * Requests, cancellations and trigger registration take the provider's lock. dispatchFrame moves
 * the queued callbacks into a second map while holding the lock and runs them after releasing it.
 * hasPendingFrameWork uses the same state to report whether callbacks are queued or any live
 * trigger is ready to flush.
 */
package io.dcloud.uniapp.runtime

import android.util.SparseArray

import io.dcloud.uniappxv.y7

import java.lang.ref.WeakReference

class UniAnimationFrameProvider {

    /**
     * Callbacks waiting for the next dispatch, keyed by request id; dispatchFrame empties this map
     * into execCallbacks.
     */
    private val callbacks = SparseArray<(Number) -> Unit>()

    private var counter: Int = 0

    fun requestAnimationFrame(callback: (Number) -> Unit): Number {
        synchronized(this) {
            // Post-increment: the first request gets id 0, the next 1, and so on.
            val id = counter++
            this.callbacks.put(id, callback)
            // When y7.b is false the callback is still queued; only the y7.a call is skipped.
            if (!y7.b) {
                return id
            }
            y7.a()
            return id
        }
    }

    fun cancelAnimationFrame(requestId: Number) {
        synchronized(this) {
            // Ids are stored as Int, so a fractional Number is truncated before lookup; an unknown
            // id is ignored.
            callbacks.remove(requestId.toInt())
        }
    }

    @Synchronized
    fun addRenderTrigger(renderTrigger: UniRenderTrigger) {
        if (!y7.b) {
            return
        }
        // A trigger already registered is not added twice; the check compares each live referent
        // with ==.
        if (this.renderCallbacks.any { it.get() == renderTrigger }) {
            y7.a()
            return
        }
        this.renderCallbacks.add(WeakReference(renderTrigger))
        y7.a()
    }

    @Synchronized
    fun removeRenderTrigger(renderTrigger: UniRenderTrigger) {
        // Also drops entries whose referent has been collected.
        this.renderCallbacks.removeAll { it.get() == renderTrigger || it.get() == null }
    }

    @Synchronized
    internal fun clearRenderTriggers() {
        this.renderCallbacks.clear()
    }

    /**
     * Held weakly so registration alone does not keep a trigger alive; dead entries are pruned
     * here and in hasPendingFrameWork.
     */
    private val renderCallbacks = ArrayList<WeakReference<UniRenderTrigger>>()

    private val execCallbacks = SparseArray<(Number) -> Unit>()

    internal fun dispatchFrame(frameTimeNanos: Long) {
        // Nanoseconds to milliseconds, e.g. 16_000_000 ns becomes 16.0.
        val key = (frameTimeNanos.toDouble() * .000001)
        var needCleanup = false
        synchronized(this) {
            if (callbacks.size() != 0) {
                for (i in 0 until callbacks.size()) {
                    execCallbacks.put(callbacks.keyAt(i), callbacks.valueAt(i))
                }
                callbacks.clear()
            }
        }
        // 针对用户在回调中继续执行 requestAnimationFrame 需要重新写入下一次
        if (execCallbacks.size() != 0) {
            for (i in 0 until execCallbacks.size()) {
                execCallbacks.valueAt(i).invoke(key)
            }
            execCallbacks.clear()
        }
        // A copy is taken so triggers are flushed without holding the lock.
        val callbacks = synchronized(this) {
            renderCallbacks.toList()
        }
        callbacks.forEach {
            it.get()?.let { render ->
                if (render.testIsFlush()) {
                    render.flush()
                }
            } ?: run {
                // A collected trigger is only noted here and removed after the loop, under the
                // lock.
                needCleanup = true
            }
        }
        if (needCleanup) {
            synchronized(this) {
                renderCallbacks.removeAll { it.get() == null }
            }
        }
    }

    @Synchronized
    internal fun hasPendingFrameWork(): Boolean {
        if (callbacks.size() > 0) {
            return true
        }
        // Dead references are pruned before the emptiness check.
        renderCallbacks.removeAll { it.get() == null }
        if (renderCallbacks.isEmpty()) {
            return false
        }
        for (renderTrigger in renderCallbacks) {
            val trigger = renderTrigger.get() ?: continue
            if (trigger.testIsFlush()) {
                return true
            }
        }
        return false
    }

    fun triggerRender() {
        if (!y7.b) {
            return
        }
        y7.a()
    }

    companion object {
        private val sharedInstance = UniAnimationFrameProvider()

        val instance: UniAnimationFrameProvider
            get() = sharedInstance
    }
}
