package com.evdara.api

import com.evdara.bean.Notice
import retrofit2.Call
import retrofit2.http.GET

interface NoticeApi {

    /**
     * Returns a parsed type, so the shared Retrofit setup needs a converter for it.
     */
    @GET("/notice")
    fun getNotice(): Call<NoticeRespone>

    data class NoticeRespone(val notice: List<Notice>)

    companion object {
        @JvmField val instance: NoticeApi
        fun getInstance() = instance

        init {
            instance = VoltooApi.getInstance().create(NoticeApi::class.java)
        }
    }
}
