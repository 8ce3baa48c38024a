/*
 * Gson TypeToken that lets Gson produce a UTSJSONObject from parsed JSON.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.gson.reflect.TypeToken

class ReadAndroidSvgCacheJsonObjectType : TypeToken<UTSJSONObject>() {
  }
