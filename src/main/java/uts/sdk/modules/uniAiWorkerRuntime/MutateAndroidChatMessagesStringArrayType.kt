/*
 * Gson TypeToken that keeps the erased UTSArray<String> element type for deserialization.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.gson.reflect.TypeToken

class MutateAndroidChatMessagesStringArrayType : TypeToken<UTSArray<String>>() {
  }
