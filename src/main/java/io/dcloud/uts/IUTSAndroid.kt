/*
 * Declares the Android host services that UTS code calls: activity and context access, conversion
 * of sizes, colors, fonts and paths, app, device and screen information, themes, and lifecycle and
 * permission events. Implementations supply the behaviour; only getAppName and destroyInstance
 * have default bodies. Most events pair an on method that registers a callback with an off method
 * that removes it. Theme subscriptions differ: the on call returns a Number, and the matching off
 * call takes that Number rather than the callback.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher

interface IUTSAndroid {
    fun getUniActivity(): Activity
    fun getAppContext(): Context

    /**
     * 是否在主线程
     */
    fun isUIThread(): Boolean

    /**
     * The result is nullable, so callers must handle a relative path that yields no absolute path.
     */
    fun convert2AbsFullPath(relativePath: String): String?

    fun convertToNativePx(value: String, defaultPx: Int): Int

    /**
     * The string color comes with a fallback Int, and the result is an Int color.
     */
    fun convertToNativeColor(color: String, defaultColor: Int): Int

    fun getFontFamily(name: String): Typeface?

    /**
     * 是否调试模式(桥接通道是否使用了同步模式)
     */
    fun isSyncDebug(): Boolean

    /**
     * Takes a type string and the permission names as a UTSArray of strings.
     */
    fun execPermissionRequestListener(type: String, permissions: UTSArray<String>)


    fun getTopPageView(): View?

    fun getTopPageActivity(): Activity?

    fun getDeviceID(context: Context): String

    fun getOAID(): String

    fun getScreenInfo(): UTSJSONObject?

    fun getAppName(): String {
        // Implementations that don't override this report an empty app name.
        return ""
    }

    fun getAppId(): String

    fun getAppVersion(): UTSJSONObject

    fun getAppScheme(): String

    /**
     * pageRoute defaults to null, so callers may register without naming a page.
     */
    fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String? = null)

    fun unRegisterActivityCallback(callback: IUniActivityCallback)

    //app config
    fun onAppConfigChange(callback: (UTSJSONObject) -> Unit)
    /**
     * The callback defaults to null, so it may be omitted; what a null argument removes is up to
     * the implementation.
     */
    fun offAppConfigChange(callback: ((UTSJSONObject) -> Unit)? = null)

    //trim memory
    fun onAppTrimMemory(callback: (Number) -> Unit)
    fun offAppTrimMemory(callback: ((Number) -> Unit)? = null)

    fun getUniCompilerVersion(): String

    /**
     * uniac 版本
     */
    fun getUniCompilerRuleVersion(): Number?

    fun getUniRuntimeVersion(): String?

    fun isUniMp(): Boolean

    /**
     * 是否是uni-app-x
     */
    fun isUniAppX(): Boolean

    fun getInnerVersion(): String

    fun getLanguageInfo(context: Context): UTSJSONObject?

    fun getWebViewInfo(context: Context): UTSJSONObject?


    fun getAppRootPath(appId: String? = null): String

    fun getAppWgtVersion(appId: String? = null): String

    /**
     * Keep the returned Number, because offAppThemeChanged takes it rather than the callback.
     */
    fun onAppThemeChanged(callback: ((UTSJSONObject) -> Unit)): Number

    fun onOsThemeChanged(callback: ((UTSJSONObject) -> Unit)): Number

    /**
     * Takes the Number returned by onOsThemeChanged.
     */
    fun offOsThemeChanged(unRegisterId: Number)

    fun offAppThemeChanged(unRegisterId: Number)

    /**
     * app的主题 auto dark light
     */
    fun setAppTheme(theme: String)

    /**
     * app的主题 auto dark light
     */
    fun getAppTheme(): String?


    /**
     * 系统的主题 light dark
     */
    fun getOsTheme(): String?

    fun setAppPath(appId: String, versionName: String, path: String): Number

    fun getNavigationMode(): String


    fun quitApp()


    fun onPermissionRequest(listener: (UTSArray<String>) -> Unit)

    /**
     * Unlike the activity off methods, the permission off methods need a non-null listener, so the
     * caller has to keep the listener it registered.
     */
    fun offPermissionRequest(listener: (UTSArray<String>) -> Unit)

    fun onPermissionConfirm(listener: (UTSArray<String>) -> Unit)

    fun offPermissionConfirm(listener: (UTSArray<String>) -> Unit)

    fun onPermissionComplete(listener: (UTSArray<String>) -> Unit)

    fun offPermissionComplete(listener: (UTSArray<String>) -> Unit)

    fun onAppActivityPause(callback: () -> Unit)

    fun offAppActivityPause(callback: (() -> Unit)? = null)

    fun onAppActivityResume(callback: () -> Unit)

    fun offAppActivityResume(callback: (() -> Unit)? = null)

    fun onAppActivityDestroy(callback: () -> Unit)

    fun offAppActivityDestroy(callback: (() -> Unit)? = null)

    fun onAppActivityStop(callback: () -> Unit)

    /**
     * Unlike the other activity off methods, this one has no null default, so a callback must
     * always be passed.
     */
    fun offAppActivityStop(callback: () -> Unit)

    /**
     * Hands callers a CoroutineDispatcher to run DOM work on.
     */
    fun getDomCoroutineDispatcher(): CoroutineDispatcher
    // 获取状态栏高度
    fun getStatusBarHeight(): Int
    // 是否显示 TabBar
    fun isTabBarShow(): Boolean
    // 是否显示 TitleNViews
    fun isTitleNViewShow(): Boolean

    fun getWindowHeight(): Int

    // 获取安全区域边距
    fun getSafeAreaInsets(): UTSJSONObject?
    fun destroyInstance(obj: Any) {
    }

    fun onAppActivityBack(callback: () -> Unit)
    fun offAppActivityBack(callback: (() -> Unit)? = null)
    /**
     * The callback receives the request code, the permission names and their results as a UTSArray
     * of Numbers.
     */
    fun onAppActivityRequestPermissionsResult(callback: (Int, UTSArray<String>, UTSArray<Number>) -> Unit)
    fun offAppActivityRequestPermissionsResult(callback: ((Int, UTSArray<String>, UTSArray<Number>) -> Unit)? = null)
    /**
     * The callback's Intent parameter is non-null.
     */
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent) -> Unit)
    fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent) -> Unit)? = null)
}
