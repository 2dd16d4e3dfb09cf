package utils

import com.melnovio.speed_library.model.BaseModel

object ResponseHandler {
    /** Whether the server answered code 200; otherwise its msg is toasted when [showToast]. */
    fun isSuccess(response: BaseModel<*>, showToast: Boolean): Boolean {
        if (response.code == 200) return true
        if (showToast) ToastUtils.show(response.msg ?: "请求失败")
        return false
    }

    fun handleError(e: Throwable) {
        ToastUtils.show("网络错误，请稍后再试")
    }
}
