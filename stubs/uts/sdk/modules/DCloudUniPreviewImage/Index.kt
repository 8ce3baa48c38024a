// Stand-in for the host's image preview UI module (package uts.sdk.modules.DCloudUniPreviewImage):
// no viewer is shown; each call logs its options and returns.
package uts.sdk.modules.DCloudUniPreviewImage

import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

open class PreviewImageOptions(open var urls: UTSArray<String> = UTSArray(), open var current: Any? = null)

open class ClosePreviewImageOptions

val previewImage: (options: PreviewImageOptions) -> Unit = fun(options: PreviewImageOptions) {
    console.log("previewImage", options.urls.join(","))
}

val closePreviewImage: (options: ClosePreviewImageOptions) -> Unit = fun(_: ClosePreviewImageOptions) {
    console.log("closePreviewImage")
}
