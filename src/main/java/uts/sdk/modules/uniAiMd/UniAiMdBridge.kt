/*
 * Keeps a thread-safe table from integer session ids to native session handles and forwards each
 * call to the native library by handle. Feed and finish look a session up without removing it, and
 * only destroySession removes the entry and frees the native session.
 */
package uts.sdk.modules.uniAiMd

import android.os.LocaleList

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object UniAiMdBridge {
	init {
		System.loadLibrary("uni-ai-md")
		System.loadLibrary("uni-ai-md_bridge")
	}

	private val sessions = ConcurrentHashMap<Int, Long>()
	private val nextSessionId = AtomicInteger(0)

	fun createSession(
		mode: String?,
		languageTags: String?,
		darkMode: Boolean?,
		background: String?,
	): Int {
		val nativeHandle = nativeCreateSession(mode, composeLocales(languageTags), darkMode == true, background)
		// A zero native handle means creation failed, so no id is issued.
		if (nativeHandle == 0L) {
			throw IllegalStateException("uni-ai-md session creation failed")
		}
		// Ids start at 1 because the counter begins at 0 and is incremented first.
		val sessionId = nextSessionId.incrementAndGet()
		sessions.put(sessionId, nativeHandle)
		return sessionId
	}

	private fun composeLocales(languageTags: String?): String {
		// Example: " fr-FR " with a system list of "en-US,zh-CN" gives "fr-FR,en-US,zh-CN".
		// Explicit tags come first, and a null or blank value returns the system list alone.
		val explicit = languageTags?.trim() ?: ""
		val system = LocaleList.getDefault().toLanguageTags()
		if (explicit.isEmpty()) {
			return system
		}
		if (system.isEmpty()) {
			return explicit
		}
		return "$explicit,$system"
	}

	fun feedChunk(id: Int, chunk: String): String {
		val nativeHandle = sessions[id]
		if (nativeHandle == null) {
			throw IllegalStateException("invalid uni-ai-md session handle")
		}
		return nativeFeedChunk(nativeHandle, chunk)
	}

	fun finishSession(id: Int): String {
		val nativeHandle = sessions[id]
		if (nativeHandle == null) {
			throw IllegalStateException("invalid uni-ai-md session handle")
		}
		return nativeFinishSession(nativeHandle)
	}

	fun destroySession(id: Int) {
		// remove is atomic, so a repeated or unknown id does nothing and each native handle is
		// destroyed once.
		val nativeHandle = sessions.remove(id)
		if (nativeHandle != null) {
			nativeDestroySession(nativeHandle)
		}
	}

	@JvmName("nativeCreateSession")
	private external fun nativeCreateSession(mode: String?, locales: String, darkMode: Boolean, background: String?): Long

	@JvmName("nativeFeedChunk")
	private external fun nativeFeedChunk(handle: Long, chunk: String): String

	@JvmName("nativeFinishSession")
	private external fun nativeFinishSession(handle: Long): String

	@JvmName("nativeDestroySession")
	private external fun nativeDestroySession(handle: Long)
}
