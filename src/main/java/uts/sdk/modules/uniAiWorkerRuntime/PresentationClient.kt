/*
 * Wraps one required, non-nullable listener callback that takes a UTSJSONObject argument.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class PresentationClient (
  @JsonNotNull
  var listener:(data:UTSJSONObject) -> Unit
) : UTSObject()
