package utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melnovio.speed_library.model.WhiteListInfo
import com.melnovio.speed_library.module.web.WebActivity
import helper.AppPreferences
import java.util.Locale

object ValidatorUtils {
    private val PHONE = Regex("^1\\d{10}$")
    private val EMAIL = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")

    fun isPhone(text: String): Boolean = PHONE.matches(text)

    fun isEmail(text: String): Boolean = EMAIL.matches(text)

    fun isPasswordValid(password: String): Boolean = password.length >= 6

    fun getAppLabel(): String {
        val context = AppPreferences.getContext()
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    fun logoDrawable(context: Context): Drawable = context.applicationInfo.loadIcon(context.packageManager)

    fun isRussianRegion(): Boolean = Locale.getDefault().country.equals("RU", ignoreCase = true)

    /** The intent a whitelist entry describes: its action, its component and its data URI, each if given. */
    fun buildIntent(item: WhiteListInfo.IntentItem): Intent {
        val intent = Intent(item.action ?: Intent.ACTION_MAIN)
        item.component?.let { intent.component = ComponentName.unflattenFromString(it) }
        item.data?.let { intent.data = Uri.parse(it) }
        return intent
    }

    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /** Opens [url] in the app's own web screen, under [title]. */
    fun openWebPage(context: Context, url: String, title: String) {
        context.startActivity(Intent(context, WebActivity::class.java).putExtra("url", url).putExtra("title", title))
    }

    /** A black-on-white QR code of [text], [sizeDp] wide and high. */
    fun createQrCode(context: Context, text: String, sizeDp: Int): Bitmap {
        val size = (sizeDp * context.resources.displayMetrics.density).toInt()
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
