// Stand-in for the app runtime's platform adapter registry (package io.dcloud.uts.utslib): the
// host registers the adapter that runs work on its DOM thread; with none registered, none runs.
package io.dcloud.uts.utslib

interface UTSPlatformAdapter {
    fun doSthOnDomThread(action: () -> Unit)
}

object UTSPlatform {
    @Volatile
    private var adapter: UTSPlatformAdapter? = null

    fun getPlatformAdapter(): UTSPlatformAdapter? = adapter

    fun setPlatformAdapter(platformAdapter: UTSPlatformAdapter?) {
        adapter = platformAdapter
    }
}
