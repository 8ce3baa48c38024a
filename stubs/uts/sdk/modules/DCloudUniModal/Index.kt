// Stand-in for the host's modal UI module (package uts.sdk.modules.DCloudUniModal): no window is
// shown; each call logs its options and returns.
package uts.sdk.modules.DCloudUniModal

import io.dcloud.uts.console
import io.dcloud.uniappxv.runtime.UniPage

open class ShowModalOptions(open var title: String? = null, open var content: String? = null)

open class HideModalOptions(open var modalPage: UniPage? = null)

val showModal: (options: ShowModalOptions) -> UniPage = fun(options: ShowModalOptions): UniPage {
    console.log("showModal", options.title, options.content)
    return UniPage("uni:showModal")
}

val hideModal: (options: HideModalOptions) -> Unit = fun(options: HideModalOptions) {
    console.log("hideModal", options.modalPage?.route)
}
