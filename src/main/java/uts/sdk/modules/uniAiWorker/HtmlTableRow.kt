/*
 * Record of one table row's numeric start and end, its HTML string, and per-cell text widths.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class HtmlTableRow (
  @JsonNotNull
  open var start: Number,
  @JsonNotNull
  open var end: Number,
  @JsonNotNull
  open var html: String,
  @JsonNotNull
  open var cellTextWidths: UTSArray<Number>,
) : UTSObject()
