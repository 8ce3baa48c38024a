// Stand-in for the host's instance registry (package io.dcloud.uniappxv.json_bridge.uts): native
// instances that the script side holds by number; ids count up from 1.
package io.dcloud.uniappxv.json_bridge.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object ProxyModule {
    private val nextId = AtomicInteger(0)

    val utsInstances = ConcurrentHashMap<Int, Any>()

    fun registerUtsInstance(instance: Any): Int {
        val id = nextId.incrementAndGet()
        utsInstances[id] = instance
        return id
    }

    fun unRegisterUtsInstance(id: Int) {
        utsInstances.remove(id)
    }

    /** Drops every id that holds this instance. */
    fun destroyUtsInstance(instance: Any) {
        utsInstances.entries.removeIf { it.value === instance }
    }
}
