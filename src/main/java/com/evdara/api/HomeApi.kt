package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface HomeApi {

    @GET("/home/")
    fun getHomeInfo():Call<ResponseBody>

    companion object {
        @JvmField val instance:HomeApi
        fun getInstance() = instance
        // Initialized once, on first access to the companion's instance.
        init {
             instance=VoltooApi.getInstance().create(HomeApi::class.java)
        }
    }
}
