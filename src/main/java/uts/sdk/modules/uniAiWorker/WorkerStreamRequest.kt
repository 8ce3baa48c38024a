/*
 * Runs one chunked POST request at a time and passes streamed text to the caller, reporting at
 * most one of doneCallback or errorCallback per request. Network chunks are counted, their bytes
 * summed, and the raw data pushed into an SSEStreamDecoder, whose data and end callbacks lead to
 * dataCallback and finish. A generation counter captured by every closure in start and bumped by
 * abort, together with the terminal flag, makes callbacks from an aborted or already ended request
 * return without effect. start may be called again at any time because it aborts the previous
 * request first.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.Date
import io.dcloud.uts.TextEncoder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.console
import io.dcloud.uts.gson.reflect.TypeToken
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.toString

import java.lang.reflect.Type

import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniNetwork.RequestTask
import uts.sdk.modules.DCloudUniNetwork.RequestTaskOnChunkReceivedListenerResult

open class WorkerStreamRequest(
	private val dataCallback: (data: String) -> Unit,
	private val errorCallback: (errCode: String, errMsg: String) -> Unit,
	private val doneCallback: (source: String, chunkCount: Number, bytes: Number) -> Unit
) {
	/**
	 * Set once the request is issued; cleared by abort, or by complete for the current generation
	 * only.
	 */
	private var requestTask: RequestTask? = null
	private var streamDecoder: SSEStreamDecoder? = null
	// Incremented on every abort; callbacks from an older request are ignored
	private var generation: Number = 0
	/**
	 * Set once done or error has been reported, or by abort; checked before forwarding data and
	 * before either final callback.
	 */
	private var terminal = false
	private var networkChunkCount: Number = 0
	private var receivedBytes: Number = 0
	/**
	 * Millisecond timestamp used only to log first-chunk latency.
	 */
	private var startedAt: Number = 0

	/**
	 * timeout is in milliseconds and defaults to 30000.
	 */
	open fun start(url: String, authorization: String, bodyJson: String, timeout: Number = 30000) {
		// abort bumps generation so the value captured next belongs only to this request; it also
		// sets terminal, which is why terminal is reset right after.
		abort()
		val generation = this.generation
		terminal = false
		networkChunkCount = 0
		receivedBytes = 0
		startedAt = Date.now()
		this.streamDecoder = SSEStreamDecoder(fun(data: String) {
			if (!numberEquals(generation, this.generation) || this.terminal) {
				return
			}
			dataCallback(data)
		}, fun() {
			// The decoder's end callback reports completion with source "done-sentinel".
			this.finish("done-sentinel", generation)
		})

		val header: UTSJSONObject = _uO("Authorization" to authorization, "Content-Type" to "application/json")
		val requestOptions = RequestOptions<Any>(
			url = url,
			data = bodyJson,
			header = header,
			method = "POST",
			timeout = timeout,
			responseType = "text",
			enableChunked = true,
			success = fun(res: RequestSuccess<Any>) {
				if (!numberEquals(generation, this.generation)) {
					return
				}
				if (res.statusCode >= 400) {
					this.fail(res.statusCode.toString(10), "HTTP " + res.statusCode.toString(10), generation)
					return
				}
				// Fallback for a body delivered only in success with no chunk events: the whole
				// text is encoded and pushed once, so receivedBytes becomes its encoded byte
				// length.
				if (numberEquals(this.networkChunkCount, 0) && UTSAndroid.`typeof`(res.data) == "string") {
					if (((res.data as String).length) > 0) {
						console.warn("[uni-ai-x][stream] no network chunks; parsing buffered response")
						val encoder = TextEncoder()
						val encoded = encoder.encode((res.data as String))
						this.receivedBytes = UTSNumber.from(encoded.length)
						if (this.streamDecoder != null) { val streamDecoder = this.streamDecoder!!; streamDecoder.push(encoded.buffer) }
					}
				}
				// If the decoder's end callback runs during this flush, terminal is already set
				// and the following finish call is ignored.
				if (this.streamDecoder != null) { val streamDecoder = this.streamDecoder!!; streamDecoder.finish() }
				this.finish("request-success", generation)
			},
			fail = fun(res: RequestFail) {
				this.fail(res.errCode.toString(10), res.errMsg, generation)
			},
			complete = fun(_: Any) {
				// A late complete from an older request must not clear the task of a newer one.
				if (!numberEquals(generation, this.generation)) {
					return
				}
				this.requestTask = null
			}
		)

		val type: Type = object : TypeToken<Any>() {}.type
		val name: String = object : TypeToken<Any>() {}.rawType.name
		val task: RequestTask? = NetworkManager.getInstance().request(requestOptions, RequestNetworkListener<Any>(requestOptions, type, name))
		this.requestTask = task
		// The listener is attached after the request is created and uses the same generation and
		// terminal guard as the decoder.
		task!!.onChunkReceived(fun(result: RequestTaskOnChunkReceivedListenerResult) {
			if (!numberEquals(generation, this.generation) || this.terminal) {
				return
			}
			this.networkChunkCount = this.networkChunkCount + 1
			if (numberEquals(this.networkChunkCount, 1)) {
				console.log("[uni-ai-x][stream] first chunk ms:", Date.now() - this.startedAt)
			}
			val chunk = Uint8Array(result.data)
			// Byte total accumulates per chunk, for example chunks of 100 and 50 bytes give 150.
			this.receivedBytes = this.receivedBytes + chunk.length
			if (this.streamDecoder != null) {
				val streamDecoder = this.streamDecoder!!
				streamDecoder.push(result.data)
			}
		})
	}

	open fun abort() {
		// Bumping generation makes every closure from the current request stale.
		this.generation = this.generation + 1
		this.terminal = true
		if (this.requestTask != null) {
			val requestTask = this.requestTask!!
			requestTask.abort()
		}
		this.requestTask = null
		this.streamDecoder = null
	}

	private fun finish(source: String, generation: Number) {
		// finish and fail share this guard, so whichever runs first for a generation wins and the
		// other returns.
		if (!numberEquals(generation, this.generation) || this.terminal) {
			return
		}
		this.terminal = true
		this.doneCallback(source, this.networkChunkCount, this.receivedBytes)
	}

	private fun fail(errCode: String, errMsg: String, generation: Number) {
		if (!numberEquals(generation, this.generation) || this.terminal) {
			return
		}
		this.terminal = true
		this.errorCallback(errCode, errMsg)
	}

}
