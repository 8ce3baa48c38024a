/*
 * Gson TypeToken that preserves the UTSArray<UTSJSONObject> generic type, which erasure would
 * otherwise drop.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.gson.reflect.TypeToken

class ReadAndroidChatListJsonArrayType : TypeToken<UTSArray<UTSJSONObject>>() {
  }
