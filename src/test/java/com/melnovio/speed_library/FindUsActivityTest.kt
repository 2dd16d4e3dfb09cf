/*
 * Drives FindUsActivity against the API server that WithApiServer starts for this class. It checks
 * that the configured website appears both as text and as a QR code, and that the default website
 * is used when the config leaves it blank. It also checks that the copy and open buttons use that
 * website, and that saving the contact image inserts one gallery row or toasts why it could not.
 * Every test first waits for the app's config fetch, so the activity is created with a stored
 * config.
 */
package com.melnovio.speed_library

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melnovio.speed_library.model.ConfigModel
import com.melnovio.speed_library.module.setting.FindUsActivity
import helper.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import utils.CountdownConfig

@RunWith(RobolectricTestRunner::class)
class FindUsActivityTest : WithApiServer() {
    /**
     * The config arrives on another thread. Without this wait the activity could be created before
     * AppPreferences holds any config, and the URL assertions would race the fetch.
     */
    @Before fun serverConfig() = awaitServerConfig()

    private fun qrText(a: FindUsActivity): String {
        val bitmap = (a.findViewById<ImageView>(R.id.qr_code_view).drawable as BitmapDrawable).bitmap
        // The QR image must be 130 dp wide. At density 1.0 that is 130 px, at 2.0 it is 260, and
        // toInt drops any fraction.
        assertEquals((130 * a.resources.displayMetrics.density).toInt(), bitmap.width)
        val pixels = IntArray(bitmap.width * bitmap.height)
        // ZXing's luminance source takes ARGB ints row by row, so the whole bitmap is copied with
        // a stride equal to its width.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns luminance into black and white for QRCodeReader. decode throws
        // when it finds no code, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun openingShowsConfiguredWebsiteAsTextAndQrCode() {
        val a = open(FindUsActivity::class.java)
        assertEquals("官网/下载", a.text(R.id.headerbar_title))
        assertEquals("http://127.0.0.1:18765/", a.text(R.id.tv_website_url))
        assertEquals("http://127.0.0.1:18765/", qrText(a))
    }

    @Test
    fun openingWithoutOfficialWebsiteShowsDefault() {
        // An empty official_website in the saved config is expected to give CountdownConfig's
        // default in both the text and the QR code.
        AppPreferences.saveConfig(ConfigModel().apply { official_website = "" })
        val a = open(FindUsActivity::class.java)
        assertEquals(CountdownConfig.getDefaultWebsite(), a.text(R.id.tv_website_url))
        assertEquals(CountdownConfig.getDefaultWebsite(), qrText(a))
    }

    @Test
    fun copyAndOpenUseTheWebsite() {
        val a = open(FindUsActivity::class.java)
        a.click(R.id.btn_copy_url)
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("http://127.0.0.1:18765/", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制官网地址", toast())
        a.click(R.id.btn_open_url)
        val browser = a.started()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:18765/", browser.dataString)
    }

    @Test
    fun saveDownloadsTheContactImageIntoTheGalleryOnce() {
        val a = open(FindUsActivity::class.java)
        // The second click lands while the first save is still in flight. The single() checks
        // below prove it caused no second insert.
        a.click(R.id.btn_save)
        a.click(R.id.btn_save)
        // The download and save run off the main thread, so the looper is pumped until some toast
        // shows up.
        waitUntil("the image saved") { toast() != null }
        assertEquals("已保存到相册", toast())
        val inserts = shadowOf(a.contentResolver).insertStatements
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.single().uri)
        // The row must go under the shared Pictures folder with this subfolder as its relative
        // path.
        assertEquals("Pictures/brand_two_contact_us", inserts.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun saveToastsFailedDownloadAndMissingUrl() {
        // The server does not serve this path, so the download fails and gives the failure toast.
        AppPreferences.saveConfig(ConfigModel().apply { contact_us_image_url = "http://127.0.0.1:18765/files/missing.png" })
        val a = open(FindUsActivity::class.java)
        a.click(R.id.btn_save)
        waitUntil("the download to fail") { toast() != null }
        assertEquals("下载失败，请稍后再试", toast())
        // A config with no contact image URL must toast right after the click and one idle, with
        // no waitUntil.
        AppPreferences.saveConfig(ConfigModel())
        a.click(R.id.btn_save)
        assertEquals("暂无可保存的图片", toast())
    }
}
