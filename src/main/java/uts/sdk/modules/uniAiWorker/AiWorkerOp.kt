/*
 * Serializable record holding a numeric op, a kind string, text content and an index, plus an
 * unchanged flag defaulting to false.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AiWorkerOp (
  @JsonNotNull
  open var op: Number,
  @JsonNotNull
  open var kind: String,
  @JsonNotNull
  open var content: String,
  @JsonNotNull
  open var index: Number,
  @JsonNotNull
  open var unchanged: Boolean = false,
) : UTSObject()
