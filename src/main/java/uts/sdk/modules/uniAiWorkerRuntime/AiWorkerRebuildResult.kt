/*
 * Pairs a message id with its list of AiWorkerOp values; both fields are non-nullable.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.uniAiWorker.AiWorkerOp

open class AiWorkerRebuildResult (
  @JsonNotNull
  var msgId:String,
  
  @JsonNotNull
  var ops:UTSArray<AiWorkerOp>
) : UTSObject()
