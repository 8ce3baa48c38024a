// Stand-in for the host's storage, env and app-info APIs (package io.dcloud.uniapp.extapi), written
// from the project's calls. Each key is a file under <data root>/storage holding the value's JSON,
// so values persist across runs; a missing key reads as "".
package io.dcloud.uniapp.extapi

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

object env {
    const val USER_DATA_PATH = "unifile://usr"
    const val CACHE_PATH = "unifile://cache"
}

private val storageLock = Any()

private fun storageDir(): File = File(UTSAndroid.dataRoot, "storage").also { it.mkdirs() }

private fun storageFile(key: String): File = File(storageDir(), URLEncoder.encode(key, "UTF-8"))

fun getStorageSync(key: String): Any? = synchronized(storageLock) {
    val file = storageFile(key)
    if (!file.exists()) "" else JSON.parse(file.readText())
}

fun setStorageSync(key: String, data: Any?) = synchronized(storageLock) {
    val file = storageFile(key)
    val temp = File(file.path + ".tmp")
    temp.writeText(JSON.stringify(data))
    temp.renameTo(file)
    Unit
}

fun removeStorageSync(key: String) = synchronized(storageLock) {
    storageFile(key).delete()
    Unit
}

open class GetStorageInfoResult(val keys: UTSArray<String>, val currentSize: Number, val limitSize: Number)

fun getStorageInfoSync(): GetStorageInfoResult = synchronized(storageLock) {
    val files = storageDir().listFiles { file -> !file.name.endsWith(".tmp") } ?: emptyArray()
    val keys = UTSArray<String>()
    files.sortedBy { it.name }.forEach { keys.push(URLDecoder.decode(it.name, "UTF-8")) }
    GetStorageInfoResult(keys, files.sumOf { it.length() } / 1024, 10240)
}

open class GetAppBaseInfoResult(val appLanguage: String?)

/** Setting uts.appLanguage gives the app's language; the default is the system locale's. */
fun getAppBaseInfo(options: Any?): GetAppBaseInfoResult =
    GetAppBaseInfoResult(System.getProperty("uts.appLanguage") ?: java.util.Locale.getDefault().toLanguageTag())
