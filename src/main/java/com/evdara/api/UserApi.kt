/*
 * Declares the Retrofit endpoints for the user account: reading and updating profile info,
 * requesting a captcha, login, registration, phone verification, password change and token
 * refresh. Every method returns a raw ResponseBody, and the form-encoded POST and PATCH methods
 * send each parameter as the named form field. Calls go through the interceptors of the shared
 * VoltooApi client, which send login, captcha, verify and register without the stored token and
 * attach it to all others.
 */
package com.evdara.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

interface UserApi {
    @GET("/user/info/")
    fun loadUserInfo(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/captcha/")
    fun loadCaptcha(@Field(value = "phone") phone: String): Call<ResponseBody>

    @FormUrlEncoded
    @PATCH("/user/info/")
    fun updateUserInfo(@Field(value = "first_name") first_name: String,
                       @Field(value = "last_name") last_name: String,
                       @Field(value = "phone") phone: String,
                       @Field(value = "email") email: String,
                       @Field(value = "street") street: String,
                       @Field(value = "street_nr") street_nr: String,
                       @Field(value = "city") city: String,
                       @Field(value = "postal_code") postal_code: String,
                       @Field(value = "manage_tax_id") manage_tax_id: String,
                       @Field(value = "company") company: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/login/")
    fun login(@Field(value = "username") username: String,
              @Field(value = "password") password: String,
              @Field(value = "nonsense") nonsense: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/register/")
    fun register(@Field(value = "username") username: String,
                 @Field(value = "password") password: String,
                 @Field(value = "phone") phone: String,
                 @Field(value = "email") email: String,
                 @Field(value = "captcha") captcha: String,
                 @Field(value = "country") country: String): Call<ResponseBody>


    @FormUrlEncoded
    @POST("/user/verify/")
    fun verifyPhone(@Field(value = "phone") phone: String,
                    @Field(value = "captcha") captcha: String): Call<ResponseBody>


    @FormUrlEncoded
    @POST("/user/change_password/")
    fun changePw(@Field(value = "new_psw") new_psw: String): Call<ResponseBody>

    /**
     * VoltooApi also calls this directly when a response carries code "106", passing a literal as
     * the nonsense value, and then reads "token" and "refresh_token" from the reply.
     */
    @FormUrlEncoded
    @POST("/user/refresh/")
    fun refreshToken(@Field(value = "refresh_token") refresh_token: String,
                     @Field(value = "nonsense") nonsense: String): Call<ResponseBody>



    companion object {
         // Built from VoltooApi's shared Retrofit; its Gson converter goes unused here because
         // every method returns ResponseBody.
         val instance = VoltooApi.instance.create(UserApi::class.java)
    }
}
