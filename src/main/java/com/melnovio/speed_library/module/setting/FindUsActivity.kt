/*
 * Shows the official website address with a QR code and lets the user copy it, open it, or save a
 * contact image to the gallery. showWebsiteInfo picks the configured official_website when it is
 * present, otherwise the default from CountdownConfig, and stores it in websiteUrl, which the copy
 * and open buttons read later. Saving checks the storage permission first: below API 29
 * WRITE_EXTERNAL_STORAGE is requested and the image URL waits in pendingImageUrl until
 * onRequestPermissionsResult. saveImage then loads the bitmap with Glide and writes it with
 * ImageSaver. The downloading flag, set in saveImage and cleared by each Glide callback, makes
 * save taps do nothing while a load is running.
 */
package com.melnovio.speed_library.module.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melnovio.speed_library.R
import base.BaseActivity
import utils.CountdownConfig
import utils.ToastUtils
import helper.AppPreferences
import utils.ValidatorUtils
import utils.ImageSaver
import utils.WebLauncher

class FindUsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set once in onCreate; the open button does nothing while it is empty.
     */
    private var websiteUrl: String = ""
    private var downloading: Boolean = false
    // Image to save once the storage permission is granted
    private var pendingImageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_us)
        showWebsiteInfo()
        bindClickListeners()
    }

    private fun showWebsiteInfo() {
        findViewById<TextView>(R.id.headerbar_title).text = "官网/下载"
        websiteUrl = CountdownConfig.getDefaultWebsite()
        val config = AppPreferences.getConfig()
        if (config != null) {
            val website = config.official_website
            if (!website.isNullOrEmpty()) {
                websiteUrl = website
            }
        }
        // The QR bitmap is built from the same address that is shown as text below it, so the two
        // always match.
        val qrBitmap = ValidatorUtils.createQrCode(this, websiteUrl, 130)
        findViewById<ImageView>(R.id.qr_code_view).setImageBitmap(qrBitmap)
        findViewById<TextView>(R.id.tv_website_url).text = websiteUrl
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)
        findViewById<Button>(R.id.btn_copy_url).setOnClickListener(this)
        findViewById<Button>(R.id.btn_open_url).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v === findViewById<View>(R.id.ll_back)) {
            finish()
        } else if (v === findViewById<View>(R.id.btn_save)) {
            // Ignored while a Glide load is in progress, so repeated taps cannot start parallel
            // downloads or duplicate saves.
            if (downloading) return
            val config = AppPreferences.getConfig()
            val imgUrl = config?.contact_us_image_url
            // A null config or an empty contact_us_image_url gives a toast instead of a download.
            if (!imgUrl.isNullOrEmpty()) {
                if (hasStoragePermission()) {
                    saveImage(imgUrl)
                } else {
                    pendingImageUrl = imgUrl
                    requestStoragePermission()
                }
            } else {
                ToastUtils.show("暂无可保存的图片")
            }
        } else if (v === findViewById<View>(R.id.btn_copy_url)) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("url", websiteUrl))
            ToastUtils.show("已复制官网地址")
        } else if (v === findViewById<View>(R.id.btn_open_url)) {
            if (websiteUrl.isNotEmpty()) {
                WebLauncher.open(this, websiteUrl)
            }
        }
    }

    private fun hasStoragePermission(): Boolean {
        // On API 29 and above no permission is checked, so saves on those versions never trigger a
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            this,
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            REQ_PERMISSION_STORAGE
        )
    }

    /**
     * Glide.with(this) ties the load to the activity's lifecycle, and the CustomTarget receives
     * the decoded Bitmap instead of an ImageView.
     */
    private fun saveImage(imageUrl: String) {
        downloading = true
        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    downloading = false
                    // The album name depends on the region check, so the saved image lands in one
                    // of two album folders.
                    val albumName =
                        if (ValidatorUtils.isRussianRegion()) "brand_one_contact_us" else "brand_two_contact_us"
                    val msg =
                        if (ImageSaver.save(this@FindUsActivity, resource, albumName)) "已保存到相册" else "保存失败"
                    ToastUtils.show(msg)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    downloading = false
                    ToastUtils.show("下载失败，请稍后再试")
                }

                // Also releases the flag, so a load that is cleared before it finishes, for
                // example when the activity is destroyed, does not leave saving blocked.
                override fun onLoadCleared(errorDrawable: Drawable?) {
                    downloading = false
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSION_STORAGE) {
            // Only the first result is read because exactly one permission was requested; an empty
            // array, as when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingImageUrl?.let { saveImage(it) }
            } else {
                ToastUtils.show("存储权限被拒绝，无法保存图片")
            }
            // Cleared in both branches so that a later grant cannot save a stale URL.
            pendingImageUrl = null
        }
    }

    companion object {
        private const val REQ_PERMISSION_STORAGE = 1001
    }
}
