/*
 * Declares the payment endpoints for recharge, balance query and balance payment, and for listing,
 * creating and deleting cards. It also covers express, pingxx and sepa payments and the payment
 * history. recharge and getCards return typed responses, which need a converter on
 * VoltooApi.instance; the rest return a raw ResponseBody.
 */
package com.evdara.api

import com.evdara.bean.Card
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface PayApi {

    data class RechargeResponse(val id:String,val fee:Int,val cards:List<Card>)
    data class CardsResponse(val cards:List<Card>)
    @FormUrlEncoded
    @POST("/pay/recharge/")
    fun recharge(@Field("fee") fee:Int):Call<RechargeResponse>


    /**
     * GET reads /pay/balance/, and POST sends a payment_id to the same path.
     */
    @GET("/pay/balance/")
    fun getBalance():Call<ResponseBody>

    @FormUrlEncoded
    @POST("/pay/balance/")
    fun balancePay(@Field("payment_id") payment_id:String):Call<ResponseBody>

    @GET("/pay/card/")
    fun getCards():Call<CardsResponse>

    @FormUrlEncoded
    @POST("/pay/card/")
    fun createCard(@Field("iban") iban:String,@Field("bic")bic:String):Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(method = "DELETE",path = "/pay/card/",hasBody = true)
    fun deleteCard(@Field("card_id") card_id:String):Call<ResponseBody>

    @FormUrlEncoded
    @POST("/pay/express/")
    fun expressPay(@Field("express") express: String): Call<ResponseBody>
    @FormUrlEncoded
    @POST("/pay/pingxx/")
    fun pingxx(@Field("channel") channel: String, @Field("payment_id") payment_id: String): Call<ResponseBody>
    @FormUrlEncoded
    @POST("/pay/sepa/")
    fun sepa(@Field("payment_id") payment_id: String, @Field("card_id") card_id: String): Call<ResponseBody>

    /**
     * Unlike the other list calls, history has no overload without starting_after, so a value must
     * always be passed.
     */
    @GET("/pay/history/")
    fun getPayHistory(@Query("starting_after") starting_after: String): Call<ResponseBody>

    companion object {
        val instance:PayApi
        init {
            instance=VoltooApi.instance.create(PayApi::class.java)
        }
    }
}
