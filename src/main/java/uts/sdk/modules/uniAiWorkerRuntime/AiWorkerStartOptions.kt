/*
 * Holds settings for starting a worker request: six required values, with bodyJson passed as a
 * string, plus five optional fields that default to null when omitted.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class AiWorkerStartOptions (
  @JsonNotNull
  var requestVersion:Number,
  
  @JsonNotNull
  var provider:String,
  
  @JsonNotNull
  var model:String,
  
  @JsonNotNull
  var url:String,
  
  @JsonNotNull
  var authorization:String,
  
  @JsonNotNull
  var bodyJson:String,
  
  var body:UTSJSONObject? = null,
  var renderInterval:Number? = null,
  var timeout:Number? = null,
  var darkMode:Boolean? = null,
  var background:String? = null
) : UTSObject()
