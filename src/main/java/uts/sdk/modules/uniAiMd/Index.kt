/*
 * Wraps UniAiMdBridge for scripts. A session is created as a handle object that holds an integer
 * id, fed text chunks, finished and then destroyed. Each native JSON reply is turned into an event
 * or null.
 */
package uts.sdk.modules.uniAiMd

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals

fun createSession(
	mode: String?,
	languageTags: String?,
	darkMode: Boolean?,
	background: String?,
): Any {
	val id = UniAiMdBridge.createSession(mode, languageTags, darkMode, background)
	return _uO(
		"id" to id,
	)
}

fun feedChunk(handle: Any, chunk: String): UniAiMdEvent? {
	return toEvent(UniAiMdBridge.feedChunk(readSessionId(handle), chunk))
}

fun finishSession(handle: Any): UniAiMdEvent? {
	return toEvent(UniAiMdBridge.finishSession(readSessionId(handle)))
}

fun destroySession(handle: Any) {
	UniAiMdBridge.destroySession(readSessionId(handle))
}

fun readSessionId(handle: Any): Int {
	// A handle that is not a UTSJSONObject fails the cast, a missing id raises UTSError, and toInt
	// truncates a fractional id.
	val value = (handle as UTSJSONObject).getNumber("id")
	if (value == null) {
		throw UTSError("invalid uni-ai-md session handle")
	}
	return value.toInt()
}

fun toEvent(payload: String?): UniAiMdEvent? {
	if (payload.isNullOrEmpty()) {
		return null
	}
	val event = JSON.parse<UniAiMdEvent>(payload)
	// An event with an empty ops list is returned as null, so callers only get events that carry
	// ops.
	if (event == null || numberEquals(event.ops.length, 0)) {
		return null
	}
	return event
}
