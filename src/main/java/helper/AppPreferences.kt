package helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.melnovio.speed_library.model.ConfigModel
import com.melnovio.speed_library.model.UserModel

/** The stored user, the server's config and the app's settings, in one SharedPreferences file. */
object AppPreferences {
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        this.context = context.applicationContext
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }

    fun getContext(): Context = context

    fun getUser(): UserModel? = read("user", UserModel::class.java)

    fun saveUser(user: UserModel) = write("user", user)

    fun logout() = prefs.edit().remove("user").apply()

    fun getConfig(): ConfigModel? = read("config", ConfigModel::class.java)

    fun saveConfig(config: ConfigModel) = write("config", config)

    fun getUseMusic(): Int = prefs.getInt("use_music", 0)

    fun setUseMusic(value: Int) = prefs.edit().putInt("use_music", value).apply()

    fun getLatestVersionCode(): Int = prefs.getInt("latest_version_code", 0)

    fun setLatestVersionCode(value: Int) = prefs.edit().putInt("latest_version_code", value).apply()

    fun getAppRoute(): Int = prefs.getInt("app_route", 0)

    fun setAppRoute(value: Int) = prefs.edit().putInt("app_route", value).apply()

    fun getSmartRoute(): Int = prefs.getInt("smart_route", 1)

    fun setSmartRoute(value: Int) = prefs.edit().putInt("smart_route", value).apply()

    fun setRouteEnabled(value: Int) = prefs.edit().putInt("route_enabled", value).apply()

    /** Packages of the apps picked for app route. */
    fun getAgentApps(): Set<String> = prefs.getStringSet("agent_apps", null) ?: emptySet()

    fun setAgentApps(packages: Set<String>) = prefs.edit().putStringSet("agent_apps", packages).apply()

    private fun <T> read(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun write(key: String, value: Any) = prefs.edit().putString(key, gson.toJson(value)).apply()
}
