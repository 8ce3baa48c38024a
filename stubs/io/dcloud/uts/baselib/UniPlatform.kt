// Stand-in for the app runtime's platform error hook (package io.dcloud.uts.baselib): the host
// sets errorAdapter to receive errors that dispatched tasks throw.
package io.dcloud.uts.baselib

interface UTSErrorAdapter {
    fun onUTSError(error: Throwable)
}

object UniPlatform {
    @Volatile
    var errorAdapter: UTSErrorAdapter? = null
}
