/*
 * Declares the express endpoints for creating, loading, cancelling and deleting an express, for
 * moving orders into and out of one, and for listing paid, unpaid and pickup expresses. It also
 * covers tracking by nu and booking or pricing an appointment. Every call returns a raw
 * ResponseBody that callers decode. All calls share the one proxy that is built from
 * VoltooApi.instance when the companion object is first accessed.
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

interface ExpressApi {

    @GET("/express/")
    fun loadExpress(@Query("express_id") express_id: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/express/")
    fun createExpress(@Field("name") name: String): Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(path = "/express/", method = "DELETE", hasBody = true)
    fun deleteExpress(@Field("express_id") express_id: String): Call<ResponseBody>

    /**
     * Each list endpoint comes as two overloads: the one with starting_after adds it as a query
     * parameter, and the one without requests the bare path.
     */
    @GET("/express/paid/")
    fun getPaidExpress(@Query("starting_after") starting_after: String): Call<ResponseBody>

    @GET("/express/paid/")
    fun getPaidExpress(): Call<ResponseBody>

    @GET("/express/pickup/")
    fun getPickUpList(@Query("starting_after") starting_after: String): Call<ResponseBody>

    @GET("/express/pickup/")
    fun getPickUpList(): Call<ResponseBody>

    @GET("/express/unpaid/")
    fun getUnPaidExpress(): Call<ResponseBody>

    @GET("/express/unpaid/")
    fun getUnPaidExpress(@Query("starting_after") starting_after: String): Call<ResponseBody>

    @GET("/transfer/")
    fun loadLogistics(@Query("nu") nu: String): Call<ResponseBody>

    /**
     * orders travels as a single form field string, so several orders must already be joined into
     * that one string by the caller.
     */
    @FormUrlEncoded
    @POST("/express/orders/")
    fun addOrderToExpress(
        @Field("orders") orders: String, @Field("express_id") express_id: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(path = "/express/orders/", method = "DELETE", hasBody = true)
    fun deleteOrderFromExpress(
        @Field("orders") orders: String, @Field("express_id") express_id: String
    ): Call<ResponseBody>

    /**
     * Field names are sent exactly as written, including the capitalised address keys;
     * goods_amount and floor go into the form as the decimal text of their Ints.
     */
    @FormUrlEncoded
    @POST("/express/appointment/")
    fun appointment(
        @Field("date") date: String,
        @Field("ready_time") ready_time: String,
        @Field("close_time") close_time: String,
        @Field("goods_amount") goods_amount: Int,
        @Field("AddressLine") AddressLine: String,
        @Field("City") City: String,
        @Field("StateProvince") StateProvince: String,
        @Field("PostalCode") PostalCode: String,
        @Field("CountryCode") CountryCode: String,
        @Field("phone") phone: String,
        @Field("floor") floor: Int
    ): Call<ResponseBody>

    /**
     * This uses the same path as appointment but with GET, so every value goes in the query
     * string; date, ready_time and close_time are Ints here rather than Strings.
     */
    @GET("/express/appointment/")
    fun getExpressPrice(
        @Query("date") date: Int,
        @Query("ready_time") ready_time: Int,
        @Query("close_time") close_time: Int,
        @Query("AddressLine") AddressLine: String,
        @Query("City") City: String,
        @Query("StateProvince") StateProvince: String,
        @Query("PostalCode") PostalCode: String,
        @Query("CountryCode") CountryCode: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/express/cancel/")
    fun cancelExpress(@Field("express_id") express_id: String): Call<ResponseBody>

    companion object {
        val instance: ExpressApi

        init {
            instance = VoltooApi.instance.create(ExpressApi::class.java)
        }
    }
}
