/*
 * Record of a language name, text, and a count of complete lines.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CodeParts (
  @JsonNotNull
  open var language: String,
  @JsonNotNull
  open var text: String,
  @JsonNotNull
  open var completeLines: Number,
) : UTSObject()
