// Stand-in for the host's page object (package io.dcloud.uniappxv.runtime): what showModal returns.
package io.dcloud.uniappxv.runtime

open class UniPage(val route: String = "")
