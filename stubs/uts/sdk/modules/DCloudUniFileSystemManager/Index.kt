// Stand-in for the host's file system manager (package uts.sdk.modules.DCloudUniFileSystemManager),
// written from the project's calls: synchronous operations on real files. Script paths are mapped
// with UTSAndroid.convert2AbsFullPath ("unifile://..." under the data root, "/..." under the app
// root); a failing operation throws a UniError whose errMsg names the operation and the cause
// (errCode 1 missing, 2 exists, 3 is a directory, 4 not a directory, 5 not empty, 6 bad encoding
// or data, 7 system error).
package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uniapp.UniError
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

open class FileSystemManager {
    private fun file(path: String): File = File(UTSAndroid.convert2AbsFullPath(path))

    private fun fail(operation: String, errCode: Number, cause: String): Nothing =
        throw UniError("uni-fileSystemManager", errCode, "$operation:fail $cause")

    private fun existing(operation: String, path: String): File =
        file(path).takeIf { it.exists() } ?: fail(operation, 1, "no such file or directory, \"$path\"")

    /** Returns when the path exists; throws otherwise. */
    fun accessSync(path: String) {
        existing("accessSync", path)
    }

    /** Creates the directory, with its missing parents when recursive. */
    fun mkdirSync(dirPath: String, recursive: Boolean) {
        val dir = file(dirPath)
        if (dir.exists()) fail("mkdirSync", 2, "file already exists, \"$dirPath\"")
        if (!recursive && dir.parentFile?.isDirectory != true) fail("mkdirSync", 1, "no such file or directory, \"$dirPath\"")
        if (!(if (recursive) dir.mkdirs() else dir.mkdir())) fail("mkdirSync", 7, "system error, \"$dirPath\"")
    }

    /** The file's content as text ("utf-8") or as base64 ("base64"). */
    fun readFileSync(filePath: String, encoding: String): Any {
        val file = existing("readFileSync", filePath)
        if (file.isDirectory) fail("readFileSync", 3, "illegal operation on a directory, \"$filePath\"")
        val bytes = file.readBytes()
        return when (encoding.lowercase()) {
            "utf-8", "utf8" -> String(bytes, Charsets.UTF_8)
            "base64" -> Base64.getEncoder().encodeToString(bytes)
            else -> fail("readFileSync", 6, "invalid encoding $encoding")
        }
    }

    /** Writes text ("utf-8"), decoded base64 ("base64") or an ArrayBuffer; the directory must exist. */
    fun writeFileSync(filePath: String, data: Any, encoding: String) {
        val file = file(filePath)
        if (file.parentFile?.isDirectory != true) fail("writeFileSync", 1, "no such file or directory, \"$filePath\"")
        val bytes = when {
            data is ArrayBuffer -> data.bytes
            encoding.lowercase() == "base64" -> try {
                Base64.getMimeDecoder().decode(data.toString())
            } catch (e: IllegalArgumentException) {
                fail("writeFileSync", 6, "invalid base64 data")
            }
            else -> data.toString().toByteArray(Charsets.UTF_8)
        }
        file.writeBytes(bytes)
    }

    /** Moves the file or directory, replacing a file at the new path. */
    fun renameSync(oldPath: String, newPath: String) {
        val source = existing("renameSync", oldPath)
        try {
            Files.move(source.toPath(), file(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            fail("renameSync", 7, "system error, " + (e.message ?: e.javaClass.simpleName))
        }
    }

    /** Removes the directory; with recursive its content too, else it must be empty. */
    fun rmdirSync(dirPath: String, recursive: Boolean) {
        val dir = existing("rmdirSync", dirPath)
        if (!dir.isDirectory) fail("rmdirSync", 4, "not a directory, \"$dirPath\"")
        if (!recursive && !dir.list().isNullOrEmpty()) fail("rmdirSync", 5, "directory not empty, \"$dirPath\"")
        if (!(if (recursive) dir.deleteRecursively() else dir.delete())) fail("rmdirSync", 7, "system error, \"$dirPath\"")
    }
}
