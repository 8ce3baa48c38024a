// Stand-in for the app runtime's script workers (package io.dcloud.uts.worker), written from the
// project's calls: each worker runs its task on a thread of its own; messages go both ways, the
// host's listeners run on the looper of the thread that created the worker, and a throw in the task
// reaches onError.
package io.dcloud.uts.worker

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** The code that runs inside a worker: entry() when it starts, onMessage for each host message. */
abstract class WorkerTaskImpl {
    internal var host: Worker? = null

    open fun entry() {}

    open fun onMessage(message: Any) {}

    /** Sends a message to the host's onMessage listener. */
    fun postMessage(message: Any?, options: Any? = null) {
        host?.deliver { it.messageListener?.invoke(message) }
    }
}

class Worker internal constructor(factory: () -> WorkerTaskImpl) {
    private val hostHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val thread = HandlerThread("uts-worker").also { it.start() }
    private val workerHandler = Handler(thread.looper)
    @Volatile private var terminated = false
    internal var messageListener: ((Any?) -> Unit)? = null
    private var errorListener: ((Any?) -> Unit)? = null
    private var task: WorkerTaskImpl? = null

    init {
        runInWorker {
            val created = factory()
            created.host = this
            task = created
            created.entry()
        }
    }

    private fun runInWorker(action: () -> Unit) {
        workerHandler.post {
            if (terminated) return@post
            try {
                action()
            } catch (e: Throwable) {
                deliver { it.errorListener?.invoke(e) }
            }
        }
    }

    internal fun deliver(action: (Worker) -> Unit) {
        if (terminated) return
        hostHandler.post { if (!terminated) action(this) }
    }

    fun onMessage(listener: (Any?) -> Unit) {
        messageListener = listener
    }

    fun onError(listener: (Any?) -> Unit) {
        errorListener = listener
    }

    /** Sends a message to the task's onMessage on the worker thread. */
    fun postMessage(message: Any?, options: Any? = null) {
        runInWorker { task?.onMessage(message ?: return@runInWorker) }
    }

    fun terminate() {
        terminated = true
        thread.quitSafely()
    }
}
