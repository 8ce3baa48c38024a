// Stand-in for the host's file-system and base64 APIs (package io.dcloud.uniapp.extapi), written
// from the project's calls: the shared FileSystemManager and ArrayBuffer-to-base64 encoding.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.ArrayBuffer
import uts.sdk.modules.DCloudUniFileSystemManager.FileSystemManager
import java.util.Base64

private val fileSystemManager = FileSystemManager()

fun getFileSystemManager(): FileSystemManager = fileSystemManager

fun arrayBufferToBase64(arrayBuffer: ArrayBuffer): String = Base64.getEncoder().encodeToString(arrayBuffer.bytes)
