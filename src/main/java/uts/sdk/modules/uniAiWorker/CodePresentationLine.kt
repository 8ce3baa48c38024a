package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One row of a code block: its source text and the rich-text html it renders as.
 */
open class CodePresentationLine (
  @JsonNotNull
  open var text: String,
  @JsonNotNull
  open var html: String,
) : UTSObject()
