/*
 * A JSON-mapped start options object where requestVersion is required, while the render interval
 * in milliseconds, darkMode and background may be null.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AiWorkerMarkdownStartOptions (
  /**
   * 协议版本号
   */
  @JsonNotNull
  var requestVersion: Number,
  /**
   * 可选：渲染节流间隔(ms)
   */
  var renderInterval: Number? = null,
  /**
   * 可选：是否暗色模式
   */
  var darkMode: Boolean? = null,
  /**
   * 可选：背景色
   */
  var background: String? = null,
): UTSObject()
