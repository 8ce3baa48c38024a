/*
 * Pairs a source string with a callback that receives a ParseCodeTextRes.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CodeRequest (
  @JsonNotNull
  open var source: String,
  @JsonNotNull
  open var callback: (res: ParseCodeTextRes) -> Unit,
) : UTSObject()
