/*
 * Record of a kind string with numeric start and end values.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HtmlSpecialRange (
  @JsonNotNull
  open var kind: String,
  @JsonNotNull
  open var start: Number,
  @JsonNotNull
  open var end: Number,
) : UTSObject()
