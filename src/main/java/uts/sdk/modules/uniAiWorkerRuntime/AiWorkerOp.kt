/*
 * A JSON-mapped operation record: op, kind, content and index are required, and unchanged defaults
 * to false.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AiWorkerOp (
  /**
   * 操作类型
   */
  @JsonNotNull
  var op: Number,
  @JsonNotNull
  var kind: String,
  @JsonNotNull
  var content: String,
  /**
   * 索引
   */
  @JsonNotNull
  var index: Number,
  @JsonNotNull
  var unchanged: Boolean = false,
): UTSObject()
