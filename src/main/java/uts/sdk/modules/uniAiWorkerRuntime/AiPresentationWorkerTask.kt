/*
 * Keeps presentation state for each conversation id and turns incoming AI ops into render blocks,
 * posting back only the blocks that changed. Each non-control message updates the id's
 * PresentationEntry: its theme, width, body, footnotes and citations, plus its adapter through
 * applyOps. prepare then runs at once when the stream is done, or after a 64 ms timer otherwise.
 * prepare reuses blocks whose source string is unchanged and re-renders the rest. It then hands
 * the blocks to prepareCodeBlocks, whose callback diffs them against the posted copies in
 * entry.sent. The entry's version number makes callbacks from older runs drop their results.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.includes
import io.dcloud.uts.match
import io.dcloud.uts.numberEquals
import io.dcloud.uts.replace
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.worker.WorkerTaskImpl

import uts.sdk.modules.uniAiWorker.AiWorkerOp
import uts.sdk.modules.uniAiWorker.CodePresentationLine
import uts.sdk.modules.uniAiWorker.MarkdownTextRenderBlock
import uts.sdk.modules.uniAiWorker.buildCodeHtmlPatch
import uts.sdk.modules.uniAiWorker.closeCodeHighlightWorker
import uts.sdk.modules.uniAiWorker.linkMarkdownFootnotes
import uts.sdk.modules.uniAiWorker.linkSearchCitations
import uts.sdk.modules.uniAiWorker.markdownFootnotes
import uts.sdk.modules.uniAiWorker.nativeRenderBlock
import uts.sdk.modules.uniAiWorker.prepareCodeBlocks
import uts.sdk.modules.uniAiWorker.prepareMathSourceLayout
import uts.sdk.modules.uniAiWorker.prepareTablePresentation
import uts.sdk.modules.uniAiWorker.prepareUniAiMdHtml
import uts.sdk.modules.uniAiWorker.releaseCodeHighlightSessions

/**
 * Posted with the ready message from entry().
 */
private const val PRESENTATION_WORKER_PROTOCOL = 9

// 展示 Worker 持有 AI 结构和 Markdown 解析状态，并把分块后的 HTML 维护成最小同屏补丁返回给主线程。
open class AiPresentationWorkerTask : WorkerTaskImpl() {
	/**
	 * Holds one entry per id. An entry is created on the first message for that id that is not
	 * release or close, and is removed by release or close.
	 */
	private var entries: Map<String, PresentationEntry> = Map();

	override fun entry() {
		this.postMessage(_uO(
			"action" to "ready",
			"protocol" to PRESENTATION_WORKER_PROTOCOL,
		));
	}

	/**
	 * Close and release are handled before any entry lookup, so releasing an unknown id does not
	 * create an entry.
	 */
	override fun onMessage(message: Any) {
		val data = message as UTSJSONObject;
		val action = data["action"] as String;
		if (action == "close") {
			// A timer of 0 means no prepare is pending. Clearing each timer here stops a scheduled
			// prepare from running after close.
			this.entries.forEach { entry: PresentationEntry ->
				if (!numberEquals(entry.timer, 0)) {
					clearTimeout(entry.timer);
				}
			};
			this.entries.clear();
			// The closed reply is posted only once the highlight worker's close has resolved.
			closeCodeHighlightWorker().then(fun() {
				this.postMessage(_uO(
					"action" to "closed",
				));
			});
			return;
		}
		val id = data["id"] as String;
		// After release, a prepareCodeBlocks callback still in flight for this id finds a
		// different or missing entry and drops its result.
		if (action == "release") {
			val entry = this.entries.get(id);
			if (entry != null && !numberEquals(entry.timer, 0)) {
				clearTimeout(entry.timer);
			}
			this.entries.delete(id);
			releaseCodeHighlightSessions(id);
			return;
		}
		var entry = this.entries.get(id);
		if (entry == null) {
			entry = PresentationEntry();
			this.entries.set(id, entry);
		}
		try {
			val theme = data["theme"] as String;
			// A theme change clears sources, so every block re-renders. It also clears sent, so
			// every block is posted again.
			if (entry.theme != theme) {
				entry.sources = UTSArray();
				entry.sent = UTSArray();
			}
			entry.theme = theme;
			// A missing width falls back to 360.
			var window_width: Number? = data["windowWidth"] as Number?;
			if (window_width == null) {
				window_width = 360;
			}
			// A width change clears only sources, because math layout depends on width. Blocks
			// that render the same are still suppressed by the sent diff.
			if (!numberEquals(entry.windowWidth, window_width)) {
				entry.sources = UTSArray();
			}
			entry.windowWidth = window_width;
			var body: String? = data["body"] as String?;
			if (body == null) {
				body = "";
			}
			var citation_ids: UTSArray<Number>? = data["citationIds"] as UTSArray<Number>?;
			if (citation_ids == null) {
				citation_ids = UTSArray();
			}
			val body_changed = entry.body != body;
			// Footnotes are re-parsed only when the body text changes, and only if it contains
			// "[^". Context turns dirty only when the key list changes: a body that grows but
			// keeps keys ["1","2"] leaves it clean.
			if (body_changed) {
				val notes = if (body.includes("[^")) markdownFootnotes(body) else Map<String, String>();
				val note_values = UTSArray<String>();
				notes.forEach { _: String, key: String ->
					note_values.push(key);
				};
				val note_keys = JSON.stringify(note_values) ?: "";
				if (note_keys != entry.noteKeys) {
					entry.contextDirty = true;
				}
				entry.notes = notes;
				entry.noteKeys = note_keys;
			}
			// Ids are compared as joined strings, so [1,2] against [1,2] is unchanged. A change
			// forces html and table blocks to be linked again even when their source is the same.
			val citations_changed = entry.citationIds.join(",") != citation_ids.join(",");
			if (citations_changed) {
				entry.contextDirty = true;
			}
			entry.body = body;
			entry.citationIds = citation_ids;
			// Each op field is cast directly, so a missing or mistyped field throws and is
			// reported through fail.
			val raw_ops = data["ops"] as UTSArray<UTSJSONObject>;
			val ops: UTSArray<AiWorkerOp> = raw_ops.map { item: UTSJSONObject ->
				AiWorkerOp(
					item["op"] as Number,
					item["kind"] as String,
					item["content"] as String,
					item["index"] as Number,
					item["unchanged"] as Boolean,
				)
			};
			if (ops.length > 0) {
				entry.adapter.applyOps(ops);
			}
			// done is only ever set to true, never reset, so every later message for this id
			// prepares immediately.
			if (data["done"] == true) {
				entry.done = true;
				entry.adapter.markComplete();
			}
			if (entry.done) {
				if (!numberEquals(entry.timer, 0)) {
					clearTimeout(entry.timer);
				}
				entry.timer = 0;
				this.prepare(id, entry);
			} else if (numberEquals(entry.timer, 0)) {
				val target = entry;
				target.timer = setTimeout({
					// The timer is reset before prepare so messages handled afterwards can
					// schedule a new run.
					target.timer = 0;
					try {
						this.prepare(id, target);
					} catch (error: Throwable) {
						this.fail(id, error);
					}
				}, 64);
			}
		} catch (error: Throwable) {
			this.fail(id, error);
		}
	}

