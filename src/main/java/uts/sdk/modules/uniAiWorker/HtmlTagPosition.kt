/*
 * Pairs a tag string with a numeric start position.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HtmlTagPosition (
  @JsonNotNull
  open var start: Number,
  @JsonNotNull
  open var tag: String,
) : UTSObject()
