/*
 * Holds one entry of an event's ops list, with a numeric op and index; unchanged defaults to false
 * in the constructor.
 */
package uts.sdk.modules.uniAiMd

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UniAiMdOp (
    @JsonNotNull
    var op: Number,
    @JsonNotNull
    var kind: String,
    @JsonNotNull
    var content: String,
    @JsonNotNull
    var index: Number,
    @JsonNotNull
    var unchanged: Boolean = false
) : UTSObject()
