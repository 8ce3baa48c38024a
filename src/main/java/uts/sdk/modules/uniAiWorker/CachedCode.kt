/*
 * Record pairing a source string with its tokenized lines, one MarkdownToken array per line, and a
 * numeric weight.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.uniCmark.MarkdownToken

open class CachedCode (
  @JsonNotNull
  open var source: String,
  @JsonNotNull
  open var lines: UTSArray<UTSArray<MarkdownToken>>,
  @JsonNotNull
  open var weight: Number,
) : UTSObject()
