package com.melnovio.speed_library.model

/** The server's answer: code 200 is success, msg says why not. */
class BaseModel<T> {
    var code: Int = 0
    var msg: String? = null
    private var data: T? = null

    fun getData(): T? = data
}

class UserModel {
    var uid: Long = 0
    var phone: String? = null
    var email: String? = null
    var token: String = ""
    var use_device_num: Int? = 0
}

class CaptchaModel

class CommonModel

class ConfigModel {
    var is_show_use_music_backguard: Int? = null
    var login_device_limit: Int? = null
    var route_model_desc: String? = null
    var faq_url: String? = null
    var official_website: String? = null
    var contact_us_image_url: String? = null
}

class VersionModel {
    var version_code: Int = 0
    var version_name: String? = null
    var download_url: String? = null
}

/** whitelist.json: per phone brand, the settings screens that let this app start by itself. */
class WhiteListInfo {
    var items: List<Item>? = null

    class Item {
        var device: Device? = null
        var intents: List<IntentItem>? = null
    }

    class Device {
        var brand: String? = null
    }

    class IntentItem {
        var title: String? = null
        var message: String? = null
        var action: String? = null
        /** package/class of the screen, as ComponentName.flattenToString writes it */
        var component: String? = null
        var data: String? = null
    }
}
