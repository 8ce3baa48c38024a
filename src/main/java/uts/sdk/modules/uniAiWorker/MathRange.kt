/*
 * Holds two required numbers, startIndex and contentStartIndex, and a required endToken string,
 * each annotated JsonNotNull and assigned only in the init block.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MathRange(startIndex: Number, endToken: String, contentStartIndex: Number) : UTSObject() {
    @JsonNotNull
    var startIndex: Number

    @JsonNotNull
    var endToken: String

    @JsonNotNull
    var contentStartIndex: Number
    init {
        this.startIndex = startIndex
        this.endToken = endToken
        this.contentStartIndex = contentStartIndex
    }
}
