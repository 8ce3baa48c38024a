/*
 * Groups a numeric version and width, the strings bodyKey, theme and citations, a string array of
 * assets and an array of MarkdownTextRenderBlock; all seven are required constructor arguments
 * annotated JsonNotNull.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

class RenderSnapshot(version: Number, bodyKey: String, theme: String, width: Number, citations: String, assets: UTSArray<String>, blocks: UTSArray<MarkdownTextRenderBlock>) : UTSObject() {
    @JsonNotNull
    var version: Number

    @JsonNotNull
    var bodyKey: String

    @JsonNotNull
    var theme: String

    @JsonNotNull
    var width: Number

    /**
     * citations is one String, unlike assets, which is an array of strings.
     */
    @JsonNotNull
    var citations: String

    @JsonNotNull
    var assets: UTSArray<String>

    @JsonNotNull
    var blocks: UTSArray<MarkdownTextRenderBlock>
    init {
        this.version = version
        this.bodyKey = bodyKey
        this.theme = theme
        this.width = width
        this.citations = citations
        this.assets = assets
        this.blocks = blocks
    }
}
