package update

import android.app.Activity
import com.melnovio.speed_library.model.BaseModel
import com.melnovio.speed_library.model.VersionModel
import dialog.CommonDialog
import helper.AppPreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import network.ApiClient
import utils.WebLauncher
import tools.AppUtils
import utils.ResponseHandler
import utils.ToastUtils

object UpdateManager {
    /** Asks the server for the newest version and offers its download when it is newer than this one. */
    fun checkUpdate(activity: Activity, showToast: Boolean) {
        ApiClient.service().common_version()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: BaseModel<VersionModel> ->
                val version = response.getData()
                if (!ResponseHandler.isSuccess(response, showToast) || version == null || activity.isFinishing) return@subscribe
                AppPreferences.setLatestVersionCode(version.version_code)
                if (version.version_code > AppUtils.getVersionCode(activity)) {
                    CommonDialog(activity).apply {
                        setTitleText("发现新版本")
                        setMessageText("V${version.version_name ?: ""} 已发布，是否下载？")
                        setConfirmText("立即下载")
                        setOnConfirmClickListener {
                            dismiss()
                            WebLauncher.open(activity, version.download_url ?: "")
                        }
                        show()
                    }
                } else if (showToast) {
                    ToastUtils.show("当前已是最新版本")
                }
            }, { e -> if (showToast) ResponseHandler.handleError(e) })
    }
}
