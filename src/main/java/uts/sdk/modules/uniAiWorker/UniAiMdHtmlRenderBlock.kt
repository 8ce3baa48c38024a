/*
 * Holds one block's strings, a completion flag, nested number arrays, sizes and an index, all
 * non-null except codeCompleteLines.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Callers must pass every argument except isComplete, which defaults to false, and
 * codeCompleteLines, which defaults to null and is the only nullable field.
 */
open class UniAiMdHtmlRenderBlock(
  @JsonNotNull
  var kind: String,
  @JsonNotNull
  var key: String,
  @JsonNotNull
  var html: String,
  @JsonNotNull
  var text: String,
  @JsonNotNull
  var language: String,
  @JsonNotNull
  var isComplete: Boolean = false,
  @JsonNotNull
  var columnWidths: UTSArray<Number>,
  @JsonNotNull
  var rowTextWidths: UTSArray<UTSArray<Number>>,
  @JsonNotNull
  var svgSource: String,
  @JsonNotNull
  var svgWidth: Number,
  @JsonNotNull
  var svgHeight: Number,
  @JsonNotNull
  var blockIndex: Number,
  var codeCompleteLines: Number? = null
) : UTSObject()
