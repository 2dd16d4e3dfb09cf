package com.melnovio.speed_library

import android.app.Application
import helper.AppPreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import network.ApiClient
import utils.ResponseHandler

/** The app's start: opens the stored settings, then fetches and stores the server's config. */
class SpeedApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        ApiClient.service().common_config()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val config = response.getData()
                if (ResponseHandler.isSuccess(response, false) && config != null) AppPreferences.saveConfig(config)
            }, { /* a failed fetch keeps the stored config */ })
    }
}
