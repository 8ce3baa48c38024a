/*
 * Holds a required numeric width and height pair, both annotated JsonNotNull and set only by the
 * constructor.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class SvgSize(width: Number, height: Number) : UTSObject() {
    @JsonNotNull
    var width: Number

    @JsonNotNull
    var height: Number
    init {
        this.width = width
        this.height = height
    }
}
