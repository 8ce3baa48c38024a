/*
 * Holds five required strings: height, html and three style strings for the container, the scroll
 * area and the rich text; height is a String here, not a Number as in SvgSize.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class TablePresentation(height: String, html: String, containerStyle: String, scrollStyle: String, richTextStyle: String) : UTSObject() {
    @JsonNotNull
    var height: String

    @JsonNotNull
    var html: String

    @JsonNotNull
    var containerStyle: String

    @JsonNotNull
    var scrollStyle: String

    @JsonNotNull
    var richTextStyle: String
    init {
        this.height = height
        this.html = html
        this.containerStyle = containerStyle
        this.scrollStyle = scrollStyle
        this.richTextStyle = richTextStyle
    }
}
