/*
 * Declares the contact endpoints as a Retrofit interface. Its single proxy is built from
 * VoltooApi.instance in the companion object. Create, update and delete all send form-encoded
 * fields to the same /contact/ path and differ only by HTTP method. Each call returns the raw
 * response body for the caller to parse.
 */
package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST

interface ContactApi {

    @GET("/contact/")
    fun getContact(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/contact/")
    fun createContact(
        @Field("timestamp") timestamp: Int,
        @Field("id_number") id_number: String,
        @Field("name") name: String,
        @Field("phone") phone: String,
        @Field("province") province: String,
        @Field("city") city: String,
        @Field("district") district: String,
        @Field("address") address: String
    ): Call<ResponseBody>

    /**
     * Update carries the same fields as create plus the id of the record being changed, and is
     * sent with PATCH.
     */
    @FormUrlEncoded
    @PATCH("/contact/")
    fun updateContact(@Field("id") id: String,
                      @Field("timestamp") timestamp: Int,
                      @Field("id_number") id_number: String,
                      @Field("name") name: String,
                      @Field("phone") phone: String,
                      @Field("province") province: String,
                      @Field("city") city: String,
                      @Field("district") district: String,
                      @Field("address") address: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/contact/", hasBody = true)
    fun deleteContact(@Field("id") id: String,
                      @Field("timestamp") timestamp: Int
    ): Call<ResponseBody>

    companion object {
        val instance: ContactApi

        init {
            instance = VoltooApi.instance.create(ContactApi::class.java)
        }
    }
}
