package tools

import android.content.Context

object AppUtils {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun readAsset(context: Context, name: String): String = context.assets.open(name).bufferedReader().use { it.readText() }
}
