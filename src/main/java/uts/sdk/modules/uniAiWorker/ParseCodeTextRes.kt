/*
 * Pairs a two-level array of MarkdownToken in lines with a language string, both required; error
 * is optional and null unless a caller passes one.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.uniCmark.MarkdownToken

class ParseCodeTextRes(lines: UTSArray<UTSArray<MarkdownToken>>, language: String, error: String? = null) : UTSObject() {
    @JsonNotNull
    var lines: UTSArray<UTSArray<MarkdownToken>>

    @JsonNotNull
    var language: String
    var error: String? = null
    init {
        this.lines = lines
        this.language = language
        this.error = error
    }
}
