/*
 * Mutable record tied to a message id and its own id, holding source strings, per-line
 * MarkdownToken arrays, a tail promise resolving to Unit, and a released flag that starts false.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSPromise
import uts.sdk.modules.uniCmark.MarkdownToken

open class CodeHighlightSession (
  @JsonNotNull
  open var messageId: String,
  @JsonNotNull
  open var id: String,
  @JsonNotNull
  open var source: UTSArray<String>,
  @JsonNotNull
  open var lines: UTSArray<UTSArray<MarkdownToken>>,
  @JsonNotNull
  open var tail: UTSPromise<Unit>,
  @JsonNotNull
  open var released: Boolean = false,
) : UTSObject()
