/*
 * Timing tally holding a count, total milliseconds and maximum milliseconds.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CodePerfStat (
  @JsonNotNull
  open var count: Number,
  @JsonNotNull
  open var totalMs: Number,
  @JsonNotNull
  open var maxMs: Number,
) : UTSObject()
