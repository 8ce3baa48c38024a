// Stand-in for the host's toast UI module (package uts.sdk.modules.DCloudUniPrompt): no toast is
// shown; each call logs its options and returns.
package uts.sdk.modules.DCloudUniPrompt

import io.dcloud.uts.console

open class ShowToastOptions(open var title: String = "", open var icon: String? = null)

open class HideToastOptions

val showToast: (options: ShowToastOptions) -> Unit = fun(options: ShowToastOptions) {
    console.log("showToast", options.title, options.icon)
}

val hideToast: (options: HideToastOptions) -> Unit = fun(_: HideToastOptions) {
    console.log("hideToast")
}
