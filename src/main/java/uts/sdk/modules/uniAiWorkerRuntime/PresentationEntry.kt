/*
 * Mutable state record with defaults and no behaviour: flags start false, version and timer start
 * at 0, theme is "light", width is 360 and collections start empty. Whatever code holds an entry
 * must update these fields itself.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import uts.sdk.modules.uniAiWorker.MarkdownTextRenderBlock
import uts.sdk.modules.uniAiWorker.UniAiMdHtmlStreamAdapter

open class PresentationEntry {
	var contextDirty: Boolean = false
	var done: Boolean = false
	/**
	 * Each entry constructs its own adapter, built with the argument true.
	 */
	var adapter: UniAiMdHtmlStreamAdapter = UniAiMdHtmlStreamAdapter(true)
	var blocks: UTSArray<MarkdownTextRenderBlock> = utsArrayOf()
	var sources: UTSArray<String> = utsArrayOf()
	var sent: UTSArray<MarkdownTextRenderBlock> = utsArrayOf()
	var version: Number = 0
	var timer: Number = 0
	var theme: String = "light"
	var windowWidth: Number = 360
	var body: String = ""
	var notes = Map<String, String>()
	var noteKeys: String = ""
	var citationIds: UTSArray<Number> = utsArrayOf()
}
