/*
 * Declares the Retrofit endpoints for listing and creating way bills, all on "/way_bill/" and all
 * returning raw ResponseBody. The instance is built from VoltooApi's shared Retrofit, so the
 * stored token header is attached to each call.
 */
package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WayBillApi {

    @GET("/way_bill/")
    fun loadWayBillHistory(): Call<ResponseBody>

    /**
     * Uses the same path with starting_after added as a query parameter; the overload without
     * arguments sends no query.
     */
    @GET("/way_bill/")
    fun loadWayBillHistory(@Query("starting_after") starting_after: Int): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/way_bill/")
    fun createWayBill( @Field(value = "count") count: Int,
                       @Field(value = "type") type: String,
                       @Field(value = "first_name") first_name: String,
                       @Field(value = "last_name") last_name: String,
                       @Field(value = "street") street: String,
                       @Field(value = "street_nr") street_nr: String,
                       @Field(value = "city") city: String,
                       @Field(value = "postal_code") postal_code: String): retrofit2.Call<ResponseBody>

    companion object {
        val instance = VoltooApi.instance.create(WayBillApi::class.java)
    }
}
