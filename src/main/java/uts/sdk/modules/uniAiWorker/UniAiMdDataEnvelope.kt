/*
 * Groups five nullable string fields, each null unless passed in.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.UTSObject

open class UniAiMdDataEnvelope(
  var type: String? = null,
  var status: String? = null,
  var source: String? = null,
  var format: String? = null,
  var svg: String? = null
) : UTSObject()
