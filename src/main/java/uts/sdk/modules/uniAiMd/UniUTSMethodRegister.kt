/*
 * Registers one dispatcher for the uni-ai-md module. It maps method ids 0 to 3 onto createSession,
 * feedChunk, finishSession and destroySession, checks the argument count and casts each argument
 * before the call. A wrong count or an unknown id raises UTSError, and a wrong argument type fails
 * the cast.
 */
package uts.sdk.modules.uniAiMd

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("uni-ai-md") { methodId, args ->
				if (numberEquals(methodId, 0)) {
					// createSession takes zero to four arguments and passes any missing trailing
					// ones as null. For example, two arguments give mode and languageTags, with
					// darkMode and background null.
					when (args.size) {
						0 -> return@registerUTSMethod createSession(
							null,
							null,
							null,
							null
						)
						1 -> return@registerUTSMethod createSession(
							args[0] as String?,
							null,
							null,
							null
						)
						2 -> return@registerUTSMethod createSession(
							args[0] as String?,
							args[1] as String?,
							null,
							null
						)
						3 -> return@registerUTSMethod createSession(
							args[0] as String?,
							args[1] as String?,
							args[2] as Boolean?,
							null
						)
						4 -> return@registerUTSMethod createSession(
							args[0] as String?,
							args[1] as String?,
							args[2] as Boolean?,
							args[3] as String?
						)
						else -> throw UTSError("createSession parameters length error, got ${args.size} parameters")
					}
				} else if (numberEquals(methodId, 1)) {
					if (args.size != 2) {
						throw UTSError("feedChunk parameters length error, got ${args.size} parameters")
					}
					// The first argument must be the handle object from createSession. The result
					// is null when the reply has no ops.
					return@registerUTSMethod feedChunk(
						args[0] as UTSJSONObject,
						args[1] as String
					)
				} else if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("finishSession parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod finishSession(
						args[0] as UTSJSONObject
					)
				} else if (numberEquals(methodId, 3)) {
					if (args.size != 1) {
						throw UTSError("destroySession parameters length error, got ${args.size} parameters")
					}
					destroySession(
						args[0] as UTSJSONObject
					)
					// destroySession has no result, so Unit is returned explicitly.
					return@registerUTSMethod Unit
				} else {
					throw UTSError("methodId ${methodId.toString(10)} not found in module uni-ai-md")
				}
			}
		}
	}
}
