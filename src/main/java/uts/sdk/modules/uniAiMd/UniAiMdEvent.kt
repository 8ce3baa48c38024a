/*
 * Holds the parsed reply from feeding or finishing a session, with a required ops list.
 */
package uts.sdk.modules.uniAiMd

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UniAiMdEvent (
    @JsonNotNull
    var ops: UTSArray<UniAiMdOp>
) : UTSObject()
