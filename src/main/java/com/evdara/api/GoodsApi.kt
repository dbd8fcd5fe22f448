/*
 * Declares the item endpoints for listing, creating, searching by barcode and deleting goods, plus
 * a list of e-express items. All of them return a raw ResponseBody through a proxy created from
 * VoltooApi.instance.
 */
package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface GoodsApi {

    @GET("/item/")
    fun loadGoods(@Query("timestamp") timestamp: Int): Call<ResponseBody>

    /**
     * weight and price are written to the form as the text of the Double and the Int, for example
     * 1.5 and 299.
     */
    @FormUrlEncoded
    @POST("/item/")
    fun createGoods(
        @Field("barcode") barcode: String,
        @Field("weight") weight: Double,
        @Field("item_name") item_name: String,
        @Field("brand") brand: String,
        @Field("standard") standard: String,
        @Field("price") price: Int,
        @Field("unit") unit: String,
        @Field("timestamp") timestamp: Int
    ): Call<ResponseBody>

    /**
     * This overload posts to the same /item/ path but adds an id field, and Kotlin picks it when
     * the caller passes an id first.
     */
    @FormUrlEncoded
    @POST("/item/")
    fun createGoods(
        @Field("id") id: String,
        @Field("barcode") barcode: String,
        @Field("weight") weight: Double,
        @Field("item_name") item_name: String,
        @Field("brand") brand: String,
        @Field("standard") standard: String,
        @Field("price") price: Int,
        @Field("unit") unit: String,
        @Field("timestamp") timestamp: Int
    ): Call<ResponseBody>

    @GET("/e-express/items/")
    fun loadEExpressItems(): Call<ResponseBody>

    @GET("/item/search/")
    fun searchGoodsByBarCode(@Query("barcode") barcode: String): Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/item/", hasBody = true)
    fun deleteGoods(@Field("id") id: String,
                    @Field("timestamp") timestamp: Int): Call<ResponseBody>

    companion object {
        val instance: GoodsApi

        init {
            instance = VoltooApi.instance.create(GoodsApi::class.java)
        }
    }
}
