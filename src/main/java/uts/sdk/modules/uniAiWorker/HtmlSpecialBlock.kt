package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Unlike HtmlSpecialRange, this also records openEnd and closeStart offsets.
 */
open class HtmlSpecialBlock (
  @JsonNotNull
  open var kind: String,
  @JsonNotNull
  open var start: Number,
  @JsonNotNull
  open var openEnd: Number,
  @JsonNotNull
  open var closeStart: Number,
  @JsonNotNull
  open var end: Number,
) : UTSObject()
