package network

import com.melnovio.speed_library.R
import com.melnovio.speed_library.model.BaseModel
import com.melnovio.speed_library.model.CaptchaModel
import com.melnovio.speed_library.model.CommonModel
import com.melnovio.speed_library.model.ConfigModel
import com.melnovio.speed_library.model.UserModel
import com.melnovio.speed_library.model.VersionModel
import helper.AppPreferences
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @GET("common/config")
    fun common_config(): Observable<BaseModel<ConfigModel>>

    @GET("common/version")
    fun common_version(): Observable<BaseModel<VersionModel>>

    /** type 1: password reset, 2: rebinding the account */
    @FormUrlEncoded
    @POST("common/captcha")
    fun common_captcha(@Field("account") account: String, @Field("type") type: Int): Observable<BaseModel<CaptchaModel>>

    @FormUrlEncoded
    @POST("user/updateUsername")
    fun user_updateUsername(@Field("account") account: String, @Field("captcha") captcha: String): Observable<BaseModel<UserModel>>

    @FormUrlEncoded
    @POST("user/forgetPassword")
    fun user_forgetPassword(
        @Field("account") account: String,
        @Field("password") password: String,
        @Field("captcha") captcha: String
    ): Observable<BaseModel<CommonModel>>
}

object ApiClient {
    private val service: ApiService by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            // The stored user's token names who is asking.
            val token = AppPreferences.getUser()?.token ?: ""
            chain.proceed(chain.request().newBuilder().header("token", token).build())
        }.build()
        Retrofit.Builder()
            .baseUrl(AppPreferences.getContext().getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
            .build()
            .create(ApiService::class.java)
    }

    fun service(): ApiService = service
}
