/*
 * Bundles an html string with a flat array of numbers in columnWidths and a nested array of
 * numbers in rowTextWidths, all three required and set through the constructor.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

class PreparedMarkdownTable(html: String, columnWidths: UTSArray<Number>, rowTextWidths: UTSArray<UTSArray<Number>>) : UTSObject() {
    @JsonNotNull
    var html: String

    @JsonNotNull
    var columnWidths: UTSArray<Number>

    @JsonNotNull
    var rowTextWidths: UTSArray<UTSArray<Number>>
    init {
        this.html = html
        this.columnWidths = columnWidths
        this.rowTextWidths = rowTextWidths
    }
}
