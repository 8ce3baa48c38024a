/*
 * Holds a scope name and a path, both required non-null strings.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TmlFile(
  @JsonNotNull
  var scopeName: String,
  @JsonNotNull
  var path: String
) : UTSObject()
