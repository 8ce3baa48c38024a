/*
 * Record of an HTML string together with a numeric prefix length.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CodeHtmlPatch (
  @JsonNotNull
  open var prefixLength: Number,
  @JsonNotNull
  open var html: String,
) : UTSObject()
