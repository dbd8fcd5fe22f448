/*
 * Fetches notices as NoticeRespone, a wrapper around a list. Retrofit can only produce that type
 * if VoltooApi.instance has a matching converter registered.
 */
package com.evdara.api

import com.evdara.bean.Notice
import retrofit2.Call
import retrofit2.http.GET

interface NoticeApi {

    @GET("/notice")
    fun getNotice(): Call<NoticeRespone>

    data class NoticeRespone(val notice: List<Notice>)

    companion object {
        val instance: NoticeApi

        init {
            instance = VoltooApi.instance.create(NoticeApi::class.java)
        }
    }
}
