/*
 * Exposes one GET on /home/ that returns the raw body, through a proxy built from
 * VoltooApi.instance.
 */
package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface HomeApi {

    @GET("/home/")
    fun getHomeInfo():Call<ResponseBody>

    companion object {
        val instance:HomeApi
        init {
             instance=VoltooApi.instance.create(HomeApi::class.java)
        }
    }
}
