/*
 * Declares the order endpoints for listing unexpressed and unreviewed orders, counting unexpressed
 * ones, and creating, estimating and cancelling orders. All of them go through one proxy from
 * VoltooApi.instance.
 */
package com.evdara.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface OrderApi {
    /**
     * Pairs a list of order strings with a has_more flag.
     */
    data class OrderResponse(val orders:List<String>,val has_more:Boolean)
    @GET("/order/unexpress/")
    fun getUnExpressOrders():Call<ResponseBody>
    @GET("/order/unexpress/")
    fun getUnExpressOrders(@Query("starting_after") starting_after:String):Call<ResponseBody>



    @GET("/order/unreviewed/")
    fun getUnReviewedOrders():Call<ResponseBody>
    @GET("/order/unreviewed/")
    fun getUnReviewedOrders(@Query("starting_after") starting_after:String):Call<ResponseBody>

    /**
     * Unlike the form calls, create and estimation take a prebuilt RequestBody, so its content
     * type and encoding are set by the caller.
     */
    @POST("/order/")
    fun createOrder(@Body body:RequestBody):Call<ResponseBody>
    @POST("/order/estimation/")
    fun estimationOrder(@Body body: RequestBody):Call<ResponseBody>

    @FormUrlEncoded
    @POST("/order/cancel/")
    fun cancelOrder(@Field("order_id") order_id: String): Call<ResponseBody>
    @GET("/order/count/")
    fun getUnExpressCount():Call<ResponseBody>

    companion object {
        val instance:OrderApi

        init {
            instance = VoltooApi.instance.create(OrderApi::class.java)
        }
    }

}
