/*
 * Routes bridge calls to UTS module handlers registered by module name, and passes instance
 * registration, lookup and removal through to ProxyModule. invokeUTSMethod handles the reserved
 * _uts_bridge method 1 itself, before any handler lookup.
 */
package io.dcloud.uts

import io.dcloud.uniappxv.json_bridge.uts.ProxyModule
import java.util.concurrent.ConcurrentHashMap

/*
* 对接基座相关的bridge
* */
object UTSBridge {
    /**
     * Holds one handler per module name, so registering a name again replaces the earlier handler.
     */
    private val utsMethods : ConcurrentHashMap<String, (Number, Array<Any?>) -> Any?> = ConcurrentHashMap<String, (Number, Array<Any?>) -> Any?>()
    @JvmStatic
    fun registerUTSMethod(moduleName: String, method: (id: Number, params: Array<Any?>) -> Any?): Unit {
        // count() is the string length, so only an empty name is rejected.
        if (moduleName.count() <= 0) {
            throw IllegalArgumentException("moduleName must not be empty")
        }
        utsMethods.put(moduleName, method)
    }
    fun destroyInstance(obj: Any) {
        ProxyModule.destroyUtsInstance(obj)
    }
    @Throws(UTSError::class)
    @JvmStatic
    fun invokeUTSMethod(moduleName: String, methodId: Int, params: Array<Any?>): Any? {
        // Releases the instance whose id is the first param, for example params [5] unregisters 5.
        // A missing or non-Number first param is ignored, and Unit is returned either way.
        if ((moduleName == "_uts_bridge") && (methodId == 1)) {
            val nativeInstanceId = params.firstOrNull() as? Number
            if (nativeInstanceId != null) {
                unRegisterJavaScriptClassInstance(nativeInstanceId.toInt())
            }
            return Unit
        }
        // An unregistered module throws UTSError; otherwise the handler gets methodId and params.
        return (utsMethods.get(moduleName) ?: throw UTSError(getMissingModuleErrorMessage(moduleName)))(methodId, params)
    }
    fun getJavaScriptClassInstance(instanceId: Int): Any? {
        return ProxyModule.utsInstances[instanceId]
    }
    fun registerJavaScriptClassInstance(nativeInstance: Any?): Int {
        // A null instance maps to 0 without touching ProxyModule.
        if (nativeInstance == null) {
            return 0
        }
        return ProxyModule.registerUtsInstance(nativeInstance)
    }
    private fun getMissingModuleErrorMessage(moduleName: String): String {
        // A name such as "_foo" yields a message naming "foo"; other names appear unchanged.
        return if (moduleName.startsWith("_")) {
            "${moduleName.removePrefix("_")} 模块不存在，请重新打自定义基座。"
        } else {
            "$moduleName 插件不存在或者编译错误，请检查插件代码是否存在错误。"
        }
    }
    fun unRegisterJavaScriptClassInstance(instanceId: Int) {
        ProxyModule.unRegisterUtsInstance(instanceId)
    }
}
