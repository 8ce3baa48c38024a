/*
 * A plain data object for one rendered markdown block. It carries the block's kind, key, HTML,
 * plain text, language and completion flag, plus optional payloads for table widths, code tokens,
 * mermaid images and math images. The constructor copies each argument onto the field of the same
 * name and does nothing else. Eight fields are marked @JsonNotNull, and the rest may stay null.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.uniCmark.MarkdownToken

class MarkdownHtmlBlock: UTSObject {
    @JsonNotNull
    open var kind: String;
    @JsonNotNull
    open var key: String;
    @JsonNotNull
    open var html: String;
    @JsonNotNull
    open var text: String;
    @JsonNotNull
    open var language: String;
    @JsonNotNull
    open var isComplete: Boolean;
    /**
     * One width per table column.
     */
    @JsonNotNull
    open var columnWidths: UTSArray<Number>;
    /**
     * Nested per row, with one inner array holding that row's text widths.
     */
    @JsonNotNull
    open var rowTextWidths: UTSArray<UTSArray<Number>>;
    /**
     * Has the same shape as the lines list built by parseIncrementalCode, one token array per
     * source line.
     */
    open var codeTokens: UTSArray<UTSArray<MarkdownToken>>? = null;
    /**
     * The optional payloads below stay null unless they are passed in.
     */
    open var mermaidImageSource: String? = null;
    open var mermaidRenderTheme: String? = null;
    open var mathImageSource: String? = null;
    open var mathImageWidth: Number? = null;
    open var mathImageHeight: Number? = null;
    open var mathRenderTheme: String? = null;
    /**
     * isComplete defaults to false, but both width arrays must always be supplied, even as empty
     * arrays.
     */
    constructor(kind: String, key: String, html: String, text: String, language: String, isComplete: Boolean = false, columnWidths: UTSArray<Number>, rowTextWidths: UTSArray<UTSArray<Number>>, codeTokens: UTSArray<UTSArray<MarkdownToken>>? = null, mermaidImageSource: String? = null, mermaidRenderTheme: String? = null, mathImageSource: String? = null, mathImageWidth: Number? = null, mathImageHeight: Number? = null, mathRenderTheme: String? = null) {
        this.kind = kind
        this.key = key
        this.html = html
        this.text = text
        this.language = language
        this.isComplete = isComplete
        this.columnWidths = columnWidths
        this.rowTextWidths = rowTextWidths
        this.codeTokens = codeTokens
        this.mermaidImageSource = mermaidImageSource
        this.mermaidRenderTheme = mermaidRenderTheme
        this.mathImageSource = mathImageSource
        this.mathImageWidth = mathImageWidth
        this.mathImageHeight = mathImageHeight
        this.mathRenderTheme = mathRenderTheme
    }
}