	private fun fail(id: String, error: Any) {
		this.postMessage(_uO(
			"action" to "error",
			"id" to id,
			"message" to "" + error.toString(),
		));
	}

	private fun prepare(id: String, entry: PresentationEntry) {
		// Each call bumps version. The async callback below publishes only if its captured version
		// is still the latest.
		entry.version++;
		val version = entry.version;
		val raw_blocks = entry.adapter.getBlocks();
		val blocks: UTSArray<MarkdownTextRenderBlock> = UTSArray<MarkdownTextRenderBlock>();
		val sources: UTSArray<String> = UTSArray<String>();
		var index: Number = 0;
		while (index < raw_blocks.length) {
			val block = raw_blocks[index];
			// The done flag is appended, so the final pass re-renders every block once. A block's
			// "{...}:false" no longer matches "{...}:true".
			var source = JSON.stringify(block) ?: "";
			source += ":${entry.done}";
			sources.push(source);
			val need_html = block.kind == "html" || block.kind == "table";
			// A rendered block is reused when the source at the same index is unchanged. For html
			// and table blocks, the context must also be clean, because footnote and citation
			// links depend on it.
			if (
				index < entry.sources.length &&
				source == entry.sources[index] &&
				(!need_html || !entry.contextDirty)
			) {
				blocks.push(entry.blocks[index]);
				index++;
				continue;
			}
			val block_content = nativeRenderBlock(block, entry.done);
			if (block_content.kind == "math") {
				val previous = if (index < entry.blocks.length) entry.blocks[index] else null;
				// The math source identity is kept when text, SVG source and size all match the
				// previous block. Otherwise a new one is built, such as "a:m3:7" for id a, key m3
				// and version 7.
				val reuse_math = previous != null
					&& previous.text == block_content.text
					&& previous.svgSource == block_content.svgSource
					&& numberEquals(previous.svgWidth, block_content.svgWidth)
					&& numberEquals(previous.svgHeight, block_content.svgHeight);
				val math = prepareMathSourceLayout(block_content.text, entry.windowWidth);
				math.sourceIdentity = if (reuse_math)
					previous?.math?.sourceIdentity
				else "${id}:${block_content.key}:${version.toString(10)}";
				math.sourceText = block_content.text.trim();
				block_content.math = math;
			}
			// Footnotes are linked before search citations, and both before the html is prepared.
			if (need_html) {
				block_content.html = linkMarkdownFootnotes(block_content.html, entry.body, entry.notes);
				block_content.html = linkSearchCitations(block_content.html, entry.citationIds);
			}
			if (block_content.kind == "html") {
				block_content.html = prepareUniAiMdHtml(block_content.html, block_content.isComplete);
			}
			if (block_content.kind == "table") {
				block_content.table = prepareTablePresentation(
					block_content.html,
					block_content.columnWidths,
					block_content.rowTextWidths,
					entry.theme,
				);
			}
			blocks.push(block_content);
			index++;
		}
		val previous_blocks = entry.blocks;
		// Cleared only after every html or table block in this pass has been linked with the
		// current notes and citations.
		entry.contextDirty = false;
		entry.sources = sources;
		// previous_blocks is passed along. The callback may run after later messages have arrived,
		// hence the identity and version check.
		prepareCodeBlocks(id, blocks, fun(completed_blocks: UTSArray<MarkdownTextRenderBlock>) {
			if (this.entries.get(id) != entry || !numberEquals(entry.version, version)) {
				return;
			}
			entry.blocks = completed_blocks;
			val changes: UTSArray<UTSJSONObject> = UTSArray<UTSJSONObject>();
			var index: Number = 0;
			while (index < completed_blocks.length) {
				val next = completed_blocks[index];
				if (index < entry.sent.length && sameDisplayBlock(next, entry.sent[index])) {
					index++;
					continue;
				}
				val code_lines = next.codeLines ?: UTSArray<CodePresentationLine>();
				val previous = if (index < entry.sent.length) entry.sent[index] else null;
				// Earlier code lines serve as the patch base only when key and kind match.
				// Otherwise the base is empty and the patch covers every line.
				val previous_code_lines = if (previous != null && previous.key == next.key && previous.kind == next.kind)
					previous.codeLines ?: UTSArray<CodePresentationLine>()
				else UTSArray<CodePresentationLine>();
				val html_patch = buildCodeHtmlPatch(code_lines, previous_code_lines);
				// codeContentHeight is 22 px per line with at least one line: 0 lines gives "22px"
				// and 5 lines gives "110px".
				changes.push(_uO(
					"index" to index,
					"block" to _uO(
						"kind" to next.kind,
						"key" to next.key,
						"html" to next.html,
						"text" to next.text,
						"language" to next.language,
						"isComplete" to next.isComplete,
						"columnWidths" to next.columnWidths,
						"rowTextWidths" to next.rowTextWidths,
						"codeTokens" to UTSArray<Any>(),
						"codeLines" to code_lines.map { line: CodePresentationLine ->
							_uO(
								"text" to line.text,
								"html" to line.html,
							)
						},
						"codeHtml" to html_patch.html,
						"codeHtmlPrefix" to html_patch.prefixLength,
						"codeContentHeight" to "" + (Math.max(1, code_lines.length) * 22).toString(10) + "px",
						"codeHeight" to (next.codeHeight ?: ""),
						"table" to next.table,
						"math" to next.math,
						"codeHighlightedText" to (next.codeHighlightedText ?: ""),
						"level" to next.level,
						"indent" to next.indent,
						"marker" to next.marker,
						"quoteDepth" to next.quoteDepth,
						"mermaidImageSource" to (next.mermaidImageSource ?: ""),
						"mermaidRenderFailed" to (next.mermaidRenderFailed ?: false),
						"svgSource" to next.svgSource,
						"svgWidth" to next.svgWidth,
						"svgHeight" to next.svgHeight,
					),
				));
				index++;
			}
			// The post is skipped only when nothing changed, the length is the same and the stream
			// is not done. A shorter block list is still reported through length.
			if (numberEquals(changes.length, 0) && numberEquals(completed_blocks.length, entry.sent.length) && !entry.done) {
				return;
			}
			// Copies of the blocks as posted: prepareCodeBlocks goes on changing the blocks in place
			// when a highlight arrives, and the next publish is compared with what was posted.
			entry.sent = completed_blocks.map { b: MarkdownTextRenderBlock ->
				MarkdownTextRenderBlock(b.kind, b.key, b.html, b.text, b.language, b.isComplete, b.columnWidths, b.rowTextWidths, b.codeTokens, b.level, b.indent, b.marker, b.quoteDepth, b.mermaidImageSource, b.mermaidRenderTheme, b.mermaidRenderFailed, b.codeHeight, b.codeLines, b.codeHtml, b.codeContentHeight, b.codeCompleteLines, b.codeHighlightedText, b.table, b.math, b.svgSource, b.svgWidth, b.svgHeight)
			};
			// Settled requires done and every code block's highlighted text to equal its text with
			// CRLF turned into LF. Non-code blocks always pass.
			val settled = entry.done && completed_blocks.every { done_block: MarkdownTextRenderBlock ->
				done_block.kind != "code" || done_block.text.replace(UTSRegExp("\\r\\n", "g"), "\n") == (done_block.codeHighlightedText ?: "")
			};
			// The body, theme and width these blocks were built from are echoed back with them.
			this.postMessage(_uO(
				"action" to "blocks",
				"id" to id,
				"length" to completed_blocks.length,
				"changes" to changes,
				"settled" to settled,
				"body" to entry.body,
				"theme" to entry.theme,
				"windowWidth" to entry.windowWidth,
			));
		}, previous_blocks);
	}
}
