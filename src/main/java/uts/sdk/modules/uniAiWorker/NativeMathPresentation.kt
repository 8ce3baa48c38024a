/*
 * Carries an image src with numeric width and height plus string sourceWidth and sourceHeight, all
 * required by the constructor and annotated JsonNotNull; sourceIdentity and sourceText are
 * optional and default to null.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class NativeMathPresentation(
    src: String,
    width: Number,
    height: Number,
    sourceWidth: String,
    sourceHeight: String,
    sourceIdentity: String? = null,
    sourceText: String? = null
) : UTSObject() {
    @JsonNotNull
    var src: String

    @JsonNotNull
    var width: Number

    @JsonNotNull
    var height: Number

    @JsonNotNull
    var sourceWidth: String

    @JsonNotNull
    var sourceHeight: String
    /**
     * These two fields are nullable and unannotated, unlike the five above, so callers may omit
     * them.
     */
    var sourceIdentity: String? = null
    var sourceText: String? = null
    init {
        this.src = src
        this.width = width
        this.height = height
        this.sourceWidth = sourceWidth
        this.sourceHeight = sourceHeight
        this.sourceIdentity = sourceIdentity
        this.sourceText = sourceText
    }
}
