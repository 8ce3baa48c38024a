/*
 * Turns a streamed AI answer into incremental markdown render operations and periodic state
 * snapshots, which it posts back to the host. In "start" mode a WorkerStreamRequest delivers SSE
 * events to handleSseEvent. In the "start-markdown"/"append-markdown" mode the host pushes text
 * itself. Both paths feed answer text line by line into a uniAiMd session and post the resulting
 * op batches. Completion, from the stream's terminal callback or "complete-markdown", goes through
 * pumpUniAiMd, which finishes the session, flushes the last ops, then posts a completion phase and
 * a final snapshot. All per-request state is reset by resetState, and requestVersion tags every
 * outgoing message; "rebuild-markdown" renders a whole message in a separate throwaway session.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.slice
import io.dcloud.uts.worker.WorkerTaskImpl
import uts.sdk.modules.uniAiMd.UniAiMdEvent
import uts.sdk.modules.uniAiMd.UniAiMdOp
import uts.sdk.modules.uniAiMd.createSession
import uts.sdk.modules.uniAiMd.destroySession
import uts.sdk.modules.uniAiMd.feedChunk
import uts.sdk.modules.uniAiMd.finishSession
import uts.sdk.modules.uniAiWorker.MarkdownPreprocessor
import uts.sdk.modules.uniAiWorker.WorkerStreamRequest

class AiRequestWorkerTask : WorkerTaskImpl() {
	private var streamRequest : WorkerStreamRequest? = null
	/**
	 * Version of the active request. Append, complete and cancel messages carrying any other
	 * version are dropped, and every posted state carries it.
	 */
	private var requestVersion : Number = 0
	/**
	 * Counts state messages posted for this request. Zero means none has gone out yet, which makes
	 * scheduleHtmlSnapshot post the first one at once.
	 */
	private var snapshotVersion : Number = 0
	private var renderInterval : Number = 300
	private var startedAt : Number = 0
	private var content : String = ""
	private var thinkContent : String = ""
	private var inThinkBlock : Boolean = false
	private var eventCount : Number = 0
	private var networkChunkCount : Number = 0
	private var receivedBytes : Number = 0
	private var terminalSource : String = ""
	/**
	 * Handle of the pending throttled snapshot, or 0 when none is scheduled; every exit path
	 * clears it.
	 */
	private var renderTimer : Number = 0
	/**
	 * Once true, appended content, SSE events and further completion are ignored. It is set by
	 * completion, both failure paths and cancel.
	 */
	private var finished : Boolean = false
	private var preprocessor : MarkdownPreprocessor = MarkdownPreprocessor()
	private var uniAiMdSession : Any? = null
	/**
	 * Ops queued from feed and finish events, waiting to be posted; flushUniAiMdOps sends them
	 * from the offset onward and then empties the queue.
	 */
	private var uniAiMdPendingOps : UTSArray<UniAiMdOp> = UTSArray<UniAiMdOp>()
	private var uniAiMdPendingOpOffset : Number = 0
	private var uniAiMdPendingContent : String = ""
	/**
	 * completionPending asks pumpUniAiMd to finish the session; finishCalled makes sure
	 * finishSession runs at most once per request.
	 */
	private var uniAiMdCompletionPending : Boolean = false
	private var uniAiMdFinishCalled : Boolean = false
	private var uniAiMdLanguage : String? = null
	private var uniAiMdDarkMode : Boolean = false
	private var uniAiMdBackground : String = ""
	/**
	 * Receives each fed line with the session's event, and the finish event; the event it returns
	 * is what gets queued.
	 */
	private var sourceTail : UniAiMdSourceTail = UniAiMdSourceTail()

	override fun entry() {
		// Tells the host the worker can now take messages.
		postMessage(_uO("phase" to "ready"))
	}

	override fun onMessage(message : Any) {
		val data = message as UTSJSONObject
		val action = readMessageString(data, "action")
		if (action == "start-markdown") {
			startMarkdown(data)
		} else if (action == "append-markdown") {
			// Version guard: a late append for a replaced request must not mix into the new
			// answer.
			if (numberEquals(readMessageNumber(data, "requestVersion"), requestVersion)) {
				appendExternalMarkdown(readMessageString(data, "content"), readMessageString(data, "reasoningContent"))
			}
		} else if (action == "complete-markdown") {
			if (numberEquals(readMessageNumber(data, "requestVersion"), requestVersion)) {
				complete()
			}
		} else if (action == "rebuild-markdown") {
			rebuildMarkdown(data)
		} else if (action == "start") {
			startRequest(data)
		} else if (action == "cancel") {
			if (numberEquals(readMessageNumber(data, "requestVersion"), requestVersion)) {
				cancelCurrent()
			}
		}
	}

	private fun ensureUniAiMdSession() : Boolean {
		// The session is created lazily on the first non-empty delta, using the language and
		// colours stored at start. A null result or a throw ends the request through failUniAiMd.
		if (uniAiMdSession != null) return true
		try {
			uniAiMdSession = createSession("html", uniAiMdLanguage, uniAiMdDarkMode, uniAiMdBackground)
			if (uniAiMdSession != null) return true
		} catch (e : Throwable) {
		}
		failUniAiMd("uni_ai_md_session_create_failed", "uni-ai-md 会话创建失败")
		return false
	}

	private fun appendUniAiMdOps(event : Any?) {
		// A null event adds nothing; otherwise ops are queued in their original order.
		if (event == null) return
		val ops = (event as UniAiMdEvent).ops
		var index : Number = 0
		while (index < ops.length) {
			uniAiMdPendingOps.push(ops[index])
			index++
		}
	}

	private fun flushUniAiMdOps() {
		// Nothing is posted when no op lies past the offset, so empty batches never reach the
		// host.
		if (uniAiMdPendingOpOffset >= uniAiMdPendingOps.length) return
		val output = UTSArray<UTSJSONObject>()
		while (uniAiMdPendingOpOffset < uniAiMdPendingOps.length) {
			val op = uniAiMdPendingOps[uniAiMdPendingOpOffset]
			output.push(_uO(
				"op" to op.op,
				"kind" to op.kind,
				"content" to op.content,
				"index" to op.index,
				"unchanged" to op.unchanged
			))
			uniAiMdPendingOpOffset = uniAiMdPendingOpOffset + 1
		}
		postMessage(_uO(
			"tag" to "uni-ai-md-op-batch",
			"requestVersion" to requestVersion,
			"ops" to output
		))
		// The queue is replaced rather than trimmed, and the offset goes back to 0.
		uniAiMdPendingOps = UTSArray<UniAiMdOp>()
		uniAiMdPendingOpOffset = 0
	}

	private fun processUniAiMdContent(contentDelta : String) : Boolean {
		// An empty delta counts as success without creating a session.
		if (contentDelta.length == 0) return true
		if (!ensureUniAiMdSession()) return false
		try {
			val session = uniAiMdSession
			if (session == null) return false
			// Feed the delta line by line, keeping the trailing newline of each line
			var offset : Number = 0
			while (offset < contentDelta.length) {
				val nextLine = contentDelta.indexOf("\n", offset)
				// For the delta "a\nb", the first pass finds the newline at 1 and feeds "a\n" (end
				// 2); the second finds none and feeds "b" (end 3).
				val end : Number = if (nextLine < 0) contentDelta.length else nextLine + 1
				val line = contentDelta.slice(offset, end)
				appendUniAiMdOps(sourceTail.feed(line, feedChunk(session, line)))
				offset = end
			}
			return true
		} catch (e : Throwable) {
			failUniAiMd("uni_ai_md_feed_failed", "uni-ai-md 解析失败")
			return false
		}
	}

	/**
	 * Order matters: queued ops go out first, then pending content is fed and flushed, and only
	 * then is the session finished, so the host gets ops in source order. A feed or finish failure
	 * returns early; failUniAiMd has already set finished and posted the error.
	 */
	private fun pumpUniAiMd() {
		if (finished) return
		flushUniAiMdOps()
		if (uniAiMdPendingContent.length > 0) {
			val pending = uniAiMdPendingContent
			uniAiMdPendingContent = ""
			if (!processUniAiMdContent(pending)) return
			flushUniAiMdOps()
		}
		if (!uniAiMdCompletionPending) return
		if (!uniAiMdFinishCalled) {
			uniAiMdFinishCalled = true
			val session = uniAiMdSession
			if (session != null) {
				try {
					appendUniAiMdOps(sourceTail.finish(finishSession(session)))
				} catch (e : Throwable) {
					failUniAiMd("uni_ai_md_finish_failed", "uni-ai-md 完成解析失败")
					return
				}
				destroyUniAiMdSession()
			}
			flushUniAiMdOps()
			if (finished) return
		}
		// Set before posting so callbacks arriving after completion are ignored.
		finished = true
		postMessage(_uO(
			"phase" to "uni-ai-md-complete",
			"requestVersion" to requestVersion
		))
		// The final snapshot always ends with a newline, e.g. "abc" becomes "abc\n".
		if (!content.endsWith("\n")) content = content + "\n"
		publishSnapshot(true)
	}

	/**
	 * Unlike fail, this runs even when finished is already set. It posts a separate
	 * uni-ai-md-error phase before the error state.
	 */
	private fun failUniAiMd(errCode : String, errMsg : String) {
		finished = true
		if (!numberEquals(renderTimer, 0)) clearTimeout(renderTimer)
		renderTimer = 0
		destroyUniAiMdSession()
		resetUniAiMdProtocol()
		if (streamRequest != null) streamRequest!!.abort()
		streamRequest = null
		postMessage(_uO(
			"phase" to "uni-ai-md-error",
			"requestVersion" to requestVersion,
			"errCode" to errCode,
			"errMsg" to errMsg
		))
		publishErrorSnapshot(errCode, errMsg)
	}

	private fun destroyUniAiMdSession() {
		val session = uniAiMdSession
		// The field is cleared before destroySession, so a throwing destroy still leaves no
		// session behind; the throw is swallowed.
		uniAiMdSession = null
		if (session == null) return
		try {
			destroySession(session)
		} catch (e : Throwable) {
		}
	}

	/**
	 * Clears only the op queue and completion flags; content, counters and the session are left
	 * alone.
	 */
	private fun resetUniAiMdProtocol() {
		uniAiMdPendingOps = UTSArray<UniAiMdOp>()
		uniAiMdPendingOpOffset = 0
		uniAiMdPendingContent = ""
		uniAiMdCompletionPending = false
		uniAiMdFinishCalled = false
	}

	/**
	 * Independent of the active request: it uses the message's own language and colours, and its
	 * own session, fed the whole content in one chunk. Empty msgId or content posts an empty op
	 * list. A throw part way still posts the ops gathered so far, and the session is destroyed
	 * either way.
	 */
	private fun rebuildMarkdown(data : UTSJSONObject) {
		val msgId = readMessageString(data, "msgId")
		val content = readMessageString(data, "content")
		val language = readMessageString(data, "language")
		val darkMode = data["darkMode"] as Boolean? ?: false
		val background = readMessageString(data, "background")
		val ops = UTSArray<UTSJSONObject>()
		if (msgId.length == 0 || content.length == 0) {
			postRebuildOps(msgId, ops)
			return
		}
		var rebuildSession : Any? = null
		try {
			rebuildSession = createSession(
				"html",
				if (language.length > 0) language else null,
				darkMode,
				background
			)
			appendRebuildOps(ops, feedChunk(rebuildSession!!, content))
			appendRebuildOps(ops, finishSession(rebuildSession))
		} catch (error : Throwable) {
		}
		if (rebuildSession != null) {
			try {
				destroySession(rebuildSession)
			} catch (error : Throwable) {
			}
		}
		postRebuildOps(msgId, ops)
	}

	/**
	 * Same op-to-object mapping as flushUniAiMdOps, but appended to the caller's array instead of
	 * queued.
	 */
	private fun appendRebuildOps(output : UTSArray<UTSJSONObject>, event : Any?) {
		if (event == null) return
		val source = (event as UniAiMdEvent).ops
		var index : Number = 0
		while (index < source.length) {
			val op = source[index]
			output.push(_uO(
				"op" to op.op,
				"kind" to op.kind,
				"content" to op.content,
				"index" to op.index,
				"unchanged" to op.unchanged
			))
			index++
		}
	}

	private fun postRebuildOps(msgId : String, ops : UTSArray<UTSJSONObject>) {
		postMessage(_uO(
			"tag" to "uni-ai-md-rebuild-ops",
			"msgId" to msgId,
			"ops" to ops
		))
	}

	private fun feedUniAiMdContent(contentDelta : String) {
		if (finished || contentDelta.length == 0) return
		// A false result means the failure is already reported, so ops are flushed only on
		// success.
		if (processUniAiMdContent(contentDelta)) flushUniAiMdOps()
	}

	private fun resetState(requestVersion : Number, renderInterval : Number) {
		// Cancelling first aborts the old stream, destroys its session and clears its timer;
		// finished is set back to false afterwards.
		cancelCurrent()
		this.requestVersion = requestVersion
		snapshotVersion = 0
		this.renderInterval = renderInterval
		startedAt = Date.now()
		content = ""
		thinkContent = ""
		inThinkBlock = false
		eventCount = 0
		networkChunkCount = 0
		receivedBytes = 0
		terminalSource = ""
		finished = false
		preprocessor = MarkdownPreprocessor()
		uniAiMdLanguage = null
		uniAiMdDarkMode = false
		uniAiMdBackground = ""
		sourceTail = UniAiMdSourceTail()
		resetUniAiMdProtocol()
	}

	private fun startRequest(data : UTSJSONObject) {
		val requestVersion = readMessageNumber(data, "requestVersion")
		val url = readMessageString(data, "url")
		val authorization = readMessageString(data, "authorization")
		var bodyJson = readMessageString(data, "bodyJson")
		// Defaults are a 90000 ms timeout and a 300 ms render interval.
		val timeout = readMessageNumber(data, "timeout", 90000)
		resetState(requestVersion, readMessageNumber(data, "renderInterval", 300))
		try {
			// A body object, when given, replaces the bodyJson string.
			val body = data["body"] as UTSJSONObject?
			if (body != null) bodyJson = JSON.stringify(body)
		} catch (e : Throwable) {
			fail("invalid_request", "请求数据序列化失败")
			return
		}
		// Validation runs after resetState, so the error snapshot carries the new requestVersion.
		if (requestVersion <= 0 || url.length == 0 || authorization.length == 0 || bodyJson.length == 0) {
			fail("invalid_request", "Worker 请求参数不完整")
			return
		}
		val language = readMessageString(data, "language")
		uniAiMdLanguage = if (language.length > 0) language else null
		uniAiMdDarkMode = data["darkMode"] as Boolean? ?: false
		uniAiMdBackground = readMessageString(data, "background")
		// SSE events go to handleSseEvent and errors to fail; the terminal callback records
		// transfer counts before completing.
		streamRequest = WorkerStreamRequest(
			{ value : String -> handleSseEvent(value) },
			{ errCode : String, errMsg : String -> fail(errCode, errMsg) },
			{ terminal : String, networkChunks : Number, bytes : Number ->
				networkChunkCount = networkChunks
				receivedBytes = bytes
				terminalSource = terminal
				complete()
			}
		)
		streamRequest!!.start(url, authorization, bodyJson, timeout)
	}

	private fun startMarkdown(data : UTSJSONObject) {
		val requestVersion = readMessageNumber(data, "requestVersion")
		resetState(requestVersion, readMessageNumber(data, "renderInterval", 300))
		val language = readMessageString(data, "language")
		uniAiMdLanguage = if (language.length > 0) language else null
		uniAiMdDarkMode = data["darkMode"] as Boolean? ?: false
		uniAiMdBackground = readMessageString(data, "background")
		// Language and colours are stored before validation; no network request is made in this
		// mode.
		if (requestVersion <= 0) {
			fail("invalid_markdown_request", "Worker Markdown 请求参数不完整")
			return
		}
		terminalSource = "external"
	}

	private fun appendExternalMarkdown(contentDelta : String, reasoning : String) {
		if (finished) return
		if (contentDelta.length > 0) content = content + contentDelta
		if (reasoning.length > 0) thinkContent = thinkContent + reasoning
		// Each append counts as one event and one network chunk. receivedBytes adds the lengths of
		// both strings. Only answer text is fed to the parser; reasoning only updates
		// thinkContent.
		eventCount = eventCount + 1
		networkChunkCount = networkChunkCount + 1
		receivedBytes = receivedBytes + (contentDelta.length + reasoning.length)
		feedUniAiMdContent(contentDelta)
		if (contentDelta.length > 0 || reasoning.length > 0) {
			scheduleHtmlSnapshot()
		}
	}

	private fun handleSseEvent(value : String) {
		if (finished) return
		val parsed : UTSJSONObject
		val chunk : WorkerAiChunk
		try {
			// Parsed twice: as a generic object to detect an "error" field, and as a typed chunk
			// to read deltas. Either parse failing fails the request.
			parsed = JSON.parse<UTSJSONObject>(value) as UTSJSONObject
			chunk = JSON.parse<WorkerAiChunk>(value) as WorkerAiChunk
		} catch (e : Throwable) {
			fail("invalid_sse_json", "AI 流数据解析失败")
			return
		}
		val upstreamError = parsed.getJSON("error")
		if (upstreamError != null) {
			fail(upstreamError.getString("code", "provider_error"), upstreamError.getString("message", "模型服务请求失败"))
			return
		}
		eventCount = eventCount + 1
		// Only the first choice is read; missing choices give empty deltas.
		val firstChoice = if ((chunk.choices?.length ?: 0) > 0) chunk.choices!![0] else null
		var delta = firstChoice?.delta?.content ?: ""
		var reasoningDelta = firstChoice?.delta?.reasoning_content ?: ""
		// Content wrapped in <think>...</think> at the start of the answer is routed to the reasoning text
		if (content.length == 0 && delta == "<think>") {
			inThinkBlock = true
			delta = ""
		}
		if (inThinkBlock) {
			if (delta == "</think>") {
				inThinkBlock = false
				delta = ""
			} else {
				reasoningDelta = delta
				delta = ""
			}
		}
		if (delta.length > 0) content = content + delta
		if (reasoningDelta.length > 0) thinkContent = thinkContent + reasoningDelta
		feedUniAiMdContent(delta)
		if (delta.length > 0 || reasoningDelta.length > 0) {
			scheduleHtmlSnapshot()
		}
	}

	private fun scheduleHtmlSnapshot() {
		// While a timer is pending, further calls do nothing; the timer publishes whatever content
		// exists when it fires, so snapshots run at most once per renderInterval.
		if (!numberEquals(renderTimer, 0) || finished) return
		if (numberEquals(snapshotVersion, 0)) {
			publishSnapshot(false)
			console.log("[uni-ai-x][stream] first snapshot ms:", Date.now() - startedAt)
			return
		}
		renderTimer = setTimeout({
			renderTimer = 0
			publishSnapshot(false)
		}, renderInterval)
	}

	private fun complete() {
		if (finished) return
		// The throttled snapshot is dropped because pumpUniAiMd posts the final one.
		if (!numberEquals(renderTimer, 0)) clearTimeout(renderTimer)
		renderTimer = 0
		uniAiMdCompletionPending = true
		pumpUniAiMd()
	}

	private fun publishUniAiMdState(phase : String, errCode : String = "", errMsg : String = "") {
		// Every state message increments snapshotVersion; thinkContent is trimmed only in the
		// message.
		snapshotVersion = snapshotVersion + 1
		postMessage(_uO(
			"tag" to "ai-worker-state",
			"requestVersion" to requestVersion,
			"snapshotVersion" to snapshotVersion,
			"phase" to phase,
			"msgBody" to content,
			"thinkContent" to thinkContent.trim(),
			"eventCount" to eventCount,
			"networkChunkCount" to networkChunkCount,
			"receivedBytes" to receivedBytes,
			"elapsed" to (Date.now() - startedAt),
			"errCode" to errCode,
			"errMsg" to errMsg
		))
	}

	private fun publishSnapshot(done : Boolean) {
		// A non-final snapshot with no content and no reasoning is skipped; a final one is always
		// posted.
		if (content.length == 0 && thinkContent.length == 0 && !done) return
		publishUniAiMdState(if (done) "complete" else "snapshot")
	}

	private fun fail(errCode : String, errMsg : String) {
		// These two codes still post an error after the request has finished; every other code is
		// ignored once finished.
		val protocolFailure = errCode == "markdown_html_unavailable"
			|| errCode == "markdown_html_failed"
		if (finished && !protocolFailure) return
		finished = true
		if (!numberEquals(renderTimer, 0)) clearTimeout(renderTimer)
		renderTimer = 0
		destroyUniAiMdSession()
		resetUniAiMdProtocol()
		if (streamRequest != null) streamRequest!!.abort()
		streamRequest = null
		publishErrorSnapshot(errCode, errMsg)
	}

	private fun publishErrorSnapshot(errCode : String, errMsg : String) {
		publishUniAiMdState("error", errCode, errMsg)
	}

	/**
	 * Posts nothing. Setting finished makes late stream callbacks or timers for the old request
	 * no-ops.
	 */
	private fun cancelCurrent() {
		if (!numberEquals(renderTimer, 0)) clearTimeout(renderTimer)
		renderTimer = 0
		finished = true
		destroyUniAiMdSession()
		resetUniAiMdProtocol()
		if (streamRequest != null) streamRequest!!.abort()
		streamRequest = null
	}
}
