package utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object WebLauncher {
    /** Opens [url] in the phone's browser. */
    fun open(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            ToastUtils.show("未找到可打开网页的应用")
        }
    }
}
