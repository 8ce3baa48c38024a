/*
 * A JSON-mapped request that carries a message id, its body content and the required darkMode and
 * background fields, with darkMode defaulting to false.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AiWorkerRebuildRequest (
  /**
   * 消息 id
   */
  @JsonNotNull
  var msgId: String,
  /**
   * 消息的 body 内容
   */
  @JsonNotNull
  var content: String,
  /**
   * 暗色模式
   */
  @JsonNotNull
  var darkMode: Boolean = false,
  /**
   * 背景色
   */
  @JsonNotNull
  var background: String,
): UTSObject()
