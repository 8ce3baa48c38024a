/*
 * Answers request messages for a worker: it stores and removes chat messages, rebuilds a chat's
 * history, and saves or restores render snapshots. Each message's JSON lives under "uni-ai-msg-"
 * plus its _id, and each chat keeps an ordered JSON array of message ids under "uni-ai-chat-" plus
 * chatId plus "-msgIds". onMessage picks a branch by action, and any action not matched earlier
 * falls through to snapshot restore. Replies from onMessage echo the request id so the caller can
 * pair them, and any exception becomes a reply with a null snapshot.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.toString
import io.dcloud.uts.worker.WorkerTaskImpl
import uts.sdk.modules.uniAiWorker.RenderSnapshot
import uts.sdk.modules.uniAiWorker.deleteRenderAssets
import uts.sdk.modules.uniAiWorker.persistRenderAssets
import uts.sdk.modules.uniAiWorker.renderContentKey
import uts.sdk.modules.uniAiWorker.restoreRenderAssets

open class AiSnapshotWorkerTask : WorkerTaskImpl() {
    /**
     * The ready message carries no id, unlike every reply sent from onMessage.
     */
    override fun entry() {
        // 初始化阶段不接触 Storage API；只在消息到达后读写数据
        this.postMessage(_uO("action" to "ready"));
    }
    override fun onMessage(message: Any) {
        val msg = message as UTSJSONObject;
        // The id is read before the try so that a failure inside it can still be answered with
        // this id; a message without a numeric id throws outside the handler.
        val id = msg.get("id") as Number;
        
        try {
            val action = msg.get("action") as String;

            // delete：删除消息的渲染资源
            if (action == "delete") {
                // Only render assets are deleted here; the stored message JSON and the chat's id
                // list are left as they are.
                deleteRenderAssets(msg.get("messageId") as String, null);
                this.postMessage(_uO("id" to id, "ok" to true));
                return;
            }

            // Both actions write the message body, and only add-message also updates the chat's id
            // list.
            if (action == "save-message" || action == "add-message") {
                val message = msg.get("message") as UTSJSONObject;
                val messageId = message.get("_id") as String;

                // 1. 持久化消息本体（两个 action 均执行）
                setStorageSync("uni-ai-msg-" + messageId, JSON.stringify(message));

                // 2. add-message：追加到对话的消息 ID 列表
                if (action == "add-message") {
                    val chatId = message.get("chat_id") as String;
                    val msgIdsKey = "uni-ai-chat-" + chatId + "-msgIds";
                    val msgIdsJson = getStorageSync(msgIdsKey) as String;
                    var msgIds: UTSArray<String> = UTSArray<String>();
                    if (msgIdsJson.length > 0) {
                        // If parsing yields null, the list starts empty, so the stored list is
                        // overwritten with only this id.
                        msgIds = JSON.parseType<UTSArray<String>>(msgIdsJson) ?: UTSArray<String>();
                    }
                    // A duplicate id is skipped, so it keeps its first position: adding a to [a,b]
                    // leaves [a,b].
                    if (!msgIds.includes(messageId)) {
                        msgIds.push(messageId);
                    }
                    setStorageSync(msgIdsKey, JSON.stringify(msgIds));
                }

                // 3. 回复不携带 snapshot：只负责消息存储
                this.postMessage(_uO(
                    "id" to id,
                    "ok" to true,
                ));
                return;
            }

            if (action == "remove-messages" || action == "remove-chat") {
                val chatId = msg.get("chatId") as String
                val msgIdsKey = "uni-ai-chat-" + chatId + "-msgIds"
                val msgIdsJson = getStorageSync(msgIdsKey) as String
                var msgIds: UTSArray<String> = UTSArray<String>()
                if (msgIdsJson.length > 0) {
                    msgIds = JSON.parseType<UTSArray<String>>(msgIdsJson) ?: UTSArray<String>()
                }

                val targetMessageIds: UTSArray<String>
                if (action == "remove-chat") {
                    // remove-chat targets every id currently listed for the chat.
                    targetMessageIds = msgIds
                } else {
                    // Ids supplied by the caller that are not in the list still have their stored
                    // JSON and render assets removed.
                    targetMessageIds = msg.get("messageIds") as UTSArray<String>
                }

                for (messageId in resolveUTSValueIterator(targetMessageIds)) {
                    removeStorageSync("uni-ai-msg-" + messageId)
                    deleteRenderAssets(messageId, null)
                }

                if (action == "remove-chat") {
                    removeStorageSync(msgIdsKey)
                } else {
                    // The filter keeps the remaining order: removing [b] from [a,b,c] stores
                    // [a,c].
                    setStorageSync(msgIdsKey, JSON.stringify(msgIds.filter { messageId: String -> !targetMessageIds.includes(messageId) }))
                }
                this.postMessage(_uO("id" to id, "ok" to true))
                return
            }

            // history：恢复对话历史消息
            if (action == "history") {
                val chatId = msg.get("chatId") as String
                val msgIdsKey = "uni-ai-chat-" + chatId + "-msgIds"
                val msgIdsJson = getStorageSync(msgIdsKey) as String
                var msgIds: UTSArray<String> = UTSArray<String>()
                if (msgIdsJson.length > 0) {
                    msgIds = JSON.parseType<UTSArray<String>>(msgIdsJson) ?: UTSArray<String>()
                }

                val messages: UTSArray<UTSJSONObject> = UTSArray<UTSJSONObject>()
                // Ids whose stored JSON is empty or fails to parse are skipped, and the list
                // itself is not changed.
                for (messageId in resolveUTSValueIterator(msgIds)) {
                    val messageJson = getStorageSync("uni-ai-msg-" + messageId) as String
                    if (messageJson.length == 0) {
                        continue
                    }
                    val message = JSON.parseType<UTSJSONObject>(messageJson)
                    if (message == null) {
                        continue
                    }
                    // 恢复时重置渲染态字段
                    message.set("uniAiMdRevision", 0)
                    // Only messages from "uni-ai" with a non-empty body are marked rendered; other
                    // messages keep their stored value.
                    if (message.get("from_uid") == "uni-ai") {
                        val body = (message.get("body") as String?) ?: ""
                        if (body.length > 0) {
                            message.set("rendered", true)
                        }
                    }
                    val search = message.get("search") as UTSJSONObject?
                    if (search?.get("status") == "searching") {
                        search!!.set("status", "cancelled")
                    }
                    messages.push(message)
                }

                // 按 create_time 升序排列
                messages.sort { a: UTSJSONObject, b: UTSJSONObject ->
                    val aTime = a.get("create_time") as Number
                    val bTime = b.get("create_time") as Number
                    aTime - bTime
                }

                this.postMessage(_uO("id" to id, "messages" to messages))
                return
            }

            // 其余 action：解析消息携带的快照
            val snapshot = JSON.parseType<RenderSnapshot>(JSON.stringify(msg.get("snapshot")))!!;
            val currentBody = msg.get("body") as String;

            // action=persist：把快照资源写入 Storage
            if (action == "persist") {
                // bodyKey is recomputed from the current body before persisting, replacing
                // whatever the snapshot carried.
                snapshot.bodyKey = renderContentKey(currentBody);
                val persisted = persistRenderAssets(msg.get("messageId") as String, snapshot, null, null);
                if (persisted.assets.length > 0) {
                    console.info("[render-snapshot] assets saved: message=" + (msg.get("messageId") as String) + " count=" + persisted.assets.length.toString(10));
                }
                this.postMessage(_uO(
                    "id" to id,
                    "snapshot" to persisted,
                ));
                return;
            }

            // 默认 action=restore：Storage 快照 + body
            val restored = restoreRenderAssets(snapshot, currentBody, null, null);
            if (restored != null && restored.assets.length > 0) {
                console.info("[render-snapshot] assets restored: count=" + restored.assets.length.toString(10));
            }
            this.postMessage(_uO(
                "id" to id,
                "snapshot" to restored,
            ));
        } catch (err: Throwable) {
            // Storage actions that fail also get this reply, which has neither ok nor messages,
            // only a null snapshot.
            console.error("[render-snapshot] " + err);
            this.postMessage(_uO("id" to id, "snapshot" to null));
        }
    }
}
