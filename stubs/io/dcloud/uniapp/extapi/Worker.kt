// Stand-in for the host's createWorker API (package io.dcloud.uniapp.extapi): starts a worker
// whose task the factory builds on the worker's thread.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.worker.Worker
import io.dcloud.uts.worker.WorkerTaskImpl

fun createWorker(factory: () -> WorkerTaskImpl): Worker = Worker(factory)
